import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One short test for each job in shared/JOBS.md, in its order; exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends GameHarness {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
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

    @Test
    public void job01StartLoadsTextDataAndArtToTheMainMenu() {
        assertEquals(1, GameCanvas.state);
        assertEquals("Stage clear!", GameCanvas.text.get("game.clear"));
        assertEquals(2, GameCanvas.maxStage);
        assertNotNull(GameCanvas.fontImage);
        assertNotNull(GameCanvas.spriteImages[18]);
        assertNotNull(GameCanvas.uiImages[6]);
        assertNotNull(game.sounds[4]);
        assertTrue(GameCanvas.loadProgress >= 160);
    }

    @Test
    public void job02MainMenuWrapsAndTogglesSound() throws Exception {
        menu(0);
        tap(key(Canvas.UP));
        assertEquals(4, GameCanvas.menuIndex);
        tap(key(Canvas.DOWN));
        tap(key(Canvas.DOWN));
        assertEquals(1, GameCanvas.menuIndex);
        select();
        assertFalse(game.soundOn);
        select();
        assertTrue(game.soundOn);
    }

    @Test
    public void job03InstructionsScrollAndGoBack() throws Exception {
        menu(3);
        select();
        assertEquals(3, GameCanvas.state);
        tap(key(Canvas.DOWN));
        tap(key(Canvas.DOWN));
        tap(key(Canvas.UP));
        assertEquals(1, GameCanvas.dialogScroll);
        tap(Canvas.KEY_NUM1);
        assertEquals(1, GameCanvas.state);
    }

    @Test
    public void job04HighScoreTableShowsBothHalvesAndGoesBack() throws Exception {
        menu(2);
        select();
        assertEquals(2, GameCanvas.state);
        game.drawScreen();
        GameCanvas.frameCounter = 30;
        game.drawScreen();
        tap(Canvas.KEY_NUM1);
        assertEquals(1, GameCanvas.state);
    }

    @Test
    public void job05NewGamePlaysTheIntroAndLoadsTheStage() throws Exception {
        GameCanvas.stage = 0;
        menu(0);
        select();
        assertEquals(5, GameCanvas.state);
        frames(1);
        assertEquals(7, GameCanvas.state);
        for (int i = 0; i < 4; i++) {
            assertEquals(i, GameCanvas.introLineIndex);
            tap(Canvas.KEY_NUM1);
        }
        assertEquals(6, GameCanvas.state);
        frames(1);
        assertEquals(50, GameCanvas.state);
        assertEquals(48, GameCanvas.mapTilesX);
        assertNotNull(GameCanvas.charSprites[5][0]);
        assertEquals(3, GameCanvas.enemyData.length / 6);
    }

    @Test
    public void job06PlayWalkJumpClimbCrawlAndFallToDeath() throws Exception {
        play(0);
        assertEquals(321, GameCanvas.actorY[0]);
        hold(key(Canvas.RIGHT), 30);
        assertTrue(GameCanvas.actorX[0] > 32 + 80);
        assertTrue(GameCanvas.camX < 0);

        hold(key(Canvas.UP), 1);
        assertEquals(11, GameCanvas.actorState[0]);
        frames(20);
        assertEquals(321, GameCanvas.actorY[0]);

        place(43, 20);
        hold(key(Canvas.UP), 20);
        assertTrue(GameCanvas.actorY[0] < 321 - 50);
        assertTrue(GameCanvas.actorState[0] == 19 || GameCanvas.actorState[0] == 20);

        place(23, 20);
        hold(key(Canvas.DOWN), 3);
        assertEquals(9, GameCanvas.actorState[0]);
        int x = GameCanvas.actorX[0];
        hold(key(Canvas.RIGHT), 6);
        assertEquals(x + 6, GameCanvas.actorX[0]);
        assertEquals(9, GameCanvas.actorState[0]);

        game.drawScreen();
        GameCanvas.stats[5] = 26;
        GameCanvas.frameCounter = 2400;
        GameCanvas.blinkCounter = 0;
        frames(1);
        assertEquals(25, GameCanvas.stats[5]);
        assertEquals(1, GameCanvas.blinkCounter);

        place(31, 6);
        GameCanvas.actorState[0] = 4;
        game.keyPressed(key(Canvas.LEFT));
        boolean deadly = false;
        for (int i = 0; i < 80 && GameCanvas.stats[10] == 2; i++) {
            frames(1);
            deadly |= GameCanvas.actorState[0] == 2;
        }
        game.keyReleased(key(Canvas.LEFT));
        assertTrue(deadly);
        assertEquals(1, GameCanvas.stats[10]);
    }
}
