import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Loading the data file and the loop modes the game's sprites rest on.
 */
public class AnimationSpriteTest {

    static AnimationSprite loaded() {
        AnimationSprite sprites = new AnimationSprite(null);
        assertTrue(sprites.loadData(GameBase.RESOURCE_PATH));
        return sprites;
    }

    static int advancesUntilFinished(AnimationSprite sprites, short[] sprite) {
        int count = 0;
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
        assertEquals(5 * advancesUntilFinished(sprites, once), advancesUntilFinished(sprites, five));
        assertEquals(five[8], five[7]);

        short[] endless = sprites.createSprite(0, 0, 10, 1, 2, 0, -1, 0);
        assertEquals(1000, advancesUntilFinished(sprites, endless));

        AnimationSprite.paused = true;
        int step = endless[12];
        sprites.advanceSprite(endless);
        AnimationSprite.paused = false;
        assertEquals(step, endless[12]);
    }
}
