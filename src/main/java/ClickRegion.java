/**
 * Rectangular input region. Input arrives in the pending fields, and commit copies them into
 * event, held and touched under one lock shared by every region. It then clears the pending event
 * and touch but keeps pendingHeld, so a hold survives later commits. create builds a group-0
 * region from a key and a rectangle.
 */
public class ClickRegion {
   public byte group;
   public byte key;
   public int x;
   public int y;
   public int width;
   public int height;
   public byte mode;
   public int slot;
   public boolean enabled;
   public boolean pressed;
   public boolean[] heldStates;
   public boolean dragging;
   public boolean[] touchStates;
   public int touchCount;
   public short tag;
   public long lastTouchTime;
   private static final Object lock = new Object();
   public boolean armed;
   public InputHandler inputHandler;
   public byte pendingEvent;
   public boolean pendingHeld;
   public boolean pendingTouched;
   public byte event;
   public boolean held;
   public boolean touched;

   public ClickRegion(byte group, byte key) {
      this.group = group;
      this.key = key;
      this.enabled = true;
      this.lastTouchTime = Clock.currentTimeMillis();
   }

   public static ClickRegion create(byte key, int x, int y, int width, int height) {
      ClickRegion region = new ClickRegion((byte)0, key);
      region.x = x;
      region.y = y;
      region.width = width;
      region.height = height;
      return region;
   }

   /**
    * The right and bottom edges are excluded: with x 10 and width 20, px 10 to 29 hit.
    */
   public boolean contains(int px, int py) {
      return px >= this.x && px < this.x + this.width && py >= this.y && py < this.y + this.height;
   }

   // copies the pending input state into the visible fields
   public void commit() {
      synchronized (lock) {
         this.event = this.pendingEvent;
         this.held = this.pendingHeld;
         this.touched = this.pendingTouched;
         this.pendingEvent = 0;
         this.pendingTouched = false;
      }
   }
}
