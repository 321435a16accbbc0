package unnamed;

import javax.microedition.lcdui.Image;

/** Sprite data: frames cut from images, grouped into actions. */
public class Animation {
    static class Box { int x, y, width, height; }
    static class Frame { Box bounds = new Box(), hitBox = new Box(), bodyBox = new Box(); }
    static class Action { short frameCount; short[] frameIds; }
    Image[] images;
    Frame[] frames;
    Action[] actions;
    int width, height, baseY;
    static Animation load(String path, String[] imageNames, String[] palettes) { return new Animation(); }
}
