/*
 * Plays each job as a player would, pressing keys and stepping frames through the harness, then
 * checks GameCanvas state. All tests share one running game, and NAME_ASCENDING runs them by name,
 * so job01 sees the state just after start and each later test first sets what it needs. The exit
 * test, named lastJob15, sorts after every jobNN.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One short test for each job in shared/JOBS.md, in its order; exit (job 15) ends the MIDlet, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends GameHarness {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void job01StartLoadsTextDataAndArtToTheMainMenu() {
        // One sample of each table is checked for being loaded, and the load progress must have
        // passed 160.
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
        // Up from row 0 wraps to row 4, the last of five rows; two downs from row 4 wrap through 0
        // to 1.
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
        // Row 3 opens the instructions (state 3). Down, down, up leaves the scroll at 1, and key 1
        // goes back to the menu.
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
        // With stage 0, New game goes straight to state 5; with stage 1 it opens the continue
        // menu, as job12 shows.
        GameCanvas.stage = 0;
        menu(0);
        select();
        assertEquals(5, GameCanvas.state);
        frames(1);
        assertEquals(7, GameCanvas.state);
        // The intro has four lines, and each key 1 moves to the next. After the fourth, the game
        // goes to stage load (state 6).
        for (int i = 0; i < 4; i++) {
            assertEquals(i, GameCanvas.introLineIndex);
            tap(Canvas.KEY_NUM1);
        }
        assertEquals(6, GameCanvas.state);
        frames(1);
        // One frame of loading gives play (state 50), a map 48 tiles wide and three enemies of six
        // values each.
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
        // Thirty frames to the right take the player more than 80 pixels past x 32, and camX turns
        // negative as the view scrolls.
        assertTrue(GameCanvas.actorX[0] > 32 + 80);
        assertTrue(GameCanvas.camX < 0);

        hold(key(Canvas.UP), 1);
        assertEquals(11, GameCanvas.actorState[0]);
        frames(20);
        assertEquals(321, GameCanvas.actorY[0]);

        // At column 43, holding up climbs above row 7 and ends in state 19 or 20. Holding down
        // returns to the floor, and stats[10] staying 2 shows no life was lost.
        place(43, 20);
        hold(key(Canvas.UP), 90);
        assertTrue(GameCanvas.actorY[0] < 7 * 16);
        assertTrue(GameCanvas.actorState[0] == 19 || GameCanvas.actorState[0] == 20);
        hold(key(Canvas.DOWN), 90);
        assertEquals(321, GameCanvas.actorY[0]);
        assertEquals(2, GameCanvas.stats[10]);

        // Down at column 23 starts a crawl (state 9). Right then moves one pixel a frame, six in
        // six frames, and the crawl goes on.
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

        // Walking left off row 6 at column 31 passes through state 2 and costs a life, stats[10]
        // going from 2 to 1. The loop stops at that change or after 80 frames.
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

    @Test
    public void job07FightShootKillKnockBackAndEnemyFire() throws Exception {
        play(0);
        place(25, 20);
        GameCanvas.stats[2] = 5;
        hold(key(Canvas.FIRE), 60);
        // Sixty frames of fire spend stats[1] below 10, kill enemy 1 (state 21) and score 15. The
        // shield of 5 set first takes hits meanwhile.
        assertTrue(GameCanvas.stats[1] < 10);
        assertEquals(21, GameCanvas.actorState[1]);
        assertEquals(15, GameCanvas.score);

        place(34, 20);
        // Standing one pixel right of enemy 2 gets the player hit: state 18, a push of 7 a frame,
        // and health 30 falls to 28 with no shield left.
        GameCanvas.actorX[0] = GameCanvas.actorX[2] + 1;
        GameCanvas.actorState[0] = 4;
        GameCanvas.stats[0] = 30;
        GameCanvas.stats[2] = 0;
        frames(1);
        assertEquals(18, GameCanvas.actorState[0]);
        assertEquals(7, GameCanvas.actorVelX[0]);
        assertEquals(28, GameCanvas.stats[0]);

        boolean enemyShot = false;
        for (int i = 0; i < 60 && !enemyShot; i++) {
            frames(1);
            for (int n = 0; n < GameCanvas.projectiles.size(); n++) {
                enemyShot |= ((short[]) GameCanvas.projectiles.elementAt(n))[0] == 2;
            }
        }
        assertTrue(enemyShot);

        place(4, 20);
        GameCanvas.stats[1] = 0;
        GameCanvas.projectiles.removeAllElements();
        // Moving frameCounter on by 20 gets past any wait between shots; with stats[1] at 0, key 5
        // then makes no projectile.
        GameCanvas.frameCounter += 20;
        hold(Canvas.KEY_NUM5, 1);
        assertEquals(0, GameCanvas.projectiles.size());
    }

    @Test
    public void job08ItemsKeysHintWarpAndExitRules() throws Exception {
        play(0);
        place(4, 20);
        GameCanvas.stats[0] = 3;
        frames(1);
        assertEquals(13, GameCanvas.stats[0]);
        assertEquals(10, GameCanvas.score);
        place(38, 20);
        // The fourth value of the first two enemy records is zeroed and actors 1 and 2 are set
        // dead. At column 38, stats[6] then reaches 1 and 25 points are added.
        GameCanvas.enemyData[3] = GameCanvas.enemyData[9] = 0;
        GameCanvas.actorState[1] = GameCanvas.actorState[2] = 21;
        frames(1);
        assertEquals(1, GameCanvas.stats[6]);
        assertEquals(10 + 25, GameCanvas.score);

        place(15, 20);
        frames(1);
        assertEquals(-1, GameCanvas.triggers[0]);

        // At column 33 of row 6, up without stats[6] leaves the player past 30 × 16; with it, up
        // warps the player to x 272.
        place(33, 6);
        GameCanvas.stats[6] = 0;
        hold(key(Canvas.UP), 1);
        assertTrue(GameCanvas.actorX[0] > 30 * 16);
        place(33, 6);
        GameCanvas.stats[6] = 1;
        hold(key(Canvas.UP), 1);
        assertEquals(17 * 16, GameCanvas.actorX[0]);

        // The exit at column 2, row 4 keeps the player in play both without stats[7] and with it,
        // because the last enemy record's fourth value is still as loaded. job10 zeroes it to
        // pass.
        place(2, 4);
        frames(20);
        hold(key(Canvas.UP), 1);
        assertEquals(50, GameCanvas.state);
        GameCanvas.stats[7] = 1;
        place(2, 4);
        hold(key(Canvas.UP), 1);
        assertEquals(50, GameCanvas.state);
        assertEquals(0, GameCanvas.stage);
    }

    @Test
    public void job09DeathByHealthTimeAndKillAreaThenGameOver() throws Exception {
        play(0);
        GameCanvas.stats[0] = 0;
        frames(1);
        assertEquals(1, GameCanvas.stats[10]);
        assertEquals(GameCanvas.startX, GameCanvas.actorX[0]);

        GameCanvas.stats[5] = 0;
        frames(2);
        assertEquals(0, GameCanvas.stats[10]);

        // Column 18 of row 20 kills. With no lives left, the game reaches state 8 within 40
        // frames, and the stage stays 0.
        place(18, 20);
        for (int i = 0; i < 40 && GameCanvas.state == 50; i++) {
            frames(1);
        }
        assertEquals(8, GameCanvas.state);
        assertEquals(0, GameCanvas.stage);
    }

    @Test
    public void job10StageClearScoresAndTheLastStageCompletesTheGame() throws Exception {
        play(0);
        // With stats[7] set and the last enemy's fourth value zeroed, up at the exit clears stage
        // 0: stage 1, state 5, and the score gains three times the clock read one frame before.
        GameCanvas.score = 100;
        GameCanvas.stats[7] = 1;
        GameCanvas.enemyData[GameCanvas.enemyData.length - 3] = 0;
        place(2, 4);
        frames(1);
        int bonus = GameCanvas.stats[5] * 3;
        hold(key(Canvas.UP), 1);
        assertEquals(1, GameCanvas.stage);
        assertEquals(5, GameCanvas.state);
        assertEquals(100 + bonus, GameCanvas.score);

        GameCanvas.stage = 2;
        frames(1);
        assertEquals(7, GameCanvas.state);
        tap(Canvas.KEY_NUM1);
        tap(Canvas.KEY_NUM1);
        assertEquals(8, GameCanvas.state);
    }

    @Test
    public void job11PauseResumeHideAndSaveToTheMenu() throws Exception {
        play(1);
        hold(Canvas.KEY_NUM0, 1);
        assertEquals(51, GameCanvas.state);
        GameCanvas.menuIndex = 0;
        select();
        assertEquals(50, GameCanvas.state);
        game.hideNotify();
        assertEquals(51, GameCanvas.state);
        tap(key(Canvas.DOWN));
        select();
        assertEquals(1, GameCanvas.state);
        GameCanvas.stage = 0;
        game.loadSave();
        assertEquals(1, GameCanvas.stage);
    }

    @Test
    public void job12ContinueMenuContinuesStartsOverOrGoesBack() throws Exception {
        GameCanvas.stage = 1;
        menu(0);
        select();
        assertEquals(4, GameCanvas.state);
        select();
        assertEquals(5, GameCanvas.state);
        assertEquals(1, GameCanvas.stage);

        menu(0);
        select();
        tap(key(Canvas.DOWN));
        select();
        assertEquals(5, GameCanvas.state);
        assertEquals(0, GameCanvas.stage);

        GameCanvas.stage = 1;
        menu(0);
        select();
        tap(key(Canvas.UP));
        select();
        assertEquals(1, GameCanvas.state);
    }

    @Test
    public void job13NameEntryPutsTheScoreInTheTableAndSavesIt() throws Exception {
        // Score 150 at state 8 leads to name entry (state 9). From cell 0 the keys are select,
        // right, select, left, left, select: they enter A, then B, then wrap from 0 to cell 27,
        // whose select ends entry.
        GameCanvas.score = 150;
        GameCanvas.state = 8;
        frames(1);
        assertEquals(9, GameCanvas.state);
        GameCanvas.nameCursor = 0;
        select();
        tap(key(Canvas.RIGHT));
        select();
        tap(key(Canvas.LEFT));
        tap(key(Canvas.LEFT));
        select();
        assertEquals("AB", GameCanvas.nameEntry);
        assertEquals(1, GameCanvas.state);
        assertEquals("AB", game.nicks[9]);
        assertEquals("150", game.scores[9]);
        game.nicks[9] = "";
        game.loadSave();
        assertEquals("AB", game.nicks[9]);
    }

    @Test
    public void job14ProfileIsKeptForTheNextStart() {
        // Everything saved is overwritten and the tables are nulled, so loadSave must refill them
        // all. lives reads back as 1, the stats[10] that was saved.
        game.soundOn = false;
        GameCanvas.stage = 1;
        game.nicks[0] = "ZED";
        game.scores[0] = "1234";
        GameCanvas.stats[10] = 1;
        game.saveGame();
        GameCanvas.stats[10] = 2;
        game.lives = 2;
        game.soundOn = true;
        GameCanvas.stage = 0;
        game.nicks = null;
        game.scores = null;

        assertFalse(game.isSaveMissing());
        game.loadSave();
        assertFalse(game.soundOn);
        assertEquals(1, GameCanvas.stage);
        assertEquals("ZED", game.nicks[0]);
        assertEquals("1234", game.scores[0]);
        assertEquals(1, game.lives);
        assertEquals(1, GameCanvas.stats[10]);
    }

    @Test
    public void lastJob15ExitFromTheMenuSavesAndEndsTheMidlet() throws Exception {
        game.soundOn = true;
        GameCanvas.stage = 1;
        menu(4);
        select();
        assertNull(MIDletBridge.getMIDletContext(AppHost.getInstance()));
        game.soundOn = false;
        game.loadSave();
        assertTrue(game.soundOn);
    }

    @Test
    public void job16CheatSkipsTheStageAndClearsTheScore() {
        play(0);
        GameCanvas.score = 500;
        // Keys #, 5, 6, * in a row during play skip to the next stage and take score away; the
        // cheat flag is off again afterwards.
        int[] code = {Canvas.KEY_POUND, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_STAR};
        for (int i = 0; i < code.length; i++) {
            game.keyPressed(code[i]);
            game.keyReleased(code[i]);
        }
        frames(1);
        assertEquals(1, GameCanvas.stage);
        assertEquals(5, GameCanvas.state);
        assertTrue(GameCanvas.score < 500);
        assertFalse(GameCanvas.cheatActive);
    }
}
