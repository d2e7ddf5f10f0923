/*
 * Loads tone sounds from resource paths into an index-ordered list and plays one at a time through
 * currentSound. A volume from 0 to 100 is applied as gain when playback starts, and the enabled
 * flag gates playSound and stops the current sound when turned off.
 */
package app.game.engine;

import app.game.ResourceLoader;

import com.nokia.mid.sound.Sound;

import java.util.Vector;

/**
 * Manages sound playback, volume control, and loading of sound resources.
 */
public class SoundPlayer {

    private static final String SOUND_EXTENSION = ".nokia";

    private Vector sounds;
    private Sound currentSound;
    /**
     * -1 means no level is set, and playSound then leaves the gain untouched.
     */
    private int volume = -1;
    private boolean soundEnabled = true;

    public void loadSounds(String[] paths) {
        sounds = new Vector();
        int count = paths.length;
        for (int i = 0; i < count; ++i) {
            String path = paths[i] + SOUND_EXTENSION;
            byte[] data = ResourceLoader.readBytes(path);
            Sound sound = null;

            try {
                sound = new Sound(data, Sound.FORMAT_TONE);
            } catch (Exception e) {
            }
            // A null is stored when decoding fails, keeping indices aligned with paths; playSound
            // skips null entries.
            sounds.addElement(sound);
        }
    }

    public void playSound(int index, int loops, boolean interrupt) {
        // Out-of-range indices and disabled sound are ignored without error.
        if (!isSoundEnabled() || index < 0 || index >= sounds.size()) {
            return;
        }

        // Interrupting stops the current sound; without it, a request made while something is
        // playing is dropped.
        if (interrupt) {
            stopCurrent();
        } else if (isPlaying()) {
            return;
        }

        if (sounds.elementAt(index) != null) {
            try {
                stopCurrent();
                currentSound = (Sound) sounds.elementAt(index);
                if (volume != -1) {
                    // Scales percent to 0–255 with integer division, e.g. 50 gives 12750 / 100 =
                    // 127.
                    currentSound.setGain(volume * 255 / 100);
                }
                // Negative loop counts are passed to play as 0.
                if (loops <= 0) loops = 0;
                currentSound.play(loops);
            } catch (Exception e) {
            }
        }
    }

    public void stopCurrent() {
        if (currentSound != null) {
            currentSound.stop();
        }
    }

    public void pause() {
        // Stops rather than pauses; resume then calls resume on the same Sound object.
        if (currentSound != null) {
            currentSound.stop();
        }
    }

    public void resume() {
        if (currentSound != null) {
            currentSound.resume();
        }
    }

    public void setVolume(int level) {
        if (level < 0 || level > 100) {
            // Out-of-range levels reset to -1, so later playback keeps the current gain.
            level = -1; // invalid
        }
        volume = level;
    }

    public int getVolume() {
        return volume;
    }

    public boolean isPlaying() {
        return currentSound != null && currentSound.getState() == Sound.SOUND_PLAYING;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!soundEnabled) {
            stopCurrent();
        }
    }

    public void playOnce(int index) {
        // Plays the sound with a loop count of 1 and cuts off whatever is playing.
        playSound(index, 1, true);
    }
}
