/*
 * Uses the file store under a fresh temporary user.home, so the setting starts unset and stays on
 * disk from one start to the next.
 */
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/**
 * Exit ends the MIDlet, and the sound setting holds for the next start.
 */
public class RestartTest {

    @Test
    public void soundSettingHoldsAfterExitAndANewStart() throws Exception {
        File home = Files.createTempDirectory("game-home").toFile();
        System.setProperty("user.home", home.getPath());
        GameMain game = GameHarness.start("file");
        GameHarness.waitFor(() -> game.menuCursor != null);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        assertEquals("Sound off", game.menuItems[1]);

        // From item 1, two taps up reach 0 and then wrap to 6, Exit, which FIRE chooses.
        GameHarness.tap(GameHarness.UP);
        GameHarness.tap(GameHarness.UP);
        GameHarness.tap(GameHarness.FIRE);
        GameMidlet first = GameHarness.midlet;
        GameHarness.waitFor(() -> MIDletBridge.getCurrentMIDlet() != first);

        // A new canvas reads the stored setting back on this second start.
        GameMain again = GameHarness.start("file");
        assertNotSame(game, again);
        assertEquals("Sound off", again.menuItems[1]);
        assertFalse(again.soundPlayer.isSoundEnabled());
    }
}
