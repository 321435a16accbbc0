package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.dobetter.client.GameMidlet;

/**
 * Runs GameMidlet in MicroEmulator with no display (what org.microemu.app.Headless does), record
 * store in memory, MIDlet classes from the test's own class loader. One boot per JVM (surefire forks
 * a JVM per test class). Keys go in as the device sends them (raw codes) through the Display.
 */
final class Emulator {
    /**
     * These are MicroEmulator's raw key codes, which are negative, as the device sends them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LSOFT = -6, RSOFT = -7;
    static GameMidlet midlet;
    static GameCanvas canvas;
    /** What the game and the emulator wrote to System.err since the last takeErrors(). */
    static final ByteArrayOutputStream err = new ByteArrayOutputStream();

    private Emulator() {
    }

    /** Starts the MIDlet (startApp) and waits until its canvas is shown. */
    static void boot() {
        // The game's debug prints and the emulator's MIDI warnings go to target/emulator.log.
        try {
            // Opened in append mode, so each test class's JVM adds to the same log.
            final OutputStream log = new FileOutputStream("target/emulator.log", true);
            System.setOut(new PrintStream(log, true));
            // Every byte goes both to the log and to the buffer. The buffer is locked because the
            // game threads write to it while the test thread reads it.
            System.setErr(new PrintStream(new OutputStream() {
                public void write(int b) throws IOException {
                    log.write(b);
                    synchronized (err) {
                        err.write(b);
                    }
                }
            }, true));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        final NoUiDisplayComponent screen = new NoUiDisplayComponent();
        EmulatorContext context = new EmulatorContext() {
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return GameMidlet.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        // "memory" means no saved game carries over between boots. "system" loads the game from
        // the test classpath, and the screen is 240 x 320.
        common.initParams(new Vector<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "--quiet", GameMidlet.class.getName(),
                "--propertiesjad", "src/main/jad/rpg.jad")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        // initMIDlet can return before startApp has made the canvas current, so this polls.
        waitFor("canvas shown", () -> display().getCurrent() == canvas);
    }

    /** Boots and goes through logo and sound prompt (sound left off) to the title. */
    static void bootToTitle() {
        boot();
        // Right soft answers the sound prompt with the sound off.
        waitState(33);
        key(RSOFT);
        waitState(1);
    }

    /** From the title: new game, intro and story skipped, the village's greeting read; the player is free. */
    static void newGame() {
        // SELECT on any other title entry would not start a new game.
        if (canvas.menuIndex != 0) {
            throw new AssertionError("title cursor not on new game");
        }
        key(SELECT);
        waitState(25);
        key(RSOFT);
        waitState(24);
        key(RSOFT);
        waitState(10);
        // Each SELECT moves the greeting on, until the state leaves 10.
        while (GameCanvas.state == 10) {
            key(SELECT);
        }
        waitFor("player free in the village", () -> GameState.mode == 5 && GameCanvas.state == 18);
    }

    /**
     * The exceptions printed since the last call (stack traces of the game loop, paint and
     * Draw.logError), without the emulator's MIDI warnings (no sound device here).
     */
    static String takeErrors() {
        String text;
        synchronized (err) {
            text = err.toString();
            err.reset();
        }
        StringBuilder out = new StringBuilder();
        boolean keep = false;
        for (String line : text.split("\n")) {
            if (!line.startsWith("\t") && !line.startsWith("Caused by")) {
                // Only header lines decide. Indented lines and "Caused by" lines keep the decision
                // of the trace they belong to, so MIDI warnings are dropped together with their
                // stack lines.
                keep = (line.contains("Exception") || line.contains("Error")) && !line.contains("MidiUnavailable");
            }
            if (keep) {
                out.append(line).append('\n');
            }
        }
        return out.toString();
    }

    static Display display() {
        return Display.getDisplay(midlet);
    }

    static Displayable current() {
        idle();
        return display().getCurrent();
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until MicroEmulator's event thread has run what was queued so far. */
    static void idle() {
        // Two rounds, because work queued while the first callback ran is waited for by the
        // second.
        for (int i = 0; i < 2; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            display().callSerially(latch::countDown);
            try {
                if (!latch.await(10, TimeUnit.SECONDS)) {
                    throw new AssertionError("event thread stuck");
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * One press and release. The release waits until the game loop has used the press (or 300 ms
     * for a key the screen ignores), then until the loop has applied the release.
     */
    static void key(int code) {
        access().keyPressed(code);
        idle();
        long end = System.currentTimeMillis() + 300;
        // The game loop clears pressed[] once it has used the press. The 300 ms cap covers keys
        // the current screen never reads.
        while (System.currentTimeMillis() < end && KeyInput.pressed[KeyInput.indicesOf(code)[0]]) {
            sleep(5);
        }
        release(code);
    }

    /** Holds a key down for ms milliseconds (walking). */
    static void hold(int code, int ms) {
        access().keyPressed(code);
        // Does not wait for the press to be used; ms alone sets how far the player walks.
        sleep(ms);
        release(code);
    }

    /** Releases the key, then waits for the end of the frame that applied the release (its sleep). */
    static void release(int code) {
        access().keyReleased(code);
        idle();
        waitFor("the frame after the key", () -> {
            // A loop in TIMED_WAITING is sleeping between frames, so the frame has ended.
            // TERMINATED covers a loop that has stopped.
            Thread.State loop = canvas.gameThread.getState();
            return !GameCanvas.keyPending && (loop == Thread.State.TIMED_WAITING || loop == Thread.State.TERMINATED);
        });
    }

    static void waitState(int state) {
        waitFor("state " + state, () -> GameCanvas.state == state);
    }

    /** Polls the condition, changed by the game loop, for up to 20 s. */
    static void waitFor(String what, BooleanSupplier condition) {
        // After 20 s the failure names the awaited condition and the current state.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.state + ")");
            }
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
