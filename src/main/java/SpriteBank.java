import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprites cut from one image, with their collision boxes, and the animation tables Animator plays.
 * The data are whole numbers, read in this order:
 * the sprite count, then per sprite its image x, y, width, height, offset x, offset y and box
 * count, then per box its mode, x, y, width and height; the duration count and the durations in
 * milliseconds; the frame count, then per frame its sprite, x and y motion, interpolation flag,
 * duration index and priority; the sequence count, then per sequence its first frame, frame count
 * and repeats (negative loops forever).
 * A sprite of zero width or height draws nothing.
 */
public class SpriteBank {
   public int[] sequenceTable;
   public int[] frameTable;
   public int[] frameFlags;
   public char[] durations;
   private int[][] sprites;
   private int[][] boxes;
   private SpriteFrame[] frames;
   private Image image;

   public SpriteBank(int[] data) {
      int p = 0;
      int count = data[p++];
      this.sprites = new int[count][];
      this.boxes = new int[count][];
      this.frames = new SpriteFrame[count];
      for (int i = 0; i < count; i++) {
         this.sprites[i] = new int[6];
         System.arraycopy(data, p, this.sprites[i], 0, 6);
         p += 6;
         this.boxes[i] = new int[data[p++] * 5];
         System.arraycopy(data, p, this.boxes[i], 0, this.boxes[i].length);
         p += this.boxes[i].length;
      }

      this.durations = new char[data[p++]];
      for (int i = 0; i < this.durations.length; i++) {
         this.durations[i] = (char)data[p++];
      }

      count = data[p++];
      this.frameTable = new int[count];
      this.frameFlags = new int[count];
      for (int i = 0; i < count; i++, p += 6) {
         this.frameTable[i] = data[p] << 22 | (data[p + 1] & 1023) << 12 | (data[p + 2] & 1023) << 2 | data[p + 3] & 3;
         this.frameFlags[i] = data[p + 4] | data[p + 5] << 6;
      }

      count = data[p++];
      this.sequenceTable = new int[count];
      for (int i = 0; i < count; i++, p += 3) {
         this.sequenceTable[i] = data[p] << 16 | (data[p + 2] & 63) << 10 | data[p + 1];
      }
   }

   public void setImage(Image image) {
      this.image = image;
   }

   public void load(byte[] imageData) {
      this.setImage(Image.createImage(imageData, 0, imageData.length));
   }

   public SpriteFrame getSprite(int index) {
      if (this.frames[index] == null) {
         this.frames[index] = new SpriteFrame(this, index, new int[]{this.sprites[index][4], this.sprites[index][5], this.sprites[index][2], this.sprites[index][3]});
      }

      return this.frames[index];
   }

   public SpriteFrame getFrame(int index) {
      return this.getSprite(index);
   }

   public SpriteFrame getSequenceSprite(int sequence) {
      return this.getSprite(this.frameTable[this.sequenceTable[sequence] >>> 16] >>> 22);
   }

   /**
    * The number of collision boxes of sprite index.
    */
   public int getColliderCount(int index) {
      return this.boxes[index].length / 5;
   }

   /**
    * Draws sprite index with its offset at x, y. The transform is MIDP's Sprite transform: bit 2
    * mirrors x, bit 1 mirrors y and bit 4 then swaps the axes.
    */
   public void drawFrame(Graphics g, int index, int x, int y, int transform) {
      int[] s = this.sprites[index];
      if (s[2] > 0 && s[3] > 0) {
         int[] box = transformBox(s[4], s[5], s[2], s[3], transform);
         g.drawRegion(this.image, s[0], s[1], s[2], s[3], transform, x + box[0], y + box[1], Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Fills colliders with the boxes of sprite index, transformed, and returns how many it filled.
    */
   public int getColliders(int index, int transform, Collider[] colliders, int priorityHint) {
      int[] b = this.boxes[index];
      int n = Math.min(colliders.length, b.length / 5);
      for (int i = 0; i < n; i++) {
         int[] box = transformBox(b[i * 5 + 1], b[i * 5 + 2], b[i * 5 + 3], b[i * 5 + 4], transform);
         colliders[i].mode = b[i * 5];
         colliders[i].x = box[0];
         colliders[i].y = box[1];
         colliders[i].width = box[2];
         colliders[i].height = box[3];
      }

      return n;
   }

   private static int[] transformBox(int x, int y, int width, int height, int transform) {
      if ((transform & 2) != 0) {
         x = -(x + width);
      }

      if ((transform & 1) != 0) {
         y = -(y + height);
      }

      return (transform & 4) == 0 ? new int[]{x, y, width, height} : new int[]{y, x, height, width};
   }
}
