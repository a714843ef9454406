/*
 * Runs a three-runner side-scrolling race game on a 240 by 320 canvas as a state machine keyed by
 * the byte gameState. updateState reads keys and moves between states, paintScreen picks the paint
 * method, and enterState runs after each change to set labels, layout and images, ending by
 * rebuilding the touch buttons. Each tick, update polls keys, runs updateState and scrolls text
 * pages; during a race it also advances the camera, the runners and collisions, the window of
 * track screens and the background layers, in that order. startRace spreads race loading over 111
 * ticks of the loading state, keyed by frameCounter. The track is cut into 640 pixel screens whose
 * objects sit in screenBuckets, and activeScreens is a four slot window onto those buckets that
 * scrollScreens slides forward.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Clock implements Constants, CommandListener {
	//Music
	private static SoundPlayer sound;
	//END Music

	//General
	public static boolean resumeRequested = false;
	/**
	 * Selects which case of updateState, paintScreen and enterState runs. After assigning it, code
	 * calls enterState, or at least loadButtons, so labels, layout and touch buttons match the new
	 * state.
	 */
	public static byte gameState = 0;
	/**
	 * Target for the dialog in state 20, which copies it back into gameState on either key; only
	 * values 4 and 17 also get enterState there.
	 */
	public static byte returnState;

	public boolean stageReady = false;
	/**
	 * Copied from getElapsedTime at the start of each update and handed to the runners' update and
	 * the stars' updateAnim.
	 */
	public int elapsedTicks;

	//Game Vars
	public static byte stage = 0;
	/**
	 * Within a race this is 0 while running, 1 once the chosen runner finished first and 2 once it
	 * finished in any other place, as set in updateRace. startRace resets it to 0, and input,
	 * sounds and banners in states 18 and 24 branch on it.
	 */
	public static byte subState = 0;

	//Utility Vars
	public static Random random;

	/**
	 * Exit command flow: commandAction only raises exitPressed, and whichever state runs next in
	 * updateState acts on it and lowers it. isSoftKeyPressed also reports true while it is raised.
	 */
	private Command exitCommand;
	public boolean exitPressed = false;
	public boolean exitAdded = false;
	public int commandCount = 0;

	// Per-slot state for non-repeating random numbers
	public static byte[] uniqueMasks;
	/**
	 * Eight slots, each a byte bit mask of offsets already returned by randomUniqueIn plus a count
	 * of draws since the last reset; initBuffers allocates them once.
	 */
	public static byte[] uniqueCounts;

	// State for the shared non-repeating random numbers
	private static int uniqueCount = 0;
	/**
	 * Bit n set means min plus n was already returned by randomUnique; the mask is a 32 bit int,
	 * hence the reset once 32 values have been drawn.
	 */
	private static int uniqueMask = 0;
	private static boolean uniqueReset = false;

	private static int spareCount = 0;
	private static int spareIndex = 0;
	private static boolean spareFlag = false;

	/**
	 * Second generator used only by randomShort, so randomUnique draws take no values from random.
	 */
	private Random shortRandom;

	//Preloader Vars
	public boolean bonusPending;
	public Image dialogImage;
	private BitmapFont fontLarge;
	private BitmapFont fontSmall;
	private BitmapFont fontMedium;
	public Image splashImage, logoImage, scrollUpImage, scrollDownImage;
	public static boolean soundEnabled;

	//Intro Vars
	public static int leftLabelId, rightLabelId, titleTextId, extraTextId, textY, lowerTextY;
	/**
	 * One renderer shared by every drawTextBox and drawScrollText call. Each call sets its text
	 * before drawing, so width and line counts read from it belong to the most recent call.
	 */
	private TextRenderer fontRenderer;

	//Menu Vars
	public static int menuMin = 0, menuMax = 0, menuTop = 0, menuSpacing = 0, menuSelectedIndex = 0;
	private TextTable textTable;
	/**
	 * Ticks left before a chosen entry takes effect; only paintScreen in state 5 counts it down,
	 * and stage select waits for 0 before loading.
	 */
	public int menuDelay = 0;
	public boolean menuActive = false;
	public static boolean unsupportedMode;
	public static String savedName;
	public static int savedScore;
	/**
	 * Ticks spent in the current timed state: splash and logo move on after 30, and startRace runs
	 * its loading steps at fixed values up to 111.
	 */
	public static short frameCounter = 0;

	public Image portraitLeft, portraitMid, portraitAdd, gameBox, greyBox, portraitRight;
	public int portraitLeftX, portraitMidX, portraitY;
	public Image backgroundImage;
	public boolean menuDirectionRight;
	public byte menuScrollTimer;
	public static byte cursorBlink;

	/**
	 * Y positions of the star, power-up and total lines drawn by paintBonus.
	 */
	public int titleY = 25, starBonusY = 122, powerBonusY = 145, totalBonusY = 171;

	/**
	 * Race counters reset by startRace. collectedCount counts stars taken by the chosen runner and
	 * returns to 0 at 20, starCount keeps the race total for the bonus, and powerUpCount counts
	 * the chosen runner's power-ups of kinds 0 and 11.
	 */
	public int collectedCount = 0, starCount = 0, powerUpCount = 0;

	// High score vars
	public static String nameText = "AAAA";
	/**
	 * Four letters edited in place by the name entry state; nameCursor is the letter index, kept
	 * within 0 to 3, and nameChar is the letter under it.
	 */
	public static StringBuffer nameBuffer = new StringBuffer("AAAA");
	public static byte nameCursor;
	public static char nameChar = 'A'; //'A' - 'Z'
	public String[] characterNames = {"Pip", "Lola", "MAX"};

	//Menu Vars
	public boolean pendingFlag = false;
	public Image lockedImage, menuLogo;
	public Image[] characterImagesDim, characterImagesLit;

	//Character Select Vars
	public Image selectBackground, mickeyPortrait, donaldPortrait, goofyPortrait;
	public Image goofyStatA, goofyStatC, goofyStatB, donaldStatA, donaldStatC, donaldStatB, mickeyStatA, mickeyStatC, mickeyStatB;

	public static boolean spawnLocked = false;

	public static int unusedX, unusedY;
	public static byte unusedByte;

	public static int spareA, spareB, spareC, spareD, spareE;
	public static byte spareByteF;

	public static int spareG, spareH, spareI;
	public static byte spareByteJ;
	public static int spareK;

	public int dragOffset = 0;

	// Scroll state for multi line text pages
	public static int scrollExtent;
	/**
	 * Lines scrolled past on a text page. scrollPixels is the y of the text top: drawScrollText
	 * resets it to top plus 3 while scrollIndex is 0, and update moves it one line height per
	 * step.
	 */
	public static int scrollIndex;
	public static int scrollPixels;
	/**
	 * Total lines and lines that fit in the current text box; drawScrollText writes both and
	 * update reads them to stop scrolling at the last line.
	 */
	public static int scrollSteps;
	public static int visibleSteps;

	/**
	 * Stages the player may pick, 1 to 3. It is read from the record store (1 when no record
	 * exists), raised by updateRace when the last unlocked stage is won, and used for stage select
	 * buttons and lock icons.
	 */
	public int unlockedCount;
	/**
	 * Index 0 to 2 of the runner the player controls. Character select wraps it, and startRace
	 * makes the runner with this index the only non-computer one.
	 */
	public static byte selectedCharacter = 1;

	public static Player player;
	/**
	 * The three runners of the race. paintRace reorders this vector by posY each frame, so code
	 * finds runners by their fields, not by position.
	 */
	public static Vector players;

	public SpriteBank[] obstacleBanks;
	public SpriteBank[] enemyBanks;

	/**
	 * Background layer drawn behind the track, kept at ten entries by spawnObstacles and scrolled
	 * by 25 each tick; farObstacles below works the same way with a step of 35.
	 */
	public Vector nearObstacles;

	public Vector farObstacles;

	/**
	 * initScreens sets this to the number of whole 640 pixel screens in the map, then startRace
	 * sets it to 0 after loadMap; paintRace draws the start line only while it is 0.
	 */
	public int screenCount;
	/**
	 * One vector of obstacles per 640 pixel screen, indexed by map x divided by 640, with
	 * positions local to that screen. Bucket 0 holds the start screen.
	 */
	public Vector[] screenBuckets;
	/**
	 * Slot j is drawn and tested at offset scrollOffset minus 640 times (j minus 1). Slot 1 is the
	 * screen the camera's left edge is in, slot 0 the one behind, and slots 2 and 3 the ones
	 * ahead. Slots hold the bucket vectors themselves, so removing an object from a slot also
	 * removes it from its bucket.
	 */
	public static Vector[] activeScreens;

	public byte laneMax = 4;

	// Countdown Vars
	public byte countdownNone = 3;
	public byte idx0 = 0;
	public byte idx1 = 1;
	public byte idx2 = 2;

	//HUD Vars
	public Image hudPortrait, hudMickey, hudDonald, hudGoofy;
	public int hudX, hudY;
	public SpriteBank spareBank;
	public int speedBarX, speedBarY, staminaBarY, heartX, heartY;

	//Scroll Vars
	public static byte dashTicks, dashCharges;

	/**
	 * Set when countdownTimer reaches 35. Until then the up and down keys are ignored and no place
	 * markers are drawn.
	 */
	public static boolean raceStarted;
	public static boolean cameraFollow;
	/**
	 * Camera position inside the current screen. advanceCamera adds the runner's speed;
	 * scrollScreens takes off 640 and raises screenIndex each time it reaches 640.
	 */
	public static int scrollOffset;

	public static boolean pausedFlag = false;

	/**
	 * Place of the non-computer runner, written each tick by updateRace. The result state and its
	 * buttons treat 0 as a win.
	 */
	public static byte playerPlace;
	/**
	 * Computed from the stage when the class loads; updateRace recomputes it every tick, so only
	 * that value matters during a race.
	 */
	public static int finishX = STAGE_LENGTH[GameCanvas.stage] * 640 - 90;

	/**
	 * Code 0 to 5 naming which character leads and which is second, set in updateRace.
	 */
	public byte placeOrder, defaultHeading;

	public byte heading = defaultHeading;

	public Vector pendingObstacles;
	public SpriteBank spareBank2;

	/**
	 * Number of 640 pixel screens the camera has passed. cameraX, the runners' screen x and the
	 * track end checks use it.
	 */
	public static int screenIndex;

	// Shared between the runners: the chosen runner's place, the computer runners' places and
	// the bump and boost counters (see Player)
	public static int runnerX, runnerY, runnerLane, runnerWidth, runnerHeight, runnerState;
	public static boolean runnerPassed, bumpPending;
	public static int firstX, firstY, firstLane, firstWidth, secondX, secondY, secondLane, secondWidth;
	public static int boostTicks, speedHoldTicks;
	public static int viewOriginX;
	public int gameMode, recoveryState;
	// The camera's x on the track, scrollOffset + 640 * screenIndex
	public int cameraX;

	public String[] countdownLabels;

	/**
	 * Counts down once per paintRace from 100. Its value picks the countdown label, the START text
	 * motion and the moment the race starts.
	 */
	public byte countdownTimer = 100;
	/**
	 * countdownOffsetY and countdownOffsetDelta move the START text and the countdown label during
	 * the last 70 ticks of the countdown.
	 */
	public int countdownOffsetY;
	public int countdownOffsetDelta;

	//Event Vars
	public static int spareInt;
	public Image trackEdgeTop, trackEdgeRight, trackEdgeBottom, trackEdgeLeft;
	/**
	 * startFlashTicks times the 40 frame edge flash at the race start; blinkTicks and
	 * heartBlinkTicks time the press-OK and low-stamina blinking.
	 */
	public int startFlashTicks, blinkTicks, heartBlinkTicks;
	/**
	 * Text id shown by the finish banner.
	 */
	public static int finishTextId = 47;
	public String lapText = "";

	//Map Vars
	public int lapBlinkTicks = 0, frameTicks = 0, viewportImageId, viewportTileWidth, viewportTileHeight, viewWidth, viewHeight, tilesX, tilesY;
	public TileMap tileMap;
	public int scrollLock = 0;

	public Image speedGaugeImage, staminaGaugeImage, spareImage, pressOkImage;
	public Image fullHeartImage, emptyHeartImage;

	//Bank Vars
	public SpriteBank coinBank, startLine, finishLine, bankType0, bankType11, bankType1, bankType1Alt, bankType3, bankType4, bankType5, bankType6, bankType7, bankType8, bankType9, placeMarkerBank, rollBank, tallBank;
	public int startLineX, startLineY, finishLineX, finishLineY, speedGaugeX, staminaGaugeX, speedGaugeY, staminaGaugeY, gaugeOffset = 0;
	/**
	 * Copy of the touch regions made by the last loadButtons call.
	 */
	public ClickRegion[] clickRegions;

	/**
	 * exitAdded ensures the command is added and the listener is set only once, however often the
	 * main menu is entered.
	 */
	public void addExitCommand() {
		if (!exitAdded) {
			exitCommand = new Command("Exit", Command.BACK, 1);
			addCommand(exitCommand);
			setCommandListener(this);
			exitAdded = true;
		}
	}

	/**
	 * Only the exit command is handled; any other command is ignored.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == exitCommand) {
			exitPressed = true;
		}
	}

	/**
	 * All loading waits for onAction with id 0, so sound, random and the fonts are null until
	 * then.
	 */
	public GameCanvas(MIDlet midlet) {
		super(midlet);
	}

	//Initialisation Methods

	public void onAction(int id) {
		// Id 0 runs one-time setup in this order: sound slots, random generators, timing, saved
		// data, text and fonts, then enterState for the current state. Id 1 adds nothing here. Ids
		// 2 and 5 send a running race to the pause menu, id 2 also restarts loading from step 0,
		// and id 5 replays the title and result sounds. Id 3 saves. super.onAction runs for every
		// id.
		if (id == 0) {

			// Six sound slots. playSound always plays on channel 0 and stopSound stops it, so only
			// one sound plays at a time.
			sound = new ChannelSoundPlayer(this, 6);
			sound.load(0, 5124, -1, 0);
			sound.load(1, 5120, -1, 0);
			sound.load(2, 5121, -1, 0);
			sound.load(3, 5122, -1, 0);
			sound.load(4, 5125, 1, 0);
			sound.load(5, 5123, 1, 0);

			random = new Random();
			shortRandom = new Random();

			setFrameInterval(80);
			setRepeatDelay(800);

			// Reading the record first fixes unlockedCount, savedScore and savedName before any
			// state uses them.
			saveOrLoadData(0);

			//Initialize Text Renderer for multi line text
			fontRenderer = new TextRenderer(this);

			//load text from text file
			textTable = new TextTable(1038);

			// Load fonts from resources
			fontLarge = BitmapFont.create(ResourceLoader.loadData(1024));

			fontMedium = BitmapFont.create(ResourceLoader.loadData(1025));

			fontSmall = BitmapFont.create(ResourceLoader.loadData(1026));

			// Stage select paints menuLogo and the stage images, so they are loaded here when
			// setup starts in state 5.
			if (gameState == 5) {
				loadMenuAssets();
			}

			//Set the initial state
			enterState();

			// When a resume was requested, the first loading step runs now rather than waiting for
			// the next update.
			if (resumeRequested)
				startRace();

		} else if (id != 1) {
			if (id == 2) {
				if (gameState == 18 && subState == 0) {
					gameState = 13;
					onBonusReset();
					enterState();
				} else if (gameState == 17) {
					// With frameCounter at 0, startRace runs its loading steps again from the
					// first.
					frameCounter = 0;
				}
			} else if (id == 5) {
				if (gameState == 18) {
					if (subState == 0) {
						gameState = 13;
						onBonusReset();
						enterState();
						stopSound();
					}
				} else if (gameState == 3) {
					playSound(0);
				} else if (gameState == 24) {
					if (subState == 2) {
						playSound(5);
					} else if (subState == 1) {
						playSound(4);
					}
				}
			} else if (id == 3) {
				// Writes the record with the current progress.
				saveOrLoadData(1);
			}
		}

		super.onAction(id);
	}

	public void update() {

		// Taken before the unsupportedMode check, so the elapsed time is read every tick, even
		// while the game is halted.
		elapsedTicks = getElapsedTime();

		// paintScreen sets this on a screen wider than 240 pixels. update then does nothing until
		// a paint at the supported width clears it.
		if (unsupportedMode) return;

		// Keys are polled before updateState so each state sees this tick's input.
		pollState();

		updateState();

		// Scroll multi line text pages
		if (gameState == 4) {

			// On the main menu, up and down only reset the scroll position.
			if (isDownHeld() || isUpHeld())
				scrollIndex = 0;

		} else {
			// Down scrolls only while lines remain below the box: with 12 lines and 5 visible,
			// scrollIndex stops at 7. Each step moves the text up one line height, and up moves it
			// back while scrollIndex is above 0.
			if (isDownHeld()) {
				if (scrollSteps > visibleSteps + scrollIndex) {
					scrollIndex++;
					scrollPixels -= fontRenderer.getLineHeight();
				}

			} else if (isUpHeld() && scrollIndex > 0) {
				scrollIndex--;
				scrollPixels += fontRenderer.getLineHeight();
			}
		}

		// Each tick in the loading state runs one startRace step, so loading takes 111 ticks.
		if (gameState == 17) {
			startRace();
		}

		if (gameState == 18) {
			if (subState == 0) {
				switch (stage) {
				case 1:
				case 2:
				case 3:
					// Nothing moves until the countdown sets raceStarted. The camera moves first,
					// then runners and collisions are handled, then the screen window slides, then
					// stars animate.
					if (raceStarted) {
						advanceCamera();
						updateRace();
						scrollScreens();
						updateProjectiles();

						// Same stop point as advanceCamera. On a 10 screen track at speed 20, the
						// layers stop refilling once posX reaches 6400 minus 20 minus 240 plus 40,
						// which is 6180.
						if (player.posX < STAGE_LENGTH[stage] * 640 - player.speed - 240 + 40) spawnObstacles();
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Each case acts on a snapshot of the keys taken here. On a change it sets gameState and calls
	 * enterState, and flush clears the keys so one press is not read again by the next state.
	 */
	public void updateState() {

		// Either key counts as enter. The soft key also counts while exitPressed is raised.
		boolean enterHeld = isStartHeld() || isFireHeld();
		boolean softKeyPressed = isSoftKeyPressed();

		boolean upHeld = isUpHeld();
		boolean downHeld = isDownHeld();
		boolean leftHeld = isLeftHeld();
		boolean rightHeld = isRightHeld();

		switch (gameState) {
		// The first choice sets the sound option: enter turns sound on and plays sound 0, and the
		// soft key turns it off.
		case 2:
			if (enterHeld) {
				soundEnabled = true;
				gameState = 3;
				loadMenuImages();
				enterState();
				playSound(0);
			} else if (softKeyPressed) {
				soundEnabled = false;
				gameState = 3;
				loadMenuImages();
				enterState();
			}
			flush();
			break;

		case 3:
			if (enterHeld) {
				gameState = 4;
				enterState();
				stopSound();
			}
			flush();
			break;

		// Main Menu
		case 4:
			// A tap on touch region 17 picks the shown entry, unless the OK key is still held.
			if (!menuActive && isKeyTapped((byte) 17) && !isOkHeld()) {
				log("menuSelectedId is: " + menuSelectedIndex);
				menuActive = true;
			}

			if (menuActive) {
				// menuSelectedIndex plus 15 is the entry's text id, since menuMin is 15. Id 15
				// loads stage assets and opens character select; 16, 18 and 19 open states 14, 11
				// and 12. Id 17 toggles sound and stays in the menu, so menuActive is lowered
				// there.
				switch (menuSelectedIndex + 15) {
				case 15:
					loadMenuAssets();
					gameState = 21;
					enterState();
					break;
				case 16:
					gameState = 14;
					enterState();
					break;
				case 17:
					soundEnabled = !soundEnabled;
					menuActive = false;
					break;
				case 18:
					gameState = 11;
					enterState();
					break;
				case 19:
					gameState = 12;
					enterState();
					break;
				default:
					break;
				}
			}

			// The exit command in the main menu opens state 12 rather than ending at once.
			if (exitPressed) {
				gameState = 12;
				enterState();
				exitPressed = false;
			}

			// Left and right wrap over the five entries. Left from index 0 goes to 4 (menuMax 19
			// minus menuMin 15), and right from 4 goes to 0.
			if (leftHeld && !menuActive) {
				menuDirectionRight = false;
				menuScrollTimer = 10;
				if (menuSelectedIndex > 0) {
					menuSelectedIndex--;
				} else {
					menuSelectedIndex = menuMax - menuMin;
				}
			} else if (rightHeld && !menuActive) {
				menuDirectionRight = true;
				menuScrollTimer = 10;
				if (menuSelectedIndex < menuMax - menuMin) {
					menuSelectedIndex++;
				} else {
					menuSelectedIndex = 0;
				}
			} else if (enterHeld && !menuActive) {
				scrollIndex = 0;
				scrollPixels = 0;
				menuDelay = 4;
				menuActive = true;
			}

			flush();
			break;

		// Stage Select
		case 5:
			// Each unlocked stage has touch region 17 plus k. Tapping it selects stage k plus 1
			// and starts a 10 tick delay.
			for (byte k = 0; k < unlockedCount; k++) {
				if (isKeyTapped((byte) (17 + k)) && !isOkHeld()) {
					menuSelectedIndex = k + 1;
					stage = (byte) (k + 1);
					menuDelay = 10;
					menuActive = true;
				}
			}

			// Up and down keep stage between 1 and the smaller of 3 and unlockedCount.
			if (isUpHeld() && stage > 1) {
				stage--;
			}

			if (isDownHeld() && stage < 3 && stage < unlockedCount) {
				stage++;
			}

			// Loading starts once paintScreen has counted the delay down to 0. Menu assets are
			// dropped and a garbage collection is requested first, because the race loads many
			// images.
			if (menuActive && menuDelay == 0 && stage <= unlockedCount) {
				log("in loading");
				System.gc();
				releaseMenuAssets();
				gameState = 17;
				enterState();
			}

			// FIRE picks the stage the cursor is on, as a stage button does.
			if (enterHeld && !menuActive) {
				menuDelay = 10;
				menuActive = true;
			}

			if (isSoftKeyPressed() && stageReady) {
				gameState = 18;
			}

			if (isDebugRequested()) {
				log("Game ID: " + stage);
			}

			flush();
			break;

		// States 6 and 7 are text pages. The soft key returns to the main menu with scrolling
		// reset, and enter goes to character select; state 6 also loads the stage assets first.
		case 6:
			if (softKeyPressed) {
				scrollIndex = 0;
				scrollPixels = 0;
				gameState = 4;
				enterState();
				flush();
				break;
			}
			if (enterHeld) {
				loadMenuAssets();
				gameState = 21;
				enterState();
				flush();
			}
			break;

		case 7:
			if (softKeyPressed) {
				scrollIndex = 0;
				scrollPixels = 0;
				gameState = 4;
				enterState();
				flush();
				break;
			}
			if (enterHeld) {
				gameState = 21;
				enterState();
				flush();
			}
			break;

		// Returns to the main menu from this scrolling text page, by the soft key or the exit
		// command.
		case 11:
			if (softKeyPressed) {
				scrollIndex = 0;
				scrollPixels = 0;
				gameState = 4;
				enterState();
				flush();
			}
			if (exitPressed) {
				gameState = 4;
				enterState();
				exitPressed = false;
			}
			break;

		case 12:
			// Enter passes action 3 to requestAction; the soft key or the exit command returns to
			// the main menu.
			if (enterHeld) {
				requestAction(3);
			} else if (softKeyPressed) {
				gameState = 4;
				enterState();
			}
			if (exitPressed) {
				gameState = 4;
				enterState();
				exitPressed = false;
			}
			flush();
			break;

		// Pause Menu
		case 13:
			// Touch regions 17 up to 17 plus the entry count pick pause entries directly, unless
			// the OK key is held.
			if (!menuActive) {
				for (byte k = 0; k <= menuMax - menuMin; k++) {
					if (isKeyTapped((byte) (17 + k)) && !isOkHeld()) {
						menuSelectedIndex = k;
						log("menuSelectedId is: " + menuSelectedIndex);
						menuActive = true;
					}
				}
			}

			// Up and down wrap over the three entries, since menuMax 28 minus menuMin 26 is 2.
			if (upHeld && !menuActive) {
				if (menuSelectedIndex > 0) {
					menuSelectedIndex--;
				} else {
					menuSelectedIndex = menuMax - menuMin;
				}
				for (int i = 0; i <= menuMax - menuMin; i++) {}
			} else if (downHeld && !menuActive) {
				if (menuSelectedIndex < menuMax - menuMin) {
					menuSelectedIndex++;
				} else {
					menuSelectedIndex = 0;
				}
				for (int i = 0; i <= menuMax - menuMin; i++) {}
			}

			if (menuActive) {
				// menuSelectedIndex plus 26 is the text id: 26 resumes the race, 27 toggles sound
				// and 28 returns to the main menu.
				switch (menuSelectedIndex + 26) {
				// Resuming sets gameState to 18 without calling enterState, which would stop the
				// sound. loadButtons rebuilds the race touch regions and the stage sound restarts
				// while the race runs. The menu images and two fonts are dropped, as startRace
				// does.
				case 26:
					releaseMenuImages();
					fontMedium = null;
					fontLarge = null;
					gameState = 18;
					loadButtons();
					if (subState == 0) {
						if (stage == 1) {
							playSound(1);
						} else if (stage == 2) {
							playSound(2);
						} else if (stage == 3) {
							playSound(3);
						}
					}
					menuActive = false;
					// When bonusPending is set, the race labels startRace chose are restored: 7
					// with none on stage 2, 9 and 14 otherwise.
					if (bonusPending) {
						if (stage == 2) {
							leftLabelId = 7;
							rightLabelId = 0;
							break;
						}
						leftLabelId = 9;
						rightLabelId = 14;
					}
					break;
				case 27:
					soundEnabled = !soundEnabled;
					menuActive = false;
					break;
				case 28:
					scrollIndex = 0;
					scrollPixels = 0;
					gameState = 4;
					enterState();
					break;
				default:
					break;
				}
			} else if (enterHeld && !menuActive) {
				scrollIndex = 0;
				scrollPixels = 0;
				menuDelay = 4;
				menuActive = true;
			}

			// The exit command resumes the race the same way entry 26 does.
			if (exitPressed) {
				releaseMenuImages();
				fontMedium = null;
				fontLarge = null;
				gameState = 18;
				loadButtons();
				if (subState == 0) {
					if (stage == 1) {
						playSound(1);
					} else if (stage == 2) {
						playSound(2);
					} else if (stage == 3) {
						playSound(3);
					}
				}
				menuActive = false;
				exitPressed = false;
			}
			flush();
			break;

		// Enter moves on to state 25; the soft key or the exit command returns to the main menu.
		case 14:
			if (softKeyPressed) {
				scrollIndex = 0;
				scrollPixels = 0;
				gameState = 4;
				enterState();
				flush();
			} else if (enterHeld) {
				scrollIndex = 0;
				scrollPixels = 0;
				gameState = 25;
				enterState();
				flush();
			}

			if (exitPressed) {
				gameState = 4;
				enterState();
				exitPressed = false;
			}
			break;

		// High score name entry
		case 15:
			if (upHeld) {
				// Up steps the letter forward and down steps it back, wrapping between A and Z.
				if (nameChar < 'Z') {
					nameChar++;
				} else {
					nameChar = 'A';
				}
				nameBuffer.setCharAt(nameCursor, nameChar);
				nameText = nameBuffer.toString();
				flush();
			}
			if (downHeld) {
				if (nameChar > 'A') {
					nameChar--;
				} else {
					nameChar = 'Z';
				}
				nameBuffer.setCharAt(nameCursor, nameChar);
				nameText = nameBuffer.toString();
				flush();
			}
			// The cursor stays within the four letters and takes up the letter already there, so
			// up and down continue from it.
			if (leftHeld && nameCursor > 0) {
				nameCursor--;
				nameChar = nameBuffer.charAt(nameCursor);
			}
			if (rightHeld && nameCursor < 3) {
				nameCursor++;
				nameChar = nameBuffer.charAt(nameCursor);
			}

			// Start or fire ends the entry, writes the record and goes to state 19.
			if (isStartHeld() || isFireHeld()) {
				nameText = nameBuffer.toString();
				saveOrLoadData(1);
				gameState = 19;
				enterState();
			}
			flush();
			break;

		// Enter resets the saved score to 0 and the name to "XXXX" and writes them; the soft key
		// goes to state 8.
		case 16:
			if (enterHeld) {
				savedScore = 0;
				savedName = "XXXX";
				saveOrLoadData(1);
				gameState = 4;
				enterState();
			}
			if (softKeyPressed) {
				gameState = 8;
				enterState();
			}
			flush();
			break;

		case 17:
			// The exit command is dropped while loading; update drives the loading itself through
			// startRace.
			exitPressed = false;
			if (exitPressed) {
				return;
			}
			break;

		// Race
		case 18:
			// While the race runs, the soft key pauses it and stops the sound, and any other input
			// steers through handleSelect.
			if (subState == 0) {
				if (softKeyPressed) {
					gameState = 13;
					stopSound();
					onBonusReset();
					enterState();
					flush();
				} else {
					handleSelect();
				}
			} else if (subState == 2) {
				// After a loss, enter retries the same stage through loading, and the soft key
				// releases the race and returns to the main menu.
				if (enterHeld) {
					gameState = 17;
					frameCounter = 0;
					enterState();
					stopSound();
					flush();
				} else if (softKeyPressed) {
					releaseGameData();
					gameState = 4;
					scrollIndex = 0;
					scrollPixels = 0;
					enterState();
					stopSound();
					flush();
				}
			} else if (subState == 1 && enterHeld && leftLabelId != 0) {
				// After a win, enter leaves from here only on stage 3, and only while a left label
				// is shown.
				if (stage == 3) {
					releaseGameData();
					gameState = 4;
					scrollIndex = 0;
					scrollPixels = 0;
					enterState();
					stopSound();
				}
				flush();
			}

			if (exitPressed) {
				gameState = 13;
				enterState();
				exitPressed = false;
			}
			break;

		case 20:
			// Enter first submits the score; then enter or the soft key goes back to returnState.
			if (enterHeld) {
				submitScore();
			}
			if (enterHeld || softKeyPressed) {
				gameState = returnState;
				switch (returnState) {
				case 4:
					scrollIndex = 0;
					scrollPixels = 0;
					enterState();
					break;
				case 17:
					enterState();
					break;
				default:
					break;
				}
			}
			flush();
			break;

		// Character select
		case 21:
			if (enterHeld) {
				gameState = 5;
				enterState();
				flush();
			} else if (softKeyPressed) {
				gameState = 4;
				enterState();
				flush();
			} else if (leftHeld) {
				scrollIndex = 0;
				scrollPixels = 0;
				// Left and right wrap the character index over 0 to 2: left from 0 gives 2, and
				// right from 2 gives 0.
				selectedCharacter--;
				selectedCharacter = selectedCharacter < 0 ? (byte) 2 : selectedCharacter;
				flush();
			} else if (rightHeld) {
				scrollIndex = 0;
				scrollPixels = 0;
				selectedCharacter++;
				selectedCharacter = selectedCharacter > 2 ? (byte) 0 : selectedCharacter;
				flush();
			}

			if (exitPressed) {
				gameState = 4;
				enterState();
				exitPressed = false;
			}
			break;

		// Race result
		case 24:
			// Enter after a win on stage 3 opens the final screen, state 26. Otherwise a win on
			// stage 1 or 2 moves to the next stage and loading restarts, so a loss retries the
			// same stage.
			if (enterHeld) {
				if (stage == 3 && playerPlace == 0) {
					releaseGameData();
					gameState = 26;
					scrollIndex = 0;
					scrollPixels = 0;
					enterState();
				} else {
					if (stage < 3 && playerPlace == 0)
						stage++; //Player wins, go to next stage
					gameState = 17;
					frameCounter = 0;
					enterState();
				}
			} else if (softKeyPressed && playerPlace != 0) {
				//Player did not win, go to main menu
				releaseGameData();
				loadMenuImages();
				gameState = 4;
				scrollIndex = 0;
				scrollPixels = 0;
				enterState();
			}

			if (exitPressed) {
				gameState = 4;
				enterState();
				exitPressed = false;
			}
			flush();
			break;

		case 25:
			if (softKeyPressed) {
				scrollIndex = 0;
				scrollPixels = 0;
				gameState = 4;
				enterState();
				flush();
			}

			if (exitPressed) {
				gameState = 4;
				enterState();
				exitPressed = false;
			}
			break;

		case 26:
			if (enterHeld) {
				releaseGameData();
				loadMenuImages();
				gameState = 4;
				scrollIndex = 0;
				scrollPixels = 0;
				enterState();
				flush();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Stages 1 to 3 share one input handler; any other stage takes no race input.
	 */
	public void handleSelect() {
		switch (stage) {
		case 1:
			handleRaceInput();
			break;
		case 2:
			handleRaceInput();
			break;
		case 3:
			handleRaceInput();
			break;
		default:
			break;
		}
	}

	public void paintScreen(Graphics g) {

		// Only 240 pixel wide screens are supported
		if (getWidth() > 240) {
			// A wider screen gets a message instead of the game. unsupportedMode halts update
			// until the next paint at the supported width, and stopSound keeps the screen silent
			// meanwhile.
			unsupportedMode = true;
			stopSound();
			g.setColor(0x000000);
			g.setClip(0, 0, 400, 400);

			g.fillRect(0, 0, 320, 320);
			// A race drops the large font, so the message may need it back.
			if (fontLarge == null)
				fontLarge = BitmapFont.create(ResourceLoader.loadData(1024));
			drawTextBox(g, "The game does not support", 320,
					160, 100,
					Graphics.HCENTER | Graphics.TOP, (byte) 1);
			drawTextBox(g, "this mode.", 320,
					160, 120,
					Graphics.HCENTER | Graphics.TOP, (byte) 1);

			flush();

			return;
		}

		// First paint back at the supported width: the title and result sounds restart, and a
		// running race goes to the pause menu instead of carrying on.
		if (unsupportedMode) {
			if (gameState == 3) {
				playSound(0);
			} else if (gameState == 18) {
				if (subState == 0) {
					onBonusReset();
					gameState = 13;
					enterState();
					stopSound();
				}
			} else if (gameState == 24) {
				if (subState == 2) {
					playSound(5);
				} else if (subState == 1) {
					playSound(4);
				}
			}
			unsupportedMode = false;
		}

		switch (gameState) {
		case 0:
			paintSplash(g);
			break;
		case 1:
			paintLogo(g);
			break;
		case 2:
			paintIntro(g);
			break;
		case 3:
			paintTitle(g);
			break;
		case 4:
		case 13:
			paintMenu(g);
			break;
		case 5:
			// The stage select delay counts down here once per paint, so it runs at the paint
			// rate.
			if (menuActive && menuDelay > 0)
				menuDelay--;
			g.setColor(14, 89, 198);
			g.fillRect(0, 0, 240, 320);

			g.drawImage(menuLogo, 60, 59, Graphics.TOP | Graphics.LEFT);
			// Stage k uses images k minus 1, lit for the current stage and dim otherwise, placed
			// menuSpacing apart from menuTop at 115, 157 and 199. Stages above unlockedCount get a
			// lock icon beside them.
			for (int k = 1; k < 4; k++) {
				if (stage == k)
					g.drawImage(characterImagesLit[k - 1], 85, menuTop
							+ ((k - 1) * menuSpacing), Graphics.TOP | Graphics.LEFT);
				else
					g.drawImage(characterImagesDim[k - 1], 85, menuTop
							+ ((k - 1) * menuSpacing), Graphics.TOP | Graphics.LEFT);

				// Locked stages get a lock icon
				if (k > unlockedCount) {
					g.drawImage(lockedImage, 80, 5 + menuTop
							+ ((k - 1) * menuSpacing), Graphics.TOP | Graphics.RIGHT);
				}
			}

			paintHud(g);
			break;
		case 6:
			paintCountdown(g);
			break;
		case 7:
			paintGo(g);
			break;
		case 11:
		case 12:
		case 14:
		case 16:
		case 20:
		case 25:
			paintDialog(g);
			break;
		case 15:
			paintHighScoreEntry(g);
			break;
		case 17:
			paintLoading(g);
			break;
		case 18:
			paintStage(g);
			break;
		case 19:
			paintBlank(g);
			break;
		case 21:
			paintCharacterSelect(g);
			break;
		case 24:
			paintBonus(g);
			break;
		case 26:
			paintCharacterResult(g);
			break;
		default:
			break;
		}
	}

	public void paintLoading(Graphics g) {
		g.setColor(14, 89, 198);
		g.fillRect(0, 0, 240, 320);
		// frameCounter modulo 4 adds zero to three dots, so the text cycles every 4 ticks;
		// frameCounter 6 shows "Loading . .". x is measured from the width of "Loading" alone, so
		// the word stays put while the dots grow to the right.
		drawTextBox(g, "Loading" + (frameCounter % 4 == 0 ? "" : frameCounter % 4 == 1 ? " ." : frameCounter % 4 == 2 ? " . ." : " . . ."), 200, 120 - fontSmall.stringWidth("Loading") / 2, 150, Graphics.TOP | Graphics.LEFT, (byte) 2);
	}

	/**
	 * Every state ends its key handling here, so each press is consumed once per tick.
	 */
	public void flush() {
		clearKeys();
	}

	/**
	 * These race helpers accept either of two key codes. The second code of each is the one read
	 * by the single-code checks below: 1 for up, 2 for left, 5 for right, 6 for down and 8 for
	 * fire.
	 */
	public boolean isUpKeyHeld() {
		return isKeyDown((byte) 18) || isKeyDown((byte) 1);
	}

	public boolean isLeftKeyHeld() {
		return isKeyDown((byte) 20) || isKeyDown((byte) 2);
	}

	public boolean isFireKeyHeld() {
		return isKeyDown((byte) 21) || isKeyDown((byte) 8);
	}

	public boolean isRightKeyHeld() {
		return isKeyDown((byte) 22) || isKeyDown((byte) 5);
	}

	public boolean isDownKeyHeld() {
		return isKeyDown((byte) 24) || isKeyDown((byte) 6);
	}

	public boolean isOkHeld() {
		return isKeyDown((byte) 16);
	}

	public boolean isUpHeld() {
		return isKeyDown((byte) 1);
	}

	public boolean isDownHeld() {
		return isKeyDown((byte) 6);
	}

	public boolean isLeftHeld() {
		return isKeyDown((byte) 2);
	}

	public boolean isRightHeld() {
		return isKeyDown((byte) 5);
	}

	public boolean isStartHeld() {
		return isKeyDown((byte) 27) || isKeyDown((byte) 8);
	}

	/**
	 * A raised exitPressed counts as the soft key, so states that react to the soft key also react
	 * to the exit command.
	 */
	public boolean isSoftKeyPressed() {
		if (exitPressed) {
			return true;
		}
		return isKeyDown((byte) 29);
	}

	public boolean isFireHeld() {
		return isKeyDown((byte) 8);
	}

	public boolean isMenuHeld() {
		return isKeyDown((byte) 4);
	}

	public static int randomBelow(int maxValue) {
		// nextInt may be negative, so its remainder may be too, and the sign is flipped. For
		// example, nextInt of minus 7 with maxValue 3 gives minus 1, then 1. Results lie in 0 to
		// maxValue minus 1, and a maxValue of 0 throws ArithmeticException.
		int result = random.nextInt() % maxValue;
		if (result < 0) result *= -1;
		return result;
	}

	/**
	 * min is inclusive and max exclusive, so randomRange(1, 5) returns 1 to 4. startRace calls it
	 * with screenBuckets.length, so the start bucket 0 is never picked there.
	 */
	public static int randomRange(int min, int max) {
		return randomBelow(max - min) + min;
	}

	/**
	 * Allocated on first use and kept across races; only resetBuffer clears the entries.
	 */
	public static void initBuffers() {
		if (uniqueMasks == null) {
			uniqueMasks = new byte[8];
		}
		if (uniqueCounts == null) {
			uniqueCounts = new byte[8];
		}
	}

	public static void resetBuffer(int index) {
		uniqueCounts[index] = 0;
		uniqueMasks[index] = 0;
	}

	public short randomShort(final int min, final int max) {
		// Both ends are inclusive. For min 3 and max 7 the remainder is taken modulo 5, giving 0
		// to 4, and 3 is added.
		return (short) (Math.abs(shortRandom.nextInt() % (max + 1 - min)) + min);
	}

	public void resetUniqueState() {
		uniqueCount = 0;
		uniqueMask = 0;
		uniqueReset = true;
	}

	// Returns a value in [min, max] not returned since the last reset
	public int randomUnique(int min, int max) {

		// Draws until it finds a value whose bit is clear. The state resets before a draw once 32
		// values have been returned, or every value in the range has been, so a free value
		// remains. With min 0 and max 2, after 0 and 2 only a draw of 1 is accepted, and the next
		// call resets.
		short value;

		do {
			if (uniqueCount >= 32 || uniqueCount >= (max - min + 1)) {
				resetUniqueState();
			}

			value = randomShort(min, max);

		} while ((uniqueMask & (1 << (value - min))) != 0);

		// The new value is marked and counted before it is returned.
		uniqueMask |= (1 << (value - min));
		uniqueCount++;

		return value;
	}

	// Same as randomUnique, but with separate state per slot
	public static int randomUniqueIn(int min, int max, int index) {
		// Each slot index has its own state, reset after 8 draws, because the mask is a byte, or
		// once the range is used up. Values come from randomRange, so max itself is never
		// returned: for min 0 and max 10 they lie in 0 to 9.
		int result;
		do {
			if (uniqueCounts[index] >= 8 || uniqueCounts[index] >= (max - min + 1)) {
				resetBuffer(index);
			}

			result = randomRange(min, max);

		} while ((uniqueMasks[index] & (1 << (result - min))) != 0);

		uniqueMasks[index] |= (1 << (result - min));
		uniqueCounts[index]++;

		return result;
	}

	//-----------Paint States -----------------------------

	public void paintStage(Graphics g) {

		// Black goes first so anything the race leaves uncovered stays black; the triangle is
		// drawn last so it sits on top.
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		switch (stage) {
		case 1:
		case 2:
		case 3:
			paintRace(g);
			break;
		default:
			break;
		}

		// Red triangle in the bottom right corner
		g.setColor(255, 0, 0);
		// Row k spans 232 minus (5 minus k) to 232 plus (5 minus k) at y 312 plus k. The rows run
		// from 11 pixels wide at y 312 down to one pixel at y 317, a downward triangle.
		for (int k = 0; k < 6; k++)
			Clock.drawLine(g, 232 - (5 - k), 312 + k, 232 + (5 - k), 312 + k);
	}

	//This method sets up the state of the game and loads the graphics it needs
	public void enterState() {
		// Every state change stops the sound, so states that want sound start it after enterState,
		// or in their own case below, as state 24 does.
		stopSound();
		switch (gameState) {
		case 0:
			splashImage = ResourceLoader.getImage(1028);
			break;

		case 1:
			splashImage = null;
			logoImage = ResourceLoader.getImage(1034);
			frameCounter = 0;
			break;

		case 2:
			leftLabelId = 10;
			rightLabelId = 11;
			logoImage = null;
			frameCounter = 0;
			titleTextId = 0;
			textY = 150;
			break;

		case 3:
			leftLabelId = 7;
			rightLabelId = 0;
			if (backgroundImage == null)
				backgroundImage = ResourceLoader.getImage(3085);
			break;

		// Main menu
		case 4:
			// Returning to the main menu drops the dialog images and every race asset, adds the
			// exit command, and reloads only the images and font that are missing.
			portraitAdd = null;
			gameBox = null;
			greyBox = null;
			onMenuReset();
			releaseGameData();
			addExitCommand();

			if (backgroundImage == null)
				backgroundImage = ResourceLoader.getImage(3085);

			if (portraitLeft == null)
				portraitLeft = ResourceLoader.getImage(2057);
			if (portraitMid == null)
				portraitMid = ResourceLoader.getImage(2059);
			if (portraitRight == null)
				portraitRight = ResourceLoader.getImage(2058);

			if (fontMedium == null)
				fontMedium = BitmapFont.create(ResourceLoader.loadData(1025));

			leftLabelId = 0;
			rightLabelId = 0;
			// Main menu entries are text ids 15 to 19, shown one at a time at menuTop; the
			// portraits sit 5 pixels below menuTop.
			menuMin = 15;
			menuMax = 19;
			menuTop = 270;
			portraitLeftX = 15;
			portraitMidX = 190;
			portraitY = menuTop + 5;
			menuSpacing = 32;
			menuSelectedIndex = 0;
			menuDelay = 0;
			menuActive = false;
			break;

		case 5:
			// Stage select frees the menu and character images and starts on stage 1.
			releaseMenuImages();
			releaseCharacterImages();
			stage = 1;
			leftLabelId = 0;
			rightLabelId = 0;
			menuTop = 115;
			menuSpacing = 42;
			break;

		case 6:
			leftLabelId = 7;
			rightLabelId = 6;
			titleTextId = 24;
			textY = 55;
			textY = 150;
			scrollIndex = 0;
			scrollPixels = 0;
			break;

		case 7:
			leftLabelId = 7;
			rightLabelId = 6;
			titleTextId = 25;
			textY = 55;
			textY = 150;
			scrollIndex = 0;
			scrollPixels = 0;
			break;

		case 11:
			leftLabelId = 0;
			rightLabelId = 8;
			titleTextId = 18;
			textY = 50;
			menuSelectedIndex = 0;
			break;

		case 12:
		case 20:
			leftLabelId = 10;
			rightLabelId = 11;
			titleTextId = 1;
			textY = 50;
			break;

		// Pause menu
		case 13:
			// A race drops both fonts, so the pause menu restores them.
			if (fontMedium == null)
				fontMedium = BitmapFont.create(ResourceLoader.loadData(1025));
			if (fontLarge == null)
				fontLarge = BitmapFont.create(ResourceLoader.loadData(1024));
			stopSound();
			leftLabelId = 0;
			rightLabelId = 0;
			menuMin = 26;
			menuMax = 28;
			menuTop = 120;
			menuSpacing = 35;
			menuSelectedIndex = 0;
			menuDelay = 0;
			menuActive = false;
			break;

		case 14:
			portraitAdd = ResourceLoader.getImage(2052);
			gameBox = ResourceLoader.getImage(2060);
			greyBox = ResourceLoader.getImage(2063);
			leftLabelId = 9;
			rightLabelId = 6;
			titleTextId = 16;
			textY = 50;
			menuSelectedIndex = 0;
			break;

		case 15:
			leftLabelId = 7;
			// Each name entry starts from "AAAA", while nameCursor and nameChar keep their
			// previous values.
			nameBuffer = new StringBuffer("AAAA");
			nameText = "AAAA";
			break;

		case 16:
			leftLabelId = 10;
			rightLabelId = 11;
			titleTextId = 2;
			textY = 150;
			break;

		case 17:
			frameCounter = 0;
			break;

		case 19:
			stopSound();
			leftLabelId = 7;
			textY = 125;
			scrollIndex = 0;
			scrollPixels = 0;
			titleTextId = 23;
			onBonusReset();
			// State 19 writes the record on entry.
			saveOrLoadData(1);
			break;

		// Character select
		case 21:
			// Character select loads its images, drops the title background and starts on
			// character 0.
			loadCharacterImages();
			backgroundImage = null;
			leftLabelId = 7;
			rightLabelId = 6;
			textY = 25;
			menuSelectedIndex = 0;
			scrollIndex = 0;
			scrollPixels = 0;
			menuDelay = 0;
			menuActive = false;
			selectedCharacter = 0;
			break;

		// Race result
		case 24:
			if (fontLarge == null)
				fontLarge = BitmapFont.create(ResourceLoader.loadData(1024));
			// The sound follows subState: 4 after a win, 5 otherwise. A win shows text 59 near the
			// top with one label; any other place shows text 60 lower down with two labels.
			if (subState == 1) {
				playSound(4);
			} else if (subState == 2) {
				playSound(5);
			}

			if (playerPlace == 0) {
				titleTextId = 59;
				textY = 60;
				leftLabelId = 7;
				rightLabelId = 0;
				break;
			}
			titleTextId = 60;
			textY = 160;
			leftLabelId = 10;
			rightLabelId = 11;
			break;

		case 25:
			leftLabelId = 0;
			rightLabelId = 6;
			titleTextId = 16;
			textY = 50;
			menuSelectedIndex = 0;
			break;

		case 26:
			leftLabelId = 7;
			rightLabelId = 0;
			titleTextId = 57;
			textY = 60;
			extraTextId = 58;
			lowerTextY = 200;
			menuSelectedIndex = 0;
			break;

		default:
			break;
		}

		// Runs last for every state so the touch regions match the state just set.
		loadButtons();
	}

	/**
	 * Three portraits used by the main menu and character select; releaseMenuImages drops them
	 * again before a race.
	 */
	public void loadMenuImages() {
		portraitLeft = ResourceLoader.getImage(2057);
		portraitMid = ResourceLoader.getImage(2059);
		portraitRight = ResourceLoader.getImage(2058);
	}

	public void releaseMenuImages() {
		portraitLeft = null;
		portraitMid = null;
		portraitRight = null;
	}

	/**
	 * Hooks called when the race pauses, when it finishes and when the main menu is entered; they
	 * do nothing here.
	 */
	public void onBonusReset() {
	}

	public void onRaceFinished() {
	}

	public void onMenuReset() {
	}

	public void paintSplash(Graphics g) {
		textY = 85;
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(splashImage, 120
				- (splashImage.getWidth() / 2), 160
				- (splashImage.getHeight() / 2), Graphics.TOP | Graphics.LEFT);

		// Advances on paints, not updates. After 31 paints the splash image is dropped and state 1
		// begins.
		frameCounter++;
		if (frameCounter > 30) {
			splashImage = null;
			gameState = 1;
			enterState();
		}
	}

	public void paintLogo(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(logoImage, 120 - (logoImage.getWidth() / 2),
				160 - (logoImage.getHeight() / 2), Graphics.TOP
				| Graphics.LEFT);
		frameCounter++;
		if (frameCounter > 30) {
			// The logo state also moves on after 31 paints, loading the menu portraits that later
			// states draw.
			loadMenuImages();
			logoImage = null;
			gameState = 2;
			enterState();
		}
	}

	public void paintIntro(Graphics g) {
		g.setColor(14, 89, 198);
		g.fillRect(0, 0, 240, 320);

		drawTextBox(g, textTable.getText(titleTextId), 210,
				120, textY,
				Graphics.HCENTER | Graphics.TOP, (byte) 1);
		paintHud(g);
	}

	public void paintTitle(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		paintHud(g);
	}

	public void paintMenu(Graphics g) {

		g.setColor(14, 89, 198);
		g.fillRect(0, 0, 240, 320);

		if (gameState == 4) {
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(portraitLeft, portraitLeftX,
					portraitY - 8, Graphics.TOP | Graphics.LEFT);
			g.drawImage(portraitMid, portraitMidX,
					portraitY - 8, Graphics.TOP | Graphics.LEFT);
			g.drawImage(portraitRight, portraitLeftX + 47,
					portraitY - 8, Graphics.TOP | Graphics.LEFT);

			// Only the selected entry is shown
			for (int k = 0; k <= (menuMax - menuMin); k++) {
				// The main menu draws only the selected entry. Entry 17 gets the on or off text,
				// 29 or 30, appended and is drawn only while menuDelay is even.
				if (k == menuSelectedIndex) {
					if ((menuMin + k) == 17) {
						if (k == menuSelectedIndex && menuDelay % 2 == 0)
							drawTextWithFont(g, textTable.getText(menuMin + k) + " "
									+ textTable.getText(soundEnabled ? 29 : 30),
									120, menuTop + 5, Graphics.HCENTER | Graphics.TOP, (byte) 4);
					} else if (k == menuSelectedIndex)
						drawTextWithFont(g, textTable.getText(menuMin + k), 120, menuTop + 5, Graphics.HCENTER | Graphics.TOP, (byte) 4);
				}
			}
		} else if (gameState == 13) {
			g.setColor(14, 89, 198);
			g.fillRect(0, 0, 240, 320);
			// The pause menu lists every entry menuSpacing apart from menuTop, at 120, 155 and
			// 190, with entry 27 showing the sound on or off text.
			for (int k = 0; k <= (menuMax - menuMin); k++) {
				if ((menuMin + k) == 27) {
					if (k == menuSelectedIndex) {
						drawTextWithFont(g, textTable.getText(menuMin + k) + " " + textTable.getText(soundEnabled ? 29 : 30),
								120, menuTop + k * menuSpacing, Graphics.HCENTER | Graphics.TOP, (byte) 4);
					} else {
						drawTextWithFont(g, textTable.getText(menuMin + k) + " " + textTable.getText(soundEnabled ? 29 : 30),
								120, menuTop + k * menuSpacing, Graphics.HCENTER | Graphics.TOP, (byte) 4);
					}
				} else if (k == menuSelectedIndex) {
					drawTextWithFont(g, textTable.getText(menuMin + k), 120, menuTop + k * menuSpacing, Graphics.HCENTER | Graphics.TOP, (byte) 4);
				} else {
					drawTextWithFont(g, textTable.getText(menuMin + k), 120, menuTop + k * menuSpacing, Graphics.HCENTER | Graphics.TOP, (byte) 4);
				}
			}
		}

		paintHud(g);
	}

	/**
	 * Dialog states share a blue background and the bottom labels. Each case draws its own title
	 * and body, the scrolling bodies through drawScrollText.
	 */
	public void paintDialog(Graphics g) {
		g.setColor(14, 89, 198);
		g.fillRect(0, 0, 240, 320);

		if (gameState == 2 || gameState == 16) {
			drawTextBox(g, textTable.getText(titleTextId), 180, 120, textY, Graphics.HCENTER | Graphics.TOP, (byte) 1);
		}

		switch (gameState) {
		case 11:
			extraTextId = 37;
			drawTextBox(g, textTable.getText(titleTextId), 240, 120, textY - 3, Graphics.HCENTER | Graphics.TOP, (byte) 4);
			// Text 37 is drawn in a box at y 100, 150 wide and 150 tall; this state shows scroll
			// arrows.
			drawScrollText(g, 37, 100, 150, 150);
			break;

		case 12:
			extraTextId = 19;
			drawTextBox(g, textTable.getText(extraTextId), 240, 120, textY - 3, Graphics.HCENTER | Graphics.TOP, (byte) 4);
			drawTextBox(g, textTable.getText(1), 240, 120, 160, Graphics.HCENTER | Graphics.TOP, (byte) 1);
			break;

		case 14:
			drawTextBox(g, textTable.getText(titleTextId), 240, 120, textY - 3, Graphics.HCENTER | Graphics.TOP, (byte) 4);
			drawScrollText(g, 33, 100, 150, 150);
			break;

		case 20:
			extraTextId = 20;
			drawTextBox(g, textTable.getText(extraTextId), 180, 65, textY - 2, Graphics.HCENTER | Graphics.TOP, (byte) 1);
			drawScrollText(g, 4, 150, 180, 60);
			break;

		case 25:
			drawTextBox(g, textTable.getText(titleTextId), 240, 120, textY - 3, Graphics.HCENTER | Graphics.TOP, (byte) 4);
			drawTextBox(g, "Power-Ups:", 240, 120, 100, Graphics.HCENTER | Graphics.TOP, (byte) 1);
			drawTextBox(g, textTable.getText(34), 240, -10, 155, Graphics.TOP | Graphics.RIGHT, (byte) 1);
			drawTextBox(g, textTable.getText(35), 240, -35, 215, Graphics.TOP | Graphics.RIGHT, (byte) 1);
			g.drawImage(greyBox, 80, 147, Graphics.TOP | Graphics.LEFT);
			g.drawImage(gameBox, 65, 207, Graphics.TOP | Graphics.LEFT);
			break;

		default:
			break;
		}

		paintHud(g);
	}

	/**
	 * Final screen after winning stage 3: the title text, the chosen character's name, the extra
	 * text at lowerTextY, then the labels.
	 */
	public void paintCharacterResult(Graphics g) {

		g.setColor(14, 89, 198);
		g.fillRect(0, 0, 240, 320);

		drawTextBox(g, textTable.getText(titleTextId), 240, 120, textY, Graphics.HCENTER | Graphics.TOP, (byte) 1);
		if (selectedCharacter == 0)
			drawTextBox(g, "Mickey", 240, 120, 135, Graphics.HCENTER | Graphics.TOP, (byte) 1);
		else if (selectedCharacter == 2)
			drawTextBox(g, "Goofy", 240, 120, 160, Graphics.HCENTER | Graphics.TOP, (byte) 1);
		else if (selectedCharacter == 1)
			drawTextBox(g, "Donald", 240, 120, 160, Graphics.HCENTER | Graphics.TOP, (byte) 1);
		if (extraTextId != 0) {
			drawTextWithFont(g, textTable.getText(extraTextId), 120, lowerTextY, Graphics.HCENTER | Graphics.TOP, (byte) 1);
		}

		paintHud(g);
	}

	public void paintBonus(Graphics g) {

		g.setColor(14, 89, 198);
		g.fillRect(0, 0, 240, 320);

		drawTextBox(g, textTable.getText(titleTextId), 120, 120, textY, Graphics.HCENTER | Graphics.TOP, (byte) 2);

		// Bonus lines are only shown when the player won
		if (playerPlace == 0) {
			// Shown only after a win. Each star is worth 10 points and each power-up 100, so 7
			// stars and 2 power-ups give 70, 200 and a total of 270.
			drawTextBox(g, "Star Bonus: " + (starCount * 10), 240, 120, starBonusY, Graphics.HCENTER | Graphics.TOP, (byte) 1);

			drawTextBox(g, "Power-Up Bonus: " + (powerUpCount * 100), 240, 120, powerBonusY, Graphics.HCENTER | Graphics.TOP, (byte) 1);

			drawTextBox(g, "Total Score: " + (starCount * 10 + powerUpCount * 100), 240, 120, totalBonusY, Graphics.HCENTER | Graphics.TOP, (byte) 1);
		}

		paintHud(g);
	}

	public void paintBlank(Graphics g) {
	}

	public void paintHighScoreEntry(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);

		// The height of "WWWW" in the large font sets the line spacing around y 160.
		int lineHeight = fontLarge.stringHeight("WWWW");
		drawTextWithFont(g, "New High Score!", 120, 160 - lineHeight / 2 - 70, Graphics.HCENTER | Graphics.TOP, (byte) 1);
		drawTextWithFont(g, "Enter your Name", 120, 160 - lineHeight / 2 - 50, Graphics.HCENTER | Graphics.TOP, (byte) 1);
		drawTextWithFont(g, nameText, 120, 160 - lineHeight / 2 - 25, Graphics.HCENTER | Graphics.TOP, (byte) 1);

		// Blinking cursor under the current letter
		if (cursorBlink == 4) cursorBlink = 0; else cursorBlink++;
		// cursorBlink cycles 0 to 4 and the bar shows for 0 to 2, so it is visible in 3 paints out
		// of 5.
		if (cursorBlink < 3) {
			g.setColor(0x00FF00);
			// The bar's x is the left edge of the centred name plus the width of the letters
			// before nameCursor. Its width is that of the letter at nameCursor, so it sits under
			// the current letter.
			g.fillRect(120 - fontSmall.stringWidth(nameText) / 2 - 1 + fontSmall.substringWidth(nameText, 0, nameCursor), 160 + lineHeight / 2 + 1 - 25, fontSmall.substringWidth(nameText, nameCursor, 1), 3);
		}

		drawTextWithFont(g, "Press Up and Down Arrow", 120, 160, Graphics.HCENTER | Graphics.TOP, (byte) 1);

		paintHud(g);
	}

	public void paintCountdown(Graphics g) {
		drawScrollText(g, 44, 200, 180, 60);
		paintHud(g);
	}

	public void paintGo(Graphics g) {
		drawScrollText(g, 46, 190, 180, 60);
		paintHud(g);
	}

	/**
	 * Stage select images: three lit and three dim stage images, the logo and the lock icon.
	 * releaseMenuAssets drops them before a race loads.
	 */
	public void loadMenuAssets() {
		menuLogo = ResourceLoader.getImage(4099);

		characterImagesLit = new Image[3];
		characterImagesDim = new Image[3];

		for (int k = 0; k < characterImagesLit.length; k++) {
			characterImagesLit[k] = ResourceLoader.getImage(4096 + k);
			characterImagesDim[k] = ResourceLoader.getImage(4100 + k);
		}

		lockedImage = ResourceLoader.getImage(1035);
	}

	public void releaseMenuAssets() {
		menuLogo = null;

		characterImagesLit = null;
		characterImagesDim = null;

		lockedImage = null;
	}

	/**
	 * Character select images: a background, three portraits and three stat images per character.
	 * releaseCharacterImages drops them when stage select opens.
	 */
	public void loadCharacterImages() {

		selectBackground = ResourceLoader.getImage(3072);
		mickeyPortrait = ResourceLoader.getImage(3075);
		donaldPortrait = ResourceLoader.getImage(3073);
		goofyPortrait = ResourceLoader.getImage(3074);

		goofyStatA = ResourceLoader.getImage(3080);
		goofyStatC = ResourceLoader.getImage(3081);
		goofyStatB = ResourceLoader.getImage(3079);

		donaldStatA = ResourceLoader.getImage(3077);
		donaldStatC = ResourceLoader.getImage(3078);
		donaldStatB = ResourceLoader.getImage(3076);

		mickeyStatA = ResourceLoader.getImage(3083);
		mickeyStatC = ResourceLoader.getImage(3084);
		mickeyStatB = ResourceLoader.getImage(3082);
	}

	public void releaseCharacterImages() {

		selectBackground = null;
		mickeyPortrait = null;
		donaldPortrait = null;
		goofyPortrait = null;

		goofyStatA = null;
		goofyStatC = null;
		goofyStatB = null;

		donaldStatA = null;
		donaldStatC = null;
		donaldStatB = null;

		mickeyStatA = null;
		mickeyStatC = null;
		mickeyStatB = null;
	}

	public void paintCharacterSelect(Graphics g) {

		g.setColor(14, 89, 198);
		g.fillRect(0, 0, 240, 320);

		g.drawImage(portraitLeft, 24, 82, Graphics.TOP | Graphics.LEFT);
		g.drawImage(portraitMid, 177, 82, Graphics.TOP | Graphics.LEFT);

		g.drawImage(selectBackground, 68, 57, Graphics.TOP | Graphics.LEFT);

		drawTextBox(g, "TOP SPEED", 240, 19, 219, Graphics.TOP | Graphics.LEFT, (byte) 1);

		drawTextBox(g, "ACCELERATION", 240, 19, 244, Graphics.TOP | Graphics.LEFT, (byte) 1);

		drawTextBox(g, "STAMINA", 240, 19, 269, Graphics.TOP | Graphics.LEFT, (byte) 1);

		drawTextBox(g, "SELECT CHARACTER", 120, 120, textY, Graphics.HCENTER | Graphics.TOP, (byte) 1);

		// Each character shows its portrait, three stat images at y 219, 246 and 269, and its
		// name.
		if (selectedCharacter == 0) {

			g.drawImage(mickeyPortrait, 94, 80, Graphics.TOP | Graphics.LEFT);

			g.drawImage(mickeyStatA, 118, 219, Graphics.TOP | Graphics.LEFT);
			g.drawImage(mickeyStatB, 118, 246, Graphics.TOP | Graphics.LEFT);
			g.drawImage(mickeyStatC, 118, 269, Graphics.TOP | Graphics.LEFT);

			drawTextBox(g, "MICKEY", 240, 115, 149, Graphics.HCENTER | Graphics.TOP, (byte) 1);
		} else if (selectedCharacter == 2) {

			g.drawImage(goofyPortrait, 92, 71, Graphics.TOP | Graphics.LEFT);
			g.drawImage(goofyStatA, 118, 219, Graphics.TOP | Graphics.LEFT);
			g.drawImage(goofyStatB, 118, 246, Graphics.TOP | Graphics.LEFT);
			g.drawImage(goofyStatC, 118, 269, Graphics.TOP | Graphics.LEFT);

			drawTextBox(g, "GOOFY", 120, 115, 149, Graphics.HCENTER | Graphics.TOP, (byte) 1);

		} else if (selectedCharacter == 1) {

			g.drawImage(donaldPortrait, 97, 77, Graphics.TOP | Graphics.LEFT);
			g.drawImage(donaldStatA, 118, 219, Graphics.TOP | Graphics.LEFT);
			g.drawImage(donaldStatB, 118, 246, Graphics.TOP | Graphics.LEFT);
			g.drawImage(donaldStatC, 118, 269, Graphics.TOP | Graphics.LEFT);

			drawTextBox(g, "DONALD", 120, 115, 149, Graphics.HCENTER | Graphics.TOP, (byte) 1);
		}

		paintHud(g);
	}

	/**
	 * During a running race with bonusPending clear, only the green corner triangle is drawn.
	 * Otherwise the label texts go in the bottom corners, with label id 0 meaning no label.
	 */
	public final void paintHud(Graphics g) {
		// During a running race only a green corner marker is drawn
		if (gameState == 18 && subState == 0 && !bonusPending) {

			g.setColor(0, 255, 0);

			for (int k = 0; k < 6; k++) {
				Clock.drawLine(g, 232 - (5 - k), 312 + k, 232 + (5 - k), 312 + k);
			}
			return;
		}

		g.setColor(0);

		if (leftLabelId != 0) {
			drawTextWithFont(g, textTable.getText(leftLabelId), 5, 305, Graphics.TOP | Graphics.LEFT, (byte) 1);
		}

		if (rightLabelId != 0) {
			drawTextWithFont(g, textTable.getText(rightLabelId), 235, 305, Graphics.TOP | Graphics.RIGHT, (byte) 1);
		}
	}

	public void drawRaceSprites(Graphics g) {
		for (int k = 0; k < players.size(); k++) {
			Player pTemp = (Player) players.elementAt(k);

			Collider[] box = new Collider[pTemp.animator.getColliderCount()];

			for (int l = 0; l < box.length; l++) box[l] = new Collider();

			pTemp.animator.getColliders(box);

			for (int l = 0; l < box.length; l++) box[l].translate(pTemp.posX - scrollOffset - 640 * screenIndex, pTemp.posY - tileMap.getViewY());
		}

		for (int j = 0; j < activeScreens.length; j++) {
			for (int m = 0; m < activeScreens[j].size(); m++) {
				Obstacle oTemp = (Obstacle) activeScreens[j].elementAt(m);

				if (oTemp.animator != null) {
					Collider[] box = new Collider[oTemp.animator.getColliderCount()];

					for (int l = 0; l < box.length; l++) box[l] = new Collider();

					oTemp.animator.getColliders(box);

					for (int l = 0; l < box.length; l++) box[l].translate(oTemp.posX - (scrollOffset - 640 * (j - 1)), oTemp.posY - tileMap.getViewY());
				} else {
					Collider[] box = new Collider[oTemp.sprite.getColliderCount()];

					for (int l = 0; l < box.length; l++) box[l] = new Collider();

					oTemp.sprite.getColliders(0, box, -1);

					for (int l = 0; l < box.length; l++) box[l].translate(oTemp.posX - (scrollOffset - 640 * (j - 1)), oTemp.posY - tileMap.getViewY());
				}
			}
		}
	}

	/**
	 * For each runner and each of its collider boxes, every object in the four active slots is
	 * tested. Box mode 0 handles stars and the effects of obstacles on the runner. Box mode 1 sets
	 * laneShift and state 3 or 4 on computer runners near static obstacles.
	 */
	public void resolveCollisions() {
		for (int k = 0; k < players.size(); k++) {
			boolean collision = false;

			Player pTemp = (Player) players.elementAt(k);

			Collider[] box = new Collider[pTemp.animator.getColliderCount()];

			for (int l = 0; l < box.length; l++) box[l] = new Collider();

			pTemp.animator.getColliders(box);

			for (int l = 0; l < box.length; l++) {
				// Runner boxes move to screen space by posX minus scrollOffset minus 640 times
				// screenIndex, and object boxes by local posX plus 640 times (slot minus 1) minus
				// scrollOffset. With scrollOffset 100, an object at 50 in slot 2 lands at 590.
				box[l].translate(pTemp.posX - scrollOffset - 640 * screenIndex, pTemp.posY - tileMap.getViewY());

				for (int j = 0; j < activeScreens.length; j++) {
					for (int m = 0; m < activeScreens[j].size(); m++) {
						Obstacle oTemp = (Obstacle) activeScreens[j].elementAt(m);

						// The runner's lane comes from posY in 20 pixel bands: up to LANE_Y[0] is
						// lane 0, up to 20 more is lane 1, and so on to lane 3, so LANE_Y[0] plus
						// 25 gives lane 2. Further down, the lane keeps its last value.
						int laneThreshold = LANE_Y[0];

						if (pTemp.posY <= laneThreshold) {
							pTemp.lane = 0;
						} else if (pTemp.posY <= laneThreshold + 20) {
							pTemp.lane = 1;
						} else if (pTemp.posY <= laneThreshold + 40) {
							pTemp.lane = 2;
						} else if (pTemp.posY <= laneThreshold + 60) {
							pTemp.lane = 3;
						}

						// Obstacles are tested only when their lane is the player's lane. Kind
						// 1 objects are tested in every lane and are narrowed in the switch below
						// to their lane or the one above.
						if (pTemp.lane == oTemp.lane || oTemp.kind == 1) {
							if (box[l].mode == 0) {
								if (oTemp.animator != null) {
									Collider[] box2 = new Collider[oTemp.animator.getColliderCount()];

									for (int y = 0; y < box2.length; y++) box2[y] = new Collider();

									oTemp.animator.getColliders(box2);

									for (int y = 0; y < box2.length; y++) {
										box2[y].translate(oTemp.posX - (scrollOffset - 640 * (j - 1)), oTemp.posY - tileMap.getViewY());

										if (box[l].intersects(box2[y])) {
											switch (oTemp.kind) {
											// Star
											case 10:
												// State 1 marks a star already taken, so each star
												// counts once. The chosen runner's stars go to
												// collectedCount and starCount, and all others to
												// the shared Player.rivalStars. Reaching 20 puts the
												// runner in state 15 and resets that count.
												if (oTemp.state != 1) {
													if (pTemp.character == selectedCharacter) {
														collectedCount++;
														starCount++;
													} else {
														Player.rivalStars++;
													}

													if (collectedCount == 20) {
														pTemp.state = 15;
														collectedCount = 0;
													}

													if (Player.rivalStars == 20) {
														pTemp.state = 15;
														Player.rivalStars = 0;
													}

													oTemp.state = 1;

													// The taken star moves up to the runner's head, one
													// frame height above posY.
													oTemp.posY = pTemp.posY - pTemp.animator.getHeight(0);
												}
												break;
											default:
												break;
											}
										}
									}
								} else {
									Collider[] box2 = new Collider[oTemp.sprite.getColliderCount()];

									for (int y = 0; y < box2.length; y++) box2[y] = new Collider();

									oTemp.sprite.getColliders(0, box2, -1);

									for (int y = 0; y < box2.length; y++) {
										box2[y].translate(oTemp.posX - (scrollOffset - 640 * (j - 1)), oTemp.posY - tileMap.getViewY());

										if (box[l].intersects(box2[y])) {
											collision = true;

											switch (oTemp.kind) {
											// Obstacle kinds set runner states: 0 gives 6, 1 gives
											// 7, 3 and 4 give 8, 5 gives 7, 6 gives 5, 7 gives 9,
											// 8 gives 12 and 9 gives 13, while 11 sets collected.
											// Kinds 0 and 11 also count a power-up for the chosen
											// runner.
											case 0:
												pTemp.state = 6;
												if (pTemp.character == selectedCharacter) {
													powerUpCount++;
												}
												// Power-ups leave the bucket for good, since the
												// slot holds the bucket itself. Stepping m back
												// keeps the next object from being skipped, and
												// ending the box loop takes it only once.
												activeScreens[j].removeElementAt(m);
												m--;
												y = box2.length;
												break;

											case 1:
												// Kind 1 reacts only in its lane or the one above. A hit
												// shows the bankType1Alt frame until scrollScreens
												// puts the bucket back.
												if (pTemp.lane != oTemp.lane && pTemp.lane != oTemp.lane - 1) {
													break;
												}
												oTemp.sprite = bankType1Alt.getFrame(0);
												pTemp.state = 7;
												break;

											case 3:
												pTemp.state = 8;
												break;

											case 4:
												pTemp.state = 8;
												break;

											case 5:
												pTemp.state = 7;
												break;

											case 6:
												pTemp.state = 5;
												break;

											case 7:
												pTemp.state = 9;
												break;

											case 8:
												pTemp.state = 12;
												break;

											case 9:
												pTemp.state = 13;
												break;

											case 11:
												pTemp.collected = true;

												if (pTemp.character == selectedCharacter) {
													powerUpCount++;
												}

												activeScreens[j].removeElementAt(m);
												m--;
												y = box2.length;
												break;

											default:
												break;
											}
										}
									}
								}
							} else if (box[l].mode == 1 && pTemp.computer && oTemp.animator == null) {
								// Mode 1 boxes of computer runners test only static obstacles, and
								// runners already in state 3 or 4 are left alone.
								Collider[] box2 = new Collider[oTemp.sprite.getColliderCount()];

								for (int y = 0; y < box2.length; y++) box2[y] = new Collider();

								oTemp.sprite.getColliders(0, box2, -1);

								for (int y = 0; y < box2.length; y++) {
									box2[y].translate(oTemp.posX - (scrollOffset - 640 * (j - 1)), oTemp.posY - tileMap.getViewY());

									if (box[l].intersects(box2[y])) {
										collision = true;

										switch (oTemp.kind) {
										case 1:
											if (pTemp.state != 3 && pTemp.state != 4) {
												pTemp.laneShift = 2;

												// Each LANE_Y row takes objects within 10 pixels of
												// it. An object on row 1 gives runners in lanes 0
												// and 1 state 4. On row 2, lane 1 gets state 3 and
												// lane 2 gets 4. On row 3, lanes 2 and 3 get state
												// 3.
												if (oTemp.posY < LANE_Y[1] + 10 && oTemp.posY >= LANE_Y[1] - 10
														&& (pTemp.lane == 0 || pTemp.lane == 1)) {
													pTemp.state = 4;
												}

												if (oTemp.posY < LANE_Y[2] + 10 && oTemp.posY >= LANE_Y[2] - 10) {
													if (pTemp.lane == 1) {
														pTemp.state = 3;
													} else if (pTemp.lane == 2) {
														pTemp.state = 4;
													}
												}

												if (oTemp.posY < LANE_Y[3] + 10 && oTemp.posY >= LANE_Y[3] - 10
														&& (pTemp.lane == 2 || pTemp.lane == 3)) {
													pTemp.state = 3;
												}

												if (oTemp.sprite == bankType1Alt.getFrame(0)) {
													if (oTemp.posY < LANE_Y[1] + 10 && oTemp.posY >= LANE_Y[1] - 10
															&& (pTemp.lane == 0 || pTemp.lane == 1)) {
														pTemp.state = 4;
													}

													if (oTemp.posY < LANE_Y[2] + 10 && oTemp.posY >= LANE_Y[2] - 10) {
														if (pTemp.lane == 1) {
															pTemp.state = 3;
														} else if (pTemp.lane == 2) {
															pTemp.state = 4;
														}
													}

													if (oTemp.posY < LANE_Y[3] + 10 && oTemp.posY >= LANE_Y[3] - 10
															&& (pTemp.lane == 2 || pTemp.lane == 3)) {
														pTemp.state = 3;
													}
												}
											}
											break;

										case 3:
										case 4:
										case 5:
											if (pTemp.state != 3 && pTemp.state != 4) {
												pTemp.laneShift = 2;

												// For kinds 3 to 5, lane 0 gets state 4, any lane
												// other than 0 to 2 gets 3, and lanes 1 and 2 pick 3
												// or 4 at random.
												if (pTemp.lane != 1 && pTemp.lane != 2) {
													if (pTemp.lane == 0) {
														pTemp.state = 4;
														break;
													}
													pTemp.state = 3;
													break;
												}
												pTemp.state = (byte) (3 + randomBelow(2));
											}
											break;

										case 9:
											if (pTemp.state != 3 && pTemp.state != 4) {
												pTemp.laneShift = 2;

												if (oTemp.posY < LANE_Y[1] + 10 && oTemp.posY >= LANE_Y[1] - 10
														&& (pTemp.lane == 0 || pTemp.lane == 1)) {
													pTemp.state = 4;
												}

												if (oTemp.posY < LANE_Y[2] + 10 && oTemp.posY >= LANE_Y[2] - 10) {
													if (pTemp.lane == 1) {
														pTemp.state = 3;
													} else if (pTemp.lane == 2) {
														pTemp.state = 4;
													}
												}

												if (oTemp.posY < LANE_Y[3] + 10 && oTemp.posY >= LANE_Y[3] - 10
														&& (pTemp.lane == 2 || pTemp.lane == 3)) {
													pTemp.state = 3;
												}
											}
											break;

										default:
											break;
										}
									}
								}
							}
						}
					}
				}
			}

			// State 2 falls back to 0 once nothing is hit and the left key is released.
			if (!collision && pTemp.state == 2 && !isLeftKeyHeld()) {
				pTemp.state = 0;
			}
		}
	}

	//region Text Draw Methods

	// Draws a single line of text directly with the chosen font
	public void drawTextWithFont(Graphics g, String text, int x, int y, int anchor, byte fontType) {
		// Font types 1, 2 and 4 select the large, small and medium fonts; any other value draws
		// nothing.
		switch (fontType) {
		case 1:
			fontLarge.drawString(g, text, x, y, anchor);
			break;
		case 2:
			fontSmall.drawString(g, text, x, y, anchor);
			break;
		case 4:
			fontMedium.drawString(g, text, x, y, anchor);
			break;
		default:
			break;
		}
	}

	// Draws text wrapped to textMaxWidth with the chosen font
	public void drawTextBox(Graphics g, String text, int textMaxWidth, int x, int y, int anchor, byte fontType) {
		// Wraps the text to textMaxWidth in the shared renderer; an unknown fontType leaves the
		// renderer's previous text in place.
		switch (fontType) {
		case 1:
			fontRenderer.setText(fontLarge, text, textMaxWidth);
			break;
		case 2:
			fontRenderer.setText(fontSmall, text, textMaxWidth);
			break;
		case 4:
			fontRenderer.setText(fontMedium, text, textMaxWidth);
			break;
		default:
			break;
		}

		// For HCENTER | TOP, x moves left by half the wrapped width; other anchors pass x
		// unchanged.
		fontRenderer.draw(g, anchor == (Graphics.HCENTER | Graphics.TOP) ? x - (fontRenderer.getWidth() / 2) : x, y, anchor);
	}

	// Draws a scrollable text block clipped to the given area, with scroll arrows on some pages
	public void drawScrollText(Graphics g, int textId, int top, int width, int height) {
		if (gameState != 6 && gameState != 11 && gameState != 10 && gameState != 21 && gameState != 14) {
			fontRenderer.setText(fontLarge, textTable.getText(textId), width);
		} else {
			fontRenderer.setText(fontLarge, textTable.getText(textId), width);
		}

		// While nothing is scrolled, the text top sits 3 pixels below top, and the draw subtracts
		// those 3 again. update then moves scrollPixels one line height per step.
		if (scrollIndex == 0)
			scrollPixels = top + 3;

		// The clip is rounded down to whole lines: a height of 150 with 16 pixel lines gives 144,
		// or 9 lines.
		int visibleHeight = height / fontRenderer.getLineHeight() * fontRenderer.getLineHeight();
		pollState();
		g.setClip(0, top, 240, visibleHeight);
		fontRenderer.draw(g, 120 - fontRenderer.getWidth() / 2, scrollPixels - 3, Graphics.HCENTER | Graphics.TOP);
		g.setClip(0, 0, 240, 320);

		if (scrollDownImage == null)
			scrollDownImage = ResourceLoader.getImage(1029);
		if (scrollUpImage == null)
			scrollUpImage = ResourceLoader.getImage(1037);

		// These values feed update's scroll limit. Arrows appear only in states 14 and 11: down
		// while lines remain below the box, up once scrolled.
		scrollExtent = fontRenderer.getLineHeight() * fontRenderer.getLineCount();
		scrollSteps = fontRenderer.getLineCount();
		visibleSteps = height / fontRenderer.getLineHeight();

		if (scrollSteps > visibleSteps + scrollIndex && (gameState == 14 || gameState == 11)) {
			g.drawImage(scrollDownImage, 125, top + height + 10, Graphics.TOP | Graphics.RIGHT);
		}
		if (scrollIndex > 0 && (gameState == 14 || gameState == 11)) {
			g.drawImage(scrollUpImage, 125, top - 20, Graphics.TOP | Graphics.RIGHT);
		}
	}

	//endregion

	//region Sound Methods

	public static void log(String msg) {
	}

	/**
	 * Sound always plays on channel 0, so stopping that channel silences whatever playSound
	 * started.
	 */
	public static void stopSound() {
		sound.stop(0);
	}

	public static void playSound(int soundNo) {

		log("in sound");

		// With sound off nothing plays; otherwise the current sound stops before the new one
		// starts.
		if (soundEnabled) {
			stopSound();
			sound.setEnabled(true);
			sound.play(0, soundNo);
			log("in sound page is :" + gameState + " and SoundID is: " + soundNo);
		}
	}

	/**
	 * Loads or saves the game data in the record store.
	 * @param action 0 - read, 1 - write
	 */
	public void saveOrLoadData(int action) {

		// Record 0 holds unlockedCount, savedScore and savedName in that order, and reads must
		// follow the order of the writes. Without a record the defaults are one unlocked stage,
		// score 0 and name "XXXX".
		if (action == 0) {
			readBuffer = readRecord(0);
			readPos = 0;

			if (readBuffer != null) {
				log("DATA_READ existed");

				unlockedCount = readInt();
				savedScore = readInt();
				savedName = readString();
			} else {
				log("DATA_READ created");

				unlockedCount = 1;
				savedScore = 0;
				savedName = "XXXX";
			}

			readBuffer = null;
		} else if (action == 1) {
			log("DATA_WRITE");
			// Each write builds a fresh 256 byte buffer and drops it after writeRecord.
			writeBuffer = new byte[256];
			writePos = 0;
			writeInt(unlockedCount);
			writeInt(savedScore);
			writeString(savedName);
			writeRecord(0, writeBuffer);
			writeBuffer = null;
		}
	}

	public void submitScore() {
		try {
			String fbGameid = midlet.getAppProperty("FACEBOOK-ID");
			String userId = getUserId();
			// Passes a request carrying the user id, an app property and savedScore to
			// platformRequest, with spaces removed. Any exception is swallowed, so the dialog
			// still returns afterwards.
			platformRequest(joinUrl("http://games.example/promo/getpromo/fbauth.php?id=" + userId + "&gameid=" + fbGameid + "&score=" + savedScore));
		} catch (Exception e) {
		}
	}

	// Removes all spaces from the URL
	private String joinUrl(String url) {
		// Splitting on spaces and joining the pieces removes every space: "a b c" becomes "abc".
		String str[] = split(url, " ");
		String ret = "";
		for (int i = 0; i < str.length; i++) {
			ret += str[i];
		}

		return ret;
	}

	/**
	 * Splits str at each occurrence of delim. A string without delim comes back as a one element
	 * array. Adjacent delimiters give empty pieces and a trailing delimiter adds none, so "a  b"
	 * gives "a", "" and "b".
	 */
	public static String[] split(String str, String delim) {
		Vector splittedStrings = new Vector();
		while (true) {
			int offset = str.indexOf(delim);
			if ((str.length() > 0) && (offset == -1)) {
				if (splittedStrings.isEmpty()) {
					String[] splittedArray_single = new String[1];
					splittedArray_single[0] = str;
					return splittedArray_single;
				} else {
					splittedStrings.addElement(str);
					str = "";
				}
			} else {
				// The piece is cut up to offset plus 1 and then loses its last character, the
				// delimiter.
				String s = str.substring(0, offset + 1);
				splittedStrings.addElement(s.substring(0, s.length() - 1));
				str = str.substring(offset + 1);
			}

			if (str.length() == 0) {
				String[] splittedArray = new String[splittedStrings.size()];
				for (int i = 0; i < splittedStrings.size(); i++) {
					splittedArray[i] = (String) splittedStrings.elementAt(i);
				}
				return splittedArray;
			}
		}
	}

	//endregion

	//region Game Methods
	private void releaseGameData() {

		log("222222222222222222222222");
		// Drops every race asset so its memory can be reclaimed. This runs when a race is left and
		// on the first loading step.
		countdownLabels = null;
		spareBank = null;
		screenBuckets = null;
		player = null;
		players = null;
		speedGaugeImage = null;
		startLine = null;
		finishLine = null;
		coinBank = null;
		bankType0 = null;
		bankType11 = null;
		bankType1 = null;
		bankType1Alt = null;
		bankType3 = null;
		bankType5 = null;
		bankType4 = null;
		bankType6 = null;
		bankType7 = null;
		bankType8 = null;
		bankType9 = null;
		placeMarkerBank = null;
		rollBank = null;
		tallBank = null;
		tileMap = null;
		hudPortrait = null;
		staminaGaugeImage = null;
		pressOkImage = null;
		fullHeartImage = null;
		emptyHeartImage = null;
		hudMickey = null;
		hudDonald = null;
		hudGoofy = null;
		spareImage = null;
		pendingObstacles = null;
		spareBank2 = null;
		activeScreens = null;
		trackEdgeTop = null;
		trackEdgeRight = null;
		trackEdgeBottom = null;
		trackEdgeLeft = null;
		obstacleBanks = null;
		enemyBanks = null;
		nearObstacles = null;
		farObstacles = null;
	}

	// Loads the race step by step while the loading screen is shown
	private void startRace() {
		// Loading steps run at fixed frameCounter values. Step 1 clears old data, 10 sets up the
		// countdown and HUD images, 30 loads the stage sprite banks, 40 the obstacle banks and HUD
		// portrait, 50 the map and screen window, 109 the runners, and 111 starts the race. The
		// race counters are reset on every step.
		subState = 0;
		if (frameCounter >= 120) {
		}

		frameCounter++;
		if (frameCounter != 111) {
		}

		if (frameCounter == 1) {
			releaseGameData();
		}

		switch (stage) {
		case 1:
		case 2:
		case 3:

			startFlashTicks = 0;
			collectedCount = 0;
			starCount = 0;
			powerUpCount = 0;

			Player.rivalStars = 0;

			// The fonts and scroll arrows are dropped here; the pause and result states load the
			// fonts again when they need them.
			if (frameCounter == 10) {
				scrollOffset = 0;
				screenIndex = 0;
				cameraX = 0;
				cameraFollow = false;
				countdownTimer = 100;
				countdownOffsetY = 160;
				countdownOffsetDelta = 0;

				countdownLabels = new String[3];
				countdownLabels[idx0] = "1";
				countdownLabels[idx1] = "2";
				countdownLabels[idx2] = "3";

				speedGaugeImage = ResourceLoader.getImage(8197);
				staminaGaugeImage = ResourceLoader.getImage(8199);
				pressOkImage = ResourceLoader.getImage(8198);

				fullHeartImage = ResourceLoader.getImage(2062);
				emptyHeartImage = ResourceLoader.getImage(2061);

				speedGaugeX = 209;
				speedGaugeY = 10;

				staminaGaugeX = 185;
				staminaGaugeY = 34;

				hudX = 10;
				hudY = 15;

				speedBarX = 41;
				speedBarY = 24;
				staminaBarY = 34;

				heartX = 48;
				heartY = 42;

				raceStarted = false;
				blinkTicks = 0;
				heartBlinkTicks = 0;

				fontMedium = null;
				fontLarge = null;
				scrollDownImage = null;
				scrollUpImage = null;
			}

			if (frameCounter == 30) {

				initBuffers();

				// Each array holds three times the number of banks loaded because spawnObstacles
				// picks from the length divided by 3. Stage 2 has 12 slots and 4 loaded banks, so
				// it picks 0 to 3.
				if (stage == 1) {
					obstacleBanks = new SpriteBank[3];
					for (int k = 0; k < 1; k++) {
						obstacleBanks[k] = ResourceLoader.loadSpriteBank(9216 + k);
						obstacleBanks[k].load(ResourceLoader.loadData(9217 + k));
					}

					nearObstacles = new Vector(0, 0);

					enemyBanks = new SpriteBank[9];
					for (int k = 0; k < 3; k++) {
						enemyBanks[k] = ResourceLoader.loadSpriteBank(10240 + k);
						enemyBanks[k].load(ResourceLoader.loadData(10243 + k));
					}

					farObstacles = new Vector(0, 0);
				} else if (stage == 2) {
					obstacleBanks = new SpriteBank[12];
					for (int k = 0; k < 4; k++) {
						obstacleBanks[k] = ResourceLoader.loadSpriteBank(11264 + k);
						obstacleBanks[k].load(ResourceLoader.loadData(11268 + k));
					}

					nearObstacles = new Vector(0, 0);

					enemyBanks = new SpriteBank[9];
					for (int k = 0; k < 3; k++) {
						enemyBanks[k] = ResourceLoader.loadSpriteBank(12288 + k);
						enemyBanks[k].load(ResourceLoader.loadData(12291 + k));
					}

					farObstacles = new Vector(0, 0);
				} else if (stage == 3) {
					obstacleBanks = new SpriteBank[15];
					for (int k = 0; k < 5; k++) {
						obstacleBanks[k] = ResourceLoader.loadSpriteBank(13312 + k);
						obstacleBanks[k].load(ResourceLoader.loadData(13317 + k));
					}

					nearObstacles = new Vector(0, 0);

					enemyBanks = new SpriteBank[6];
					for (int k = 0; k < 2; k++) {
						enemyBanks[k] = ResourceLoader.loadSpriteBank(14336 + k);
						enemyBanks[k].load(ResourceLoader.loadData(14338 + k));
					}

					farObstacles = new Vector(0, 0);
				}

				startLine = ResourceLoader.loadSpriteBank(8193);
				startLine.load(ResourceLoader.loadData(8195));

				finishLine = ResourceLoader.loadSpriteBank(8192);
				finishLine.load(ResourceLoader.loadData(8194));

				coinBank = ResourceLoader.loadSpriteBank(16389);
				coinBank.load(ResourceLoader.loadData(16395));

				bankType0 = ResourceLoader.loadSpriteBank(16385);
				bankType0.load(ResourceLoader.loadData(16391));

				bankType11 = ResourceLoader.loadSpriteBank(16384);
				bankType11.load(ResourceLoader.loadData(16390));

				// The kind 1 banks, normal and hit, load only for stages 2 and 3.
				if (stage == 2 || stage == 3) {
					bankType1 = ResourceLoader.loadSpriteBank(17412);
					bankType1.load(ResourceLoader.loadData(17421));

					bankType1Alt = ResourceLoader.loadSpriteBank(17413);
					bankType1Alt.load(ResourceLoader.loadData(17422));
				}
			}

			if (frameCounter == 40) {

				bankType3 = ResourceLoader.loadSpriteBank(17414);
				bankType3.load(ResourceLoader.loadData(17423));

				bankType5 = ResourceLoader.loadSpriteBank(17416);
				bankType5.load(ResourceLoader.loadData(17425));

				bankType4 = ResourceLoader.loadSpriteBank(17415);
				bankType4.load(ResourceLoader.loadData(17424));

				if (stage == 3) {
					bankType6 = ResourceLoader.loadSpriteBank(16386);
					bankType6.load(ResourceLoader.loadData(16392));
				}

				bankType7 = ResourceLoader.loadSpriteBank(16388);
				bankType7.load(ResourceLoader.loadData(16394));

				bankType8 = ResourceLoader.loadSpriteBank(16387);
				bankType8.load(ResourceLoader.loadData(16393));

				bankType9 = ResourceLoader.loadSpriteBank(17411);
				bankType9.load(ResourceLoader.loadData(17420));

				placeMarkerBank = ResourceLoader.loadSpriteBank(17408);
				placeMarkerBank.load(ResourceLoader.loadData(17417));

				rollBank = ResourceLoader.loadSpriteBank(17409);
				rollBank.load(ResourceLoader.loadData(17418));

				tallBank = ResourceLoader.loadSpriteBank(17410);
				tallBank.load(ResourceLoader.loadData(17419));

				// Only the chosen character's HUD image is loaded; paintRaceHud draws the one
				// matching selectedCharacter.
				hudPortrait = ResourceLoader.getImage(2053);

				if (selectedCharacter == 0) {
					hudMickey = ResourceLoader.getImage(2056);
				} else if (selectedCharacter == 1) {
					hudDonald = ResourceLoader.getImage(2054);
				} else if (selectedCharacter == 2) {
					hudGoofy = ResourceLoader.getImage(2055);
				}
			}

			if (frameCounter == 50) {

				pendingObstacles = null;
				pendingObstacles = new Vector(0, 0);

				if (stage == 1)
					loadMap(8202);
				else if (stage == 2)
					loadMap(18434);
				else if (stage == 3)
					loadMap(26626);

				screenCount = 0;

				// screenBuckets, which initScreens allocates and addObject fills, must be ready by
				// this point.
				activeScreens = new Vector[4];
				for (int k = 0; k < activeScreens.length; k++)
					activeScreens[k] = new Vector(0, 0);

				// Slots 0 and 1 both start on bucket 0, the start screen, and slots 2 and 3 get
				// random buckets from 1 upward.
				activeScreens[0] = screenBuckets[0];
				activeScreens[1] = screenBuckets[0];

				activeScreens[2] = screenBuckets[randomRange(1, screenBuckets.length)];
				activeScreens[3] = screenBuckets[randomRange(1, screenBuckets.length)];
			}

			if (frameCounter == 109) {

				players = new Vector(0, 0);

				// k is both the runner's index and its character. Only the runner matching
				// selectedCharacter is not a computer runner, and it starts without delay.
				for (byte k = 0; k < 3; k++) {
					players.addElement(new Player(this, k, k != selectedCharacter));

					if (k == selectedCharacter) {
						player = (Player) players.elementAt(k);
						player.startDelay = 0;
					}
				}
			}
			break;

		default:
			break;
		}

		// Step 111 ends loading. Stages 1 and 2 set bonusPending and its labels, gameState becomes
		// 18 without enterState, frameCounter resets, and the stage sound starts.
		if (frameCounter == 111) {
			if (stage == 1 || stage == 2) {

				bonusPending = true;

				if (stage == 2) {
					leftLabelId = 7;
					rightLabelId = 0;
				} else {
					leftLabelId = 9;
					rightLabelId = 14;
				}
			}

			gameState = 18;
			loadButtons();

			frameCounter = 0;

			releaseMenuImages();
			scrollIndex = 0;
			if (subState == 0) {
				if (stage == 1) {
					playSound(1);
				} else if (stage == 2) {
					playSound(2);
				} else if (stage == 3) {
					playSound(3);
				}
			}
		}
	}

	public void handleRaceInput() {
		if (isRightKeyHeld()) {
			// Keys are checked in the order right, left, up, down, then boost, so only the first
			// held key acts. The listed states block input.
			if (player.state == 15 || player.state == 6 || player.state == 5 || player.state == 9 || player.state == 8 || player.state == 7 || player.state == 14) return;

			// State 10 is kept when right is held; any other state switches to 1 and refills
			// dashTicks to 30.
			if (player.state != 10) {
				player.state = 1;
				dashTicks = 30;
			}

			// Each tick with the right key held uses one dash charge while any remain.
			if (dashCharges > 0) dashCharges--;
		} else if (isLeftKeyHeld()) {
			if (player.state == 15 || player.state == 6 || player.state == 5 || player.state == 9 || player.state == 8 || player.state == 7 || player.state == 14) return;
			// Left sets state 2, which resolveCollisions clears once left is released and nothing
			// is hit.
			player.state = 2;
		} else if (isUpKeyHeld()) {
			if (!raceStarted || player.state == 6 || player.state == 5 || player.state == 9 || player.state == 8 || player.state == 7 || player.state == 14) return;

			// Up moves the player up 5 pixels per tick while posY is at least LANE_Y[0]. State
			// 15 is kept rather than being replaced by 11.
			if (player.posY >= LANE_Y[0]) {
				if (player.state != 15) {
					player.state = 11;
				}
				player.posY -= 5;
			}
		} else if (isDownKeyHeld()) {
			if (!raceStarted || player.state == 6 || player.state == 5 || player.state == 9 || player.state == 8 || player.state == 7 || player.state == 14) return;

			// Down moves the player down 5 pixels per tick while posY is below LANE_Y[3].
			if (player.posY < LANE_Y[3]) {
				if (player.state != 15) {
					player.state = 11;
				}
				player.posY += 5;
			}
		} else if (player.collected && (isFireKeyHeld() || isFireHeld())) {
			// The power-up works once per collected, and flush drops the key so it is not seen
			// again this tick.
			Player.boostPressed = true;
			player.collected = false;

			flush();
		} else if (player.state == 1 || player.state == 2) {
			player.state = 0;
		}
	}

	// Keeps the background layers filled and scrolls them
	public void spawnObstacles() {
		// Near layer: refilled to ten objects at x 240 plus 120 times 0 to 3 and y 40, 50 or 60,
		// then each is scrolled by 25. Objects past x minus 120 are removed, with k stepped back
		// so none is skipped.
		while (nearObstacles.size() < 10) {
			int idx = randomBelow(obstacleBanks.length / 3);
			nearObstacles.addElement(new Obstacle(obstacleBanks[idx].getFrame(0), (short) (240 + 120 * randomBelow(4)), (short) (40 + 10 * randomBelow(3))));
		}

		for (int k = 0; k < nearObstacles.size(); k++) {
			((Obstacle) nearObstacles.elementAt(k)).scroll(25);

			if (((Obstacle) nearObstacles.elementAt(k)).posX < -120) {
				nearObstacles.removeElementAt(k);
				k--;
			}
		}

		while (farObstacles.size() < 10) {
			int idx = randomBelow(enemyBanks.length / 3);
			// Far objects are spaced 120 apart by their count: with four left, the next goes at 4
			// times 120 plus 240, which is 720, plus a jitter from randomUniqueIn slot 0. Its y
			// band depends on the stage.
			int posX = farObstacles.size() * 120 + 240 + randomUniqueIn(0, 10, 0);

			if (stage == 2) {
				farObstacles.addElement(new Obstacle(enemyBanks[idx].getFrame(0), (short) posX, (short) (92 + 2 * randomBelow(3))));
				continue;
			}
			if (stage == 3) {
				farObstacles.addElement(new Obstacle(enemyBanks[idx].getFrame(0), (short) posX, (short) (120 + 2 * randomBelow(3))));
				continue;
			}
			farObstacles.addElement(new Obstacle(enemyBanks[idx].getFrame(0), (short) posX, (short) (110 + 2 * randomBelow(3))));
		}

		for (int k = 0; k < farObstacles.size(); k++) {
			((Obstacle) farObstacles.elementAt(k)).scroll(35);

			if (((Obstacle) farObstacles.elementAt(k)).posX < -120) {
				farObstacles.removeElementAt(k);
				k--;
			}
		}
	}

	public void advanceCamera() {
		// The camera follows the runner's speed until posX reaches the track end minus speed minus
		// 200; after that only cameraX is refreshed. With screenIndex 2 and scrollOffset 100,
		// cameraX is 1380.
		if (player.posX < STAGE_LENGTH[stage] * 640 - player.speed - 240 + 40) {
			scrollOffset += player.speed;
		}
		cameraX = scrollOffset + 640 * screenIndex;
	}

	public void updateRace() {
		// finishX and the Player bounds are reset each tick: minX starts at three times the track
		// length and maxX at 0 before the runners update.
		finishX = STAGE_LENGTH[stage] * 640 - 90;
		Player.minX = STAGE_LENGTH[stage] * 640 * 3;
		Player.maxX = 0;

		// Tile collisions run first, then object collisions, then the runner updates, so each
		// update sees this tick's collision states.
		for (int l = 0; l < players.size(); l++) {
			((Player) players.elementAt(l)).checkCollision(tileMap.getViewX());
		}

		resolveCollisions();

		for (int l = 0; l < players.size(); l++) {
			((Player) players.elementAt(l)).update(elapsedTicks);
		}

		if (boostTicks > 0) boostTicks--;

		byte playerIndex = -1;
		byte goofyPlace = -1;
		byte donaldPlace = -1;
		byte mickeyPlace = -1;

		// A player on minX is placed 2, one on maxX 0 plus Player.leadOffset, and anyone else
		// 1.
		for (int k = 0; k < players.size(); k++) {
			if (((Player) players.elementAt(k)).posX == Player.minX) ((Player) players.elementAt(k)).setPlace((byte) 2);
			else if (((Player) players.elementAt(k)).posX == Player.maxX) ((Player) players.elementAt(k)).setPlace(Player.leadOffset);
			else ((Player) players.elementAt(k)).setPlace((byte) 1);

			// playerPlace and playerIndex come from the players whose computer flag is false, the
			// last one if there are several. At least one must exist, or elementAt(-1) below
			// throws. playerPlace 0 counts as a win from here on.
			if (!((Player) players.elementAt(k)).computer) {
				playerPlace = ((Player) players.elementAt(k)).place;
				playerIndex = (byte) k;
			}

			if (((Player) players.elementAt(k)).character == 0) {
				mickeyPlace = ((Player) players.elementAt(k)).place;
			} else if (((Player) players.elementAt(k)).character == 1) {
				donaldPlace = ((Player) players.elementAt(k)).place;
			} else if (((Player) players.elementAt(k)).character == 2) {
				goofyPlace = ((Player) players.elementAt(k)).place;
			}
		}

		// Codes: character 0 first with character 1 second is 0, and character 0 first otherwise
		// is 1. Character 1 first with 0 second is 2, otherwise 3. Character 2 first with 0 second
		// is 4, otherwise 5. With nobody in first place the code keeps its last value.
		if (mickeyPlace == 0) {
			if (donaldPlace == 1) {
				placeOrder = 0;
			} else {
				placeOrder = 1;
			}
		} else if (donaldPlace == 0) {
			if (mickeyPlace == 1) {
				placeOrder = 2;
			} else {
				placeOrder = 3;
			}
		} else if (goofyPlace == 0) {
			if (mickeyPlace == 1) {
				placeOrder = 4;
			} else {
				placeOrder = 5;
			}
		}

		// The race ends when that player reaches finishX, 90 pixels before the track end. For
		// example, a 10 screen track ends at 6400, so finishX is 6310. A win of the last unlocked
		// stage unlocks the next, up to stage 3, and every win saves at once.
		if (((Player) players.elementAt(playerIndex)).posX >= finishX) {
			subState = playerPlace == 0 ? (byte) 1 : (byte) 2;
			onRaceFinished();

			if (playerPlace == 0) {
				if (stage == unlockedCount && unlockedCount < 3) {
					unlockedCount++;
				}
				saveOrLoadData(1);
			}

			gameState = 24;
			enterState();
		}
	}

	public void scrollScreens() {
		// Only one screen is passed per call; an offset of 1280 or more is worked off over later
		// ticks.
		if (scrollOffset >= 640) {
			screenIndex++;
			scrollOffset -= 640;

			// The window slides: slot 0 drops out, the other slots move down, and slot 3 takes a
			// new bucket.
			activeScreens[0] = activeScreens[1];
			activeScreens[1] = activeScreens[2];
			activeScreens[2] = activeScreens[3];

			int levelLength = STAGE_LENGTH[stage] * 3 / 4;

			// randomUnique avoids repeating a bucket until its state resets.
			int index = randomUnique(0, screenBuckets.length - 1);

			// Bucket 0 is forced when levelLength is divisible by screenIndex plus 1, or three
			// screens before the end. With STAGE_LENGTH 8, levelLength is 6, so screenIndex 1, 2
			// and 5 get bucket 0; 5 also qualifies because 5 plus 3 is 8.
			if (levelLength % (screenIndex + 1) == 0) {
				index = 0;
			}

			if (screenIndex + 3 == STAGE_LENGTH[stage]) {
				index = 0;
			}

			activeScreens[3] = screenBuckets[index];

			// Slots share bucket vectors, so the power-ups (kind 0) removed here are gone from
			// their bucket for the rest of the race. They stay only when screenIndex is a multiple
			// of 5.
			for (int k = 0; k < activeScreens[3].size(); k++) {
				if (((Obstacle) activeScreens[3].elementAt(k)).kind == 0 && screenIndex % 5 != 0) {
					activeScreens[3].removeElementAt(k);
					k--;
				}
			}

			// Kind 1 objects that were hit show the bankType1Alt frame; they get their normal
			// frame back when their bucket re-enters the window.
			for (int k = 0; k < activeScreens[3].size(); k++) {
				if (((Obstacle) activeScreens[3].elementAt(k)).kind == 1
						&& ((Obstacle) activeScreens[3].elementAt(k)).sprite == bankType1Alt.getFrame(0)) {
					((Obstacle) activeScreens[3].elementAt(k)).sprite = bankType1.getFrame(0);
				}
			}
			return;
		}
	}

	public void updateProjectiles() {
		// Stars animate in slots 1 to 3; slot 0 is behind the camera.
		for (int j = 1; j < activeScreens.length; j++) {
			for (int m = 0; m < activeScreens[j].size(); m++) {
				if (((Obstacle) activeScreens[j].elementAt(m)).kind == 10) {
					((Obstacle) activeScreens[j].elementAt(m)).updateAnim(elapsedTicks, tileMap.getViewX());
				}
			}
		}

		for (int l = 0; l < pendingObstacles.size(); l++) {
			Obstacle oTemp = (Obstacle) pendingObstacles.elementAt(l);
		}
	}

	public void paintRace(Graphics g) {

		if (trackEdgeTop == null)
			trackEdgeTop = ResourceLoader.getImage(2048);
		if (trackEdgeRight == null)
			trackEdgeRight = ResourceLoader.getImage(2049);
		if (trackEdgeBottom == null)
			trackEdgeBottom = ResourceLoader.getImage(2050);
		if (trackEdgeLeft == null)
			trackEdgeLeft = ResourceLoader.getImage(2051);

		// Draw order: sky fill, tile map, background layers, start and finish lines, stars, then
		// the lanes top to bottom with their objects and runners, then banners, countdown, HUD and
		// the start flash.
		g.setColor(162, 215, 229);
		g.fillRect(0, 0, 240, 320);
		tileMap.draw(g);

		for (int k = 0; k < nearObstacles.size(); k++) ((Obstacle) nearObstacles.elementAt(k)).drawIfVisible(g);
		for (int k = 0; k < farObstacles.size(); k++) ((Obstacle) farObstacles.elementAt(k)).drawIfVisible(g);

		if (screenCount == 0) {
			startLine.getFrame(0).draw(g, startLineX - scrollOffset - 640 * screenIndex, startLineY - tileMap.getViewY(), 0);
		}

		if (screenIndex == STAGE_LENGTH[stage] - 1) {
			// The terms reduce to 500 minus scrollOffset, so with scrollOffset 200 the finish line
			// is drawn at x 300.
			finishLine.getFrame(0).draw(g, ((screenIndex + 1) * 640) - scrollOffset - 640 * screenIndex - 140, finishLineY - tileMap.getViewY(), 0);
		}

		//Sort players and obstacles by posY so that lower ones are drawn on top
		for (int k = 0; k < players.size(); k++) {
			// Bubble sort by posY, in place. updateRace finds the chosen runner by its flag, so
			// the new order does not affect placing.
			for (int j = 0; j < (players.size() - 1) - k; j++) {
				if (((Player) players.elementAt(j)).posY > ((Player) players.elementAt(j + 1)).posY) {
					Player pTemp = (Player) players.elementAt(j);

					players.setElementAt(players.elementAt(j + 1), j);
					players.setElementAt(pTemp, j + 1);
				}
			}
		}

		// Each slot is sorted by posY in place, which also reorders the shared buckets.
		for (int k = 0; k < activeScreens.length; k++) {
			for (int pass = 0; pass < activeScreens[k].size(); pass++) {
				for (int m = 0; m < activeScreens[k].size() - 1 - pass; m++) {
					if (((Obstacle) activeScreens[k].elementAt(m)).posY > ((Obstacle) activeScreens[k].elementAt(m + 1)).posY) {
						Obstacle oTemp = (Obstacle) activeScreens[k].elementAt(m);

						activeScreens[k].setElementAt(activeScreens[k].elementAt(m + 1), m);
						activeScreens[k].setElementAt(oTemp, m + 1);
					}
				}
			}
		}

		for (int j = 1; j < activeScreens.length; j++) {
			for (int m = 0; m < activeScreens[j].size(); m++) {
				// Stars
				if (((Obstacle) activeScreens[j].elementAt(m)).kind == 10) {
					((Obstacle) activeScreens[j].elementAt(m)).paint(g, scrollOffset - 640 * (j - 1), tileMap.getViewY());
				}
			}
		}

		// Draw lane by lane
		for (int l = 0; l < 4; l++) {
			// In each lane pass, kind 9 objects are drawn once in the first pass, other objects
			// within 10 pixels of the row next, then runners within 10 pixels with their place
			// marker frames. Lower rows are drawn later and overlap upper ones; objects outside
			// every row are not drawn here.
			for (int j = 1; j < activeScreens.length; j++) {
				for (int m = 0; m < activeScreens[j].size(); m++) {
					if (l == 0 && ((Obstacle) activeScreens[j].elementAt(m)).kind == 9) {
						((Obstacle) activeScreens[j].elementAt(m)).paint(g, scrollOffset - 640 * (j - 1), tileMap.getViewY());
					}

					if (((Obstacle) activeScreens[j].elementAt(m)).posY < LANE_Y[l] + 10 && ((Obstacle) activeScreens[j].elementAt(m)).posY >= LANE_Y[l] - 10
							&& ((Obstacle) activeScreens[j].elementAt(m)).kind != 9) {
						((Obstacle) activeScreens[j].elementAt(m)).paint(g, scrollOffset - 640 * (j - 1), tileMap.getViewY());
					}
				}
			}

			for (int k = 0; k < players.size(); k++) {
				if (((Player) players.elementAt(k)).posY <= LANE_Y[l] + 10 && ((Player) players.elementAt(k)).posY >= LANE_Y[l] - 10) {
					((Player) players.elementAt(k)).paint(g, scrollOffset, tileMap.getViewY());

					if (raceStarted) {
						placeMarkerBank.drawFrame(g, ((Player) players.elementAt(k)).place, ((Player) players.elementAt(k)).posX - scrollOffset - 640 * screenIndex,
								((Player) players.elementAt(k)).posY + ((Player) players.elementAt(k)).animator.getCurrentFrame().getOffsetY(0) - tileMap.getViewY() - 10, 0);
					}
				}
			}
		}

		// Banners and labels after the finish: a loss shows the finish banner with labels 10 and
		// 11, and a win shows the other banner with label 9, or 7 on stage 3.
		if (subState == 2) {
			paintFinishBanner(g);
			leftLabelId = 10;
			rightLabelId = 11;
		} else if (subState == 1) {
			paintSpeedBanner(g);
			leftLabelId = stage == 3 ? 7 : 9;
			rightLabelId = 0;
		}

		// frameTicks cycles 0 to 99.
		if (frameTicks < 99) frameTicks++;
		else frameTicks = 0;

		// Countdown before the start
		if (countdownTimer > 0) {
			// The label index is (countdownTimer minus 70) divided by 10, floored at 0. A timer of
			// 100 gives 3, which equals countdownNone, so nothing shows; 95 gives 2, the "3"
			// label; 75 gives 0, the "1" label. Below 70 the index stays 0.
			if ((((countdownTimer - 70) / 10) >= 0 ? (countdownTimer - 70) / 10 : 0) != countdownNone) {
				drawTextBox(g, countdownLabels[((countdownTimer - 70) / 10) >= 0 ? (countdownTimer - 70) / 10 : 0], 120, 120, 160 + countdownOffsetDelta, Graphics.HCENTER | Graphics.TOP, (byte) 2);
			}

			// Below 70 the START text slides down 10 pixels per tick while countdownOffsetY falls
			// from 160. Once that drops under 30 the delta grows by 10 per tick, freezing
			// countdownOffsetY and moving the text back up while the last label moves down.
			if (countdownTimer < 70) {
				g.setColor(0);

				Clock.drawLine(g, 100, 0, 100, 160 - countdownOffsetY - countdownOffsetDelta);
				Clock.drawLine(g, 140, 0, 140, 160 - countdownOffsetY - countdownOffsetDelta);

				drawTextBox(g, "START", 120, 120, 160 - countdownOffsetY - countdownOffsetDelta, Graphics.HCENTER | Graphics.TOP, (byte) 2);

				if (countdownOffsetDelta < 10) {
					countdownOffsetY -= 10;
				}

				if (countdownOffsetY < 30) {
					countdownOffsetDelta += 10;
				}
			}

			countdownTimer--;

			// The race begins at 35, partway through the START motion, and countdownTimer keeps
			// counting down to 0.
			if (countdownTimer == 35) {
				raceStarted = true;
			}
		}

		paintRaceHud(g);

		drawRaceSprites(g);

		// The edge images flash on every other tick for the first 40 paints of a race, 20 times in
		// all.
		if (startFlashTicks < 40) {
			startFlashTicks++;

			if (startFlashTicks % 2 == 0) {
				g.drawImage(trackEdgeTop, 110, 70, Graphics.TOP | Graphics.LEFT);
				g.drawImage(trackEdgeBottom, 110, 250, Graphics.TOP | Graphics.LEFT);

				g.drawImage(trackEdgeRight, 200, 160, Graphics.TOP | Graphics.LEFT);
				g.drawImage(trackEdgeLeft, 25, 160, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public void paintRaceHud(Graphics g) {
		// Progress bar with a marker per player
		g.setColor(128, 128, 128);
		// Each marker's x is 110 plus 100 times posX over the track length: on a 10 screen track,
		// posX 3200 puts it at 160.
		g.fillRect(110, 26, 110, 3);
		g.setColor(0);
		Clock.drawRect(g, 110, 26, 110, 3);

		for (int k = 0; k < players.size(); k++) {
			// Markers are green for players whose computer flag is false; the others are red or
			// blue by teamColor.
			g.setColor(((Player) players.elementAt(k)).role == 1 && ((Player) players.elementAt(k)).computer ? 255 : 0, !((Player) players.elementAt(k)).computer ? 255 : 0, ((Player) players.elementAt(k)).role == 2 && ((Player) players.elementAt(k)).computer ? 255 : 0);
			g.fillRect(110 + 100 * ((Player) players.elementAt(k)).posX / (STAGE_LENGTH[stage] * 640), 24, 4, 7);
			g.setColor(0);
			Clock.drawRect(g, 110 + 100 * ((Player) players.elementAt(k)).posX / (STAGE_LENGTH[stage] * 640), 24, 4, 7);
		}

		g.drawImage(speedGaugeImage, speedGaugeX, speedGaugeY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(staminaGaugeImage, staminaGaugeX, staminaGaugeY, Graphics.TOP | Graphics.LEFT);

		// While a power-up is held, the press-OK hint shows on every sixth paint.
		if (player.collected) {
			blinkTicks++;

			if (blinkTicks % 6 == 0) {
				g.drawImage(pressOkImage, staminaGaugeX - 40, staminaGaugeY, Graphics.TOP | Graphics.LEFT);
				drawTextBox(g, "Press 5/Ok", 50, staminaGaugeX - 27, staminaGaugeY + 20, Graphics.HCENTER | Graphics.TOP, (byte) 2);
			}
		}

		if (player.character == selectedCharacter) {
			drawTextBox(g, "X " + collectedCount, 50, staminaGaugeX + 27, staminaGaugeY + 7, Graphics.TOP | Graphics.LEFT, (byte) 2);
		}

		g.drawImage(hudPortrait, hudX, hudY, Graphics.TOP | Graphics.LEFT);

		// Below the character's warning level the empty heart blinks on every fifth paint;
		// otherwise the full heart shows.
		if (player.health < STAMINA_WARNING[player.character]) {
			heartBlinkTicks++;
			if (heartBlinkTicks % 5 == 0) g.drawImage(emptyHeartImage, heartX, heartY, Graphics.TOP | Graphics.LEFT);
		} else g.drawImage(fullHeartImage, heartX, heartY, Graphics.TOP | Graphics.LEFT);

		if (selectedCharacter == 0) {
			g.drawImage(hudMickey, hudX, hudY, Graphics.TOP | Graphics.LEFT);
		} else if (selectedCharacter == 1) {
			g.drawImage(hudDonald, hudX, hudY, Graphics.TOP | Graphics.LEFT);
		} else if (selectedCharacter == 2) {
			g.drawImage(hudGoofy, hudX, hudY, Graphics.TOP | Graphics.LEFT);
		}

		// The bars are 50 pixels long at full value, so speed 12 with a maximum of 24 draws 25
		// pixels. The stamina bar below works the same way.
		g.setColor(0x00FF00);
		g.fillRect(speedBarX + 1, speedBarY + 1, 50 * player.speed / MAX_SPEED[selectedCharacter], 3);

		g.setColor(0);
		Clock.drawRect(g, speedBarX, speedBarY, 51, 4);

		g.setColor(0xFFFF00);
		g.fillRect(speedBarX + 1, staminaBarY + 1, 50 * player.health / MAX_HEALTH[selectedCharacter], 3);

		g.setColor(0);
		Clock.drawRect(g, speedBarX, staminaBarY, 51, 4);
	}

	/**
	 * The banner centres the dialog image vertically and wraps finishTextId to the image width
	 * less 10.
	 */
	public void paintFinishBanner(Graphics g) {
		g.drawImage(dialogImage, 120, 160 - dialogImage.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);

		drawTextBox(g, textTable.getText(finishTextId), dialogImage.getWidth() - 10,
				120, 120, Graphics.HCENTER | Graphics.TOP, (byte) 1);
	}

	public void paintSpeedBanner(Graphics g) {
		g.drawImage(dialogImage, 120, 160 - dialogImage.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);

		drawTextBox(g, textTable.getText(59) + lapText, dialogImage.getWidth() - 10,
				120, 120, Graphics.HCENTER | Graphics.TOP, (byte) 1);

		// Below the text, the banner repeats text 59 on every third paint, except on stage 3;
		// lapBlinkTicks cycles 0 to 99.
		if (lapBlinkTicks % 3 == 0 && stage != 3) {
			drawTextBox(g, textTable.getText(59), dialogImage.getWidth() - 10,
					120, 185, Graphics.HCENTER | Graphics.TOP, (byte) 1);
		}

		if (lapBlinkTicks < 99) lapBlinkTicks++;
		else lapBlinkTicks = 0;
	}

	//endregion

	public void onKeyRelease(int keyCode) {
	}

	/**
	 * Only the image id and tile size are kept, for initScreens to use.
	 */
	public void setMapInfo(int x, int y, int variant, int width, int height, int duration, int attr) {
		viewportImageId = variant;

		viewportTileWidth = width;
		viewportTileHeight = height;
	}

	public void onPointerDrag(int x, int y) {
	}

	public void initScreens(int w, int h) {
		tilesX = w;
		tilesY = h;

		// The view is the smaller of the viewport and the map size in pixels.
		viewWidth = Math.min(getViewportWidth(), w * viewportTileWidth);
		viewHeight = Math.min(getViewportHeight(), h * viewportTileHeight);

		tileMap = TileMap.create(viewWidth, viewHeight);

		tileMap.setScrollRate(3000);

		tileMap.setTiles(w, h, ResourceLoader.getImage(viewportImageId),
				viewportTileWidth, viewportTileHeight);

		// One bucket of obstacles per 640 pixel wide screen
		screenCount = (w * viewportTileWidth) / 640;

		log("screenCount: " + screenCount);

		// screenCount is the map width in pixels divided by 640, rounded down: 200 tiles of 32
		// pixels give 6400 pixels and 10 buckets.
		screenBuckets = new Vector[screenCount];
		for (int k = 0; k < screenCount; k++) screenBuckets[k] = new Vector(0, 0);
	}

	public void setTile(int set, int tx, int ty) {
		tileMap.setTile(set, tx, ty);
	}

	public void onKeyPressed(int keyId, int repeatCount) {
		switch (keyId) {
		default:
			return;
		}
	}

	// Adds an object read from the map to the bucket of its screen
	public void addObject(int kind, int x, int y) {
		int lane = 0;

		int laneTopY = 230;
		// Lanes come from y in 20 pixel bands from 230: up to 230 is lane 0, up to 250 lane 1, up
		// to 270 lane 2 and up to 290 lane 3, and any lower y stays lane 0. So y 245 gives lane 1.
		if (y <= laneTopY) {
			lane = 0;
		} else if (y <= laneTopY + 20) {
			lane = 1;
		} else if (y <= laneTopY + 40) {
			lane = 2;
		} else if (y <= laneTopY + 60) {
			lane = 3;
		}

		// Map kinds become obstacle kinds: 0 to 11, 1 to 0, 2 to 9, 4 to 1, 6 to 3, 7 to 4, 8 to
		// 5, 9 to a star (kind 10) using the whole coin bank, 11 to 6, 12 to 8 and 13 to 7. Kinds
		// 3 and 10 only record the finish and start line positions. Each case reads one map value,
		// used as the frame index where an obstacle is made.
		switch (kind) {
		case 0: {
			int frameIndex = readMapData(0);
			// The bucket is x divided by 640 and the stored x is the remainder, so x 1500 goes to
			// bucket 2 at 220.
			screenBuckets[x / 640].addElement(new Obstacle((byte) 11, bankType11.getFrame(frameIndex), (short) (x % 640), (short) y, lane));
			break;
		}
		case 1: {
			int frameIndex = readMapData(0);
			screenBuckets[x / 640].addElement(new Obstacle((byte) 0, bankType0.getFrame(frameIndex), (short) (x % 640), (short) y, lane));
			break;
		}
		case 2: {
			int frameIndex = readMapData(0);
			screenBuckets[x / 640].addElement(new Obstacle((byte) 9, bankType9.getFrame(frameIndex), (short) (x % 640), (short) y, lane));
			break;
		}
		case 3: {
			readMapData(0);
			finishLineX = x;
			finishLineY = y;
			break;
		}
		case 4: {
			int frameIndex = readMapData(0);
			screenBuckets[x / 640].addElement(new Obstacle((byte) 1, bankType1.getFrame(frameIndex), (short) (x % 640), (short) y, lane));
			break;
		}
		case 6: {
			int frameIndex = readMapData(0);
			screenBuckets[x / 640].addElement(new Obstacle((byte) 3, bankType3.getFrame(frameIndex), (short) (x % 640), (short) y, lane));
			break;
		}
		case 7: {
			int frameIndex = readMapData(0);
			screenBuckets[x / 640].addElement(new Obstacle((byte) 4, bankType4.getFrame(frameIndex), (short) (x % 640), (short) y, lane));
			break;
		}
		case 8: {
			int frameIndex = readMapData(0);
			screenBuckets[x / 640].addElement(new Obstacle((byte) 5, bankType5.getFrame(frameIndex), (short) (x % 640), (short) y, lane));
			break;
		}
		case 9: {
			readMapData(3);
			screenBuckets[x / 640].addElement(new Obstacle((byte) 10, coinBank, (short) (x % 640), (short) y, lane));
			break;
		}
		case 10: {
			readMapData(0);
			startLineX = x;
			startLineY = y;
			break;
		}
		case 11: {
			int frameIndex = readMapData(0);
			screenBuckets[x / 640].addElement(new Obstacle((byte) 6, bankType6.getFrame(frameIndex), (short) (x % 640), (short) y, lane));
			break;
		}
		case 12: {
			int frameIndex = readMapData(0);
			screenBuckets[x / 640].addElement(new Obstacle((byte) 8, bankType8.getFrame(frameIndex), (short) (x % 640), (short) y, lane));
			break;
		}
		case 13: {
			int frameIndex = readMapData(0);
			screenBuckets[x / 640].addElement(new Obstacle((byte) 7, bankType7.getFrame(frameIndex), (short) (x % 640), (short) y, lane));
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Loads the touch buttons for the current game state.
	 */
	public void loadButtons() {
		// Buttons deliver key codes that the key checks read: 2, 5, 1 and 6 as left, right, up and
		// down, 8 as fire, 27 as start and 29 as the soft key; 17 and above select menu entries.
		clearButtons();
		clickRegions = null;

		switch (gameState) {
		case 2:
		case 12:
			addButton((byte) 27, 1, 280, 50, 40);
			addButton((byte) 29, 190, 280, 50, 40);
			break;

		case 3:
		case 26:
			addButton((byte) 8, 1, 280, 50, 40);
			break;

		case 4:
			log("i: ");
			// Main menu: left and right buttons over the portraits, and one large button over the
			// shown entry that sends 17.
			addButton((byte) 2, 5, portraitY - 15, 50, 50);
			addButton((byte) 5, portraitMidX - 5, portraitY - 15, 50, 50);
			addButton((byte) 17, 62, menuTop - 10, 115, menuSpacing + 20);
			break;

		case 5:
			// Stage select gets one full width row per unlocked stage, so locked stages cannot be
			// tapped.
			for (int i = 0; i < unlockedCount; i++) {
				addButton((byte) (17 + i), 0, menuTop - menuSpacing / 3 + i * menuSpacing, 240, menuSpacing);
			}
			break;

		case 6:
			addButton((byte) 27, 1, 260, 60, 60);
			addButton((byte) 29, 180, 260, 60, 60);
			addButton((byte) 1, 0, 135, 240, 50);
			addButton((byte) 6, 0, 270, 240, 50);
			break;

		case 11:
		case 25:
			addButton((byte) 29, 190, 280, 50, 40);
			addButton((byte) 1, 0, 0, 240, 160);
			addButton((byte) 6, 0, 160, 240, 160);
			break;

		case 13:
			for (int i = 0; i <= menuMax - menuMin; i++) {
				addButton((byte) (17 + i), 0, menuTop + 10 - (menuSpacing - menuSpacing / 3) + i * menuSpacing, 240, menuSpacing);
			}
			break;

		case 14:
			addButton((byte) 1, 0, 0, 240, 160);
			addButton((byte) 6, 0, 160, 240, 160);
			addButton((byte) 27, 1, 280, 50, 40);
			addButton((byte) 29, 190, 280, 50, 40);
			break;

		case 18:
			// Race: left and right columns, the middle split into up and down halves, and a small
			// soft key button at the bottom right.
			addButton((byte) 2, 0, 0, 65, 340);
			addButton((byte) 5, 175, 0, 80, 340);
			addButton((byte) 1, 65, 0, 110, 190);
			addButton((byte) 6, 65, 190, 110, 165);
			addButton((byte) 29, 190, 300, 50, 20);
			break;

		case 21:
			addButton((byte) 2, 10, 75, 50, 50);
			addButton((byte) 5, 175, 75, 50, 50);
			addButton((byte) 27, 1, 280, 50, 40);
			addButton((byte) 29, 190, 280, 50, 40);
			break;

		case 24:
			// After a win only the enter button is shown, since the soft key does nothing in that
			// case.
			if (playerPlace == 0) {
				addButton((byte) 27, 1, 280, 50, 40);
				break;
			}
			addButton((byte) 27, 1, 280, 50, 40);
			addButton((byte) 29, 190, 280, 50, 40);
			break;

		default:
			break;
		}

		// The regions copied here are exactly the ones just added, because clearButtons emptied
		// list 0 first.
		clickRegions = new ClickRegion[ClickRegionManager.count((byte) 0)];

		ClickRegionManager.copyTo(clickRegions, (byte) 0);
	}

	/**
	 * Clears all buttons.
	 */
	public void clearButtons() {
		ClickRegionManager.clear((byte) 0);
	}

	/**
	 * Adds a new button.
	 * @param key key sent when the button is touched
	 * @param left left edge of the button
	 * @param top top edge of the button
	 * @param width width of the button
	 * @param height height of the button
	 */
	public void addButton(byte key, int left, int top, int width, int height) {
		ClickRegionManager.add(ClickRegion.create(key, left, top, width, height));
	}
}
