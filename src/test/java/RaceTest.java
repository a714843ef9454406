/*
 * Plays races through the harness and checks runner controls, collisions with each kind of object,
 * computer runners, pause and interruption, and the outcome of a win or a loss, including
 * unlocking and saving. Helpers find a computer runner, drop objects beside a runner in the screen
 * under the camera, and force a win by moving the chosen runner near the finish. State 18 is the
 * race, 13 pause, 17 loading and 24 the result.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RaceTest extends GameHarness {
   /**
    * Returns the first runner flagged as computer, or null if there is none.
    */
   Player computer() {
      for (int k = 0; k < GameCanvas.players.size(); k++) {
         if (((Player)GameCanvas.players.elementAt(k)).computer) {
            return (Player)GameCanvas.players.elementAt(k);
         }
      }

      return null;
   }

   /** An object of kind at dx ahead of runner p, in its lane, in the screen under the camera. */
   Obstacle place(byte kind, SpriteFrame sprite, Player p, int dx) {
      // The object's x is local to the current 640-wide screen. For example, a runner at 1500 with
      // screenIndex 2 gets 1500 - 1280 = 220, plus dx.
      Obstacle o = new Obstacle(kind, sprite, (short)(p.posX - 640 * GameCanvas.screenIndex + dx), (short)p.posY, p.lane);
      GameCanvas.activeScreens[1].addElement(o);
      return o;
   }

   /** Puts the chosen runner near the finish with the others far behind, and runs to the result. */
   void win() {
      for (int k = 0; k < GameCanvas.players.size(); k++) {
         ((Player)GameCanvas.players.elementAt(k)).posX = 200;
      }

      // This is set after the loop, so the chosen runner ends 300 short of the finish even if the
      // loop also moved it to 200.
      GameCanvas.player.posX = GameCanvas.finishX - 300;
      canvas.keyPressed(RIGHT);
      // The loop stops as soon as the race state ends, with 200 passes as a bound.
      for (int t = 0; t < 200 && GameCanvas.gameState == 18; t++) {
         step(1);
      }

      canvas.keyReleased(RIGHT);
   }

   @Test
   public void aRaceRunsFromTheCountdownToTheResultInUnderAMinute() {
      toMenu(SOFT_RIGHT);
      press(FIRE);
      press(FIRE);
      press('1');
      // Loading takes the first 12 passes, the race screen appears after 115 more, and the
      // countdown lasts 65 further passes.
      step(12);
      assertEquals("loading", 17, GameCanvas.gameState);
      step(115);
      assertEquals(18, GameCanvas.gameState);
      assertFalse("the countdown", GameCanvas.raceStarted);
      assertEquals(3, GameCanvas.players.size());
      assertFalse("the chosen runner", GameCanvas.player.computer);
      step(65);
      assertTrue(GameCanvas.raceStarted);
      canvas.keyPressed(RIGHT);
      int ticks = 0;
      // 750 passes at 80 ms make 60 s of game time. RIGHT is let go once health falls below the
      // warning level and pressed again only at full health, so the runner rests instead of
      // running out.
      while (GameCanvas.gameState == 18 && ticks < 750) {
         Player p = GameCanvas.player;
         if (p.health < Constants.STAMINA_WARNING[0]) {
            canvas.keyReleased(RIGHT);
         } else if (p.health == Constants.MAX_HEALTH[0]) {
            canvas.keyPressed(RIGHT);
         }

         step(1);
         ticks++;
      }

      assertEquals("the result", 24, GameCanvas.gameState);
      assertTrue(GameCanvas.player.posX >= GameCanvas.finishX);
      // Either Player.maxX is above zero or a computer runner has passed x 1000.
      assertTrue("the computer runners ran too", Player.maxX > 0 || computer().posX > 1000);
   }

   @Test
   public void keysRunBrakeChangeLaneAndUseThePowerUp() {
      toMenu(SOFT_RIGHT);
      toRace(0, 1);
      Player p = GameCanvas.player;
      hold(RIGHT, 6);
      assertTrue("runs", p.speed > Constants.BASE_SPEED[0]);
      canvas.keyPressed(LEFT);
      step(2);
      // Holding LEFT puts the runner in state 2 at the minimum speed within two passes.
      assertEquals("brakes", 2, p.state);
      assertEquals(Constants.MIN_SPEED[0], p.speed);
      canvas.keyReleased(LEFT);
      int y = p.posY;
      hold(UP, 2);
      // Lanes are 10 apart. UP moves one lane up, and the four-pass DOWN hold ends one lane below
      // the start, which is two lanes down from there.
      assertEquals("up a lane", y - 10, p.posY);
      hold(DOWN, 4);
      assertEquals(y + 10, p.posY);
      press(FIRE);
      // FIRE does nothing without a collected power-up. With collected set, key 5 enters state 15
      // and clears the flag.
      assertTrue("nothing to use yet", p.state != 15);
      p.collected = true;
      press('5');
      assertEquals("the power state", 15, p.state);
      assertFalse(p.collected);
   }

   @Test
   public void runningIntoObjectsGivesTheirStates() {
      toMenu(SOFT_RIGHT);
      press(FIRE);
      press(FIRE);
      // This is set while stage select is showing and before the 3 key, so stage 3 is open. The
      // 200 passes cover loading and the countdown.
      canvas.unlockedCount = 3;
      press('3');
      step(200);
      Player p = GameCanvas.player;
      // The arrays are paired by index: each kind should leave the runner in the state at the same
      // place in states, e.g. kind 6 gives state 5.
      byte[] kinds = {3, 4, 5, 6, 7, 8, 9, 1};
      byte[] states = {8, 8, 7, 5, 9, 12, 13, 7};
      SpriteFrame[] sprites = {canvas.bankType3.getFrame(0), canvas.bankType4.getFrame(0), canvas.bankType5.getFrame(0), canvas.bankType6.getFrame(0),
         canvas.bankType7.getFrame(0), canvas.bankType8.getFrame(0), canvas.bankType9.getFrame(0), canvas.bankType1.getFrame(0)};
      for (int i = 0; i < kinds.length; i++) {
         p.state = 0;
         Obstacle o = place(kinds[i], sprites[i], p, 0);
         canvas.resolveCollisions();
         // Each object is removed before the next is placed, so each check sees only one object at
         // the runner.
         GameCanvas.activeScreens[1].removeElement(o);
         assertEquals("kind " + kinds[i], states[i], p.state);
         if (kinds[i] == 1) {
            assertSame("a hurdle that is hit falls", canvas.bankType1Alt.getFrame(0), o.sprite);
         }
      }

      p.state = 0;
      int[] twoBoxes = {1, 0, 0, 20, 20, -10, -20, 2, 0, -10, -8, 20, 8, 0, -10, -8, 20, 8, 1, 200, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, -1};
      int objects = GameCanvas.activeScreens[1].size();
      // Kind 0 with a sprite built from an int table is taken: it leaves the screen list, the list
      // size returns to its earlier value and powerUpCount reaches 1.
      Obstacle burst = place((byte)0, new SpriteBank(twoBoxes).getFrame(0), p, 0);
      canvas.resolveCollisions();
      assertEquals(6, p.state);
      assertFalse("taken", GameCanvas.activeScreens[1].contains(burst));
      assertEquals("taken once", objects, GameCanvas.activeScreens[1].size());
      assertEquals(1, canvas.powerUpCount);
      place((byte)11, canvas.bankType11.getFrame(0), p, 0);
      canvas.resolveCollisions();
      assertTrue("stored", p.collected);
      int stars = canvas.starCount;
      Obstacle star = new Obstacle((byte)10, canvas.coinBank, (short)(p.posX - 640 * GameCanvas.screenIndex), (short)p.posY, p.lane);
      GameCanvas.activeScreens[1].addElement(star);
      // Resolving twice with the star still in place adds only one, and its state 1 marks it as
      // taken.
      canvas.resolveCollisions();
      canvas.resolveCollisions();
      assertEquals("a star counts once", stars + 1, canvas.starCount);
      assertEquals(1, star.state);
   }

   @Test
   public void computerRunnersDodgeAheadAndGetBumped() {
      toMenu(SOFT_RIGHT);
      toRace(0, 1);
      Player ai = computer();
      ai.state = 0;
      ai.posY = Constants.LANE_Y[0];
      ai.lane = 0;
      // The object is placed 30 ahead of the computer runner in lane 0, where its look-ahead box
      // meets it.
      place((byte)3, canvas.bankType3.getFrame(0), ai, 30);
      canvas.resolveCollisions();
      assertEquals("the look-ahead box sees it", 4, ai.state);
      assertEquals(2, ai.laneShift);
      // Three passes carry the runner from lane 0 to lane 1.
      step(3);
      assertEquals("one lane down", 1, ai.lane);
      Player me = GameCanvas.player;
      ai.state = 0;
      // The computer runner is put on the same line as the player, 10 behind.
      ai.posY = me.posY;
      ai.posX = me.posX - 10;
      step(2);
      assertEquals("bumped from behind", 8, ai.state);
   }

   @Test
   public void pauseAndInterruptionKeepTheSameRace() {
      toMenu(SOFT_RIGHT);
      toRace(0, 1);
      Player p = GameCanvas.player;
      press(SOFT_RIGHT);
      assertEquals(13, GameCanvas.gameState);
      int x = p.posX;
      // Twenty paused passes leave the runner where it was.
      step(20);
      assertEquals("stands still", x, p.posX);
      press(FIRE);
      assertEquals("Resume", 18, GameCanvas.gameState);
      assertSame(p, GameCanvas.player);
      // Back in the race, the same runner object moves on without any key held.
      step(2);
      assertTrue(p.posX > x);
      // hideNotify pauses the race on the next pass. The pause menu's third entry, two steps down,
      // is Main Menu.
      canvas.hideNotify();
      step(1);
      assertEquals("interrupted", 13, GameCanvas.gameState);
      press(DOWN);
      press(DOWN);
      press(FIRE);
      assertEquals("Main Menu", 4, GameCanvas.gameState);
   }

   @Test
   public void aWinUnlocksAndSavesTheNextStageAndFireGoesOn() {
      toMenu(SOFT_RIGHT);
      toRace(0, 1);
      win();
      assertEquals(24, GameCanvas.gameState);
      assertEquals("won", 0, GameCanvas.playerPlace);
      assertEquals(2, canvas.unlockedCount);
      // A canvas that has not loaded yet reads the saved count with mode 0, which shows the unlock
      // reached the record store.
      GameCanvas saved = new GameCanvas(midlet);
      saved.saveOrLoadData(0);
      assertEquals(2, saved.unlockedCount);
      // FIRE on a won result loads the next stage.
      press(FIRE);
      assertEquals(17, GameCanvas.gameState);
      assertEquals(2, GameCanvas.stage);
   }

   @Test
   public void aLossOffersRetryAndTheMenu() {
      toMenu(SOFT_RIGHT);
      toRace(0, 1);
      canvas.keyPressed(LEFT);
      // Holding the brake for up to 1500 passes lets the others finish first.
      for (int t = 0; t < 1500 && GameCanvas.gameState == 18; t++) {
         step(1);
      }

      canvas.keyReleased(LEFT);
      assertEquals(24, GameCanvas.gameState);
      assertTrue("lost", GameCanvas.playerPlace != 0);
      assertEquals(1, canvas.unlockedCount);
      // After a loss, FIRE retries the same stage, and 120 passes bring it back to the race.
      press(FIRE);
      assertEquals("retry", 17, GameCanvas.gameState);
      assertEquals(1, GameCanvas.stage);
      step(120);
      assertEquals(18, GameCanvas.gameState);
      // A loss result is set directly to check that SOFT_RIGHT leaves it for the menu.
      GameCanvas.gameState = 24;
      GameCanvas.playerPlace = 1;
      press(SOFT_RIGHT);
      assertEquals(4, GameCanvas.gameState);
   }

   @Test
   public void winningStageThreeReachesTheEnding() {
      canvas.unlockedCount = 3;
      toMenu(SOFT_RIGHT);
      toRace(0, 3);
      win();
      assertEquals(0, GameCanvas.playerPlace);
      // The unlock count stays at 3 after the last stage. FIRE goes to the ending at 26, and FIRE
      // again goes to the menu.
      assertEquals("no stage past the third", 3, canvas.unlockedCount);
      press(FIRE);
      assertEquals("the ending", 26, GameCanvas.gameState);
      press(FIRE);
      assertEquals(4, GameCanvas.gameState);
   }
}
