/*
 * A static field holds the one MIDlet so other classes can reach it. The first start gives the
 * canvas the screen and its own thread, and quit runs destroyApp before notifyDestroyed ends the
 * MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that hosts the game. Its first start creates the GameCanvas, shows it and runs the
 * canvas's game loop on a thread of its own.
 */
public class AppHost extends MIDlet {
    private static AppHost instance;
    private GameCanvas canvas;

    public AppHost() {
        // getInstance returns null until the platform has built this MIDlet.
        instance = this;
    }

    public static AppHost getInstance() {
        return instance;
    }

    protected void startApp() {
        // A start after pauseApp finds the canvas already running, so no second loop is started.
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
