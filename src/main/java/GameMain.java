/*
 * Runs a mobile game as a state machine: update() and render() dispatch on `state` to the game, a
 * story overlay, the menu and the records, help, about and info screens. Every on-screen object is
 * a short array made by AnimationSprite with fixed slots: [0] and [1] position, [15] to [18] hit
 * box, [19] kind, [20] state, [21] a per-second countdown, [23] hit points or lives, [24] type and
 * [25] speed. updateGame advances a one-second clock, ticks the bonus timers, moves enemies, the
 * projectile and the two birds, then reads keys. The sprite layer calls back into the drawCallback
 * methods to create the projectile, draw HUD digits and lay out text. onInit must run first,
 * because it builds `sprites` and `recordStore`.
 */
import java.util.Random;
import java.util.Vector;

import app.game.GameEngine;
import app.game.ResourceLoader;
import app.game.engine.GameCanvasBase;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMain extends GameBase {
	public static final byte ATTR_HP = 15;
	public static final byte ATTR_DST = 16;
	public static final byte ATTR_SPD = 17;
	public static final byte ATTR_MOVE = 18;
	public static final byte ATTR_COUNT = 4;
	/**
	 * Used as a random range, so spawnTimer is reset to 50 to 99 updates between particle spawns.
	 */
	public static final int PARTICLE_INTERVAL = 50;

	// record store keys
	static final String KEY_SOUND = "snd";
	/**
	 * Ranks are stored under KEY_RANK plus a digit, as "rank0" to "rank4".
	 */
	static final String KEY_VIBRATION = "vab";
	static final String KEY_RANK = "rank";

	// columns of levelTable
	static final int LEVEL_DUR = 1;
	/**
	 * Column 0 has no name and gives the number of enemy types spawnEnemy picks from. LEVEL_DUR is
	 * the level length in seconds and LEVEL_SPD the spawn wait in seconds. LEVEL_PNT is the score
	 * for finishing the level, and LEVEL_MAX the number of projectile types the spawn pattern
	 * draws from.
	 */
	static final int LEVEL_SPD = 2;
	static final int LEVEL_PNT = 3;
	static final int LEVEL_MAX = 4;

	/**
	 * Sound played by launchPlayer, indexed by projectile type player[24].
	 */
	static final short[] SOUND_BY_TYPE = { 2, 2, 2, 2, 2, 2 };
	/**
	 * One row per projectile type. Column 0 is damage (times damageMultiplier) and column 1 is the
	 * rise per update (times speedMultiplier). Column 2 is how many frame boxes checkCollision
	 * tests, column 3 how many effect sprites launchPlayer creates, and column 4 their animation.
	 * Its length also sizes spawnFrames, and it matches LEVEL_MAX's largest value of 6, so types 0
	 * to 5 all have a row.
	 */
	static final short[][] EFFECT_TABLE = {
		{ 2, 4, 2, 5, 0 }, { 2, 4, 1, 6, 0 }, { 2, 4, 1, 6, 0 }, { 1, 4, 2, 5, 2 },
			{ 1, 4, 1, 16, 3 }, { 10, 4, 1, 1, 1 }, };
	/**
	 * One row per enemy type. Column 0 is starting hit points, raised by one after each stage
	 * clear, and column 2 is the score for a kill. For example, type 4 starts with 8 HP and is
	 * worth 25.
	 */
	static final short[][] ENEMY_DEFAULTS = {
		{ 3, 2, 8 },
		{ 5, 2, 15 },
		{ 4, 1, 20 },
		{ 1, 4, 12 },
		{ 8, 1, 25 },
	};
	/**
	 * One row per level, in levelTable column order. Row 0 allows 2 enemy types, lasts 60 s,
	 * spawns every 4 s, pays 100 points and uses only projectile type 0.
	 */
	static final short[][] LEVEL_DEFAULTS = {
		{ 2, 60, 4, 100, 1 },
		{ 2, 60, 3, 200, 3 },
		{ 3, 120, 3, 300, 4 },
		{ 4, 180, 2, 400, 5 },
		{ 5, 180, 2, 500, 6 },
		{ 5, 30, 1, 600, 6 },
	};
	// enemy speed per type and level
	static final short[][] SPEED_TABLE = {
		{ 1, 1, 1, 1, 1, 2 },
		{ 1, 1, 1, 1, 1, 1 },
		{ -1, -1, 1, 1, 1, 1 },
		{ -1, -1, -1, 3, 3, 4 },
		{ -1, -1, -1, -1, 1, 1 },
	};
	// drop chance in percent per enemy type
	static final short[][] DIFFICULTY_DEFAULTS = { { 20, 6 }, { 20, 6 }, { 20, 0 }, { 20, 6 }, { 20, 0 } };
	/**
	 * After each stage clear, each enemy type's drop chance in difficultyTable column 0 rises by
	 * this step, so type 2 goes from 20 to 25 to 30 percent.
	 */
	static final short[] DIFFICULTY_STEP = { 10, 10, 5, 10, 5 };

	/**
	 * Screen codes: 0 splash and loading, 1 game, 3 info, 4 story overlay, 5 menu, 6 about, 7
	 * help, 11 records.
	 */
	int state = 0;
	/**
	 * The state the menu's resume entry (texts[0][1]) returns to. openMenu stores it only when
	 * leaving the game or the story overlay.
	 */
	int savedState;
	/**
	 * The state the story overlay goes back to on the right soft key.
	 */
	int returnState;

	/**
	 * Holds settings and ranks across runs; onInit sets it from getEngine().
	 */
	GameEngine recordStore;
	Font font;
	/**
	 * Created in onInit; every sprite array in this class comes from it, so nothing here works
	 * before onInit.
	 */
	AnimationSprite sprites;
	int fontHeight;
	/**
	 * Sound queued during an update and played once by flushSound; -1 means none. In the menu, 0
	 * marks that sound 0 has been started, so updateMenu does not restart it each frame.
	 */
	int pendingSound = -1;

	/**
	 * Per-game copies of the defaults; stage clears change them in place.
	 */
	short[][] levelTable;
	short[][] difficultyTable;
	short[][] enemyTable;

	short[] background;
	short[] foreground;
	/**
	 * [20] states: 1 patrol, 2 launch animation, 3 hit, 4 stage-clear animation. [22] is the
	 * patrol direction (1 left, 2 right). [23] is lives; the game ends once it drops below 0.
	 */
	short[] mainBird;
	/**
	 * Drawn relative to (lanePosX, baseY). [20] states: 1 idle, 2 spawning, 3 dropped, 4 and 7
	 * animations that return to idle, 5 stage clear, 6 lane change. [21] is the wait before the
	 * next spawn, and [23] the cooldown before another lane change, both in seconds.
	 */
	short[] secondBird;
	/**
	 * Bonus indicators: green marks the speed bonus and red the damage bonus. Each is cleared in
	 * updateGame when its animation ends.
	 */
	short[] greenCloud, redCloud;
	short[] blueCloud;
	short[] lifeIcon;
	/**
	 * The current projectile, or null. [20] is 1 while it rises and can be steered, 2 after fire
	 * (hits are tested), and 3 for the miss animation. [23] is damage, [24] type and [25] rise per
	 * update.
	 */
	short[] player;
	short[] hudIcon, hudFrame;
	short[] timeMarker;
	/**
	 * updateGame and paintGame walk enemies from the end, so elements can be removed during the
	 * loop.
	 */
	Vector enemies, particles;
	/**
	 * Each banner is non-null only while its animation plays; updateGame polls it to learn when to
	 * move on.
	 */
	short[] levelBanner, stageBanner, gameOverBanner;
	/**
	 * Queue of the next three projectile types. [0] is used by the next projectile, and all three
	 * are drawn as previews through drawCallbackPart part 2.
	 */
	short[] spawnPattern = new short[3];
	/**
	 * Created on launch, one per EFFECT_TABLE column 3. The launched projectile is cleared when
	 * effectFrames[0] finishes.
	 */
	short[][] effectFrames;
	/**
	 * One preview sprite per projectile type, built once by initSprites.
	 */
	short[][] spawnFrames;
	/**
	 * Sprites for digits 0 to 9, rebuilt by each openMenu and used by every number drawn through
	 * digitAt.
	 */
	short[][] digitFrames;

	/**
	 * level indexes the levelTable rows. stage starts at 1, goes up on every finished level and is
	 * shown through part 9.
	 */
	short stage, level;
	int score;

	/**
	 * Horizontal velocity of a rising projectile, kept within -15 to 15 in steps of 3.
	 */
	int playerSpeed;
	/**
	 * The play area read by loadLayout. Projectiles are clamped to laneLeft..laneRight and rise
	 * toward laneTop; enemies fall toward laneBottom.
	 */
	short laneTop, laneBottom, laneLeft, laneRight;
	/**
	 * leftX..rightX is the range of secondBird's lane, and minX..maxX the patrol range of
	 * mainBird.
	 */
	int leftX, baseY, rightX, minX, maxX, centerX, centerPos, lanePosX;
	/**
	 * timeBarHeight is the full bar in pixels, tickStep its growth per second with 5 fraction
	 * bits, and timeBarFill the pixels filled so far.
	 */
	int timeBarHeight, tickStep, timeBarFill;

	long lastTickTime;
	/**
	 * lastElapsedSeconds is copied before the tick, so it differs from elapsedSeconds only on the
	 * update where a second passed.
	 */
	int elapsedSeconds, lastElapsedSeconds;
	boolean stageClear, gameOver;

	/**
	 * Each multiplier is reset to 1 on the first tick that finds its remaining-seconds counter at
	 * 0.
	 */
	int speedMultiplier, speedBonusTime, damageMultiplier, damageBonusTime, slowSpawnTime, fastSpawnTime;
	/**
	 * The spawn wait is LEVEL_SPD times spawnWaitMultiplier, divided by spawnWaitDivisor (integer
	 * division).
	 */
	int spawnWaitMultiplier, spawnWaitDivisor;

	/**
	 * Particle and wind counters, in updates rather than seconds.
	 */
	public int spawnTimer = 0;
	public int windSpeed = 0;
	public int windTimer = 0;
	/**
	 * The five stored scores, filled by loadRanks and drawn through parts 31 to 35.
	 */
	int[] rankScores;

	/**
	 * True between newGame and game over; buildMenu uses it to offer the resume entry.
	 */
	boolean gameStarted = false;

	short[] titleBackground, titleImage;
	/**
	 * Each is an int[7] scroll or cursor state from createTextState, built on first draw in
	 * drawCallbackText.
	 */
	int[] menuCursor, helpTextState, aboutTextState;
	int[] textStateA, textStateB;
	String[] menuItems;

	/**
	 * Set by openRecords; part 30 draws the last score only while it is true.
	 */
	boolean showFinalScore;
	short[] aboutSprite, recordsPanel, storyImage, helpSprite;
	short[] storyBanner;
	short[] menuBackground;
	short[] infoPanel;

	private Image splashImage;
	private int splashColor = -1;
	private int loadProgress;
	private long splashUntil;
	/**
	 * 0 sends digit keys through keyMap; any other value passes the digit itself as the key index.
	 */
	private int keyMode = 0;

	Random random = new Random();

	public GameMain(MIDlet owner) {
		super(owner);
	}

	/**
	 * Starts a game from the default tables and switches to state 1. It can be called again from
	 * the menu; only the layout and the preview sprites are kept from an earlier game.
	 */
	public void newGame() {
		// timeBarHeight stays 0 until loadLayout has run, so the layout is read only on the first
		// game. centerX and laneBottom below depend on it.
		if (timeBarHeight == 0) {
			loadLayout();
		}
		// Deep copies are made because stage clears change the tables in place; writing to the
		// static defaults would carry difficulty into the next game.
		levelTable = new short[LEVEL_DEFAULTS.length][];
		for (int i = 0; i < LEVEL_DEFAULTS.length; i++) {
			levelTable[i] = new short[LEVEL_DEFAULTS[i].length];
			for (int j = 0; j < LEVEL_DEFAULTS[i].length; j++) {
				levelTable[i][j] = LEVEL_DEFAULTS[i][j];
			}
		}
		difficultyTable = new short[DIFFICULTY_DEFAULTS.length][];
		for (int i = 0; i < DIFFICULTY_DEFAULTS.length; i++) {
			difficultyTable[i] = new short[DIFFICULTY_DEFAULTS[i].length];
			for (int j = 0; j < DIFFICULTY_DEFAULTS[i].length; j++) {
				difficultyTable[i][j] = DIFFICULTY_DEFAULTS[i][j];
			}
		}
		enemyTable = new short[ENEMY_DEFAULTS.length][];
		for (int i = 0; i < ENEMY_DEFAULTS.length; i++) {
			enemyTable[i] = new short[ENEMY_DEFAULTS[i].length];
			for (int j = 0; j < ENEMY_DEFAULTS[i].length; j++) {
				enemyTable[i][j] = ENEMY_DEFAULTS[i][j];
			}
		}
		gameStarted = true;
		stageClear = false;
		gameOver = false;
		player = null;
		stage = 1;
		background = sprites.createSprite(0, 0, 11, 0, 1, 0, -1, 0);
		enemies = new Vector();
		particles = new Vector();
		foreground = sprites.createSprite(0, 0, 0, 0, 1, 0, -1, 0);
		lifeIcon = sprites.createSprite(0, 0, 6, 3, 1, 0, -1, 0);
		// mainBird starts at the layout's centerX on the lane's bottom edge, so loadLayout must
		// have run first.
		mainBird = sprites.createSpriteWithExtra(centerX, laneBottom, 2, 0, 2, 0, -1, 0, 12);
		// [22] direction, [20] state, [23] lives
		mainBird[22] = 2;
		mainBird[20] = 1;
		mainBird[19] = 2;
		mainBird[23] = 3;
		// Must follow the table copies, since startLevel reads levelTable, and must precede
		// fillSpawnPattern, which reads level.
		startLevel(0);
		score = 0;
		secondBird = sprites.createSpriteWithExtra(0, 0, 3, 0, 1, 0, -1, 0, 12);
		secondBird[20] = 1;
		secondBird[19] = 3;
		// The first spawn waits one second.
		secondBird[21] = 1;
		fillSpawnPattern();
		initSprites();
		timeMarker = sprites.createSprite(0, 0, 6, 2, 2, 0, -1, 0);
		hudIcon = sprites.createSprite(0, 0, 6, 0, 2, 0, -1, 0);
		hudFrame = sprites.createSprite(0, 0, 6, 1, 2, 0, -1, 0);

		soundPlayer.stopCurrent();
		pendingSound = -1;
		state = 1;
	}

	/**
	 * Builds spawnFrames only on the first call; later games reuse them.
	 */
	private void initSprites() {
		if (spawnFrames == null) {
			spawnFrames = new short[EFFECT_TABLE.length][];
			for (int i = 0; i < spawnFrames.length; i++) {
				spawnFrames[i] = sprites.createSprite(0, 0, 5, i, 1, 0, -1, 0);
			}
			return;
		}
	}

	private void startLevel(int newLevel) {
		level = (short) newLevel;
		// Fixed point with 5 fraction bits, so the time bar reaches about timeBarHeight pixels at the
		// end of the level. With timeBarHeight 40 and 60 s: tickStep = 1280 / 60 = 21, and at 60 s (60
		// * 21) >> 5 = 39. Column LEVEL_DUR must not be zero.
		tickStep = (timeBarHeight << 5) / levelTable[newLevel][LEVEL_DUR];
		lastTickTime = System.currentTimeMillis();
		elapsedSeconds = 0;
		// All bonuses are cleared here, so none carries over into the next level.
		speedMultiplier = 1;
		speedBonusTime = 0;
		damageMultiplier = 1;
		damageBonusTime = 0;
		slowSpawnTime = 0;
		fastSpawnTime = 0;
		spawnWaitMultiplier = 1;
		spawnWaitDivisor = 1;
		timeBarFill = 0;
	}

	/**
	 * Later draws appear on top: backdrop, spawner, enemies, bonus clouds, projectile, mainBird,
	 * banners, then particles.
	 */
	public void paintGame(Graphics g) {
		if (background != null) {
			sprites.drawSprite(g, background);
		}
		if (foreground != null) {
			sprites.drawSprite(g, foreground);
		}
		if (secondBird != null) {
			sprites.drawSpriteOffset(g, secondBird, lanePosX, baseY);
		}
		for (int i = enemies.size() - 1; i >= 0; i--) {
			short[] enemy = (short[]) enemies.elementAt(i);
			sprites.drawSprite(g, enemy);
		}
		if (greenCloud != null) {
			// The cloud sits 15 px to the side of mainBird nearer centerX. With mainBird at x 100
			// and centerX 60 it is drawn at 85.
			if (mainBird[0] > centerX) {
				sprites.drawSpriteOffset(g, greenCloud, mainBird[0] - 15, mainBird[1]);
			} else {
				sprites.drawSpriteOffset(g, greenCloud, mainBird[0] + 15, mainBird[1]);
			}
		}
		if (redCloud != null) {
			if (mainBird[0] > centerX) {
				sprites.drawSpriteOffset(g, redCloud, mainBird[0] - 15, mainBird[1]);
			} else {
				sprites.drawSpriteOffset(g, redCloud, mainBird[0] + 15, mainBird[1]);
			}
		}
		if (blueCloud != null) {
			// secondBird's coordinates are relative to (lanePosX, baseY), so that offset is added
			// to place the cloud beside it.
			sprites.drawSpriteOffset(g, blueCloud, secondBird[0] + lanePosX + 15, secondBird[1] + baseY);
		}
		if (player != null) {
			sprites.drawSprite(g, player);
		}
		if (mainBird != null) {
			sprites.drawSprite(g, mainBird);
		}
		if (levelBanner != null) {
			sprites.drawSprite(g, levelBanner);
		}

		if (stageBanner != null) {
			sprites.drawSprite(g, stageBanner);
		}
		if (gameOverBanner != null) {
			sprites.drawSprite(g, gameOverBanner);
		}
		paintParticles(g);
	}

	/**
	 * Runs one frame of state 1. Stage clear, game over and the level-end banner each freeze the
	 * game and return early. Otherwise the clock, timers, enemies, projectile and birds are
	 * updated in turn before input is read.
	 */
	public void updateGame() {
		// On stage clear every enemy type gains one hit point, level points double, drop chances
		// rise by DIFFICULTY_STEP, and play restarts at level 0 with the field emptied.
		if (stageClear) {
			if (stageBanner == null) {
				pendingSound = 3;
				stageBanner = sprites.createSprite(0, 0, 10, 2, 2, 0, -1, 5);
			} else if (AnimationSprite.isFinished(stageBanner)) {
				stageClear = false;
				for (int i = 0; i < enemyTable.length; i++) {
					// For example, type 0 goes from 3 to 4 HP after the first clear.
					enemyTable[i][0]++;
				}
				for (int i = 0; i < levelTable.length; i++) {
					// Row 0's 100 points become 200, then 400.
					levelTable[i][LEVEL_PNT] *= 2;
				}
				for (int i = 0; i < difficultyTable.length; i++) {
					difficultyTable[i][0] += DIFFICULTY_STEP[i];
				}
				enemies = new Vector();
				player = null;
				stageBanner = null;
				startLevel(0);
				fillSpawnPattern();
				sprites.initSprite(mainBird, 0, 2, 0, -1, 0);
				mainBird[20] = 1;
				secondBird[20] = 1;
			}
			repaintNow();
			flushSound();
			return;
		}
		// When the game-over banner ends, the score is ranked and the records screen opens with
		// that score shown.
		if (gameOver) {
			if (gameOverBanner == null) {
				gameOverBanner = sprites.createSprite(0, 0, 10, 1, 2, 0, -1, 5);
			} else if (AnimationSprite.isFinished(gameOverBanner)) {
				saveRank(score);
				gameStarted = false;
				openRecords(true);
				gameOverBanner = null;
			}
			repaintNow();
			flushSound();
			return;
		}
		// elapsedSeconds stops growing here, so this branch repeats every update until the banner
		// ends.
		if (elapsedSeconds >= levelTable[level][LEVEL_DUR]) {
			// Finishing the last row clears the stage. Earlier levels show a banner first and add
			// their points when it ends.
			if (level >= levelTable.length - 1) {
				score += levelTable[level][LEVEL_PNT];
				stage++;
				sprites.initSprite(mainBird, 3, 1, 0, -1, 0);
				mainBird[20] = 4;
				finishSecondBird();
				stageClear = true;
			} else if (levelBanner == null) {
				levelBanner = sprites.createSprite(0, 0, 10, 0, 1, 0, -1, 0);
				pendingSound = 3;
			} else if (AnimationSprite.isFinished(levelBanner)) {
				score += levelTable[level][LEVEL_PNT];
				startLevel(level + 1);
				stage++;
				levelBanner = null;
			}
			repaintNow();
			flushSound();
			return;
		}
		lastElapsedSeconds = elapsedSeconds;
		// The clock advances by one second per tick, measured from the previous tick time, so a
		// slow frame delays later ticks rather than adding up.
		if (System.currentTimeMillis() - lastTickTime >= 1000) {
			lastTickTime = System.currentTimeMillis();
			elapsedSeconds++;
			// With tickStep 21, at 30 s the fill is (30 * 21) >> 5 = 19 px.
			timeBarFill = (elapsedSeconds * tickStep) >> 5;
			if (mainBird[21] > 0) {
				mainBird[21]--;
			}
			if (secondBird[21] > 0) {
				secondBird[21]--;
			}
			if (secondBird[23] > 0) {
				secondBird[23]--;
			}
			// With a counter of 5, the tick sequence 5, 4, 3, 2, 1, 0 means the multiplier resets
			// on the sixth tick after the bonus began.
			if (speedBonusTime > 0) {
				speedBonusTime--;
			} else {
				speedMultiplier = 1;
			}
			if (damageBonusTime > 0) {
				damageBonusTime--;
			} else {
				damageMultiplier = 1;
			}
			if (slowSpawnTime > 0) {
				slowSpawnTime--;
			} else {
				spawnWaitMultiplier = 1;
			}
			if (fastSpawnTime > 0) {
				fastSpawnTime--;
			} else {
				spawnWaitDivisor = 1;
			}

		}
		if (greenCloud != null) {
			if (AnimationSprite.isFinished(greenCloud)) greenCloud = null;
		}
		if (redCloud != null) {
			if (AnimationSprite.isFinished(redCloud)) redCloud = null;
		}
		if (blueCloud != null) {
			if (AnimationSprite.isFinished(blueCloud)) blueCloud = null;
		}

		// Walks backwards because updateEnemy and convertEnemy remove elements from enemies.
		for (int i = enemies.size() - 1; i >= 0; i--) {
			short[] enemy = (short[]) enemies.elementAt(i);
			// Once per second each enemy's stun countdown [21] falls and its age [22] grows; type
			// 2 uses the age to regenerate.
			if (lastElapsedSeconds != elapsedSeconds) {
				if (enemy[21] > 0) {
					enemy[21]--;
				}
				enemy[22]++;
			}
			// Hits are tested only after fire (state 2) and only while player[12] equals 1, once
			// per enemy per update.
			if (player != null && player[20] == 2) {
				if (player[12] == 1)
					checkCollision(player, enemy);
			}
			updateEntity(enemy);
		}
		updatePlayer();
		updateMainBird();
		updateSecondBird();
		// More than six enemies on screen asks secondBird to move to another lane.
		if (enemies.size() > 6) {
			startFlap();
		}
		updateParticles();
		handleInput();
		repaintNow();
		flushSound();
	}

	/**
	 * Stops whatever is playing and plays the queued sound, so only the last sound queued in an
	 * update is heard.
	 */
	private void flushSound() {
		if (pendingSound != -1) {
			soundPlayer.stopCurrent();
			soundPlayer.playOnce(pendingSound);
			pendingSound = -1;
		}
	}

	/**
	 * Tests the projectile's first N frame boxes against the enemy's box 0, with N from
	 * EFFECT_TABLE column 2. The first overlap subtracts the projectile's damage and stops, so one
	 * call hits an enemy at most once.
	 */
	private void checkCollision(short[] bullet, short[] enemy) {
		for (int i = 0; i < EFFECT_TABLE[bullet[24]][2]; i++) {
			computeBounds(bullet, i);
			computeBounds(enemy, 0);
			if (overlaps(bullet, enemy)) {
				enemy[23] -= bullet[23];
				// Type 3 also stuns an enemy it does not kill: state 2 for 7 seconds, during which
				// it stops falling.
				if (bullet[24] == 3) {
					if (enemy[23] > 0) {
						enemy[20] = 2;
						enemy[21] = 7;
					}
				}
				break;
			}
		}
	}

	/**
	 * Held left or right adds 3 per update up to 15. From 0, five updates reach full speed; with
	 * no key the speed eases back to 0 by 3 per update. Fire takes the key whatever its age, while
	 * steering uses holdKey.
	 */
	public void handleInput() {
		if (holdKey(KEY_LEFT, 0)) {
			if (player != null && player[20] == 1) {
				// At the lane edge the speed is zeroed instead of built up against the wall.
				if (player[0] != laneLeft) {
					if ((playerSpeed -= 3) < (-15)) {
						playerSpeed = -15;
					}
				} else {
					playerSpeed = 0;
				}
			}
		} else if (holdKey(KEY_RIGHT, 0)) {
			if (player != null && player[20] == 1) {
				if (player[0] != laneRight) {
					if ((playerSpeed += 3) > 15) {
						playerSpeed = 15;
					}
				} else {
					playerSpeed = 0;
				}
			}
		} else {
			if (playerSpeed > 0) {
				if ((playerSpeed -= 3) < 0) {
					playerSpeed = 0;
				}
			}
			if (playerSpeed < 0) {
				if ((playerSpeed += 3) > 0) {
					playerSpeed = 0;
				}
			}
		}
		// Fire works only while the projectile is rising; it launches the hit effect.
		if (takeKey(KEY_FIRE)) {
			if (player != null && player[20] == 1) {
				launchPlayer();
			}
		}
		if (takeKey(KEY_SOFT_LEFT)) {
			openMenu();
		} else if (takeKey(KEY_SOFT_RIGHT)) {
			openStory();
		}
	}

	/**
	 * Doubles the rise speed of projectiles created from now on and the patrol speed of mainBird.
	 * It cancels the red cloud, though not the damage bonus timer.
	 */
	private void startGreenBonus() {
		pendingSound = 1;
		redCloud = null;
		speedBonusTime = 5;
		speedMultiplier = 2;
		greenCloud = sprites.createSprite(0, 0, 7, 0, 2, 0, -1, 3);
	}

	/**
	 * Doubles the damage of projectiles created from now on and removes the green cloud.
	 */
	private void startRedBonus() {
		pendingSound = 1;
		greenCloud = null;
		damageBonusTime = 5;
		damageMultiplier = 2;
		redCloud = sprites.createSprite(0, 0, 7, 1, 2, 0, -1, 3);
	}

	/**
	 * Doubles the spawn wait that secondBird uses for the next 5 seconds.
	 */
	private void startBlueBonus() {
		pendingSound = 1;
		slowSpawnTime = 5;
		spawnWaitMultiplier = 2;
		blueCloud = sprites.createSprite(0, 0, 7, 2, 2, 0, -1, 3);
	}

	/**
	 * Switches the projectile from rising to its hit state and creates its effect sprites;
	 * collisions are tested from the next update.
	 */
	private void launchPlayer() {
		pendingSound = SOUND_BY_TYPE[player[24]];
		sprites.initSprite(player, 1, 1, 0, -1, 0);
		player[20] = 2;
		// Type 4 creates 16 effect sprites and the others create 5 or 6; drawCallbackPart part 10
		// draws them by index.
		effectFrames = new short[EFFECT_TABLE[player[24]][3]][];
		for (int i = 0; i < effectFrames.length; i++) {
			effectFrames[i] = sprites.createSprite(0, 0, 8, EFFECT_TABLE[player[24]][4], 1, 0, -1, 0);
		}
	}

	/**
	 * Kind 1 is a live enemy and kind 4 a spawn placeholder that becomes one when its animation
	 * ends.
	 */
	private void updateEntity(short[] entity) {
		switch (entity[19]) {
			case 1:
				updateEnemy(entity);
				break;
			case 4:
				convertEnemy(entity);
				break;
			default:
				break;
		}
	}

	/**
	 * With no projectile and mainBird patrolling, the launch animation starts; the projectile
	 * itself appears when that animation draws part 20.
	 */
	private void updatePlayer() {
		if (player == null) {
			if (mainBird[20] == 1) {
				startBirdFly();
			}
		} else {
			switch (player[20]) {
				case 1:
					// A step that would cross a lane edge is replaced by a stop at that edge.
					if (player[0] + playerSpeed < laneLeft || player[0] + playerSpeed > laneRight) {
						if (player[0] + playerSpeed < laneLeft) {
							player[0] = laneLeft;
							playerSpeed = 0;
						} else if (player[0] + playerSpeed > laneRight) {
							player[0] = laneRight;
							playerSpeed = 0;
						}
					} else {
						player[0] += playerSpeed;
					}
					// The projectile rises by player[25] pixels each update, for example 4 for
					// type 0, or 8 with the speed bonus.
					player[1] -= player[25];
					// Rising above laneTop without a hit plays the miss animation (state 3), then
					// the projectile is cleared.
					if (player[1] < laneTop) {
						sprites.initSprite(player, 2, 1, 0, -1, 0);
						player[20] = 3;
					}
					break;
				case 2:
					if (AnimationSprite.isFinished(effectFrames[0])) {
						effectFrames = null;
						player = null;
					}
					break;
				case 3:
					if (AnimationSprite.isFinished(player)) player = null;
					break;
				default:
					break;
			}
		}
	}

	private void startBirdFly() {
		sprites.initSprite(mainBird, 1, 1, 0, -1, 0);
		mainBird[20] = 2;
	}

	private void startSecondBird() {
		sprites.initSprite(secondBird, 3, 1, 0, -1, 0);
		secondBird[20] = 4;
	}

	private void finishSecondBird() {
		sprites.initSprite(secondBird, 4, 1, 0, -1, 0);
		secondBird[20] = 5;
		secondBird[21] = 0;
	}

	/**
	 * Enters the drop animation and shortens spawn waits for two seconds. The state check keeps
	 * repeated calls during the same second from restarting it.
	 */
	private void dropBird() {
		if (secondBird[20] != 3) {
			sprites.initSprite(secondBird, 2, 2, 0, -1, 3);
			secondBird[20] = 3;
			halveSpawnWait();
		}
	}

	/**
	 * Starts a lane change only from idle and only once the [23] cooldown has run out, then sets a
	 * 6-second cooldown.
	 */
	private void startFlap() {
		if (secondBird[20] == 1 && secondBird[23] <= 0) {
			secondBird[20] = 6;
			sprites.initSprite(secondBird, 5, 1, 0, -1, 0);
			secondBird[23] = 6;
		}
	}

	/**
	 * Halves the spawn wait until fastSpawnTime runs out, about two ticks.
	 */
	private void halveSpawnWait() {
		fastSpawnTime = 2;
		spawnWaitDivisor = 2;
	}

	/**
	 * Takes a life and plays the hit animation. With 3 lives the values go 3, 2, 1, 0 and then -1,
	 * which updateMainBird turns into game over.
	 */
	private void decreaseBird() {
		if (mainBird[23] >= 0) {
			pendingSound = 1;
			mainBird[23]--;
			sprites.initSprite(mainBird, 2, 1, 0, -1, 0);
			mainBird[20] = 3;
		}
	}

	/**
	 * Handles a live enemy: its death, scoring and drop, or else regeneration and per-state
	 * movement.
	 */
	private void updateEnemy(short[] enemy) {
		// The state check makes death and scoring happen once; the dying state 3 then waits for
		// its animation before the enemy is removed.
		if (enemy[23] <= 0 && enemy[20] != 3) {
			dieEnemy(enemy);
			score += enemyTable[enemy[24]][2];
			switch (enemy[24]) {
				case 0:
					// randomInt(100) gives 0 to 99, so a chance of 20 triggers on 20 of the 100
					// values.
					if (randomInt(100) < difficultyTable[0][0]) {
						startGreenBonus();
					}
					break;
				case 1:
					if (randomInt(100) < difficultyTable[1][0]) {
						startRedBonus();
					}
					break;
				case 2:
					// Type 2 restores a life only when mainBird has fewer than 3.
					if (randomInt(100) < difficultyTable[2][0] && mainBird[23] < 3) {
						mainBird[23]++;
						pendingSound = 1;
					}
					break;
				case 3:
					if (randomInt(100) < difficultyTable[3][0]) {
						startBlueBonus();
					}
					break;
				case 4:
					if (randomInt(100) < difficultyTable[4][0]) {
						// Type 4 kills every other live enemy. Those enemies are set to state 3
						// without losing hit points, so they award no score.
						for (int i = enemies.size() - 1; i >= 0; i--) {
							short[] otherEnemy = (short[]) enemies.elementAt(i);
							if (otherEnemy[19] == 1) dieEnemy(otherEnemy);
						}
					}
					break;
				default:
					break;
			}
		} else {
			// type 2 regenerates one hit point every 5 seconds
			if (enemy[24] == 2) {
				// Slot [26] records that the regeneration at this 5-second age has already
				// happened, so it is applied once even though the age stays the same for many
				// updates.
				if ((enemy[22] % 5) == 0) {
					if (enemy[26] == 0) {
						// Capped at the current type-2 maximum. With 3 HP of 4 at age 5 the enemy
						// goes to 4; at 4 of 4 it stays at 4.
						if ((enemy[23] + 1) > enemyTable[2][0]) {
							enemy[23] = enemyTable[2][0];
						} else {
							enemy[23]++;
						}
						enemy[26] = 1;
					}
				} else {
					enemy[26] = 0;
				}
			}
			switch (enemy[20]) {
				case 1:
					// Enemies fall by [25] pixels per update, taken from SPEED_TABLE when they
					// were created.
					enemy[1] += enemy[25];
					// Passing laneBottom costs a life and removes the enemy without scoring.
					if (enemy[1] > laneBottom) {
						decreaseBird();
						enemies.removeElement(enemy);
					}
					break;
				case 2:
					// A stunned enemy resumes falling once its per-second countdown reaches 0.
					if (enemy[21] <= 0) {
						enemy[20] = 1;
					}
					break;
				case 3:
					if (AnimationSprite.isFinished(enemy)) {
						enemies.removeElement(enemy);
					}
					break;
				default:
					break;
			}
		}
	}

	private void dieEnemy(short[] enemy) {
		enemy[20] = 3;
		sprites.initSprite(enemy, 5, 1, 0, -1, 0);
	}

	/**
	 * A placeholder's [20] holds the enemy type set by spawnEntity. When its animation ends, it is
	 * replaced at the same position by a live enemy with that type's current HP and the speed for
	 * this level.
	 */
	private void convertEnemy(short[] enemy) {
		if (AnimationSprite.isFinished(enemy)) {
			short x = enemy[0];
			short y = enemy[1];
			short type = enemy[20];
			short[] newEnemy = sprites.createSpriteWithExtra(x, y, 4, type, 1, 0, -1, 0, 12);
			newEnemy[19] = 1;
			newEnemy[24] = type;
			newEnemy[23] = enemyTable[type][0];
			// SPEED_TABLE rows hold -1 only for types that column 0 of levelTable does not yet
			// allow at that level, so those entries are not read.
			newEnemy[25] = SPEED_TABLE[type][level];
			newEnemy[20] = 1;
			enemies.removeElement(enemy);
			enemies.addElement(newEnemy);
		}
	}

	/**
	 * Patrol moves 6 px per update, or 12 with the speed bonus, and turns at minX and maxX. The
	 * launch and hit states return to patrol when their animations end.
	 */
	private void updateMainBird() {
		switch (mainBird[20]) {
			case 1: {
				int delta = 6 * speedMultiplier;
				if (mainBird[22] == 1) {
					// A step that would reach the edge is not taken; the direction flips and the
					// bird moves the other way on the next update.
					if (mainBird[0] - delta > minX) {
						mainBird[0] -= delta;
						break;
					}
					mainBird[22] = 2;
					break;
				}
				if (mainBird[22] == 2) {
					if (mainBird[0] + delta < maxX) {
						mainBird[0] += delta;
						break;
					}
					mainBird[22] = 1;
				}
				break;
			}
			case 2:
				if (AnimationSprite.isFinished(mainBird)) {
					sprites.initSprite(mainBird, 0, 2, 0, -1, 0);
					mainBird[20] = 1;
				}
				break;
			case 3:
				// While lives remain, the hit state ends once both the countdown and the animation
				// are done. With lives below 0 the game ends.
				if (mainBird[23] >= 0) {
					if (mainBird[21] <= 0 && AnimationSprite.isFinished(mainBird)) {
						sprites.initSprite(mainBird, 0, 2, 0, -1, 0);
						mainBird[20] = 1;
					}
					break;
				}
				pendingSound = 4;
				gameOver = true;
				break;
			default:
				break;
		}
	}

	/**
	 * Advances secondBird's animation states, then checks two timed events in the level.
	 */
	private void updateSecondBird() {
		switch (secondBird[20]) {
			case 1:
				if (secondBird[21] <= 0 && AnimationSprite.isFinished(secondBird)) {
					sprites.initSprite(secondBird, 1, 1, 0, -1, 0);
					secondBird[20] = 2;
				}
				break;
			case 2:
				if (AnimationSprite.isFinished(secondBird)) {
					spawnEnemy();
					sprites.initSprite(secondBird, 0, 1, 0, -1, 0);
					secondBird[20] = 1;
					// Wait before the next spawn, in seconds. Level 0 waits 4; the blue bonus
					// makes it 8, halveSpawnWait 2, and both together 4.
					secondBird[21] = (short) ((levelTable[level][LEVEL_SPD] * spawnWaitMultiplier) / spawnWaitDivisor);
				}
				break;
			case 3:
				if (AnimationSprite.isFinished(secondBird)) {
					sprites.initSprite(secondBird, 0, 1, 0, -1, 0);
					secondBird[20] = 1;
					secondBird[21] = 1;
				}
				break;
			case 4:
				if (AnimationSprite.isFinished(secondBird)) {
					sprites.initSprite(secondBird, 0, 1, 0, -1, 0);
					secondBird[20] = 1;
					secondBird[21] = 1;
				}
				break;
			case 6:
				if (AnimationSprite.isFinished(secondBird)) {
					sprites.initSprite(secondBird, 6, 1, 0, -1, 0);
					secondBird[20] = 7;
					// move to a new lane at least 20 pixels away
					int newLaneX;
					// Draws random x positions in [leftX, rightX) until one is at least 20 px from
					// the current lane.
					do {
						newLaneX = randomInt(rightX - leftX) + leftX;
					} while (Math.abs(lanePosX - newLaneX) < 20);
					lanePosX = newLaneX;
				}
				break;
			case 7:
				if (AnimationSprite.isFinished(secondBird)) {
					sprites.initSprite(secondBird, 0, 1, 0, -1, 0);
					secondBird[20] = 1;
					secondBird[21] = 1;
				}
				break;
			default:
				break;
		}
		// In a 60 s level this fires at 45 s if mainBird still has 3 lives, and the half-level
		// check fires at 30 s if it has 0. Each holds for every update during that second.
		if (elapsedSeconds == (levelTable[level][LEVEL_DUR] * 3) / 4 && mainBird[23] == 3) {
			dropBird();
			return;
		}
		if (elapsedSeconds == levelTable[level][LEVEL_DUR] / 2 && mainBird[23] == 0) {
			startSecondBird();
			return;
		}
	}

	/**
	 * Shifts the queue by one and rolls a new type into [2].
	 */
	private void rollSpawnPattern() {
		if (spawnPattern == null) {
			fillSpawnPattern();
		} else {
			spawnPattern[0] = spawnPattern[1];
			spawnPattern[1] = spawnPattern[2];
			spawnPattern[2] = (short) randomInt(levelTable[level][LEVEL_MAX]);
		}
	}

	/**
	 * Fills all three slots from the current level's LEVEL_MAX, so level must already be set.
	 */
	private void fillSpawnPattern() {
		for (int i = 0; i < spawnPattern.length; i++) {
			spawnPattern[i] = (short) randomInt(levelTable[level][LEVEL_MAX]);
		}
	}

	/**
	 * Places a spawn placeholder at a random x within the lane on its top edge; its type is drawn
	 * from the first levelTable column.
	 */
	private void spawnEnemy() {
		int x = randomInt(laneRight - laneLeft) + laneLeft;
		short y = laneTop;
		int id = randomInt(levelTable[level][0]);
		spawnEntity(enemies, x, y, 21, 0, 1, id);
	}

	/**
	 * Kind 4 marks a placeholder, and [20] stores the enemy type that convertEnemy later reads.
	 */
	private void spawnEntity(Vector list, int x, int y, int set, int animation, int loopMode, int type) {
		short[] enemy = sprites.createSpriteWithExtra(x, y, set, animation, loopMode, 0, -1, 0, 12);
		enemy[19] = 4;
		enemy[20] = (short) type;
		list.addElement(enemy);
	}

	/**
	 * Reads four boxes from frames 0 to 3 of set 20, each only when its first value is 17. Values
	 * 1 to 4 are x, y, width and height. They give the lane, the time bar height, secondBird's
	 * lane range and mainBird's patrol range.
	 */
	private void loadLayout() {
		short[] info = sprites.getFrameParts(20, 0, 0, 0);
		if (sprites.getFrameValue(info, 0) == 17) {
			laneLeft = sprites.getFrameValue(info, 1);
			laneRight = (short) (laneLeft + sprites.getFrameValue(info, 3));
			laneTop = sprites.getFrameValue(info, 2);
			laneBottom = (short) (laneTop + sprites.getFrameValue(info, 4));
			// centerX is half of laneRight: with laneLeft 10 and width 100, laneRight is 110 and
			// centerX is 55.
			centerX = laneRight / 2;
		}
		short[] info1 = sprites.getFrameParts(20, 0, 0, 1);
		if (sprites.getFrameValue(info1, 0) == 17) {
			// The box height becomes timeBarHeight, the full time bar height in pixels.
			timeBarHeight = sprites.getFrameValue(info1, 4);
		}
		short[] info2 = sprites.getFrameParts(20, 0, 0, 2);
		if (sprites.getFrameValue(info2, 0) == 17) {
			leftX = sprites.getFrameValue(info2, 1);
			baseY = sprites.getFrameValue(info2, 2);
			rightX = leftX + sprites.getFrameValue(info2, 3);
			lanePosX = (leftX + rightX) / 2;
			centerPos = lanePosX;
		}
		short[] info3 = sprites.getFrameParts(20, 0, 0, 3);
		if (sprites.getFrameValue(info3, 0) == 17) {
			minX = sprites.getFrameValue(info3, 1);
			maxX = minX + sprites.getFrameValue(info3, 3);
		}
	}

	/**
	 * Writes the sprite's box for frame part `index` into [15] to [18] as left, right, top and
	 * bottom in screen coordinates.
	 */
	public boolean computeBounds(short[] pElement, int index) {
		if (pElement[6] != NO_VALUE) {
			short[] frame = sprites.frameParts[index + sprites.frameStarts[pElement[6]]];
			if (sprites.getFrameValue(frame, 0) == 17) {
				pElement[15] = (short) (pElement[0] + sprites.getFrameValue(frame, 1));
				pElement[16] = (short) (pElement[15] + sprites.getFrameValue(frame, 3));
				pElement[17] = (short) (pElement[1] + sprites.getFrameValue(frame, 2));
				pElement[18] = (short) (pElement[17] + sprites.getFrameValue(frame, 4));
				return true;
			}
		}
		// Without a frame or a box, the bounds are set inside out (left above right), so overlaps
		// finds no hit against normal boxes.
		pElement[15] = Short.MAX_VALUE;
		pElement[16] = Short.MIN_VALUE;
		pElement[17] = Short.MAX_VALUE;
		pElement[18] = Short.MIN_VALUE;
		return false;
	}

	/**
	 * Edges count as touching: a shooter with right 20 overlaps an enemy with left 20.
	 */
	public boolean overlaps(short[] pShooter, short[] pEnemy) {
		if (pShooter[15] > pEnemy[16] || pShooter[16] < pEnemy[15]) return false;
		else if (pShooter[17] > pEnemy[18] || pShooter[18] < pEnemy[17]) return false;
		return true;
	}

	/**
	 * Each entry uses [15] x step, [16] y step, [17] ticks until re-roll, [18] ticks between
	 * steps. Walks backwards because resetParticle may remove entries.
	 */
	public void updateParticles() {
		if (particles == null) return;
		for (int i = particles.size() - 1; i >= 0; i--) {
			short[] particle = (short[]) particles.elementAt(i);
			if (particle != null) {
				// randomInt(1) is always 0, so [18] is reset to 1 and the particle steps every
				// update.
				if (--particle[18] <= 0) {
					// Particles whose [3] equals 2 skip the horizontal step and the wind.
					if (particle[3] != 2) {
						particle[0] += particle[15] + windSpeed;
					}
					particle[1] += particle[16];
					particle[18] = (short) (randomInt(1) + 1);
				}
				if (--particle[17] <= 0) {
					resetParticle(particle);
				}
			}
		}
		if (--spawnTimer <= 0) {
			int count = 1;
			// The frame is drawn from 0 to getPartLength(19), with both ends included.
			int range = sprites.getPartLength(19) + 1;
			for (int i = 0; i < count; i++) {
				int baseFrame = randomInt(range);
				// New particles start 20 px above the screen at a random x.
				short[] particle = sprites.createSpriteWithExtra(randomInt(SCREEN_WIDTH), -20 + i * 5, 19, baseFrame, 2, 0, -1, 0,
					4);
				particles.addElement(particle);
			}
			// The next particle comes after 50 to 99 updates.
			spawnTimer = randomInt(PARTICLE_INTERVAL) + 50;
		}
		if (--windTimer <= 0) {
			// Wind is -2 to 2 px per update, held for 10 to 19 updates.
			windSpeed = randomInt(5) - 2;
			windTimer = randomInt(10) + 10;
		}
	}

	/**
	 * Removes a particle once it is below the screen. Otherwise it flips the horizontal direction
	 * at a speed of 1 to 3, picks a fall of 1 or 2 px and a life of 5 to 9 updates.
	 */
	public void resetParticle(short[] particle) {
		if (particle[1] >= SCREEN_HEIGHT) {
			particles.removeElement(particle);
		} else {
			int speed = randomInt(3) + 1;
			if (particle[3] != 2) {
				particle[15] = particle[15] > 0 ? (short) -speed : (short) speed;
			}
			particle[16] = (short) (randomInt(2) + 1);
			particle[17] = (short) (randomInt(5) + 5);
		}
	}

	public void paintParticles(Graphics g) {
		if (particles == null) return;
		for (int i = 0; i < particles.size(); i++) {
			short[] particle = (short[]) particles.elementAt(i);
			sprites.drawSprite(g, particle);
		}
	}

	/**
	 * Rebuilds the labels, digit sprites and title sprites each time, so toggle labels and the
	 * resume entry reflect the current settings.
	 */
	public void openMenu() {
		menuItems = buildMenu();
		// Null forces drawCallbackText to rebuild the cursor for the new item list.
		menuCursor = null;
		digitFrames = new short[10][];
		for (int i = 0; i < digitFrames.length; i++) {
			digitFrames[i] = sprites.createSprite(0, 0, 22, i, 1, 0, -1, 0);
		}
		titleBackground = sprites.createSprite(0, 0, 1, 1, 2, 0, -1, 0);
		titleImage = sprites.createSprite(0, 0, 1, 0, 1, 0, -1, 0);
		// The resume target is updated only from the game or the story overlay, so returning from
		// help or records keeps the earlier target.
		if (state == 1 || state == 4) {
			savedState = state;
		}
		state = 5;
	}

	/**
	 * Labels are matched later by text: texts[0][0] new game, [0][2] sound, [0][12] vibration
	 * (offered only if the device supports it), [0][9] records, [0][3] about, [0][4] help, [0][13]
	 * info, [0][5] exit.
	 */
	public String[] buildMenu() {
		Vector items = new Vector();
		items.addElement(new String(sprites.texts[0][0]));
		items.addElement(new String(toggleLabel(sprites.texts[0][2], soundPlayer.isSoundEnabled())));
		if (hasVibration) {
			items.addElement(new String(toggleLabel(sprites.texts[0][12], GameCanvasBase.vibrationEnabled)));
		}
		items.addElement(new String(sprites.texts[0][9]));
		items.addElement(new String(sprites.texts[0][3]));
		items.addElement(new String(sprites.texts[0][4]));
		items.addElement(new String(sprites.texts[0][13]));
		items.addElement(new String(sprites.texts[0][5]));
		String firstItem = (String) items.firstElement();
		if (firstItem.equals(sprites.texts[0][1]) && !gameStarted) {
			items.removeElementAt(0);
		}
		// During a game, the resume label is put first, so the cursor starts on it.
		if (gameStarted && !firstItem.equals(sprites.texts[0][1])) {
			items.insertElementAt(new String(sprites.texts[0][1]), 0);
		}
		String[] list = new String[items.size()];
		for (int i = 0; i < list.length; i++) {
			list[i] = new String((String) items.elementAt(i));
		}
		return list;
	}

	/**
	 * Starts sound 0 once on entering the menu. Toggling sound resets pendingSound to -1, so the
	 * next frame restarts it under the new setting.
	 */
	public void updateMenu() {
		if (pendingSound != 0) {
			soundPlayer.stopCurrent();
			pendingSound = 0;
			soundPlayer.playSound(0, -1, false);
		}
		handleMenu();
		repaintNow();
	}

	/**
	 * Fire and the left soft key both pick the item under the cursor.
	 */
	public void handleMenu() {
		if (takeKey(KEY_UP)) {
			moveCursorUp(menuCursor);
		} else if (takeKey(KEY_DOWN)) {
			moveCursorDown(menuCursor);
		} else if (takeKey(KEY_FIRE) || takeKey(KEY_SOFT_LEFT)) {
			String action = menuItems[menuCursor[0]];
			if (action.equals(sprites.texts[0][5])) {
				soundPlayer.stopCurrent();
				exit();
			} else if (action.equals(sprites.texts[0][4])) {
				openHelp();
			} else if (action.equals(sprites.texts[0][9])) {
				openRecords(false);
			} else if (action.equals(sprites.texts[0][3])) {
				openAbout();
			} else if (action.equals(sprites.texts[0][13])) {
				openInfo();
			} else if (action.equals(sprites.texts[0][1])) {
				setState(savedState);
			} else if (action.equals(sprites.texts[0][0])) {
				newGame();
			} else if (action.substring(0, sprites.texts[0][2].length()).equals(sprites.texts[0][2])) {
				soundPlayer.setSoundEnabled(!soundPlayer.isSoundEnabled());
				recordStore.writeBoolean(KEY_SOUND, soundPlayer.isSoundEnabled());
				menuItems[menuCursor[0]] = new String(toggleLabel(sprites.texts[0][2], soundPlayer.isSoundEnabled()));
				pendingSound = -1;
			} else if (action.substring(0, sprites.texts[0][12].length()).equals(sprites.texts[0][12])) {
				GameCanvasBase.vibrationEnabled = !GameCanvasBase.vibrationEnabled;
				recordStore.writeBoolean(KEY_VIBRATION, GameCanvasBase.vibrationEnabled);
				menuItems[menuCursor[0]] = new String(toggleLabel(sprites.texts[0][12],
					GameCanvasBase.vibrationEnabled));
			}
		}
	}

	public void paintMenu(Graphics g) {
		sprites.drawSprite(g, titleBackground);
		sprites.drawSprite(g, titleImage);
	}

	/**
	 * Appends texts[0][6] when on and texts[0][7] when off.
	 */
	public String toggleLabel(String label, boolean on) {
		return label + " " + (on ? sprites.texts[0][6] : sprites.texts[0][7]);
	}

	/**
	 * `showScore` is true after game over, which shows the last score through part 30 beside the
	 * stored ranks.
	 */
	public void openRecords(boolean showScore) {
		if (menuBackground == null) {
			menuBackground = sprites.createSprite(0, 0, 12, 0, 1, 0, -1, 0);
		}
		recordsPanel = sprites.createSprite(0, 0, 24, 0, 1, 0, -1, 0);
		showFinalScore = showScore;
		loadRanks();
		sprites.setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		state = 11;
	}

	public void updateRecords() {
		updateRecordsInput();
		repaintNow();
	}

	public void updateRecordsInput() {
		if (takeKey(KEY_SOFT_LEFT)) {
			openMenu();
		}
	}

	public void paintRecords(Graphics g) {
		sprites.drawSprite(g, menuBackground);
		sprites.drawSprite(g, recordsPanel);
		g.setColor(10928);
		drawFooter(g, sprites.texts[0][10], 17);
	}

	public void loadRanks() {
		rankScores = new int[5];
		for (int i = 0; i < 5; i++) {
			rankScores[i] = recordStore.readInt(KEY_RANK + i, 0);
		}
	}

	/**
	 * Merges the new score with the five stored ones into six entries, sorts them with
	 * ResourceLoader.sortScores and stores the first five back.
	 */
	public void saveRank(int score) {
		int[] ranks = new int[6];
		for (int i = 0; i < 5; i++) {
			ranks[i] = recordStore.readInt(KEY_RANK + i, 0);
		}
		ranks[5] = score;
		// The sorted order decides which score is dropped: it is whichever ends in ranks[5].
		ResourceLoader.sortScores(ranks);
		for (int i = 0; i < 5; i++) {
			recordStore.writeInt(KEY_RANK + i, ranks[i]);
		}
		try {
			recordStore.save(true);
		} catch (Exception e) {
		}
	}

	/**
	 * Help and about share the set-25 sprite; drawCallbackText tells them apart by state 7 or 6.
	 */
	public void openHelp() {
		if (menuBackground == null) {
			menuBackground = sprites.createSprite(0, 0, 12, 0, 1, 0, -1, 0);
		}
		helpSprite = sprites.createSprite(0, 0, 25, 0, 1, 0, -1, 0);
		if (helpTextState != null) {
			resetTextState(helpTextState);
		}
		sprites.setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		state = 7;
	}

	public void updateHelp() {
		updateHelpInput();
		repaintNow();
	}

	public void updateHelpInput() {
		if (takeKey(KEY_UP)) {
			scrollUp(helpTextState);
		} else if (takeKey(KEY_DOWN)) {
			scrollDown(helpTextState);
		} else if (takeKey(KEY_SOFT_LEFT)) {
			openMenu();
		}
	}

	public void paintHelp(Graphics g) {
		sprites.drawSprite(g, menuBackground);
		sprites.drawSprite(g, helpSprite);
		if (AnimationSprite.isFinished(helpSprite)) {
			g.setColor(10928);
			drawFooter(g, sprites.texts[0][10], 17);
		}
	}

	public void openAbout() {
		if (menuBackground == null) {
			menuBackground = sprites.createSprite(0, 0, 12, 0, 1, 0, -1, 0);
		}
		aboutSprite = sprites.createSprite(0, 0, 25, 0, 1, 0, -1, 0);
		if (aboutTextState != null) {
			resetTextState(aboutTextState);
		}
		sprites.setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		state = 6;
	}

	public void updateAbout() {
		updateAboutInput();
		repaintNow();
	}

	public void updateAboutInput() {
		if (takeKey(KEY_UP)) {
			scrollUp(aboutTextState);
		} else if (takeKey(KEY_DOWN)) {
			scrollDown(aboutTextState);
		} else if (takeKey(KEY_SOFT_LEFT)) {
			openMenu();
		}
	}

	public void paintAbout(Graphics g) {
		sprites.drawSprite(g, menuBackground);
		sprites.drawSprite(g, aboutSprite);
		if (AnimationSprite.isFinished(aboutSprite)) {
			g.setColor(10928);
			drawFooter(g, sprites.texts[0][10], 17);
		}
	}

	/**
	 * Resets both scroll states if they exist; the back key waits until infoPanel[13] passes 1.
	 */
	public void openInfo() {
		if (textStateA != null) {
			resetTextState(textStateA);
		}
		if (textStateB != null) {
			resetTextState(textStateB);
		}
		infoPanel = sprites.createSprite(0, 0, 23, 0, 2, 0, -1, 0);
		sprites.setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		state = 3;
	}

	public void updateInfo() {
		updateInfoInput();
		repaintNow();
	}

	public void updateInfoInput() {
		if (takeKey(KEY_UP)) {
			scrollUp(textStateA);
			scrollUp(textStateB);
		} else if (takeKey(KEY_DOWN)) {
			scrollDown(textStateA);
			scrollDown(textStateB);
		}
		// Back is accepted only once infoPanel[13] is above 1, the same condition that shows the
		// footer.
		if (takeKey(KEY_SOFT_LEFT) && infoPanel[13] > 1) {
			openMenu();
		}
	}

	public void paintInfo(Graphics g) {
		sprites.drawSprite(g, infoPanel);
		if (infoPanel[13] > 1) {
			g.setColor(10928);
			drawFooter(g, sprites.texts[0][10], 17);
		}
	}

	/**
	 * One random index picks both the image and the banner, so they stay paired.
	 */
	public void openStory() {
		int index = randomInt(sprites.getPartLength(9) + 1);
		storyImage = sprites.createSprite(0, 0, 26, index, 2, 0, -1, 0);
		storyBanner = sprites.createSprite(0, 0, 9, index, 2, 0, -1, 0);
		returnState = state;
		soundPlayer.stopCurrent();
		pendingSound = -1;
		state = 4;
	}

	public void updateStory() {
		updateStoryInput();
		repaintNow();
	}

	public void updateStoryInput() {
		if (takeKey(KEY_SOFT_RIGHT)) {
			setState(returnState);
		} else if (takeKey(KEY_SOFT_LEFT)) {
			openMenu();
		}
	}

	/**
	 * The frozen game is drawn under the overlay with AnimationSprite.paused set, so its
	 * animations do not advance.
	 */
	public void paintStory(Graphics g) {
		AnimationSprite.paused = true;
		paintGame(g);
		AnimationSprite.paused = false;
		sprites.drawSprite(g, storyImage);
		sprites.drawSprite(g, storyBanner);
	}

	public void setState(int nextState) {
		state = nextState;
	}

	/**
	 * If the image fails to load, splashUntil stays 0 and waitSplash returns at once.
	 */
	public void showSplash(String resource, int bgColor, int msWaitAfter) {
		splashImage = null;
		splashUntil = 0;
		splashColor = bgColor;
		try {
			splashImage = Image.createImage(resource);
			splashUntil = System.currentTimeMillis() + msWaitAfter;
		} catch (Exception e) {
		}
	}

	/**
	 * Spins until the deadline, then drops the image so paintSplash stops drawing it.
	 */
	public void waitSplash() {
		repaintNow();
		while (splashUntil > System.currentTimeMillis()) {
		}
		splashImage = null;
	}

	public void setLoadProgress(int percent) {
		loadProgress = percent;
		repaintNow();
	}

	/**
	 * Draws the splash image on a filled background and, once loading has begun, a 5 px progress
	 * bar along the bottom.
	 */
	public void paintSplash(Graphics g) {
		if (splashImage != null) {
			g.setColor(splashColor);
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			g.drawImage(splashImage, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
		}

		if (loadProgress > 0) {
			int height = 5;
			g.setColor(0xFFFFFF);
			g.fillRect(0, SCREEN_HEIGHT - height, SCREEN_WIDTH, height);
			g.setColor(0xFF0000);
			// The red bar is inset 1 px; at 50% on a 240 px screen it is 118 px wide.
			g.fillRect(1, SCREEN_HEIGHT - height + 1, SCREEN_WIDTH * loadProgress / 100 - 2, height - 2);
		}
	}

	/**
	 * The order matters: sprites exist before loadData, and recordStore is set before the sound
	 * setting is read.
	 */
	public void onInit() {
		state = 0;
		sprites = new AnimationSprite(this);
		sprites.loadImages(null);
		showSplash("/png/logo-1.png", 0xFFFFFF, 1000);
		waitSplash();
		showSplash("/png/logo-2.png", 0xFFFFFF, 1000);
		waitSplash();
		showSplash("/png/logo-3.png", 0xFFFFFF, 1000);
		waitSplash();
		// The last splash stays up while loading; the final waitSplash waits for what is left of
		// its 1000 ms deadline.
		showSplash("/png/index.png", 0xFFFFFF, 1000);
		setLoadProgress(10);
		soundPlayer.loadSounds(SOUND_PATHS);
		recordStore = getEngine();
		soundPlayer.setVolume(maxVolumePercent);
		soundPlayer.setSoundEnabled(recordStore.readBoolean(KEY_SOUND, true));
		setLoadProgress(20);
		setLoadProgress(30);
		setLoadProgress(40);
		sprites.loadData(RESOURCE_PATH);
		setLoadProgress(60);
		setLoadProgress(70);
		setLoadProgress(80);
		setLoadProgress(90);
		sprites.setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		setLoadProgress(100);
		// Key presses made during loading are cleared before the menu opens.
		waitSplash();
		setFrameTimeMs(frameTime);
		clearKeys();
		openMenu();
	}

	/**
	 * Pausing mid-game opens the story overlay, so play resumes only when the player chooses.
	 */
	public void onPause() {
		if (soundPlayer != null) {
			soundPlayer.pause();
		}
		if (state == 1) {
			openStory();
		}
	}

	/**
	 * State 0 means initialisation has not finished, so onInit runs here.
	 */
	public void onResume() {
		if (soundPlayer != null) {
			soundPlayer.resume();
		}
		if (state == 0) {
			onInit();
		}
	}

	public void onCleanup() {
	}

	/**
	 * decayKeys runs after the handlers, so a new press is first seen at value 1.
	 */
	public void update() {
		if (state == 1) {
			updateGame();
		} else if (state == 4) {
			updateStory();
		} else if (state == 5) {
			updateMenu();
		} else if (state == 11) {
			updateRecords();
		} else if (state == 7) {
			updateHelp();
		} else if (state == 6) {
			updateAbout();
		} else if (state == 3) {
			updateInfo();
		}
		// Ages every nonzero key state by one per update.
		decayKeys();
	}

	/**
	 * The font is taken on the first render; wrapped text and text states depend on its height and
	 * widths.
	 */
	public void render(Graphics g) {
		if (font == null) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			fontHeight = font.getHeight();
		}
		if (font != null) {
			g.setFont(font);
		}
		if (state == 0) {
			paintSplash(g);
		} else if (state == 1) {
			paintGame(g);
		} else if (state == 4) {
			paintStory(g);
		} else if (state == 5) {
			paintMenu(g);
		} else if (state == 3) {
			paintInfo(g);
		} else if (state == 11) {
			paintRecords(g);
		} else if (state == 7) {
			paintHelp(g);
		} else if (state == 6) {
			paintAbout(g);
		}
	}

	public void setKeyMode(int mode) {
		this.keyMode = mode;
	}

	/**
	 * Key states: 1 just pressed, growing each update while held; -2 then -1 after a quick
	 * release; 0 idle.
	 */
	private void pressKey(int keyCode) {
		keyStates[keyCode] = 1;
	}

	/**
	 * A release seen while the state is still 1 becomes -2, so a tap shorter than one update is
	 * still reported once by holdKey.
	 */
	private void releaseKey(int keyCode) {
		if (keyStates[keyCode] > 0 && keyStates[keyCode] < 2) {
			keyStates[keyCode] = -2;
		} else {
			keyStates[keyCode] = 0;
		}
	}

	/**
	 * After release, -2 becomes -1 and then 0; a held key keeps counting up.
	 */
	private void decayKeys() {
		for (int i = 0; i < keyStates.length; i++) {
			if (keyStates[i] != 0) {
				keyStates[i]++;
			}
		}
	}

	/**
	 * Reports whether any key had a nonzero state and clears them all.
	 */
	public boolean consumeKeys() {
		boolean pressed = false;
		for (int i = 0; i < keyStates.length; i++) {
			pressed |= keyStates[i] != 0;
			keyStates[i] = 0;
		}
		return pressed;
	}

	public int keyState(int keyCode) {
		return keyStates[keyCode];
	}

	/**
	 * Returns true for any nonzero state (held, new or tapped) and clears it, so each press is
	 * taken once.
	 */
	public boolean takeKey(int keyCode) {
		if (keyStates[keyCode] != 0) {
			keyStates[keyCode] = 0;
			return true;
		}
		return false;
	}

	/**
	 * True for states 1 and 2 or at least 2 + threshold, and resets to 2. With threshold 0 a held
	 * key repeats every update; a tap is reported when its state reaches -1.
	 */
	public boolean holdKey(int keyCode, int threshold) {
		if (keyStates[keyCode] >= 1 && keyStates[keyCode] <= 2
				|| keyStates[keyCode] >= 2 + threshold) {
			keyStates[keyCode] = 2;
			return true;
		} else if (keyStates[keyCode] == -1) {
			keyStates[keyCode] = 0;
			return true;
		}
		return false;
	}

	public void clearKeys() {
		for (int i = 0; i < keyStates.length; i++) {
			keyStates[i] = 0;
		}
	}

	/**
	 * The star key is ignored. Soft keys map directly, digits go through keyMap or by their value,
	 * and any other key maps by game action.
	 */
	public void keyPressed(int rawKeyCode) {
		if (rawKeyCode == Canvas.KEY_STAR) return;

		int gameAction = 0;
		try {
			// getGameAction may throw for codes it does not know; gameAction then stays 0 and no
			// direction is pressed.
			gameAction = getGameAction(rawKeyCode);
		} catch (Exception e1) {
		}

		if (rawKeyCode == GameCanvasBase.KEY_SOFT_LEFT) {
			pressKey(KEY_SOFT_LEFT);
		} else if (rawKeyCode == GameCanvasBase.KEY_SOFT_RIGHT) {
			pressKey(KEY_SOFT_RIGHT);
		} else if (rawKeyCode >= Canvas.KEY_NUM0 && rawKeyCode <= Canvas.KEY_NUM9) {
			int k = rawKeyCode - Canvas.KEY_NUM0;
			// In keyMode 0 a digit whose keyMap entry is -1 falls back to the digit itself.
			if (keyMode == 0 && keyMap[k] != -1) {
				pressKey(keyMap[k]);
			} else {
				pressKey(k);
			}
		} else {
			if (gameAction == Canvas.UP)
				pressKey(KEY_UP);
			else if (gameAction == Canvas.DOWN)
				pressKey(KEY_DOWN);

			if (gameAction == Canvas.LEFT) {
				pressKey(KEY_LEFT);
			} else if (gameAction == Canvas.RIGHT) {
				pressKey(KEY_RIGHT);
			} else if (gameAction == Canvas.FIRE) {
				pressKey(KEY_FIRE);
			}
		}
	}

	public void keyReleased(int rawKeyCode) {
		if (rawKeyCode == Canvas.KEY_STAR) return;

		int gameAction = 0;
		try {
			gameAction = getGameAction(rawKeyCode);
		} catch (Exception e1) {
		}

		if (rawKeyCode == GameCanvasBase.KEY_SOFT_LEFT) {
			releaseKey(KEY_SOFT_LEFT);
		} else if (rawKeyCode == GameCanvasBase.KEY_SOFT_RIGHT) {
			releaseKey(KEY_SOFT_RIGHT);
		} else if (rawKeyCode >= Canvas.KEY_NUM0 && rawKeyCode <= Canvas.KEY_NUM9) {
			int k = rawKeyCode - Canvas.KEY_NUM0;
			if (keyMode == 0 && keyMap[k] != -1) {
				releaseKey(keyMap[k]);
			} else {
				releaseKey(k);
			}
		} else {
			if (gameAction == Canvas.UP || rawKeyCode == Canvas.KEY_NUM2) {
				releaseKey(KEY_UP);
			} else if (gameAction == Canvas.DOWN || rawKeyCode == Canvas.KEY_NUM8) {
				releaseKey(KEY_DOWN);
			}

			if (gameAction == Canvas.LEFT || rawKeyCode == Canvas.KEY_NUM4) {
				releaseKey(KEY_LEFT);
			} else if (gameAction == Canvas.RIGHT || rawKeyCode == Canvas.KEY_NUM6) {
				releaseKey(KEY_RIGHT);
			} else if (gameAction == Canvas.FIRE || rawKeyCode == Canvas.KEY_NUM5) {
				releaseKey(KEY_FIRE);
			} else if (rawKeyCode == Canvas.KEY_STAR) {
				releaseKey(0);
			}
		}
	}

	/**
	 * Called by the sprite layer for each special frame part it draws. Part 20 creates the
	 * projectile, and the others draw previews, lives, the time marker, effects and digits at the
	 * part's position.
	 */
	public void drawCallbackPart(Graphics g, short[] entry, int x, int y, int originX, int originY, int part, int index) {
		if (part == 20) {
			// The projectile takes type spawnPattern[0] and the damage and speed multipliers
			// active at that moment; the queue is then rolled.
			int id = spawnPattern[0];
			player = sprites.createSpriteWithExtra(originX + x, y + originY, id + 13, 0, 1, 0, -1, 0, 12);
			player[20] = 1;
			player[23] = (short) (EFFECT_TABLE[id][0] * damageMultiplier);
			player[25] = (short) (EFFECT_TABLE[id][1] * speedMultiplier);
			player[19] = 0;
			player[24] = (short) id;
			rollSpawnPattern();
			playerSpeed = 0;
		} else if (part == 2) {
			sprites.drawSpriteOffset(g, spawnFrames[spawnPattern[index]], x + originX, y + originY);
		} else if (part == 3) {
			// Index 0 to lives are drawn, so 3 lives show 4 icons.
			if (index <= mainBird[23]) sprites.drawSpriteOffset(g, lifeIcon, x + originX, y + originY);
		} else if (part == 5) {
			// The marker rises by timeBarFill pixels as the level runs.
			sprites.drawSpriteOffset(g, timeMarker, x + originX, y + originY - timeBarFill);
		} else if (part == 10) {
			sprites.drawSpriteOffset(g, effectFrames[index], x + originX, y + originY);
		} else if (part == 8) {
			// Index 0 is the ones digit; indexes beyond the number's length draw nothing.
			int digit = digitAt(score, index);
			if (digit != -1) {
				sprites.drawSpriteOffset(g, digitFrames[digit], x + originX, y + originY);
			}
		} else if (part == 9) {
			int digit = digitAt(stage, index);
			if (digit != -1) {
				sprites.drawSpriteOffset(g, digitFrames[digit], x + originX, y + originY);
			}
		} else if (part == 31) {
			int digit = digitAt(rankScores[0], index);
			if (digit != -1) {
				sprites.drawSpriteOffset(g, digitFrames[digit], x + originX, y + originY);
			}
		} else if (part == 32) {
			int digit = digitAt(rankScores[1], index);
			if (digit != -1) {
				sprites.drawSpriteOffset(g, digitFrames[digit], x + originX, y + originY);
			}
		} else if (part == 33) {
			int digit = digitAt(rankScores[2], index);
			if (digit != -1) {
				sprites.drawSpriteOffset(g, digitFrames[digit], x + originX, y + originY);
			}
		} else if (part == 34) {
			int digit = digitAt(rankScores[3], index);
			if (digit != -1) {
				sprites.drawSpriteOffset(g, digitFrames[digit], x + originX, y + originY);
			}
		} else if (part == 35) {
			int digit = digitAt(rankScores[4], index);
			if (digit != -1) {
				sprites.drawSpriteOffset(g, digitFrames[digit], x + originX, y + originY);
			}
		} else if (part == 30 && showFinalScore) {
			int digit = digitAt(score, index);
			if (digit != -1) {
				sprites.drawSpriteOffset(g, digitFrames[digit], x + originX, y + originY);
			}
		}
	}

	/**
	 * Part 10 draws the time bar: the icon in full, then the frame clipped to its filled bottom
	 * part.
	 */
	public void drawCallbackArea(Graphics g, short[] entry, int x, int y, int left, int top, int width, int height,
			int part, int extra) {
		if (part == 10) {
			sprites.drawSpriteOffset(g, hudIcon, left, top);
			// The frame is clipped to its bottom timeBarFill pixels, so it fills upward as the
			// level runs.
			sprites.setClipRect(left, top + height - timeBarFill, width, timeBarFill);
			sprites.drawSpriteOffset(g, hudFrame, left, top);
			// Restores the full-screen clip so later parts are not cut.
			sprites.setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		}
	}

	public void drawCallbackIcon(Graphics g, short[] entry, int metaX, int metaY, int frameIndex, int frameType,
			int trigger) {
	}

	public void drawCallbackValue(Graphics g, short[] entry, int metaX, int metaY, int frameIndex, int frameType,
			int trigger) {
	}

	/**
	 * Trigger 1 is the menu list, 2 the help or about title, 4 a single centred line, 5 and 6 the
	 * two info texts (5 right-aligned), and 3 the help or about body.
	 */
	public void drawCallbackText(Graphics g, int action, short[] spec, int frameX, int frameY, int x, int y, int width,
			int height, int effectType, int effectDistance, int textColor, int shadowColor, int trigger) {
		if (trigger == 1) {
			if (menuCursor == null) {
				// The cursor is built on first draw, since only then are the area's width and
				// height known; openMenu nulls it to force a rebuild.
				menuCursor = createTextState(font, menuItems, width, height);
			}
			paintCursorText(g, menuItems, menuCursor, x, y, width, height, effectType, effectDistance, textColor,
				shadowColor);
		} else if (trigger == 2) {
			g.setColor(1986700);
			if (state == 7) {
				g.drawString(sprites.texts[0][4], x + (width - font.stringWidth(sprites.texts[0][4])) / 2, y,
					Graphics.TOP | Graphics.LEFT);
			} else if (state == 6) {
				g.drawString(sprites.texts[0][3], x + (width - font.stringWidth(sprites.texts[0][3])) / 2, y,
					Graphics.TOP | Graphics.LEFT);
			}
		} else if (trigger == 4) {
			sprites.drawEffectString(g, sprites.texts[0][14], x + (width - font.stringWidth(sprites.texts[0][14])) / 2,
				y, effectType, effectDistance, textColor, shadowColor, Graphics.TOP | Graphics.LEFT);
		} else if (trigger == 5) {
			if (textStateA == null) {
				// The text is wrapped once at this area's width, replacing the entry in
				// sprites.texts, so later draws reuse the wrapped lines.
				sprites.texts[3] = wrapText(font, sprites.texts[3], width, true);
				textStateA = createTextState(font, sprites.texts[3], width, height);
			}
			paintText(g, sprites.texts[3], textStateA, x, y, width, height, false, true, effectType,
				effectDistance, textColor, shadowColor);
		} else if (trigger == 6) {
			if (textStateB == null) {
				sprites.texts[4] = wrapText(font, sprites.texts[4], width, true);
				textStateB = createTextState(font, sprites.texts[4], width, height);
			}
			paintText(g, sprites.texts[4], textStateB, x, y, width, height, false, false, effectType,
				effectDistance, textColor, shadowColor);
		} else if (trigger == 3) {
			if (state == 7) {
				if (helpTextState == null) {
					sprites.texts[1] = wrapText(font, sprites.texts[1], width, true);
					helpTextState = createTextState(font, sprites.texts[1], width, height);
				}
				paintText(g, sprites.texts[1], helpTextState, x, y, width, height, false, false, effectType,
					effectDistance, textColor, shadowColor);
			} else if (state == 6) {
				if (aboutTextState == null) {
					sprites.texts[2] = wrapText(font, sprites.texts[2], width, true);
					aboutTextState = createTextState(font, sprites.texts[2], width, height);
				}
				paintText(g, sprites.texts[2], aboutTextState, x, y, width, height, false, false, effectType,
					effectDistance, textColor, shadowColor);
			}
		}
	}

	/**
	 * Wraps each line greedily by character width, starting a new line at the first character that
	 * does not fit; empty input lines produce no output.
	 */
	public String[] wrapText(Font font, String[] lines, int screenWidth, boolean condense) {
		Vector wrappedLines = new Vector();
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			int idx = 0;
			while (idx < line.length()) {
				int lineLen = 0;
				String lineBuf = "";
				for (; idx < line.length(); idx++) {
					char c = line.charAt(idx);
					int charWidth = font.charWidth(c);
					// A line ends before the first character that would exceed screenWidth pixels.
					if (charWidth + lineLen > screenWidth) break;
					lineLen += charWidth;
					lineBuf += c;
				}
				// keep punctuation from starting a new line
				if (condense && idx > 0 && idx < line.length()) {
					final String CONDENSE_CHARS = ".,!?;\uff0c\uff1a\u3001\uff1f\uff01\u3002\u201d\u300b\uff1b";
					// While the character that would start the next line is in CONDENSE_CHARS, one
					// character moves from this line to the next. Wrapping "Hi there, you" before
					// ',' gives "Hi ther" and "e, you".
					while (idx > 0 && CONDENSE_CHARS.indexOf(line.charAt(idx)) != -1) {
						idx--;
						lineBuf = lineBuf.substring(0, lineBuf.length() - 1);
					}
				}
				wrappedLines.addElement(new String(lineBuf));
			}
		}
		String[] result = new String[wrappedLines.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new String((String) wrappedLines.elementAt(i));
		}
		return result;
	}

	// [0] cursor, [1] first line, [2] last line, [3] first visible, [4] last visible, [5] line height, [6] visible lines
	public int[] createTextState(Font font, String[] text, int screenWidth, int height) {
		int[] stateInfo = new int[7];
		stateInfo[1] = 0;
		stateInfo[2] = text.length - 1;
		stateInfo[3] = 0;
		// A height of 100 px with a 16 px font gives 6 visible lines, so [4] =
		// min(5, last line). Empty text gives [2] = [4] = -1, and nothing is drawn.
		stateInfo[6] = height / font.getHeight();
		stateInfo[4] = (stateInfo[6] - 1) > stateInfo[2] ? stateInfo[2] : (stateInfo[6] - 1);
		stateInfo[5] = font.getHeight();
		stateInfo[0] = 0;
		return stateInfo;
	}

	public void resetTextState(int[] state) {
		state[3] = 0;
		state[4] = (state[6] - 1) > state[2] ? state[2] : (state[6] - 1);
		state[0] = 0;
	}

	/**
	 * Draws lines [3] to [4] of the window.
	 */
	public void paintText(Graphics g, String[] text, int[] state, int x, int y, int width, int height,
			boolean centerX, boolean rightAlign, int effectType, int effectDistance, int textColor,
			int shadowColor) {
		g.setClip(x, y, width, height);
		int actualLineHeight = state[5];
		// When all lines fit with room to spare, they are spread out. With height 100, a 16 px
		// font and 3 lines, the step is 16 + (100 - 48) / 3 - 1 = 32.
		if (state[6] > text.length) {
			actualLineHeight += (height - actualLineHeight * text.length) / text.length - 1;
		}
		g.setColor(1986700);
		for (int i = state[3]; i <= state[4]; i++) {
			if (centerX) {
				sprites.drawEffectString(g, text[i], x + (width - font.stringWidth(text[i])) / 2, y, effectType,
					effectDistance, textColor, shadowColor, Graphics.TOP | Graphics.LEFT);
			} else if (rightAlign) {
				sprites.drawEffectString(g, text[i], x + width - font.stringWidth(text[i]), y, effectType,
					effectDistance, textColor, shadowColor, Graphics.TOP | Graphics.LEFT);
			} else {
				sprites.drawEffectString(g, text[i], x, y, effectType, effectDistance, textColor, shadowColor,
					Graphics.TOP | Graphics.LEFT);
			}
			y += actualLineHeight;
		}
	}

	/**
	 * The line at the cursor is drawn with the effect; the others are drawn as plain white text,
	 * each centred.
	 */
	public void paintCursorText(Graphics g, String[] text, int[] state, int x, int y, int width, int height,
			int effectType, int effectDistance, int textColor, int shadowColor) {
		for (int i = state[3]; i <= state[4]; i++) {
			g.setClip(x, y, width, height);
			g.setColor(0xFFFFFF);
			if (i == state[0]) {
				g.setColor(1986700);
				sprites.drawEffectString(g, text[i], x + (width - font.stringWidth(text[i])) / 2, y, effectType,
					effectDistance, textColor, shadowColor, Graphics.LEFT | Graphics.TOP);
				g.setColor(0xFFFFFF);
			} else {
				g.drawString(text[i], x + (width - font.stringWidth(text[i])) / 2, y, Graphics.TOP | Graphics.LEFT);
			}
			y += state[5];
		}
	}

	/**
	 * The window moves by one line and keeps its size.
	 */
	public void scrollUp(int[] state) {
		if (state[3] > state[1]) {
			state[3]--;
			state[4]--;
		}
	}

	/**
	 * Returns false when the last line is already visible.
	 */
	public boolean scrollDown(int[] state) {
		if (state[4] < state[2]) {
			state[3]++;
			state[4]++;
			return true;
		}
		return false;
	}

	/**
	 * Moves the cursor up, scrolls when it is at the top of the window, and wraps from the first
	 * item to the last.
	 */
	public void moveCursorUp(int[] state) {
		if (state[0] > state[3] && state[0] <= state[4]) {
			state[0]--;
		} else if (state[0] == state[3] && state[3] > state[1]) {
			state[0]--;
			state[3]--;
			state[4]--;
		} else if (state[0] == state[3] && state[3] == state[1]) {
			// The window then ends at the last item. With 8 items and 6 visible, it shows items 2
			// to 7.
			state[0] = state[2];
			state[3] = state[2] - state[6] + 1;
			if (state[3] < 0) {
				state[3] = 0;
			}
			state[4] = state[2];
		}
	}

	/**
	 * Moves the cursor down, scrolls at the window's bottom, and wraps from the last item back to
	 * the top.
	 */
	public void moveCursorDown(int[] state) {
		if (state[0] >= state[3] && state[0] < state[4]) {
			state[0]++;
		} else if (state[0] == state[4] && state[4] < state[2]) {
			state[0]++;
			state[3]++;
			state[4]++;
		} else if (state[0] == state[4] && state[4] == state[2]) {
			resetTextState(state);
		}
	}

	/**
	 * Anchor 17 puts the text at the bottom left; any other value puts it at the bottom right.
	 */
	public void drawFooter(Graphics g, String text, int anchor) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawString(text, anchor == 17 ? 0 : SCREEN_WIDTH - font.stringWidth(text), SCREEN_HEIGHT - fontHeight,
			Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Returns 0 to max - 1 from the absolute remainder; max of 0 or less gives 0. A raw value of
	 * -7 with max 5 gives 2.
	 */
	private int randomInt(int max) {
		if (max <= 0) return 0;
		int result = random.nextInt() % max;
		if (result < 0) result = -result;
		return result;
	}

	/**
	 * Digits count from the right: for 305, index 0 gives 5, index 2 gives 3, and index 3 gives
	 * -1.
	 */
	private static int digitAt(int number, int index) {
		String text = String.valueOf(number);
		if (index >= text.length()) return -1;
		return text.charAt(text.length() - index - 1) - '0';
	}
}
