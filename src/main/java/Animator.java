/*
 * Plays frame sequences from a SpriteBank. setSequence unpacks a sequence entry, setFrame jumps to
 * a frame, advance uses up ticks against per-frame durations and moves offsetX/offsetY by each
 * frame's packed motion, and paint draws the frame advance chose. Frames passed within one advance
 * compete by priority, and paint clears that priority so the next advance starts fresh. Collider
 * and size queries read the displayed frame through the bank.
 */
import javax.microedition.lcdui.Graphics;

public class Animator extends Renderable {
   private SpriteBank bank;
   private SpriteFrame currentSprite;
   /**
    * Stays -1 until setSequence runs.
    */
   private short sequence = -1;
   private char frameCount;
   private char frameStart;
   /**
    * Ticks already spent in the current frame, carried into the next advance.
    */
   private char carry;
   /**
    * cursor tracks timing; frame is what paint and the collider queries use, and it can lag behind
    * cursor when an earlier frame in the same advance had higher priority.
    */
   private short cursor;
   private short frame;
   /**
    * Motion offset already added to offsetX/offsetY, so advance adds only the difference.
    */
   private short lastX;
   private short lastY;
   private byte repeats;
   private byte priority;
   public byte transform;
   public byte defaultTransform = -1;
   public short offsetX;
   public short offsetY;
   /**
    * Offsets as they were before the latest advance.
    */
   public short prevOffsetX;
   public short prevOffsetY;

   public Animator() {
   }

   public Animator(SpriteBank bank) {
      this.bank = bank;
   }

   public int getColliders(int transform, Collider[] colliders, int priorityHint) {
      int collision = 0;
      // With no frames (frameCount 0) there is no frame to query, so 0 is reported.
      if (this.frameCount > 0) {
         collision = this.bank.getColliders(this.getFrameIndex(), transform, colliders, priorityHint);
      }

      return collision;
   }

   public int getColliderCount() {
      int count = 0;
      if (this.frameCount > 0) {
         count = this.bank.getColliderCount(this.getFrameIndex());
      }

      return count;
   }

   public int getColliders(Collider[] colliders) {
      return this.getColliders(this.transform, colliders, -1);
   }

   public void setSequence(int index) {
      this.sequence = (short)index;
      // low 10 bits: frame count, bits 10-15: signed repeat count, high 16 bits: first frame
      int packed = this.bank.sequenceTable[index];
      this.frameCount = (char)(packed & 1023);
      this.frameStart = (char)(packed >>> 16);
      // Shifting left 16 and then arithmetically right 26 keeps bits 10-15 and sign-extends them.
      // A negative count is never decremented in advance, so the sequence loops, and 0 means
      // stopped.
      this.repeats = (byte)(packed << 16 >> 26);
      this.setFrame(0);
      // Clearing lastX/lastY after setFrame(0) makes the first advance apply frame 0's own offset
      // as movement.
      this.lastX = 0;
      this.lastY = 0;
   }

   public int getSequence() {
      return this.sequence;
   }

   public void setFrame(int index) {
      // Frame words hold the sprite index in bits 22-31, a signed X offset in bits 12-21, a signed
      // Y offset in bits 2-11, and an interpolation flag in the low 2 bits.
      int packed = this.bank.frameTable[this.frameStart + index];
      int offX = packed << 10 >> 22;
      int offY = packed << 20 >> 22;
      this.carry = 0;
      this.lastX = (short)offX;
      this.lastY = (short)offY;
      this.cursor = (short)index;
      this.frame = this.cursor;
      // Priority is in bits 6-7 of the frame flags; the low 6 bits index durations.
      this.priority = (byte)(this.bank.frameFlags[this.frameStart + this.frame] >> 6 & 3);
   }

   public boolean advance(int ticks) {
      if (this.repeats == 0) {
         this.prevOffsetX = this.offsetX;
         this.prevOffsetY = this.offsetY;
         return false;
      } else if (this.frameCount == 0) {
         return false;
      } else {
         int elapsed = ticks + this.carry;
         // Until paint resets priority, the frame chosen by earlier calls stays in the running.
         short bestCursor = this.priority == 0 ? this.cursor : this.frame;

         char duration;
         // Each pass finishes one frame. For example, with durations of 4 and elapsed 9, two
         // frames are stepped and 1 tick is left over.
         while (elapsed >= (duration = this.bank.durations[this.bank.frameFlags[this.frameStart + this.cursor] & 63])) {
            elapsed -= duration;
            if (++this.cursor == this.frameCount) {
               // A positive count drops once per cycle; on the last one the cursor stays on the
               // final frame and advance returns false.
               if (this.repeats > 0 && --this.repeats == 0) {
                  --this.cursor;
                  elapsed = duration;
                  break;
               }

               this.cursor = 0;
               int wrapPacked = this.bank.frameTable[this.frameStart + (this.frameCount - 1)];
               // Offsets count from the start of a cycle, so on wrap the last frame's offset is
               // subtracted, making the next cycle move on from where this one ended.
               this.lastX -= wrapPacked << 10 >> 22;
               this.lastY -= wrapPacked << 20 >> 22;
            }

            int nextPriority = this.bank.frameFlags[this.frameStart + this.cursor] >> 6 & 3;
            // <= lets a later frame of equal priority win; priority 3 stops the loop early and
            // leaves elapsed unspent.
            if (this.priority <= nextPriority) {
               this.priority = (byte)nextPriority;
               bestCursor = this.cursor;
               if (nextPriority == 3) {
                  break;
               }
            }
         }

         int packed = this.bank.frameTable[this.frameStart + this.cursor];
         int x = packed << 10 >> 22;
         int y = packed << 20 >> 22;
         // interpolate towards the next frame's offset
         if ((packed & 3) > 0 && this.repeats != 0 && (this.cursor + 1 != this.frameCount || this.repeats != 1)) {
            int fromX;
            int fromY;
            int nextCursor;
            // From the last frame the target is frame 0 of the next cycle, added on top of the
            // current offset.
            if (this.cursor + 1 == this.frameCount) {
               fromX = x;
               fromY = y;
               nextCursor = 0;
            } else {
               fromX = 0;
               fromY = 0;
               nextCursor = this.cursor + 1;
            }

            int nextPacked = this.bank.frameTable[this.frameStart + nextCursor];
            int nextX = fromX + (nextPacked << 10 >> 22);
            int nextY = fromY + (nextPacked << 20 >> 22);
            // After an early stop, elapsed may hold more than this frame's duration.
            duration = this.bank.durations[this.bank.frameFlags[this.frameStart + this.cursor] & 63];
            // 12-bit fixed point: elapsed 3 of duration 6 gives 2048, so x 10 heading to nextX 20
            // becomes 10 + (10*2048>>12) = 15.
            int fraction = elapsed >= duration ? 4096 : (elapsed << 12) / duration;
            x += (nextX - x) * fraction >> 12;
            y += (nextY - y) * fraction >> 12;
         }

         int dx = x - this.lastX;
         int dy = y - this.lastY;
         this.carry = (char)elapsed;
         this.lastX = (short)x;
         this.lastY = (short)y;
         this.frame = bestCursor;
         this.prevOffsetX = this.offsetX;
         this.prevOffsetY = this.offsetY;
         // Bit 4 swaps the axes, bit 2 negates the horizontal step and bit 1 the vertical; with
         // the swap, bit 1 negates the dy that feeds X.
         if (this.transform == 0) {
            this.offsetX += dx;
            this.offsetY += dy;
         } else if ((this.transform & 4) == 0) {
            this.offsetX += (this.transform & 2) == 0 ? dx : -dx;
            this.offsetY += (this.transform & 1) == 0 ? dy : -dy;
         } else {
            this.offsetX += (this.transform & 1) == 0 ? dy : -dy;
            this.offsetY += (this.transform & 2) == 0 ? dx : -dx;
         }

         // True while repeats remain or the sequence loops.
         return this.repeats != 0;
      }
   }

   public void paint(Graphics g) {
      if (this.bank != null && this.frameCount != 0) {
         int spriteIndex = this.bank.frameTable[this.frameStart + this.frame] >>> 22;
         this.bank.drawFrame(g, spriteIndex, this.offsetX, this.offsetY, this.transform);
         // Resetting priority lets the next advance choose a frame from scratch.
         this.priority = 0;
      }
   }

   public void draw(Graphics g, int dx, int dy, int flip) {
      this.offsetX += dx;
      this.offsetY += dy;
      // XOR applied twice restores the transform and the offsets are subtracted again, so the
      // shift and flip affect only this paint.
      this.transform ^= flip;
      this.paint(g);
      this.offsetX -= dx;
      this.offsetY -= dy;
      this.transform ^= flip;
   }

   public SpriteFrame getSprite() {
      // Fetched once, for the sequence current at the first call, then cached.
      if (this.currentSprite == null) {
         this.currentSprite = this.bank.getSequenceSprite(this.sequence);
      }

      return this.currentSprite;
   }

   public int getWidth(int transform) {
      return this.getSprite().getWidth(transform);
   }

   public int getHeight(int transform) {
      return this.getSprite().getHeight(transform);
   }

   public int getFrameIndex() {
      return this.bank.frameTable[this.frameStart + this.frame] >>> 22;
   }

   public SpriteFrame getCurrentFrame() {
      return this.bank.getSprite(this.getFrameIndex());
   }
}
