package com.dobetter.client;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    public static String readParam(String key) { return instance == null ? null : instance.getAppProperty(key); }
    public static void shutdown() {}
    public static void quit() {}
    public void show(Displayable d) {}
    protected void startApp() {}
    protected void pauseApp() {}
    protected void destroyApp(boolean unconditional) {}
}
