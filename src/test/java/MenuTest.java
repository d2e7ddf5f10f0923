/*
 * Shares one live game across its tests, each driving the menu with timed taps and reading the
 * canvas state back. JUnit 4 promises no test order. choose therefore works from wherever the
 * cursor is, and the cursor and sound tests move the cursor back up to item 0 before they end.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The title menu and the screens it opens, driven live through the game's own loop.
 */
public class MenuTest {

    static GameMain game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameHarness.start("memory");
        // start returns once the menu state is reached, but menuCursor can still be null then, and
        // choose reads it.
        GameHarness.waitFor(() -> game.menuCursor != null);
    }

    /** Moves the cursor down to an item and chooses it. */
    static void choose(int item) throws InterruptedException {
        // Taps down until the cursor lands on the item; the menu wraps, so any item is reached
        // from any start.
        while (game.menuCursor[0] != item) {
            GameHarness.tap(GameHarness.DOWN);
        }
        GameHarness.tap(GameHarness.FIRE);
    }

    static void back() throws InterruptedException {
        GameHarness.tap(GameHarness.SOFT_LEFT);
        assertEquals(5, game.state);
    }

    @Test
    public void startShowsTheTitleMenu() {
        assertArrayEquals(new String[] {"New game", "Sound on", "High scores", "About", "Help", "Quick guide",
            "Exit"}, game.menuItems);
        assertTrue(game.soundPlayer.isSoundEnabled());
    }

    @Test
    public void cursorMovesAndWrapsAround() throws InterruptedException {
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(-2); // the down arrow
        assertEquals(2, game.menuCursor[0]);
        // Three taps up from item 2 go to 1, then 0, then wrap to the last item, 6.
        GameHarness.tap(GameHarness.UP);
        GameHarness.tap(GameHarness.UP);
        GameHarness.tap(GameHarness.UP);
        assertEquals(6, game.menuCursor[0]);
        GameHarness.tap(GameHarness.DOWN);
        assertEquals(0, game.menuCursor[0]);
        // a tap shorter than one tick still moves once; * does nothing
        game.keyPressed(GameHarness.DOWN);
        game.keyReleased(GameHarness.DOWN);
        // The star key is ignored, so the cursor stays at 1 from the quick tap.
        GameHarness.tap(javax.microedition.lcdui.Canvas.KEY_STAR);
        assertEquals(1, game.menuCursor[0]);
        GameHarness.tap(GameHarness.UP);
    }

    @Test
    public void eachScreenOpensAndBackReturnsToTheMenu() throws InterruptedException {
        choose(2);
        assertEquals(11, game.state);
        back();
        choose(3);
        assertEquals(6, game.state);
        back();

        choose(4);
        assertEquals(7, game.state);
        GameHarness.waitFor(() -> game.helpTextState != null);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.DOWN);
        // Two downs bring helpTextState[3] to 2, and one up brings it back to 1.
        assertEquals(2, game.helpTextState[3]);
        GameHarness.tap(GameHarness.UP);
        assertEquals(1, game.helpTextState[3]);
        back();

        choose(5);
        assertEquals(3, game.state);
        GameHarness.waitFor(() -> game.textStateA != null && game.textStateB != null);
        GameHarness.tap(GameHarness.DOWN);
        assertEquals(1, game.textStateA[3]);
        assertEquals(1, game.textStateB[3]);
        GameHarness.waitFor(() -> game.infoPanel[13] > 1);
        back();
    }

    @Test
    public void soundChoiceTogglesItsLabelAndIsStored() throws InterruptedException {
        choose(1);
        assertEquals("Sound off", game.menuItems[1]);
        assertFalse(game.soundPlayer.isSoundEnabled());
        // Each default is the opposite of the expected value, so the assertion proves a value was
        // stored and not defaulted.
        assertFalse(game.recordStore.readBoolean("snd", true));
        // The cursor is still on item 1, so FIRE toggles the sound back on.
        GameHarness.tap(GameHarness.FIRE);
        assertEquals("Sound on", game.menuItems[1]);
        assertTrue(game.recordStore.readBoolean("snd", false));
        GameHarness.tap(GameHarness.UP);
    }
}
