/*
 * Exercises AnimationSprite against the game's real data file. loaded reads a sprite set the usual
 * way, and chunked builds one whose class is defined by a loader that caps each resource read at
 * five bytes. advancesUntilFinished counts advances until a sprite reports finished, stopping at
 * 1000. The tests compare the two loads, check that a missing file fails, and check how play-once,
 * counted-loop and endless sprites finish, along with the static pause flag.
 */
import app.game.ResourceLoader;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Loading the data file and the loop modes the game's sprites rest on.
 */
public class AnimationSpriteTest {

    static AnimationSprite loaded() {
        AnimationSprite sprites = new AnimationSprite(null);
        // A failed load stops the calling test here, before any field is read.
        assertTrue(sprites.loadData(GameBase.RESOURCE_PATH));
        return sprites;
    }

    /**
     * A sprite set whose resources come through a loader that hands out five bytes a read, as the
     * packed entries of a jar may.
     */
    public static class Chunked extends AnimationSprite {
        public Chunked() {
            super(null);
        }
    }

    static AnimationSprite chunked() throws Exception {
        // Chunked is defined from its own class file here instead of being delegated, so this
        // loader becomes its class loader; every other class, AnimationSprite among them, still
        // comes from the parent.
        ClassLoader loader = new ClassLoader(AnimationSpriteTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(Chunked.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                byte[] code = ResourceLoader.readBytes("/" + name + ".class");
                return defineClass(name, code, 0, code.length);
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(getParent().getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Each bulk read is capped at five bytes, so a reader that expects one
                        // read to fill its buffer gets short data.
                        return super.read(b, off, Math.min(len, 5));
                    }
                };
            }
        };
        // Reflection builds the instance because Chunked as defined by this loader is a different
        // class from the Chunked the test names; only the AnimationSprite cast is shared.
        return (AnimationSprite) loader.loadClass(Chunked.class.getName()).getDeclaredConstructor().newInstance();
    }

    static int advancesUntilFinished(AnimationSprite sprites, short[] sprite) {
        int count = 0;
        // The 1000 cap keeps an endless sprite from hanging the test, and reaching it means the
        // sprite never finished.
        while (!AnimationSprite.isFinished(sprite) && count < 1000) {
            sprites.advanceSprite(sprite);
            count++;
        }
        return count;
    }

    @Test
    public void loadsTheDataFileAndFailsOnAMissingOne() {
        AnimationSprite sprites = loaded();
        assertEquals(27, sprites.frameStarts[0]);
        assertEquals("New game", sprites.texts[0][0]);
        assertEquals(17, sprites.getFrameValue(sprites.getFrameParts(20, 0, 0, 1), 0));
        assertEquals(sprites.getPartLength(9), sprites.getPartLength(26));

        AnimationSprite missing = new AnimationSprite(null);
        assertFalse(missing.loadData("/res/none.jAni"));
        assertNull(missing.texts);
    }

    @Test
    public void readsWholeEntriesFromAStreamThatHandsOutFewBytesARead() throws Exception {
        AnimationSprite sprites = chunked();
        assertTrue(sprites.loadData(GameBase.RESOURCE_PATH));
        AnimationSprite whole = loaded();
        // Equal arrays show that the five-byte reads gave the same data as whole reads.
        assertArrayEquals(whole.frameDurations, sprites.frameDurations);
        int last = whole.frameParts.length - 1;
        assertArrayEquals(whole.frameParts[last], sprites.frameParts[last]);
        GameHarness.start("memory");   // images need the emulator's device
        assertTrue(sprites.loadImages(null));
        assertEquals(16, sprites.images[7].getWidth());
    }

    @Test
    public void playOnceStopsOnTheLastFrame() {
        AnimationSprite sprites = loaded();
        short[] banner = sprites.createSprite(0, 0, 10, 0, 1, 0, -1, 0);
        assertFalse(AnimationSprite.isFinished(banner));
        int ticks = advancesUntilFinished(sprites, banner);
        assertTrue(ticks > 1 && ticks < 1000);
        assertEquals(banner[9], banner[7]);
        assertFalse(sprites.advanceSprite(banner));
    }

    @Test
    public void wrapFinishesAfterItsLoopLimitOnly() {
        AnimationSprite sprites = loaded();
        short[] once = sprites.createSprite(0, 0, 10, 1, 2, 0, -1, 1);
        short[] five = sprites.createSprite(0, 0, 10, 1, 2, 0, -1, 5);
        // The two sprites differ only in their last argument, 1 against 5, so five loops must take
        // exactly five times the advances of one.
        assertEquals(5 * advancesUntilFinished(sprites, once), advancesUntilFinished(sprites, five));
        assertEquals(five[8], five[7]);

        short[] endless = sprites.createSprite(0, 0, 10, 1, 2, 0, -1, 0);
        // A last argument of 0 never finishes, so the count reaches the 1000 cap.
        assertEquals(1000, advancesUntilFinished(sprites, endless));

        AnimationSprite.paused = true;
        int step = endless[12];
        sprites.advanceSprite(endless);
        // paused is static, so it is cleared before the assertion; a failing assertion then cannot
        // leave later tests paused.
        AnimationSprite.paused = false;
        assertEquals(step, endless[12]);
    }
}
