/*
 * A full-screen canvas that runs the game loop on its own thread. showNotify starts a thread whose
 * run calls onInit the first time and onResume on later starts, then calls update once per frame
 * until hideNotify clears running. Subclasses supply these hooks, render (reached through paint)
 * and update. The busy flag marks a live loop thread: hideNotify waits for it before calling
 * onPause, and requestExit and the end of run share a lock so shutdown (onCleanup, engine release,
 * notifyDestroyed) runs after the loop stops, or at once when no loop is running.
 */
package app.game.engine;

import app.game.GameEngine;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvasBase extends FullCanvas implements Runnable {

  public static final String VENDOR_NOKIA = "NOKIA";
  public static final String PLATFORM_SERIES60 = "SERIES60";
  public static final String NOKIA_EXTENSION = ".nokia";

  public static final int KEY_SOFT_RIGHT = -7;
  public static final int KEY_SOFT_LEFT = -6;
  public static final int KEY_SEND = -10;
  public static final int KEY_END = -11;

  public static final int SCREEN_WIDTH = 176;
  public static final int SCREEN_HEIGHT = 208;

  private static final int MIN_SLEEP_MS = 25;
  public static final boolean FLAG_FIRST = false;
  public static final boolean FLAG_SECOND = true;
  public static final boolean FLAG_THIRD = true;
  public static final boolean FLAG_FOURTH = false;
    
  public static boolean vibrationEnabled = true;

  private MIDlet midlet;
  private GameEngine engine;
  private boolean running;
  private boolean busy = false;
  private boolean initialized = false;
  private boolean exitRequested = false;
  private int frameTimeMs = 100;

  public abstract void onInit();

  public abstract void onPause();

  public abstract void onResume();

  public abstract void onCleanup();

  public abstract void render(Graphics g);

  public abstract void update();

  public void onMessage(String callback) {
  }

  public void onNotice(String text) {
  }

  public GameCanvasBase(MIDlet midlet) {
    this.midlet = midlet;
  }

  public void vibrate(int duration) {
    // With vibration disabled both starting and stopping are skipped; a positive duration vibrates
    // at intensity 100 for that many milliseconds, and zero or less stops it.
    if(!vibrationEnabled) return;
    try {
      if (duration > 0) DeviceControl.startVibra(100, duration);
      else DeviceControl.stopVibra();
    } catch (Exception e) {
    }
  }

  public void setFlashLevel(int value) {
    // Negative levels are clamped to 0 before being passed on.
    if (value < 0) value = 0;
    DeviceControl.flashLights(value);
  }

  public MIDlet getMidlet() {
    return midlet;
  }

  public void exit() {
    requestExit();
  }

  public Display getDisplay() {
    return Display.getDisplay(midlet);
  }

  public GameEngine getEngine() {
    // Created on first use; if creation throws, null is returned and the next call tries again.
    if (engine == null) try {
      engine = GameEngine.create(midlet);
    } catch (Exception ignored) {
    }
    return engine;
  }

  public void repaintNow() {
    repaint();
    // serviceRepaints blocks until the queued paint has run, so render has finished when this
    // returns.
    serviceRepaints();
  }

  public void setFrameTimeMs(int timeMs) {
    frameTimeMs = timeMs;
  }

  private void shutdown() {
    onCleanup();
    try {
      // A failing release is ignored so that notifyDestroyed is still reached.
      if (engine != null) engine.release(true);
    } catch (Exception ignored) {
    }
    midlet.notifyDestroyed();
  }

  public void paint(Graphics g) {
    render(g);
  }

  public void showNotify() {
    running = true;
    new Thread(this).start();
  }

  public void hideNotify() {
    running = false;
    // Polls every 25 ms until the loop thread finishes its frame and clears busy.
    try {
      while (busy) Thread.sleep(25);
    } catch (Exception ignored) {
    }
    // Skipped on exit, because shutdown follows and calls onCleanup instead.
    if (!exitRequested) onPause();
  }

  public void onShow() {
  }

  public void onSuspend() {
  }

  public void run() {
    busy = true;
    // The first start initialises; each later showNotify resumes on a fresh thread.
    if (!initialized) {
      onInit();
      initialized = true;
    } else {
      onResume();
    }

    while (running) {
      // The rest of the frame is slept, but never less than MIN_SLEEP_MS: with 100 ms frames, a
      // 30 ms update sleeps 70 ms and an 80 ms update sleeps 25.
      long deadline = System.currentTimeMillis() + frameTimeMs;
      update();
      long wait = deadline - System.currentTimeMillis();
      try {
        if (wait <= MIN_SLEEP_MS) Thread.sleep(MIN_SLEEP_MS);
        else Thread.sleep(wait);
      } catch (Exception ignored) {
      }
    }
    // Locked with requestExit, so that one of the two threads shuts down, once.
    synchronized (this) {
      busy = false;
      if (exitRequested) shutdown();
    }
  }

  public synchronized void requestExit() {
    exitRequested = true;
    // With a loop running, stopping it lets run perform the shutdown; otherwise the calling thread
    // shuts down now.
    if (busy) running = false;
    else shutdown();
  }

}
