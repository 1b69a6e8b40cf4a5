/*
 * Gives both test classes one shared game. start boots it once and freezes its loop, frames steps
 * it by hand, and tap, hold, play, place and menu press keys or set GameCanvas statics before
 * stepping. All of this state is static, so each test sees what earlier tests left behind.
 */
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
            // Waits up to 600 × 100 ms, about a minute, for state 1, the main menu; if it never
            // comes, start goes on anyway.
            for (int i = 0; i < 600 && GameCanvas.state != 1; i++) {
                Thread.sleep(100);
            }
            game = (GameCanvas) Display.getDisplay(AppHost.getInstance()).getCurrent();
            // The loop thread is the one whose stack is inside GameCanvas.run; if several match,
            // the last one seen is kept.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (stackHas(t, "run")) {
                    loop = t;
                }
            }
            // The loop sleeps in waitFrame until lastFrameTime plus the frame length, and sets
            // lastFrameTime again when it wakes. A far-off value written on and on for longer
            // than a frame is what the loop finds at its next sleep, and then sleeps on.
            do {
                for (long end = System.currentTimeMillis() + 250; System.currentTimeMillis() < end; ) {
                    // Half of Long.MAX_VALUE leaves room to add the frame length without
                    // overflowing.
                    GameCanvas.lastFrameTime = Long.MAX_VALUE / 2;
                }
                Thread.sleep(250);
            } while (GameCanvas.lastFrameTime != Long.MAX_VALUE / 2 || !stackHas(loop, "waitFrame"));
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
        // readKeys runs before update, and frameCounter goes up only after it, so update sees the
        // count of the frame it runs in.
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
     * and dialogs wait on this thread until the key is up. Frames run until the mode has taken
     * the press, which stamps lastTickStamp with that frame.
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
        // At most ten frames are run. The press counts as taken once lastTickStamp equals the
        // frame just run, which is frameCounter - 1 after frames has bumped it. If that never
        // happens, tap still returns after the release.
        for (int i = 0; i < 10; i++) {
            frames(1);
            if (GameCanvas.lastTickStamp == GameCanvas.frameCounter - 1) {
                break;
            }
        }
        hand.join();
    }

    static void select() throws Exception {
        tap(key(Canvas.FIRE));
    }

    /** Holds a key down for n frames of play. */
    static void hold(int keyCode, int n) {
        // The key stays down for all n frames and is released with no frame after it, unlike tap.
        game.keyPressed(keyCode);
        frames(n);
        game.keyReleased(keyCode);
    }

    /** Loads a stage through the stage-load mode, as the intro dialog's last line does. */
    static void play(int stage) {
        GameCanvas.stage = stage;
        GameCanvas.score = 0;
        game.lives = 2;
        GameCanvas.state = 6;
        frames(12);
    }

    /** Puts the player on the floor below the given tile, standing and facing right. */
    static void place(int col, int row) {
        // Tiles are 16 pixels: col 4 gives x 72, the tile's middle, and row 20 gives y (20 + 1) ×
        // 16 − 15 = 321, the floor line job06 checks.
        GameCanvas.actorX[0] = col * 16 + 8;
        GameCanvas.actorY[0] = (row + 1) * 16 - 15;
        GameCanvas.actorState[0] = 3;
        GameCanvas.actorVelX[0] = 0;
        GameCanvas.actorVelY[0] = 0;
    }

    static void menu(int row) {
        game.initScreen();
        GameCanvas.state = 1;
        GameCanvas.menuIndex = row;
    }
}
