/*
 * Opens its own GameEngine for the running MIDlet; the store is named after that MIDlet's class,
 * so it is the game's own store. Checks saving, discarding and default reads, the five-best rank
 * list, and how the sound player answers isPlaying through play, pause, muting and bad indices.
 */
import app.game.GameEngine;
import app.game.engine.SoundPlayer;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The record store behind settings and high scores, and the sound player.
 */
public class StoreAndSoundTest {

    static GameMain game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameHarness.start("memory");
    }

    @Test
    public void valuesSurviveClosingAndReopeningTheStore() throws Exception {
        GameEngine store = GameEngine.create(GameHarness.midlet);
        store.writeInt("rank4", 120);
        store.writeBoolean("vab", false);
        store.release(true);

        GameEngine reopened = GameEngine.create(GameHarness.midlet);
        assertEquals(120, reopened.readInt("rank4", 0));
        assertFalse(reopened.readBoolean("vab", true));
        // rank9 was never written, so its default comes back.
        assertEquals(7, reopened.readInt("rank9", 7));
        // released without saving: the change is lost
        reopened.writeInt("rank4", 5);
        reopened.release(false);
        assertEquals(120, GameEngine.create(GameHarness.midlet).readInt("rank4", 0));
    }

    @Test
    public void saveRankKeepsTheFiveBestScoresHighestFirst() throws Exception {
        int[] scores = {40, 10, 70, 30, 50, 20, 60};
        for (int i = 0; i < scores.length; i++) {
            game.saveRank(scores[i]);
        }
        game.loadRanks();
        // Seven scores go in and only the best five come back, highest first, with rank4 holding
        // the fifth, 30.
        assertArrayEquals(new int[] {70, 60, 50, 40, 30}, game.rankScores);
        assertEquals(30, GameEngine.create(GameHarness.midlet).readInt("rank4", 0));
    }

    @Test
    public void soundPlayerPlaysMutesAndPauses() {
        SoundPlayer player = new SoundPlayer();
        player.loadSounds(GameBase.SOUND_PATHS);
        player.playSound(0, -1, false);
        assertTrue(player.isPlaying());
        player.pause();
        assertFalse(player.isPlaying());
        // resume restarts the sound paused above.
        player.resume();
        assertTrue(player.isPlaying());

        player.setSoundEnabled(false);
        assertFalse(player.isPlaying());
        player.playOnce(1);
        // While sound is off, playOnce starts nothing.
        assertFalse(player.isPlaying());

        player.setSoundEnabled(true);
        // An index one past the last sound plays nothing.
        player.playOnce(GameBase.SOUND_PATHS.length);
        assertFalse(player.isPlaying());
        player.playOnce(2);
        assertTrue(player.isPlaying());

        // a sound that failed to load stays silent, and the others still play after it is chosen
        player.loadSounds(new String[] {"/snd/none", "/snd/01"});
        player.playOnce(0);
        assertFalse(player.isPlaying());
        player.playOnce(1);
        assertTrue(player.isPlaying());
    }
}
