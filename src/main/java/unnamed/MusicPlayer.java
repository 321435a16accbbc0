package unnamed;

import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one MIDI resource through MMAPI. A null path plays nothing. Any failure (no sound device,
 * missing file) is logged and the game goes on silent.
 */
public class MusicPlayer {
    String path;
    /** -1 loops for ever, 1 plays once. */
    int loopCount;
    Player player;

    public MusicPlayer(String path, int loopCount) {
        this.path = path;
        this.loopCount = loopCount;
    }

    /** Starts the track, creating the player on first use. */
    public void play() {
        if (path == null) {
            return;
        }
        try {
            if (player == null) {
                // Without a leading '/', the path is resolved relative to this class's package.
                InputStream in = getClass().getResourceAsStream(path);
                if (in == null) {
                    System.out.println("no music " + path);
                    return;
                }
                player = Manager.createPlayer(in, "audio/midi");
                // The player is realized and its loop count set before it first starts. prefetch
                // then lets start() begin with less delay.
                player.realize();
                player.setLoopCount(loopCount);
                player.prefetch();
            }
            // Later calls reuse the player, so after reset() it plays from the start and after
            // stop() a new player is made.
            player.start();
        } catch (Exception e) {
            Draw.logError(e);
        }
    }

    /** Stops the track and frees the player. */
    public void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
            Draw.logError(e);
        }
        // Runs even if stop() threw, so the player is always closed and dropped.
        player.close();
        player = null;
    }

    /** Stops the track and winds it back to the start; play() then starts it from the top. */
    public void reset() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.setMediaTime(0);
        } catch (Exception e) {
            Draw.logError(e);
        }
    }
}
