import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless device as AppHost sets it going (Headless keeps the
 * record store in memory), waits for the main menu, then parks the game loop in its frame sleep
 * so that a test runs the frames itself, one update() at a time.
 */
public class GameHarness {
    static GameCanvas game;
    static Thread loop;

    static GameCanvas start() throws Exception {
        if (game == null) {
            Headless.main(new String[]{"--appclassloader", "system", "AppHost"});
            for (int i = 0; i < 600 && GameCanvas.state != 1; i++) {
                Thread.sleep(100);
            }
            game = (GameCanvas) Display.getDisplay(AppHost.getInstance()).getCurrent();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (stackHas(t, "run")) {
                    loop = t;
                }
            }
            // The loop sleeps in waitFrame until lastFrameTime + frame length, so a far-off
            // lastFrameTime keeps it there.
            GameCanvas.lastFrameTime = Long.MAX_VALUE / 2;
            while (!stackHas(loop, "waitFrame") || loop.getState() != Thread.State.TIMED_WAITING) {
                Thread.sleep(10);
            }
        }
        return game;
    }

    private static boolean stackHas(Thread t, String method) {
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    /** One pass of the game loop's body: keys are sampled, then the mode is updated. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameCanvas.keyState = game.readKeys();
            game.update();
            GameCanvas.frameCounter++;
        }
    }

    static int key(int gameAction) {
        return game.getKeyCode(gameAction);
    }

    /**
     * Presses a key and lets another thread release it a little later, as a hand would: menus
     * and dialogs wait on this thread until the key is up. Frames run until the game has taken
     * the press.
     */
    static void tap(final int keyCode) throws Exception {
        game.keyPressed(keyCode);
        Thread hand = new Thread() {
            public void run() {
                try {
                    Thread.sleep(150);
                } catch (InterruptedException ex) {
                }
                game.keyReleased(keyCode);
            }
        };
        hand.start();
        for (int i = 0; i < 20 && GameCanvas.keyBits != 0; i++) {
            frames(1);
        }
        hand.join();
    }

    static void select() throws Exception {
        tap(key(Canvas.FIRE));
    }

    /** Holds a key down for n frames of play. */
    static void hold(int keyCode, int n) {
        game.keyPressed(keyCode);
        frames(n);
        game.keyReleased(keyCode);
    }
}
