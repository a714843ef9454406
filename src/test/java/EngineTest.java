/*
 * Exercises low-level engine pieces through the shared harness: key latching and repeat timing on
 * the main menu, touch regions, the integer map, the text-data parser, sprite collider transforms,
 * text wrapping and per-stage map loading. Each test starts from the fresh canvas that GameHarness
 * builds before it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EngineTest extends GameHarness {
   @Test
   public void aHeldKeyCountsOnceUntilTheRepeatDelayAndAQuickTapCounts() throws Exception {
      // Five passes of held RIGHT count only once. The 850 ms real sleep comes before the pass
      // that is expected to repeat, because step itself never waits.
      toMenu(SOFT_RIGHT);
      canvas.keyPressed(RIGHT);
      step(5);
      assertEquals("once while held", 1, GameCanvas.menuSelectedIndex);
      Thread.sleep(850);
      step(1);
      assertEquals("again after the delay", 2, GameCanvas.menuSelectedIndex);
      canvas.keyReleased(RIGHT);
      step(1);
      // Press and release both land between two passes, and the tap still counts, so a key that is
      // down for no pass is not lost.
      canvas.keyPressed(RIGHT);
      canvas.keyReleased(RIGHT);
      step(1);
      assertEquals("pressed and released between two passes", 3, GameCanvas.menuSelectedIndex);
   }

   @Test
   public void aTouchOnADisabledButtonDoesNothing() {
      toMenu(SOFT_RIGHT);
      // Region 1 is the one that a tap at (200, 280) hits, the right arrow. With it disabled, the
      // selection stays at 0.
      canvas.clickRegions[1].enabled = false;
      tap(200, 280);
      assertEquals(0, GameCanvas.menuSelectedIndex);
   }

   @Test
   public void aNewIntMapFindsNothing() {
      assertNull(new IntMap().get(-7));
   }

   @Test
   public void textDataReadsDecimalNegativeAndHexAndSkipsComments() {
      // Traced: 1 and -2 are read, # drops the rest of its line (3 and 4), 0x1F gives 31, and the
      // comma separates it from 5.
      int[] values = ResourceLoader.parseInts("1 -2 # 3 4\n0x1F,5".getBytes());
      assertArrayEquals(new int[]{1, -2, 31, 5}, values);
   }

   @Test
   public void spriteBoxesFollowTheTransform() {
      SpriteBank bank = ResourceLoader.loadSpriteBank(6144);
      Collider[] boxes = {new Collider(), new Collider()};
      assertEquals(2, bank.getColliders(0, 0, boxes, -1));
      assertEquals(1, boxes[1].mode);
      assertEquals(12, boxes[1].x);
      bank.getColliders(0, 2, boxes, -1);
      // At transform 0 the box has x 12, y -8, width 50 and height 8. Mirroring puts x at -(12 +
      // 50) = -62, and transform 4 swaps x with y and width with height.
      assertEquals("mirrored in x", -62, boxes[1].x);
      assertEquals(-8, boxes[1].y);
      bank.getColliders(0, 4, boxes, -1);
      assertEquals("axes swapped", -8, boxes[1].x);
      assertEquals(12, boxes[1].y);
      assertEquals(8, boxes[1].width);
      assertEquals(50, boxes[1].height);
      assertSame("one frame per sprite", bank.getFrame(0), bank.getSequenceSprite(3));
   }

   @Test
   public void textWrapsWithinTheWidthAndALongWordStandsAlone() {
      TextRenderer text = new TextRenderer(canvas);
      BitmapFont font = BitmapFont.create(ResourceLoader.loadData(1026));
      text.setText(font, "one two three four five six seven eight nine ten", 60);
      assertTrue(text.getLineCount() > 2);
      assertTrue(text.getWidth() <= 60);
      // At width 30 the long word cannot fit, so it gets a line to itself between a and b. The
      // reported width then grows past 30 to that word's width.
      text.setText(font, "a incomprehensibilities b", 30);
      assertEquals(3, text.getLineCount());
      assertEquals(font.stringWidth("incomprehensibilities"), text.getWidth());
   }

   @Test
   public void everyStageLoadsItsMapWithStartFinishAndObjects() {
      canvas.unlockedCount = 3;
      toMenu(SOFT_RIGHT);
      for (int n = 1; n <= 3; n++) {
         toRace(0, n);
         assertEquals(18, GameCanvas.gameState);
         assertTrue(canvas.screenBuckets.length >= 2);
         assertEquals(90, canvas.startLineX);
         assertEquals(190, canvas.finishLineY);
         int objects = 0;
         for (int b = 0; b < canvas.screenBuckets.length; b++) {
            objects += canvas.screenBuckets[b].size();
         }

         assertTrue(objects > 20);
         // Pause, go two steps down the pause menu to Main Menu and confirm, so the next loop pass
         // starts again from the menu.
         press(SOFT_RIGHT);
         press(DOWN);
         press(DOWN);
         press(FIRE);
      }
   }
}
