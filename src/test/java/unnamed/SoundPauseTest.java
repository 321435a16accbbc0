/*
 * Checks the sound setting and pause handling on one boot shared by both tests, which run by name
 * so t1 comes first. The setting starts off, RIGHT switches it on or off, LEFT leaves off
 * unchanged, and a music player exists only while sound is on. t2 starts where t1 ends, in state 7
 * with sound on. After each test the emulator's collected errors must be empty.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The sound setting at the prompt, on the title and in the game; pause and resume. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundPauseTest {
    static final String ON = "声音：开", OFF = "声音：关";

    @BeforeClass
    public static void start() {
        boot();
        // Both tests expect to begin at the sound prompt shown after start-up, state 33.
        waitState(33);
    }

    @After
    public void noErrors() {
        assertEquals("", takeErrors());
    }

    @Test
    public void t1_soundOnAndOff() {
        assertEquals(OFF, canvas.soundMenu.items[0]);
        assertNull(GameCanvas.mediaPlayer);
        key(LEFT);
        assertEquals("left on off stays off", OFF, canvas.soundMenu.items[0]);
        key(RIGHT);
        assertEquals(ON, canvas.soundMenu.items[0]);
        assertPlaying();
        // Leaving the prompt for the title (state 1) keeps the music playing.
        key(RSOFT);
        assertEquals(1, GameCanvas.state);
        assertPlaying();
        // Two RIGHT presses take the title from entry 0 to entry 3, since entry 2 is skipped (see
        // StartTest).
        key(RIGHT);
        key(RIGHT);
        key(SELECT); // the title's sound setting
        assertEquals(33, GameCanvas.state);
        assertEquals(ON, canvas.soundMenu.items[0]);
        key(RIGHT);
        assertEquals(OFF, canvas.soundMenu.items[0]);
        assertNull("stopped", GameCanvas.mediaPlayer);
        key(RSOFT);
        assertEquals(1, GameCanvas.state);
        // Two LEFT presses go back to entry 0, so newGame starts a game with sound still off and
        // no player.
        key(LEFT);
        key(LEFT);
        newGame();
        assertNull(GameCanvas.mediaPlayer);
        key(LSOFT);
        key(SELECT);
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(SELECT); // the menu's sound setting
        assertEquals(33, GameCanvas.state);
        key(RIGHT);
        // soundSetting 1 goes with the ON label.
        assertEquals(1, GameCanvas.soundSetting);
        assertPlaying();
        // RSOFT returns to the screen that opened the setting: state 7 here, state 1 from the
        // title.
        key(RSOFT);
        assertEquals("back to the menu", 7, GameCanvas.state);
    }

    @Test
    public void t2_pauseAndResume() throws Exception {
        // Pausing moves the game to state 126 and drops the player.
        MIDletBridge.getMIDletAccess().pauseApp(); // the host minimised
        assertEquals(126, GameCanvas.state);
        assertNull("music stops", GameCanvas.mediaPlayer);
        // startApp shows the canvas again but stays in state 126, and the music comes back only on
        // RSOFT, because sound is still on from t1.
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(canvas, current());
        key(SELECT);
        assertEquals("only back resumes", 126, GameCanvas.state);
        key(RSOFT);
        assertEquals(7, GameCanvas.state);
        assertPlaying();
    }

    /**
     * Throws NullPointerException rather than an assertion message when no player exists.
     */
    static void assertPlaying() {
        assertEquals("/kaishi.mid", GameCanvas.mediaPlayer.path);
        assertEquals(Player.STARTED, GameCanvas.mediaPlayer.player.getState());
    }
}
