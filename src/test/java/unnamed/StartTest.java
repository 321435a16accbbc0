/*
 * Walks one boot through start-up: the logo in state 0, the sound prompt in state 33 with sound
 * off, then the title menu in state 1. The tests run by name and share that boot, each starting at
 * the menu index the previous one left (1, then 5). The last test exits the MIDlet, so nothing can
 * run after it on this boot.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start-up to the title, help and about, exit. In this order, on one boot. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void start() {
        boot();
    }

    @After
    public void noErrors() {
        assertEquals("", takeErrors());
    }

    @Test
    public void t1_logoSoundPromptThenTitle() {
        assertEquals("logo first", 0, GameCanvas.state);
        assertNotNull(canvas.logoImage);
        // Blocks until the logo gives way to the sound prompt.
        waitState(33);
        assertEquals("声音：关", canvas.soundMenu.items[0]);
        key(RSOFT);
        waitState(1);
        assertEquals(0, canvas.menuIndex);
        // Index 0 wraps to the last entry, 6.
        key(LEFT);
        assertEquals("left wraps to exit", 6, canvas.menuIndex);
        key(RIGHT);
        key(RIGHT);
        assertEquals(1, canvas.menuIndex);
        // Entry 2 is passed over both ways: RIGHT goes from 1 to 3, and LEFT from 3 back to 1.
        key(RIGHT);
        assertEquals("entry 2 is skipped", 3, canvas.menuIndex);
        key(LEFT);
        assertEquals(1, canvas.menuIndex);
    }

    @Test
    public void t2_helpAndAboutScrollAndGoBack() {
        key(RIGHT);
        key(RIGHT);
        assertEquals(4, canvas.menuIndex);
        key(SELECT);
        assertEquals(3, GameCanvas.state);
        assertTrue(String.join("", canvas.scrollLines).contains("操作方法"));
        // The help text scrolls by itself, and scrollLine ends below zero once the end is shown.
        waitFor("auto-scroll to end", () -> canvas.textFinished);
        int line = canvas.scrollLine;
        assertTrue(line < 0);
        hold(UP, 300);
        assertTrue("up scrolls back", canvas.scrollLine > line);
        key(RSOFT);
        assertEquals(1, GameCanvas.state);
        // Index 5 opens the about text in the same state 3.
        key(RIGHT);
        key(SELECT);
        assertEquals(3, GameCanvas.state);
        assertTrue(String.join("", canvas.scrollLines).contains("关于"));
        key(RSOFT);
        assertEquals(1, GameCanvas.state);
    }

    @Test
    public void t3_exitAsksThenEndsTheMidlet() throws Exception {
        key(RIGHT);
        assertEquals(6, canvas.menuIndex);
        // Exit first asks in state 34. LSOFT answers no and keeps index 6, so SELECT asks again.
        key(SELECT);
        assertEquals(34, GameCanvas.state);
        key(LSOFT); // 否
        assertEquals(1, GameCanvas.state);
        key(SELECT);
        assertEquals(34, GameCanvas.state);
        access().keyPressed(RSOFT); // 是 (no release: the MIDlet is gone by then)
        // After the yes answer the game thread must end within five seconds, and the MIDlet must
        // have lost its context.
        canvas.gameThread.join(5000);
        assertFalse(canvas.gameThread.isAlive());
        assertNull("MIDlet destroyed", MIDletBridge.getMIDletContext(midlet));
    }
}
