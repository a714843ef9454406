import javax.microedition.lcdui.Graphics;

/**
 * One runner, the chosen one or a computer runner, driven once per tick by a state machine on state. It shares its
 * position through GameCanvas static fields so the other players can detect bumps.
 */
public class Player implements Constants {
   public int posX;
   public int posY;
   public int width;
   public int height;
   public boolean computer;
   public byte character;
   public byte state;
   public byte lane;
   public byte speed;
   public byte health;
   public byte place;
   public int timer;
   public int fallOffset;
   public boolean passed;
   public boolean cleared;
   public static int maxX;
   public static int minX;
   public static byte finishCount;
   public SpriteBank bank;
   public Animator animator;
   public GameCanvas canvas;
   public byte role;
   public static boolean toggle = false;
   public static int spawnCount = 0;
   public static boolean sharedFlag;
   public byte laneShift;
   public int respawnTimer;
   /** Stars the computer runners took; twenty put the taker in state 15. */
   public static int rivalStars;
   /** Added to the leader's place. */
   public static byte leadOffset;
   /** A power-up taken and not yet used. */
   public boolean collected;
   public int startDelay;
   /** Set when the chosen runner uses its power-up; its next update takes it into state 15. */
   public static boolean boostPressed;

   /**
    * character must be 0, 1 or 2, the only values that load a sprite bank, and it also indexes
    * every per-character table. This constructor resets the static maxX, minX, finishCount and
    * spawnCount for all players.
    */
   public Player(GameCanvas canvas, byte character, boolean computer) {
      this.canvas = canvas;
      this.character = character;
      this.place = character;
      switch (character) {
         case 0:
            this.bank = ResourceLoader.loadSpriteBank(6144);
            this.bank.setImage(ResourceLoader.loadImage(6145));
            break;
         case 1:
            this.bank = ResourceLoader.loadSpriteBank(7168);
            this.bank.setImage(ResourceLoader.loadImage(7170));
            break;
         case 2:
            this.bank = ResourceLoader.loadSpriteBank(7169);
            this.bank.setImage(ResourceLoader.loadImage(7171));
            break;
         default:
            break;
      }

      this.passed = false;
      this.cleared = false;
      this.computer = computer;
      this.posX = 75;
      maxX = 75;
      minX = 240;
      finishCount = 0;
      this.posY = LANE_Y[START_LANE[this.character]];
      this.state = 0;
      this.lane = 1;
      this.speed = BASE_SPEED[character];
      this.health = MAX_HEALTH[character];
      this.timer = 0;
      this.animator = new Animator(this.bank);
      if (!computer) {
         this.animator.setSequence(0);
      } else {
         this.animator.setSequence(1);
      }

      // Size is read once from the sprite of the sequence just set. Animator caches that sprite,
      // so later sequence changes leave width and height as they are.
      this.width = this.animator.getWidth(0);
      this.height = this.animator.getHeight(0);
      this.fallOffset = 5;
      // computer runners alternate between the first and second role
      if (this.computer) {
         // toggle is static, so computer runners get role 1, 2, 1, 2 in construction order.
         // checkCollision publishes roles 1 and 2 to separate GameCanvas fields.
         if (!toggle) {
            this.role = 1;
            toggle = true;
         } else {
            this.role = 2;
            toggle = false;
         }
      } else {
         this.role = 3;
      }

      spawnCount = 0;
   }

   public void setPlace(byte place) {
      // A finished player (state 14) keeps its place.
      if (this.state != 14) {
         this.place = place;
      }
   }

   /**
    * Order matters here: derive the lane, handle bumps and publish the runner's position, move,
    * take state fallbacks, run the per-state step, then derive the lane again because states 3 and
    * 4 move posY.
    */
   public void update(int deltaTicks) {
      boolean animPlaying = this.animator.advance(deltaTicks);
      int groundY = LANE_Y[0];
      // derive the lane from the vertical position
      if (this.posY <= groundY) {
         this.lane = 0;
      } else if (this.posY <= groundY + 20) {
         this.lane = 1;
      } else if (this.posY <= groundY + 40) {
         this.lane = 2;
      } else if (this.posY <= groundY + 60) {
         this.lane = 3;
      }

      // Stage positions are in 640-unit screens; with STAGE_LENGTH 5 this fires once posX exceeds
      // 2560.
      if (this.posX > (STAGE_LENGTH[GameCanvas.stage] - 1) * 640) {
         if (!this.computer) {
            this.passed = false;
         } else if (this.role == 1 || this.role == 2) {
            this.cleared = false;
         }
      }

      // In the last two screens a computer runner is snapped to the lane numbered by a character
      // index. That relies on characters 0-2 being valid LANE_Y indexes.
      if (this.posX > (STAGE_LENGTH[GameCanvas.stage] - 2) * 640 && this.computer) {
         this.lane = this.character == GameCanvas.player.lane ? GameCanvas.player.character : this.character;
         this.posY = LANE_Y[this.lane];
      }

      // Takes a bump flagged by a computer runner's checkCollision and clears the flag so it
      // applies once. States 15 and 8 are exempt, and the runner fields compared here are from the
      // previous publish.
      if (!this.computer) {
         if (this.lane == GameCanvas.runnerLane && GameCanvas.runnerX >= this.posX - this.width && GameCanvas.runnerX < this.posX
            && GameCanvas.bumpPending
            && this.state != 15
            && this.state != 8) {
            GameCanvas.bumpPending = false;
            this.state = 8;
         }

         // Published before the move below, so readers see the pre-move position. With several
         // chosen runners, the last one updated wins.
         GameCanvas.runnerX = this.posX;
         GameCanvas.runnerY = this.posY;
         GameCanvas.runnerLane = this.lane;
         GameCanvas.runnerWidth = this.width;
         GameCanvas.runnerHeight = this.height;
         GameCanvas.runnerPassed = this.passed;
      }

      this.posX += this.speed;
      // Finished players are left out of the extents. minX starts at 240 and so only records
      // positions below 240.
      if (this.state != 14) {
         if (maxX < this.posX) {
            maxX = this.posX;
         }

         if (minX > this.posX) {
            minX = this.posX;
         }
      }

      // laneShift survives only in the lane-change states 3 and 4. When it reaches 0 the player
      // returns to state 0 on the next tick.
      if (this.state != 3 && this.state != 4) {
         this.laneShift = 0;
      }

      if (this.laneShift == 0 && (this.state == 3 || this.state == 4)) {
         this.state = 0;
      }

      // When the animation ends, one-shot states fall back to running (computer runners) or 0. State 14
      // is forced again by the finish check below.
      if (!animPlaying
         && this.state != 3
         && this.state != 4
         && this.state != 1
         && this.state != 10
         && this.state != 2) {
         if (this.computer) {
            this.state = 1;
            this.animator.setSequence(1);
         } else {
            this.state = 0;
            this.animator.setSequence(0);
         }
      }

      if (boostPressed && !this.computer) {
         boostPressed = false;
         this.state = 15;
      }

      // Finish zone is the last 100 units; with STAGE_LENGTH 5 that is posX of 3100 or more. State
      // 14 is re-forced every tick.
      if (this.posX >= STAGE_LENGTH[GameCanvas.stage] * 640 - 100) {
         finishCount = 0;
         finishCount++;
         this.state = 14;
      }

      switch (this.state) {
         // Idle: health rises 1 per tick up to MAX_HEALTH and speed eases back to BASE_SPEED by 1
         // per tick from either side.
         case 0:
            if (!animPlaying) {
               this.animator.setSequence(0);
            }

            if (this.health < MAX_HEALTH[this.character]) {
               this.health++;
            }

            // Once boostTicks is 0, BOOST_SPEED drops by one; states 1 and 11 do the same.
            if (this.speed == BOOST_SPEED[this.character] && GameCanvas.boostTicks == 0) {
               this.speed--;
            }

            if (this.speed > BASE_SPEED[this.character] && GameCanvas.speedHoldTicks == 0) {
               this.speed--;
            }

            if (this.speed < BASE_SPEED[this.character]) {
               this.speed++;
            }

            if (GameCanvas.speedHoldTicks > 0) {
               GameCanvas.speedHoldTicks--;
            }
            break;
         case 1:
            if (this.animator.getSequence() != 1 || this.animator.getSequence() == 1 && !animPlaying) {
               this.animator.setSequence(1);
            }

            // DRAIN_TIMER is armed only when the increment overshoots RUN_SPEED; landing exactly
            // on it leaves the timer as it was. The loop writes only this character's slot, which
            // players of the same character share.
            if (this.speed < RUN_SPEED[this.character]) {
               this.speed += ACCELERATION[this.character];
               if (this.speed > RUN_SPEED[this.character]) {
                  this.speed = RUN_SPEED[this.character];

                  for (int i = 0; i < DRAIN_TIMER.length; i++) {
                     if (i == this.character) {
                        DRAIN_TIMER[i] = DRAIN_DELAY[this.character];
                     }
                  }
               }
            }

            // At run speed with the timer spent, health drops 1 per tick. A computer runner
            // below half health falls (state 16) when randomBelow(MAX_HEALTH/2*10) is under 7;
            // with MAX_HEALTH 40 that is randomBelow(200).
            if (this.speed >= RUN_SPEED[this.character] && DRAIN_TIMER[this.character] == 0) {
               this.health--;
               if (this.computer
                  && this.health < MAX_HEALTH[this.character] / 2
                  && GameCanvas.randomBelow(MAX_HEALTH[this.character] / 2 * 10) < 7) {
                  this.state = 16;
               }
            }

            // The chosen runner also waits 45 ticks before recovering.
            if (this.health <= 0) {
               this.state = 10;
               if (!this.computer) {
                  this.respawnTimer = 45;
                  this.speed = EXHAUSTED_SPEED[this.character];
               } else if (this.role == 1) {
                  this.respawnTimer = 0;
               } else if (this.role == 2) {
                  this.respawnTimer = 0;
               }
            }

            if (DRAIN_TIMER[this.character] > 0) {
               DRAIN_TIMER[this.character]--;
            }

            if (this.speed == BOOST_SPEED[this.character] && GameCanvas.boostTicks == 0) {
               this.speed--;
            }
            break;
         case 2:
            if (this.animator.getSequence() != 7) {
               this.animator.setSequence(7);
            }

            // Braking by 4 per tick, clamped at MIN_SPEED; state 2 is exempt from the fallback, so
            // it holds until set elsewhere.
            if (this.speed > MIN_SPEED[this.character]) {
               this.speed -= 4;
               if (this.speed < MIN_SPEED[this.character]) {
                  this.speed = MIN_SPEED[this.character];
               }
            }
            break;
         case 3:
         case 4:
            if (this.animator.getSequence() != 1) {
               this.animator.setSequence(1);
            }

            // State 3 moves up and 4 down, 10 units per step, or 5 in gameMode 1 and 9. For
            // example, laneShift 2 at 10 units crosses one 20-unit lane band.
            if (this.laneShift > 0) {
               if (this.canvas.gameMode != 1 && this.canvas.gameMode != 9) {
                  this.posY += 10 * (this.state == 3 ? -1 : 1);
               } else {
                  this.posY += 5 * (this.state == 3 ? -1 : 1);
               }

               this.laneShift--;
            }
            break;
         case 5:
            // Entry is detected by the sequence change, so entering while sequence 2 is already
            // playing does not reset speed or re-arm the drain.
            if (this.animator.getSequence() != 2) {
               this.animator.setSequence(2);
               this.speed = RUN_SPEED[this.character];

               for (int i = 0; i < DRAIN_TIMER.length; i++) {
                  if (i == this.character) {
                     DRAIN_TIMER[i] = DRAIN_DELAY[this.character];
                  }
               }
            }

            if (this.speed >= RUN_SPEED[this.character] && DRAIN_TIMER[this.character] == 0) {
               this.health--;
               if (this.computer
                  && this.health < MAX_HEALTH[this.character] / 2
                  && GameCanvas.randomBelow(MAX_HEALTH[this.character] / 2 * 10) < 7) {
                  this.state = 16;
               }
            }

            if (DRAIN_TIMER[this.character] > 0) {
               DRAIN_TIMER[this.character]--;
            }
            break;
         case 6:
            if (this.animator.getSequence() != 4) {
               this.animator.setSequence(4);
               this.speed = DASH_SPEED[this.character];
            }
            break;
         case 7:
            // On entry, speed ends at MIN_SPEED whatever it was.
            if (this.animator.getSequence() != 6) {
               this.animator.setSequence(6);
               this.speed = MIN_SPEED[this.character];
            }
            break;
         case 8:
            if (this.animator.getSequence() != 5) {
               this.animator.setSequence(5);
               this.speed = MIN_SPEED[this.character];
            }
            break;
         case 9:
            if (this.animator.getSequence() != 2) {
               this.animator.setSequence(2);
               this.speed = RUN_SPEED[this.character];

               for (int i = 0; i < DRAIN_TIMER.length; i++) {
                  if (i == this.character) {
                     DRAIN_TIMER[i] = DRAIN_DELAY[this.character];
                  }
               }
            }

            if (this.speed >= RUN_SPEED[this.character] && DRAIN_TIMER[this.character] == 0) {
               this.health--;
               if (this.computer
                  && this.health < MAX_HEALTH[this.character] / 2
                  && GameCanvas.randomBelow(MAX_HEALTH[this.character] / 2 * 10) < 7) {
                  this.state = 16;
               }
            }

            if (DRAIN_TIMER[this.character] > 0) {
               DRAIN_TIMER[this.character]--;
            }
            break;
         case 10:
            // Exhausted: speed falls by 2 per tick. The chosen runner regains 1 health per
            // tick only after respawnTimer runs out and speed is at or below MIN_SPEED. Health
            // climbs by 1 from 0 or less, so it reaches RECOVERED_HEALTH exactly and is then
            // restored to full.
            if (this.animator.getSequence() != 8 || this.animator.getSequence() == 8 && !animPlaying) {
               this.animator.setSequence(8);
            }

            if (this.speed > MIN_SPEED[this.character]) {
               this.speed -= 2;
            }

            if (!this.computer) {
               if (this.speed <= MIN_SPEED[this.character] && this.respawnTimer == 0) {
                  this.health++;
                  if (this.health == RECOVERED_HEALTH[this.character]) {
                     this.canvas.recoveryState = 0;
                     this.health = MAX_HEALTH[this.character];
                     this.state = 0;
                  }
               }

               if (this.respawnTimer > 0) {
                  this.respawnTimer--;
               }
            } else if (this.role == 1 || this.role == 2) {
               this.health++;
               if (this.health == RECOVERED_HEALTH[this.character]) {
                  this.health = MAX_HEALTH[this.character];
                  this.state = 0;
               }
            }
            break;
         case 11:
            if (this.animator.getSequence() != 1) {
               this.animator.setSequence(1);
            }

            if (this.speed == BOOST_SPEED[this.character] && GameCanvas.boostTicks == 0) {
               this.speed--;
            }
            break;
         case 12:
            if (this.animator.getSequence() != 1 && !this.computer) {
               this.animator.setSequence(1);
            }

            if (this.animator.getSequence() != 1 || !animPlaying) {
               if (this.computer) {
                  this.animator.setSequence(1);
               }
            }

            // Rewritten every tick in this state, so boostTicks starts counting only after the
            // player leaves state 12.
            this.speed = BOOST_SPEED[this.character];
            GameCanvas.boostTicks = 20;
            if (this.speed == BOOST_SPEED[this.character] && GameCanvas.boostTicks == 0) {
               this.speed--;
            }
            break;
         case 13:
            if (this.animator.getSequence() != 9) {
               this.animator.setSequence(9);
            }

            if (this.speed > MIN_SPEED[this.character]) {
               this.speed -= 8;
               if (this.speed < MIN_SPEED[this.character]) {
                  this.speed = MIN_SPEED[this.character];
               }
            }
            break;
         case 14:
            // Stop points are stage end minus 60, 75 or 90 by character; with STAGE_LENGTH 5 they
            // are 3140, 3125 and 3110.
            if (this.character == 0) {
               if (this.posX + this.speed > STAGE_LENGTH[GameCanvas.stage] * 640 - 60) {
                  this.posX = STAGE_LENGTH[GameCanvas.stage] * 640 - 60;
                  this.speed = 0;
               }
            } else if (this.character == 1) {
               if (this.posX + this.speed > STAGE_LENGTH[GameCanvas.stage] * 640 - 75) {
                  this.posX = STAGE_LENGTH[GameCanvas.stage] * 640 - 75;
                  this.speed = 0;
               }
            } else if (this.posX + this.speed > STAGE_LENGTH[GameCanvas.stage] * 640 - 90) {
               this.posX = STAGE_LENGTH[GameCanvas.stage] * 640 - 90;
               this.speed = 0;
            }

            if (this.animator.getSequence() != 0) {
               this.animator.setSequence(0);
            }
            break;
         case 15:
            // State 15 is exempt from every bump check; speed is set to BOOST_SPEED once, on
            // entry.
            if (this.animator.getSequence() != 10) {
               this.animator.setSequence(10);
               this.speed = BOOST_SPEED[this.character];
            }
            break;
         case 16:
            if (!animPlaying) {
               this.animator.setSequence(0);
            }

            if (this.health < MAX_HEALTH[this.character]) {
               this.health++;
            }

            if (this.speed < BASE_SPEED[this.character]) {
               this.speed++;
            }

            // Leaves the fall only when health equals RECOVERED_HEALTH exactly.
            if (this.health == RECOVERED_HEALTH[this.character]) {
               this.health = MAX_HEALTH[this.character];
               this.state = 0;
            }
            break;
         default:
            break;
      }

      if (this.posY <= groundY) {
         this.lane = 0;
      } else if (this.posY <= groundY + 20) {
         this.lane = 1;
      } else if (this.posY <= groundY + 40) {
         this.lane = 2;
      } else if (this.posY <= groundY + 60) {
         this.lane = 3;
      }

      // Read by checkCollision of the computer runners.
      if (!this.computer) {
         GameCanvas.runnerState = this.state;
      }
   }

   /**
    * Acts only for computer runners and reads the runner fields that update() on the chosen
    * runner publishes, so results depend on call order.
    */
   public void checkCollision(int viewX) {
      if (!this.computer) {
         return;
      }

      int groundY = LANE_Y[0];
      if (this.posY <= groundY) {
         this.lane = 0;
      } else if (this.posY <= groundY + 20) {
         this.lane = 1;
      } else if (this.posY <= groundY + 40) {
         this.lane = 2;
      } else if (this.posY <= groundY + 60) {
         this.lane = 3;
      }

      if (this.role == 1) {
         GameCanvas.firstX = this.posX;
         GameCanvas.firstY = this.posY;
         GameCanvas.firstLane = this.lane;
         GameCanvas.firstWidth = this.width;
      }

      if (this.role == 2) {
         GameCanvas.secondX = this.posX;
         GameCanvas.secondY = this.posY;
         GameCanvas.secondLane = this.lane;
         GameCanvas.secondWidth = this.width;
      }

      // Flags a bump when the runner sits within one width behind this player and more than 100
      // past cameraX. update() on the chosen runner consumes the flag.
      if (this.lane == GameCanvas.runnerLane && GameCanvas.runnerX > this.canvas.cameraX + 100 && GameCanvas.runnerX >= this.posX - this.width
         && GameCanvas.runnerX < this.posX
         && GameCanvas.runnerState != 8
         && !GameCanvas.bumpPending
         && this.state != 15) {
         GameCanvas.bumpPending = true;
      }

      // This player is bumped when it sits within one of its own widths behind the runner.
      if (GameCanvas.runnerLane == this.lane && this.posX >= GameCanvas.runnerX - this.width && this.posX < GameCanvas.runnerX && this.state != 8
         && this.state != 15) {
         this.state = 8;
      }

      // Each computer runner checks against the other's published values, which may still be
      // from the previous call.
      if (this.role == 1
         && this.lane == GameCanvas.secondLane
         && this.posX >= GameCanvas.secondX - GameCanvas.secondWidth
         && this.posX < GameCanvas.secondX
         && this.state != 8
         && this.state != 15) {
         this.state = 8;
      }

      if (this.role == 2
         && this.lane == GameCanvas.firstLane
         && this.posX >= GameCanvas.firstX - GameCanvas.firstWidth
         && this.posX < GameCanvas.firstX
         && this.state != 8
         && this.state != 15) {
         this.state = 8;
      }
   }

   public void paint(Graphics g, int originX, int originY) {
      // Screen x removes both the view origin and the current 640-unit screen.
      this.animator.draw(g, this.posX - originX - 640 * GameCanvas.screenIndex, this.posY - originY, 0);
   }
}
