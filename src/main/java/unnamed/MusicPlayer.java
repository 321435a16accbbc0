package unnamed;

/** Plays one MIDI resource through MMAPI. */
public class MusicPlayer {
    public MusicPlayer(String path, int loopCount) {}
    public void play() {}
    public void stop() {}
    public void reset() {}
}
