/*
 * Holds shared static settings for a canvas game: the resource path, a pause flag, the volume cap,
 * frame timing, sound paths, and key-slot tables that are indexed by the action and key codes
 * declared here. The constructor passes the MIDlet to the canvas base and then replaces the static
 * soundPlayer with a new SoundPlayer.
 */
import app.game.engine.GameCanvasBase;
import app.game.engine.SoundPlayer;

import javax.microedition.midlet.MIDlet;

public abstract class GameBase extends GameCanvasBase {

    public static final String RESOURCE_PATH = "/res/game.jAni";
    public static boolean paused = false;
    public boolean hasVibration = false;
    /**
     * Static but assigned in each constructor, so after several instances are built every reader
     * sees the player of the one built last.
     */
    public static SoundPlayer soundPlayer;
    public static int maxVolumePercent = 100;
    public static int frameTime = 150;
    /**
     * Integer division: 1000 / 150 gives 6 frames a second. A frameTime above 1000 gives 0, and a
     * frameTime of 0 throws ArithmeticException when the class loads.
     */
    public static int framesPerSecond = 1000 / frameTime;
    static final byte ACTION_CODE_0 = 0;
    static final byte ACTION_CODE_1 = 1;
    static final byte ACTION_CODE_2 = 2;
    static final byte ACTION_CODE_3 = 3;
    static final byte ACTION_CODE_4 = 4;
    static final byte ACTION_CODE_5 = 5;
    static final byte ACTION_CODE_6 = 6;
    static final byte ACTION_CODE_7 = 7;
    static final byte ACTION_CODE_8 = 8;
    static final byte ACTION_CODE_9 = 9;
    static final byte ACTION_CODE_10 = 10;
    static final byte ACTION_CODE_11 = 11;
    static final byte KEY_UP = 12;
    static final byte KEY_DOWN = 13;
    static final byte KEY_LEFT = 14;
    static final byte KEY_RIGHT = 15;
    static final byte KEY_FIRE = 16;
    static final byte KEY_SOFT_LEFT = 17;
    static final byte KEY_SOFT_RIGHT = 18;
    /**
     * One slot per code from ACTION_CODE_0 (0) to KEY_SOFT_RIGHT (18), so 19 entries; adding a
     * code past 18 needs a longer array.
     */
    static byte[] keyStates = {0x0, 0x0, 0x0, 0x0, 0x0,
        0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
    /**
     * Indexed like keyStates; -1 means no mapping, other entries hold an action code, e.g. index 2
     * maps to KEY_UP.
     */
    static byte[] keyMap = {-1, -1, KEY_UP, -1, KEY_LEFT, KEY_FIRE,
        KEY_RIGHT, -1, KEY_DOWN, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static final boolean DEBUG_FLAG = false;
    byte[][] tileData = null;
    static final boolean OPTIONAL_FLAG = false;
    /**
     * Paths carry no extension; SoundPlayer.loadSounds appends ".nokia", and a path's position
     * here becomes its play index, 0 to 4.
     */
    public static final String[] SOUND_PATHS = {"/snd/01", "/snd/02", "/snd/03", "/snd/05", "/snd/06"};
    static final short LEVEL_0 = 0;
    static final short LEVEL_1 = 1;
    /**
     * LEVEL_1, LEVEL_1_SECOND, LEVEL_1_THIRD, LEVEL_1_FOURTH and LEVEL_1_FIFTH all equal 1, and
     * the LEVEL_2 variants all equal 2, so comparing values cannot tell these names apart.
     */
    static final short LEVEL_1_SECOND = 1;
    static final short LEVEL_1_THIRD = 1;
    static final short LEVEL_3 = 3;
    static final short LEVEL_4 = 4;
    static final short LEVEL_2 = 2;
    static final short LEVEL_2_SECOND = 2;
    static final short LEVEL_2_THIRD = 2;
    static final short LEVEL_1_FOURTH = 1;
    static final short LEVEL_1_FIFTH = 1;
    static final short NO_VALUE = -1;
    static final int MAX_COUNT = 3;
    static final boolean RESERVED_FLAG = false;

    public GameBase(MIDlet midlet) {
        super(midlet);

        // Runs after the base constructor has stored the MIDlet.
        soundPlayer = new SoundPlayer();
    }

}
