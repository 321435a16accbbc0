package com.dobetter.client;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet: creates the one game canvas and shows it. The canvas runs the game on its own
 * thread, pauses itself in hideNotify (also called from pauseApp), and calls shutdown() when its
 * loop ends (exit from the title screen).
 */
public class GameMidlet extends MIDlet {
    /**
     * Set by the constructor so the static helpers can reach the MIDlet; it stays null until the
     * platform has built it.
     */
    public static GameMidlet instance;
    /** The one canvas, made on the first startApp. */
    public GameCanvas canvas;
    boolean destroyed;

    public GameMidlet() {
        instance = this;
    }

    /** An application property (JAD attribute), e.g. SendNo, smsCMD, URL; null if unset. */
    public static String readParam(String key) {
        // Before the MIDlet exists, every property reads as unset.
        return instance == null ? null : instance.getAppProperty(key);
    }

    /** Ends the MIDlet. A second call does nothing. */
    public static void shutdown() {
        GameMidlet midlet = instance;
        if (midlet == null) {
            return;
        }
        // Locks on the MIDlet so two threads calling at once cannot both get past the flag and run
        // destroyApp and notifyDestroyed twice.
        synchronized (midlet) {
            if (midlet.destroyed) {
                return;
            }
            midlet.destroyed = true;
        }
        // destroyApp runs first because the platform does not call it after notifyDestroyed, so
        // the music is stopped here.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /** Ends the MIDlet; the same as shutdown(), and harmless after it. */
    public static void quit() {
        shutdown();
    }

    /** Makes d the current screen. */
    public void show(Displayable d) {
        Display.getDisplay(this).setCurrent(d);
    }

    protected void startApp() {
        // startApp runs again on every resume; the null check keeps the one canvas and its thread
        // instead of making another.
        if (canvas == null) {
            canvas = new GameCanvas();
            show(canvas);
        }
    }

    /** The host pauses the MIDlet (window minimised): the canvas's own pause, state 126, music stopped. */
    protected void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
        // Also set when the platform itself destroys the MIDlet, so a later shutdown() returns at
        // once.
        destroyed = true;
        if (GameCanvas.mediaPlayer != null) {
            GameCanvas.mediaPlayer.stop();
            GameCanvas.mediaPlayer = null;
        }
    }
}
