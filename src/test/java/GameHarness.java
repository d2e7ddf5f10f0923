import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the real GameMidlet in MicroEmulator's Headless host and drives its canvas: either live,
 * through its own loop thread, or step by step once the loop is stopped.
 */
public class GameHarness {

    static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8;
    static final int LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameMidlet midlet;
    static GameMain game;

    /** Starts the MIDlet and waits for its menu. */
    static GameMain start(String rms) throws Exception {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "GameMidlet"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet
            && MIDletBridge.getCurrentMIDlet() != midlet);
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.canvas;
        waitFor(() -> game.state == 5);
        return game;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A key pressed for two ticks of the live loop, then released. */
    static void tap(int key) throws InterruptedException {
        game.keyPressed(key);
        Thread.sleep(300);
        game.keyReleased(key);
        Thread.sleep(200);
    }

    /** Ends the loop thread; the test then runs the ticks itself. */
    static void stopLoop() {
        game.hideNotify();
    }

    static void tick(int count) {
        for (int i = 0; i < count; i++) {
            game.update();
        }
    }

    /** A key pressed for one step, then released. */
    static void press(int key) {
        game.keyPressed(key);
        tick(1);
        game.keyReleased(key);
    }
}
