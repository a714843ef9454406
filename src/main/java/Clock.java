import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's engine layer: a full-screen canvas that runs the game loop and hands the game its
 * input, timing, storage and maps.
 * The loop calls onAction(0) once, then every frame interval runs the queued actions, update()
 * and a paint that calls paintScreen(g). Keys reach the game as ids: game actions UP 1, LEFT 2,
 * RIGHT 5, DOWN 6, FIRE 8; number key n is 16 + n; the left soft key 27, the right one 29; # is
 * the debug key, 30. A touch inside an enabled ClickRegion of group 0 is its key.
 */
public abstract class Clock extends Canvas implements Runnable {
   private static final String STORE = "GameData";
   private static final int DEBUG_KEY = 30;

   public MIDlet midlet;
   public byte[] readBuffer;
   public int readPos;
   public byte[] writeBuffer;
   public int writePos;

   private final Object lock = new Object();
   private final Vector actions = new Vector();
   private volatile boolean running;
   private boolean ready;
   private int frameInterval = 80;
   private int repeatDelay;
   private int elapsed;

   // Key state, one bit per id: held by the keyboard, pressed since the last poll, and as polled.
   private int keysHeld;
   private int keysPressed;
   private int keysDown;
   private int keysTapped;
   // Keys that clearKeys forgot, and when, so a key still held counts again after the delay.
   private int keysCleared;
   private final long[] clearTimes = new long[32];

   private int[] mapData;
   private int mapObject;

   public Clock(MIDlet midlet) {
      this.midlet = midlet;
      this.setFullScreenMode(true);
   }

   public abstract void update();

   public abstract void paintScreen(Graphics g);

   public abstract void onKeyPressed(int keyId, int repeatCount);

   public abstract void onKeyRelease(int keyId);

   public abstract void onPointerDrag(int x, int y);

   public abstract void setMapInfo(int x, int y, int tileImageId, int tileWidth, int tileHeight, int duration, int attr);

   public abstract void initScreens(int width, int height);

   public abstract void setTile(int tile, int tx, int ty);

   public abstract void addObject(int kind, int x, int y);

   //region Loop

   public void start() {
      this.running = true;
      new Thread(this).start();
   }

   public void stop() {
      this.running = false;
   }

   public void run() {
      synchronized (this.lock) {
         this.onAction(0);
         this.ready = true;
      }

      long last = currentTimeMillis();
      while (this.running) {
         long start = currentTimeMillis();
         // Kept below a second, so a long pause does not run the animations for minutes.
         this.tick((int)Math.min(1000L, start - last));
         last = start;
         this.repaint();
         this.serviceRepaints();
         long wait = this.frameInterval - (currentTimeMillis() - start);
         try {
            Thread.sleep(Math.max(1L, wait));
         } catch (InterruptedException e) {
         }
      }
   }

   /**
    * One pass of the loop, elapsed milliseconds after the last: the queued actions, then update().
    */
   void tick(int elapsed) {
      synchronized (this.lock) {
         this.elapsed = elapsed;
         while (!this.actions.isEmpty()) {
            int id = ((Integer)this.actions.elementAt(0)).intValue();
            this.actions.removeElementAt(0);
            this.onAction(id);
         }

         this.update();
      }
   }

   /**
    * 0: set up, before the first update; 2: interrupted; 5: back from an interruption; 3: end the
    * MIDlet, after the game has saved.
    */
   public void onAction(int id) {
      if (id == 3) {
         this.running = false;
         this.midlet.notifyDestroyed();
      }
   }

   public void requestAction(int id) {
      this.actions.addElement(new Integer(id));
   }

   public void setFrameInterval(int ms) {
      this.frameInterval = ms;
   }

   public void setRepeatDelay(int ms) {
      this.repeatDelay = ms;
   }

   /**
    * Milliseconds since the previous update, the unit of the sprite banks' durations.
    */
   public int getElapsedTime() {
      return this.elapsed;
   }

   protected void paint(Graphics g) {
      synchronized (this.lock) {
         if (this.ready) {
            this.paintScreen(g);
         }
      }
   }

   protected void hideNotify() {
      this.requestAction(2);
   }

   protected void showNotify() {
      this.requestAction(5);
   }

   public int getViewportWidth() {
      return this.getWidth();
   }

   public int getViewportHeight() {
      return this.getHeight();
   }

   //endregion

   //region Input

   private int keyId(int keyCode) {
      if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
         return 16 + keyCode - KEY_NUM0;
      } else if (keyCode == -6) {
         return 27;
      } else if (keyCode == -7) {
         return 29;
      } else if (keyCode == KEY_POUND) {
         return DEBUG_KEY;
      }

      int action;
      try {
         action = this.getGameAction(keyCode);
      } catch (IllegalArgumentException e) {
         return -1;
      }

      switch (action) {
         case UP:
            return 1;
         case LEFT:
            return 2;
         case RIGHT:
            return 5;
         case DOWN:
            return 6;
         case FIRE:
            return 8;
         default:
            return -1;
      }
   }

   protected void keyPressed(int keyCode) {
      int id = this.keyId(keyCode);
      if (id >= 0) {
         synchronized (this.actions) {
            this.keysHeld |= 1 << id;
            this.keysPressed |= 1 << id;
         }

         this.onKeyPressed(id, 0);
      }
   }

   protected void keyRepeated(int keyCode) {
      int id = this.keyId(keyCode);
      if (id >= 0) {
         this.onKeyPressed(id, 1);
      }
   }

   protected void keyReleased(int keyCode) {
      int id = this.keyId(keyCode);
      if (id >= 0) {
         synchronized (this.actions) {
            this.keysHeld &= ~(1 << id);
         }

         this.onKeyRelease(id);
      }
   }

   private ClickRegion[] regions() {
      ClickRegion[] regions = new ClickRegion[ClickRegionManager.count((byte)0)];
      ClickRegionManager.copyTo(regions, (byte)0);
      return regions;
   }

   protected void pointerPressed(int x, int y) {
      ClickRegion[] regions = this.regions();
      for (int i = 0; i < regions.length; i++) {
         if (regions[i] != null && regions[i].enabled && regions[i].contains(x, y)) {
            regions[i].pendingHeld = true;
            regions[i].pendingTouched = true;
         }
      }
   }

   protected void pointerReleased(int x, int y) {
      ClickRegion[] regions = this.regions();
      for (int i = 0; i < regions.length; i++) {
         if (regions[i] != null) {
            regions[i].pendingHeld = false;
         }
      }
   }

   protected void pointerDragged(int x, int y) {
      this.onPointerDrag(x, y);
   }

   /**
    * Takes in the keys and touches that arrived since the last poll.
    */
   public void pollState() {
      int touchHeld = 0;
      int touched = 0;
      ClickRegion[] regions = this.regions();
      for (int i = 0; i < regions.length; i++) {
         if (regions[i] != null) {
            regions[i].commit();
            if (regions[i].held) {
               touchHeld |= 1 << regions[i].key;
            }

            if (regions[i].touched) {
               touched |= 1 << regions[i].key;
            }
         }
      }

      synchronized (this.actions) {
         this.keysTapped = this.keysPressed | touched;
         this.keysPressed = 0;
         // A press and release between two polls still counts as down for one poll.
         this.keysDown = this.keysHeld | touchHeld | this.keysTapped;
         // A forgotten key counts again once released and pressed, or after the repeat delay.
         this.keysCleared &= this.keysDown & ~this.keysTapped;
         for (int id = 0; id < 32; id++) {
            if (currentTimeMillis() - this.clearTimes[id] >= this.repeatDelay) {
               this.keysCleared &= ~(1 << id);
            }
         }
      }
   }

   /**
    * Pressed and not yet released or cleared.
    */
   public boolean isKeyDown(byte id) {
      return (this.keysDown & ~this.keysCleared & 1 << id) != 0;
   }

   /**
    * Pressed since the last poll.
    */
   public boolean isKeyTapped(byte id) {
      return (this.keysTapped & 1 << id) != 0;
   }

   public boolean isDebugRequested() {
      return this.isKeyTapped((byte)DEBUG_KEY);
   }

   /**
    * Forgets the keys now down: a key still held counts again only after the repeat delay.
    */
   public void clearKeys() {
      synchronized (this.actions) {
         for (int id = 0; id < 32; id++) {
            if ((this.keysDown & ~this.keysCleared & 1 << id) != 0) {
               this.clearTimes[id] = currentTimeMillis();
            }
         }

         this.keysCleared |= this.keysDown;
         this.keysTapped = 0;
      }
   }

   //endregion

   //region Storage

   /**
    * The bytes saved in slot, or null when nothing is saved there.
    */
   public byte[] readRecord(int slot) {
      try {
         RecordStore store = RecordStore.openRecordStore(STORE, true);
         try {
            return store.getNumRecords() > slot ? store.getRecord(slot + 1) : null;
         } finally {
            store.closeRecordStore();
         }
      } catch (RecordStoreException e) {
         return null;
      }
   }

   public void writeRecord(int slot, byte[] data) {
      try {
         RecordStore store = RecordStore.openRecordStore(STORE, true);
         try {
            while (store.getNumRecords() < slot) {
               store.addRecord(new byte[0], 0, 0);
            }

            if (store.getNumRecords() > slot) {
               store.setRecord(slot + 1, data, 0, data.length);
            } else {
               store.addRecord(data, 0, data.length);
            }
         } finally {
            store.closeRecordStore();
         }
      } catch (RecordStoreException e) {
         System.out.println("save failed: " + e);
      }
   }

   public int readInt() {
      int value = 0;
      for (int i = 0; i < 4; i++) {
         value = value << 8 | this.readBuffer[this.readPos++] & 255;
      }

      return value;
   }

   public void writeInt(int value) {
      for (int i = 24; i >= 0; i -= 8) {
         this.writeBuffer[this.writePos++] = (byte)(value >> i);
      }
   }

   /**
    * A string is its length, then its characters, two bytes each.
    */
   public String readString() {
      char[] chars = new char[this.readInt()];
      for (int i = 0; i < chars.length; i++) {
         chars[i] = (char)((this.readBuffer[this.readPos++] & 255) << 8 | this.readBuffer[this.readPos++] & 255);
      }

      return new String(chars);
   }

   public void writeString(String s) {
      this.writeInt(s.length());
      for (int i = 0; i < s.length(); i++) {
         this.writeBuffer[this.writePos++] = (byte)(s.charAt(i) >> 8);
         this.writeBuffer[this.writePos++] = (byte)s.charAt(i);
      }
   }

   //endregion

   //region Platform

   public boolean platformRequest(String url) throws ConnectionNotFoundException {
      return this.midlet.platformRequest(url);
   }

   public String getUserId() {
      return this.midlet.getAppProperty("User-Id");
   }

   public static long currentTimeMillis() {
      return System.currentTimeMillis();
   }

   public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
      g.drawLine(x1, y1, x2, y2);
   }

   public static void drawRect(Graphics g, int x, int y, int width, int height) {
      g.drawRect(x, y, width, height);
   }

   //endregion

   //region Maps

   /**
    * Reads map id, whole numbers in this order: x, y, tile image id, tile width, tile height,
    * duration and attributes (setMapInfo); the width and height in tiles (initScreens); a tile
    * number per cell, row by row (setTile); the object count, then per object its kind, x, y and
    * four data values (addObject, which reads the values with readMapData).
    */
   public void loadMap(int id) {
      int[] data = ResourceLoader.parseInts(ResourceLoader.loadData(id));
      this.setMapInfo(data[0], data[1], data[2], data[3], data[4], data[5], data[6]);
      int width = data[7];
      int height = data[8];
      this.initScreens(width, height);
      int p = 9;
      for (int ty = 0; ty < height; ty++) {
         for (int tx = 0; tx < width; tx++) {
            this.setTile(data[p++], tx, ty);
         }
      }

      int count = data[p++];
      this.mapData = data;
      for (int i = 0; i < count; i++, p += 7) {
         this.mapObject = p + 3;
         this.addObject(data[p], data[p + 1], data[p + 2]);
      }

      this.mapData = null;
   }

   /**
    * Value i (0 to 3) of the map object being added.
    */
   public int readMapData(int i) {
      return this.mapData[this.mapObject + i];
   }

   //endregion
}
