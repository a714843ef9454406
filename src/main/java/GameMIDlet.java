/*
 * The first startApp builds the canvas, shows it and starts its loop. Each later startApp queues
 * action 5, and pauseApp queues action 2. destroyApp ends the loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows its canvas and runs its loop.
 */
public class GameMIDlet extends MIDlet {
   GameCanvas canvas;

   protected void startApp() {
      if (this.canvas == null) {
         this.canvas = new GameCanvas(this);
         Display.getDisplay(this).setCurrent(this.canvas);
         this.canvas.start();
      } else {
         this.canvas.requestAction(5);
      }
   }

   protected void pauseApp() {
      this.canvas.requestAction(2);
   }

   protected void destroyApp(boolean unconditional) {
      this.canvas.stop();
   }
}
