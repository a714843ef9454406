/*
 * One frame of a SpriteBank with its bounding box. Drawing and collider queries go back to the
 * bank by index, while the offset getters mirror the box for flipped transforms.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteFrame extends Renderable {
   private final SpriteBank bank;
   private final short index;
   public final short offsetX;
   public final short offsetY;
   public final short width;
   public final short height;

   public SpriteFrame(SpriteBank bank, int index, int[] bounds) {
      this.bank = bank;
      this.index = (short)index;
      this.offsetX = (short)bounds[0];
      this.offsetY = (short)bounds[1];
      this.width = (short)bounds[2];
      this.height = (short)bounds[3];
   }

   public int getOffsetX(int transform) {
      // Bit 2 mirrors the box about x 0: offsetX -5 with width 20 covers -5 to 15, and flipped it
      // covers -15 to 5.
      return (transform & 2) == 0 ? this.offsetX : -(this.offsetX + this.width);
   }

   public int getOffsetY(int transform) {
      return (transform & 1) == 0 ? this.offsetY : -(this.offsetY + this.height);
   }

   /**
    * Width and height stay the same for every transform.
    */
   public int getWidth(int transform) {
      return this.width;
   }

   public int getHeight(int transform) {
      return this.height;
   }

   public void draw(Graphics g, int x, int y, int transform) {
      this.bank.drawFrame(g, this.index, x, y, transform);
   }

   public int getColliders(int transform, Collider[] colliders, int priorityHint) {
      return this.bank.getColliders(this.index, transform, colliders, priorityHint);
   }

   public int getColliderCount() {
      // A negative index means the frame has no colliders to report.
      return this.index < 0 ? 0 : this.bank.getColliderCount(this.index);
   }
}
