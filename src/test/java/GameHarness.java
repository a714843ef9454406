import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless host, stops its loop, and drives a fresh
 * GameCanvas of that MIDlet one loop pass at a time, 80 ms apart, painting into a 240x320 image.
 */
public abstract class GameHarness {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
   static GameMIDlet midlet;
   GameCanvas canvas;
   final Image screen = Image.createImage(240, 320);

   static {
      Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
      midlet = (GameMIDlet)MIDletBridge.getCurrentMIDlet();
      midlet.canvas.stop();
      try {
         Thread.sleep(300);
      } catch (InterruptedException e) {
      }
   }

   /** A new game from the splash screen, with no saved progress. */
   @Before
   public void newGame() throws Exception {
      try {
         RecordStore.deleteRecordStore("GameData");
      } catch (Exception e) {
      }

      GameCanvas.gameState = 0;
      GameCanvas.soundEnabled = false;
      canvas = new GameCanvas(midlet);
      canvas.onAction(0);
   }

   void step(int ticks) {
      Graphics g = screen.getGraphics();
      for (int i = 0; i < ticks; i++) {
         canvas.tick(80);
         canvas.paintScreen(g);
      }
   }

   void hold(int keyCode, int ticks) {
      canvas.keyPressed(keyCode);
      step(ticks);
      canvas.keyReleased(keyCode);
      step(1);
   }

   void press(int keyCode) {
      hold(keyCode, 1);
   }

   void tap(int x, int y) {
      canvas.pointerPressed(x, y);
      step(1);
      canvas.pointerReleased(x, y);
      step(1);
   }

   /** The sound player the game made, as the game keeps it. */
   static ChannelSoundPlayer sound() throws Exception {
      java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("sound");
      field.setAccessible(true);
      return (ChannelSoundPlayer)field.get(null);
   }

   /** From the splash to the main menu, answering the sound prompt with key. */
   void toMenu(int key) {
      step(70);
      press(key);
      press(FIRE);
   }

   /** From the main menu into the race of the stage picked with number key n, through loading and the countdown. */
   void toRace(int character, int n) {
      press(FIRE);
      for (int i = 0; i < character; i++) {
         press(RIGHT);
         step(12);
      }
      press(FIRE);
      press('0' + n);
      step(200);
   }
}
