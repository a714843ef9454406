/*
 * Drives the front end through keys, taps and commands: the splash and sound prompt, the
 * five-entry main menu, help and about scrolling, the exit prompt and saving, character and stage
 * selection, and the race's reaction to a screen shape it cannot use. Game states are checked by
 * number: 4 is the main menu, 21 character select, 5 stage select, 17 loading, 18 the race and 13
 * pause.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.impl.Rectangle;

public class MenuTest extends GameHarness {
   @Test
   public void startUpShowsSplashLogoAndSoundPromptAndYesPlaysTitleMusic() throws Exception {
      // 31 passes of 80 ms reach the second screen and 62 reach the sound prompt, where SOFT_LEFT
      // answers yes.
      step(31);
      assertEquals(1, GameCanvas.gameState);
      step(31);
      assertEquals(2, GameCanvas.gameState);
      press(SOFT_LEFT);
      assertEquals(3, GameCanvas.gameState);
      assertTrue(GameCanvas.soundEnabled);
      // Channel 0 holds the tune being played: 0 here for the title, and -1 when silent.
      assertEquals("the title music was started", 0, sound().playing[0]);
      press(FIRE);
      assertEquals(4, GameCanvas.gameState);
      assertEquals("the menu stops the music", -1, sound().playing[0]);
   }

   @Test
   public void noLeavesTheSoundOffAndTheTitleSilent() throws Exception {
      step(62);
      press(SOFT_RIGHT);
      assertEquals(3, GameCanvas.gameState);
      assertFalse(GameCanvas.soundEnabled);
      assertEquals(-1, sound().playing[0]);
   }

   @Test
   public void mainMenuCyclesWithArrowsAndTouchAndPicksByTap() {
      toMenu(SOFT_RIGHT);
      press(RIGHT);
      assertEquals(1, GameCanvas.menuSelectedIndex);
      press(LEFT);
      press(LEFT);
      // From 1, two LEFT presses go to 0 and then wrap to the last entry, 4.
      assertEquals("wraps to Exit", 4, GameCanvas.menuSelectedIndex);
      tap(20, 280);
      assertEquals("the left arrow button", 3, GameCanvas.menuSelectedIndex);
      // The right arrow button moves the selection from 3 to 4 and then wraps it to 0.
      tap(200, 280);
      tap(200, 280);
      assertEquals(0, GameCanvas.menuSelectedIndex);
      tap(120, 275);
      assertEquals("a tap on Play picks it", 21, GameCanvas.gameState);
   }

   @Test
   public void soundEntryFlipsTheSoundAndTheRaceMusicFollows() throws Exception {
      toMenu(SOFT_RIGHT);
      press(RIGHT);
      press(RIGHT);
      // Index 2 is the Sound entry, and FIRE toggles it without leaving the menu.
      press(FIRE);
      assertTrue(GameCanvas.soundEnabled);
      assertEquals(4, GameCanvas.gameState);
      press(FIRE);
      assertFalse(GameCanvas.soundEnabled);
      // Sound is set back on directly so the race tune can be checked. The two LEFT presses return
      // the cursor from 2 to Play at 0.
      GameCanvas.soundEnabled = true;
      press(LEFT);
      press(LEFT);
      toRace(0, 1);
      assertEquals("the stage tune plays", 1, sound().playing[0]);
      press(SOFT_RIGHT);
      assertEquals("pausing stops it", -1, sound().playing[0]);
      // The pause menu lists Resume, Sound and Main Menu in that order, so DOWN reaches Sound and
      // UP returns to Resume.
      press(DOWN);
      press(FIRE);
      assertFalse("the pause menu's Sound entry", GameCanvas.soundEnabled);
      press(UP);
      press(FIRE);
      assertEquals(18, GameCanvas.gameState);
      assertEquals("resumed without sound", -1, sound().playing[0]);
   }

   @Test
   public void helpScrollsAndLeadsToThePowerUpPage() {
      toMenu(SOFT_RIGHT);
      press(RIGHT);
      press(FIRE);
      assertEquals(14, GameCanvas.gameState);
      assertTrue("more lines than the page shows", GameCanvas.scrollSteps > GameCanvas.visibleSteps);
      // Thirty passes are more than the surplus lines, so the index stops at scrollSteps -
      // visibleSteps instead of running past it.
      hold(DOWN, 30);
      assertEquals("stops at the last line", GameCanvas.scrollSteps - GameCanvas.visibleSteps, GameCanvas.scrollIndex);
      // A two-pass hold of UP moves two lines back.
      hold(UP, 2);
      assertEquals(GameCanvas.scrollSteps - GameCanvas.visibleSteps - 2, GameCanvas.scrollIndex);
      press(FIRE);
      assertEquals(25, GameCanvas.gameState);
      press(SOFT_RIGHT);
      assertEquals(4, GameCanvas.gameState);
   }

   @Test
   public void aboutScrollsAndGoesBack() {
      toMenu(SOFT_RIGHT);
      // From 0, LEFT wraps to Exit at 4, and the next LEFT reaches About at 3.
      press(LEFT);
      press(LEFT);
      press(FIRE);
      assertEquals(11, GameCanvas.gameState);
      hold(DOWN, 1);
      assertEquals(1, GameCanvas.scrollIndex);
      press(SOFT_RIGHT);
      assertEquals(4, GameCanvas.gameState);
   }

   @Test
   public void exitAsksFirstAndYesSavesAndEndsTheMIDlet() throws Exception {
      toMenu(SOFT_RIGHT);
      // The Exit command is private, so reflection reaches it and sends it as the host would.
      java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("exitCommand");
      field.setAccessible(true);
      canvas.commandAction((Command)field.get(canvas), canvas);
      step(1);
      assertEquals("the Exit command", 12, GameCanvas.gameState);
      press(SOFT_RIGHT);
      assertEquals(4, GameCanvas.gameState);
      // LEFT from Play wraps to Exit, which is the menu route to the same prompt.
      press(LEFT);
      press(FIRE);
      assertEquals(12, GameCanvas.gameState);
      canvas.unlockedCount = 2;
      press(SOFT_LEFT);
      // The record store was deleted before the test, so the one record comes from this exit.
      assertEquals("saved", 1, RecordStore.openRecordStore("GameData", false).getNumRecords());
      assertNull("ended", MIDletBridge.getMIDletContext(midlet));
   }

   @Test
   public void progressSurvivesARestart() {
      canvas.unlockedCount = 3;
      // Mode 1 saves and mode 0 loads. The fresh canvas then reads the count back from the record
      // store.
      canvas.saveOrLoadData(1);
      GameCanvas.gameState = 0;
      canvas = new GameCanvas(midlet);
      canvas.onAction(0);
      assertEquals(3, canvas.unlockedCount);
   }

   @Test
   public void characterSelectCyclesAndLeadsToStageSelect() {
      toMenu(SOFT_RIGHT);
      press(FIRE);
      assertEquals(21, GameCanvas.gameState);
      press(LEFT);
      // LEFT from the first character wraps to index 2, and RIGHT from 2 wraps to 0, so there are
      // three characters. The 12 passes between presses match what toRace waits after each move.
      assertEquals("Goofy", 2, GameCanvas.selectedCharacter);
      step(12);
      press(RIGHT);
      assertEquals("Mickey", 0, GameCanvas.selectedCharacter);
      press(SOFT_RIGHT);
      assertEquals(4, GameCanvas.gameState);
      press(FIRE);
      press(FIRE);
      assertEquals(5, GameCanvas.gameState);
   }

   @Test
   public void stageSelectStartsOnlyUnlockedStages() {
      canvas.unlockedCount = 2;
      toMenu(SOFT_RIGHT);
      press(FIRE);
      press(FIRE);
      // Stage 3 is above unlockedCount 2, so its number key does nothing and the screen stays at
      // 5.
      press('3');
      step(12);
      assertEquals("stage 3 is locked", 5, GameCanvas.gameState);
      press(DOWN);
      assertEquals(2, GameCanvas.stage);
      // The cursor stops at the last unlocked stage.
      press(DOWN);
      assertEquals(2, GameCanvas.stage);
      // A tap at (120, 157) starts the stage under the cursor.
      tap(120, 157);
      step(12);
      assertEquals("loading", 17, GameCanvas.gameState);
      assertEquals(2, GameCanvas.stage);
   }

   @Test
   public void fireStartsTheStageUnderTheCursor() {
      canvas.unlockedCount = 2;
      toMenu(SOFT_RIGHT);
      press(FIRE);
      press(FIRE);
      press(DOWN);
      press(FIRE);
      step(12);
      assertEquals("loading", 17, GameCanvas.gameState);
      assertEquals(2, GameCanvas.stage);
   }

   /** What the host does to a displayable when the screen changes size. */
   void resized() throws Exception {
      java.lang.reflect.Field width = javax.microedition.lcdui.Displayable.class.getDeclaredField("width");
      // The field is private to Displayable, so reflection writes it.
      width.setAccessible(true);
      width.setInt(canvas, -1);
   }

   @Test
   public void aWideScreenWaitsAndARaceComesBackPaused() throws Exception {
      toMenu(SOFT_RIGHT);
      toRace(0, 1);
      J2SEDeviceDisplay display = (J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay();
      Rectangle size = display.getDisplayRectangle();
      try {
         // While the 320x240 landscape display stands, the race neither moves the runner nor
         // leaves unsupportedMode, even with RIGHT held.
         display.setDisplayRectangle(new Rectangle(0, 0, 320, 240));
         resized();
         step(1);
         int x = GameCanvas.player.posX;
         hold(RIGHT, 5);
         assertTrue(GameCanvas.unsupportedMode);
         assertEquals("the race waits", x, GameCanvas.player.posX);
      } finally {
         // The display is restored in finally, so a failed assertion does not leave later tests on
         // the wide display.
         display.setDisplayRectangle(size);
         resized();
      }
      step(1);
      assertFalse(GameCanvas.unsupportedMode);
      // The race does not resume by itself after the change; it comes back in pause.
      assertEquals("paused", 13, GameCanvas.gameState);
   }
}
