/*
 * Starts the game by showing a GameMain canvas, runs a launch-count trial check in startApp at
 * most once per loaded class, and forwards pause and destroy to the canvas.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {

    private static boolean trialStarted = false;

    /**
     * Built during field initialisation, before the constructor body, so it exists when the
     * constructor makes it current.
     */
    GameMain canvas = new GameMain(this);

    protected void startApp() throws MIDletStateChangeException {
        if (!trialStarted) {
            // On expiry it returns without setting trialStarted, so the next startApp checks again
            // and onStart is not reached.
            if (TrialOnLaunches.expirationOnLaunches(this)) {
                return;
            }
            trialStarted = true;
            TrialOnLaunches.setIsCheckedExpiration();            
        }
        onStart();
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        canvas.requestExit();
    }

    protected void pauseApp() {
        canvas.onSuspend();
    }

    protected void onStart() throws MIDletStateChangeException {
    }

    public GameMidlet() {
        Display.getDisplay(this).setCurrent(canvas);
    }

}
