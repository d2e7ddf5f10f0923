/*
 * Runs a game with its loop thread stopped, so ticks happen only when a test calls them and their
 * count is exact. Each test gets a fresh game through newGame, which returns to the menu, steps
 * off Continue, starts play and clears the first column of difficultyTable. Helpers find the
 * rising projectile, add stationary enemies straight into the enemies list and force a one-second
 * step. The tests set fields directly, tick, then check the game's arrays, score, multipliers and
 * state.
 */
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.game.ResourceLoader;

import static org.junit.Assert.*;

/**
 * A game played step by step: the loop thread is stopped and each test runs the ticks itself.
 */
public class PlayTest {

    static GameMain game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameHarness.start("memory");
        GameHarness.stopLoop();
    }

    /** A new game from the menu, with no random bonuses. */
    @Before
    public void newGame() {
        // A previous test may leave the game in play or on another screen, and SOFT_LEFT brings it
        // back to the menu.
        if (game.state != 5) {
            GameHarness.press(GameHarness.SOFT_LEFT);
        }
        // With a game in progress the first item is Continue, so the cursor moves off it and FIRE
        // does not resume the old game.
        if (game.menuItems[0].equals("Continue")) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, game.state);
        for (int i = 0; i < game.difficultyTable.length; i++) {
            game.difficultyTable[i][0] = 0;
        }
    }

    static short[] risingProjectile() {
        for (int i = 0; i < 40 && (game.player == null || game.player[20] != 1); i++) {
            GameHarness.tick(1);
        }
        assertEquals(1, game.player[20]);
        return game.player;
    }

    /** An enemy of a type standing still at (x, y), as convertEnemy makes them. */
    static short[] enemy(int type, int x, int y, int hitPoints) {
        short[] enemy = game.sprites.createSpriteWithExtra(x, y, 4, type, 1, 0, -1, 0, 12);
        enemy[19] = 1;
        enemy[20] = 1;
        enemy[23] = (short) hitPoints;
        enemy[24] = (short) type;
        game.enemies.addElement(enemy);
        return enemy;
    }

    /** Ticks until a wall-clock second has passed for the game. */
    static void second() {
        game.lastTickTime = 0;
        GameHarness.tick(1);
    }

    @Test
    public void birdDropsTheNextQueuedProjectile() {
        // The queue is 3, 1, 2: the projectile that appears takes type 3, and the rest shift
        // forward one place.
        game.spawnPattern[0] = 3;
        game.spawnPattern[1] = 1;
        game.spawnPattern[2] = 2;
        short[] projectile = risingProjectile();
        assertEquals(3, projectile[24]);
        assertEquals(1, game.spawnPattern[0]);
        assertEquals(2, game.spawnPattern[1]);
        int y = projectile[1];
        GameHarness.tick(1);
        assertEquals(y - 4, projectile[1]);
    }

    @Test
    public void steeringKeepsTheProjectileInTheLane() {
        short[] projectile = risingProjectile();
        projectile[25] = 0;
        int x = projectile[0];
        game.keyPressed(GameHarness.RIGHT); // a tap shorter than one tick moves once
        game.keyReleased(GameHarness.RIGHT);
        GameHarness.tick(4);
        assertEquals(x + 3, projectile[0]);

        game.keyPressed(-4); // the right arrow
        GameHarness.tick(20);
        // Held for 20 ticks it stops at laneRight instead of passing it, and 30 ticks left reach
        // laneLeft, where one more tick leaves it.
        assertEquals(game.laneRight, projectile[0]);
        game.keyReleased(-4);
        game.keyPressed(GameHarness.LEFT);
        GameHarness.tick(30);
        assertEquals(game.laneLeft, projectile[0]);
        GameHarness.tick(1);
        assertEquals(game.laneLeft, projectile[0]);
        game.keyReleased(GameHarness.LEFT);
    }

    @Test
    public void projectileLeavingTheLaneMisses() {
        short[] projectile = risingProjectile();
        // Placed on the lane's top edge, it has element 20 at 3 after one tick, and within seven
        // more the game has replaced it.
        projectile[1] = (short) game.laneTop;
        GameHarness.tick(1);
        assertEquals(3, projectile[20]);
        GameHarness.tick(7);
        assertNotSame(projectile, game.player);
    }

    @Test
    public void blastHitsEnemiesInsideItsBoxesAndScores() {
        short[] projectile = risingProjectile();
        // hit sits 4 left of the projectile and projectile[25] above it, stunned sits 4 right, and
        // away sits up at laneTop, out of the blast's reach.
        short[] hit = enemy(0, projectile[0] - 4, projectile[1] - projectile[25], 2);
        short[] stunned = enemy(1, projectile[0] + 4, projectile[1], 5);
        short[] away = enemy(0, projectile[0], game.laneTop, 2);
        projectile[24] = 3; // type 3 hits for 2 and stuns
        projectile[23] = 2;
        GameHarness.press(GameHarness.FIRE);
        GameHarness.tick(2);
        assertEquals(3, hit[20]);
        // hit had 2 hit points and takes 2, so it dies and scores 8; stunned drops from 5 to 3 and
        // is stunned, and away keeps its 2.
        assertEquals(8, game.score);
        assertEquals(3, stunned[23]);
        assertEquals(2, stunned[20]);
        assertEquals(2, away[23]);
        GameHarness.tick(12);
        assertNotSame(projectile, game.player);
        assertFalse(game.enemies.contains(hit));
    }

    @Test
    public void killedEnemiesLeaveTheirBonuses() {
        for (int i = 0; i < game.difficultyTable.length; i++) {
            // Raises the first column that newGame zeroed, so the enemies killed below leave their
            // bonuses.
            game.difficultyTable[i][0] = 100;
        }
        enemy(0, 60, 60, 0);
        GameHarness.tick(1);
        assertEquals(2, game.speedMultiplier);
        assertNotNull(game.greenCloud);
        enemy(1, 60, 60, 0);
        GameHarness.tick(1);
        assertEquals(2, game.damageMultiplier);
        assertNull(game.greenCloud);
        enemy(3, 60, 60, 0);
        GameHarness.tick(1);
        assertEquals(2, game.spawnWaitMultiplier);
        game.mainBird[23] = 2;
        enemy(2, 60, 60, 0);
        enemy(2, 70, 60, 0);
        GameHarness.tick(1);
        assertEquals(3, game.mainBird[23]); // one life back, at most 3
        short[] other = enemy(0, 90, 60, 9);
        enemy(4, 60, 60, 0);
        GameHarness.tick(1);
        // The type 4 bonus kills other despite its 9 hit points.
        assertEquals(3, other[20]);
        assertEquals(8 + 15 + 12 + 20 + 20 + 25, game.score);
        for (int i = 0; i < 6; i++) {
            second();
        }
        // Six one-second steps run the bonuses out, and every multiplier returns to 1.
        assertEquals(1, game.speedMultiplier);
        assertEquals(1, game.damageMultiplier);
        assertEquals(1, game.spawnWaitMultiplier);
    }

    @Test
    public void enemyPassingTheBottomCostsALife() {
        short[] passing = enemy(0, 60, game.laneBottom, 3);
        // With element 25 at 1, the enemy at laneBottom gets past in one tick: the bird's lives
        // drop to 2, its element 20 becomes 3, and the enemy leaves the list.
        passing[25] = 1;
        GameHarness.tick(1);
        assertEquals(2, game.mainBird[23]);
        assertEquals(3, game.mainBird[20]);
        assertFalse(game.enemies.contains(passing));
    }

    @Test
    public void levelEndShowsTheBannerThenTheNextLevel() {
        second();
        assertTrue(game.timeBarFill > 0);
        // Setting the elapsed time to level 0's duration ends the level on the next tick.
        game.elapsedSeconds = game.levelTable[0][GameMain.LEVEL_DUR];
        GameHarness.tick(1);
        assertNotNull(game.levelBanner);
        // Thirty ticks outlast the banner, and the game is then on level 1 with 100 points and an
        // empty time bar.
        GameHarness.tick(30);
        assertNull(game.levelBanner);
        assertEquals(1, game.level);
        assertEquals(100, game.score);
        assertEquals(0, game.timeBarFill);
    }

    @Test
    public void lastLevelClearsTheStageAndTheNextIsHarder() {
        game.level = 5;
        game.elapsedSeconds = game.levelTable[5][GameMain.LEVEL_DUR];
        GameHarness.tick(2);
        assertNotNull(game.stageBanner);
        GameHarness.tick(40);
        assertNull(game.stageBanner);
        assertEquals(0, game.level);
        assertEquals(600, game.score);
        // After the stage, level 0 comes back with raised tables: enemyTable[0][0] at 4 and the
        // level's points at 200.
        assertEquals(4, game.enemyTable[0][0]);
        assertEquals(200, game.levelTable[0][GameMain.LEVEL_PNT]);
    }

    @Test
    public void gameOverSavesTheScoreAndShowsTheRecords() {
        game.score = 777;
        game.mainBird[23] = 0;
        // With no lives left, an enemy past the bottom ends the game, and forty ticks are enough
        // to reach the records screen, state 11.
        enemy(0, 60, game.laneBottom + 1, 3);
        GameHarness.tick(40);
        assertEquals(11, game.state);
        assertEquals(777, game.rankScores[0]);
        assertTrue(game.showFinalScore);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(5, game.state);
        assertEquals("New game", game.menuItems[0]);
    }

    @Test
    public void menuContinueReturnsToTheGame() {
        GameHarness.tick(3);
        game.score = 55;
        // Leaving play for the menu keeps the game, so the first item becomes Continue and FIRE
        // resumes it with the score intact.
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(5, game.state);
        assertEquals("Continue", game.menuItems[0]);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, game.state);
        assertEquals(55, game.score);
    }

    @Test
    public void storyOpensOverTheFrozenGameAndReturns() {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(4, game.state);
        short[] bird = game.mainBird;
        // State 4 freezes the game: the bird's animation step, element 12, stays the same over
        // three ticks.
        int step = bird[12];
        GameHarness.tick(3);
        assertEquals(step, bird[12]);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(1, game.state);

        game.hideNotify(); // the app is hidden
        assertEquals(4, game.state);
        // Hiding the app also opens state 4, and Continue from the menu goes back to that state,
        // not straight to play.
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(5, game.state);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(4, game.state);
    }

    @Test
    public void hitBoxesOverlapOnlyWhenTheyMeet() {
        short[] a = enemy(0, 50, 50, 3);
        short[] b = enemy(1, 60, 60, 3);
        GameHarness.tick(1);
        assertTrue(game.computeBounds(a, 0));
        assertTrue(game.computeBounds(b, 0));
        assertTrue(game.overlaps(a, b));
        b[0] = 70;
        game.computeBounds(b, 0);
        assertFalse(game.overlaps(a, b));
        a[6] = -1; // never drawn: no box
        assertFalse(game.computeBounds(a, 0));
        assertFalse(game.overlaps(a, a));
    }

    @Test
    public void heldKeysRepeatAndTakenKeysCountOnce() {
        game.clearKeys();
        game.keyPressed(GameHarness.LEFT);
        // holdKey keeps answering true while the key is down, but takeKey answers true only once
        // per press.
        assertTrue(game.holdKey(GameMain.KEY_LEFT, 0));
        assertTrue(game.holdKey(GameMain.KEY_LEFT, 0));
        game.keyReleased(GameHarness.LEFT);
        assertFalse(game.holdKey(GameMain.KEY_LEFT, 0));
        game.keyPressed(GameHarness.FIRE);
        assertTrue(game.takeKey(GameMain.KEY_FIRE));
        assertFalse(game.takeKey(GameMain.KEY_FIRE));
        game.keyReleased(GameHarness.FIRE);
    }

    @Test
    public void digitsAndRanks() throws Exception {
        Method digitAt = GameMain.class.getDeclaredMethod("digitAt", int.class, int.class);
        digitAt.setAccessible(true);
        // Position 0 is the ones digit: 305 gives 5 at 0 and 3 at 2, and -1 past its highest
        // digit.
        assertEquals(5, digitAt.invoke(null, 305, 0));
        assertEquals(3, digitAt.invoke(null, 305, 2));
        assertEquals(-1, digitAt.invoke(null, 305, 3));
        int[] ranks = {5, 90, 0, 90, 12, 40};
        ResourceLoader.sortScores(ranks);
        assertArrayEquals(new int[] {90, 90, 40, 12, 5, 0}, ranks);
    }
}
