/*
 * Checks single rules either by calling GameCanvas methods directly or by setting state and
 * stepping a frame or two. It shares the running game and its static state with JobsTest.
 */
import static org.junit.Assert.*;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on, grouped by the part of the game they belong to. */
public class RulesTest extends GameHarness {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void numberListsSkipSeparatorsAndSignsAndWrapAbove127() {
        // Commas and spaces are skipped, and 200 does not fit a byte, so it becomes 200 − 256 =
        // −56.
        assertArrayEquals(new byte[]{3, 12, -56}, game.parseByteList("3, 12,200"));
        // The minus sign is skipped like any other separator. From index 0 the read passes x and -
        // and gives 42; from index 4 it passes the comma and gives 7.
        assertEquals(42, game.parseNumberAt("x-42,7", 0));
        assertEquals(7, game.parseNumberAt("x-42,7", 4));
    }

    @Test
    public void wrapTextBreaksAtBackslashNAndBeforeTheWordThatOverflows() {
        // The two characters backslash and n force a break. Otherwise a line breaks before the
        // word that no longer fits in 100 pixels, and the space before that word stays on the
        // line.
        assertArrayEquals(new String[]{"HELLO", "WORLD"}, game.wrapText("HELLO\\nWORLD", 100));
        assertArrayEquals(new String[]{"THE QUICK", "BROWN ", "FOX"}, game.wrapText("THE QUICK BROWN FOX", 100));
        assertArrayEquals(new String[]{"GO", "A"}, game.wrapText("GO\\nA", 40));
        assertArrayEquals(new String[]{"SHORT"}, game.wrapText("SHORT", 100));
    }

    @Test
    public void mapEdgesCountAsSolidAndKillTilesOnlyMatchOutside() {
        GameCanvas.tileFg = new byte[5][6];
        GameCanvas.tileBg = new byte[5][6];
        GameCanvas.tileFg[2][2] = 1;
        GameCanvas.tileBg[2][3] = 1;
        GameCanvas.killTiles = new byte[]{1};
        byte[] solid = {1};

        // Tiles 1 to 3 on both axes count as inside; 0 and 4 do not, so a one-tile ring around the
        // map is outside.
        assertTrue(game.inMapBounds(1, 1));
        assertTrue(game.inMapBounds(3, 3));
        assertFalse(game.inMapBounds(0, 2));
        assertFalse(game.inMapBounds(2, 0));
        assertFalse(game.inMapBounds(2, 4));
        assertFalse(game.inMapBounds(4, 2));

        // Pixels map to tiles 16 to a side, and either layer can match. (37,37) hits the
        // foreground 1 at tile (2,2), and (48,32) hits the background 1 at (3,2).
        assertTrue(game.tileMatches(2 * 16 + 5, 2 * 16 + 5, solid));
        assertTrue(game.tileMatches(3 * 16, 2 * 16, solid));
        assertFalse(game.tileMatches(1 * 16, 2 * 16, solid));
        // Outside the bounds every tile matches the solid list. Kill tiles match only out there,
        // not at the inside tile that holds 1.
        assertTrue(game.tileMatches(5, 2 * 16, solid));
        assertFalse(game.tileMatches(2 * 16, 2 * 16, GameCanvas.killTiles));
        assertTrue(game.tileMatches(2 * 16, 4 * 16 + 1, GameCanvas.killTiles));
    }

    @Test
    public void damageGoesToTheShieldFirstAndHealthStopsAtZero() {
        GameCanvas.stats[0] = 9;
        GameCanvas.stats[2] = 5;
        // Damage 3 takes the shield from 5 to 2. Damage 8 uses those 2 and takes 6 from health, 9
        // to 3. Damage 99 then stops health at 0.
        game.damagePlayer(3);
        assertEquals(2, GameCanvas.stats[2]);
        assertEquals(9, GameCanvas.stats[0]);
        game.damagePlayer(8);
        assertEquals(0, GameCanvas.stats[2]);
        assertEquals(3, GameCanvas.stats[0]);
        game.damagePlayer(99);
        assertEquals(0, GameCanvas.stats[0]);
    }

    @Test
    public void pickUpsStopAtTheirMaximum() {
        play(0);
        place(4, 20);
        // The pick-up at column 4 would add 10 to health, but 25 stops at 30, and item 2 is marked
        // −1.
        GameCanvas.stats[0] = 25;
        frames(1);
        assertEquals(30, GameCanvas.stats[0]);
        assertEquals(-1, GameCanvas.itemStates[2]);
    }

    @Test
    public void enemiesPatrolTurnAtTheirLimitsAndFaceThePlayerToShoot() {
        play(0);
        place(4, 20);
        // Enemy 1 patrols between 29 × 16 − 2 = 462 and 31 × 16 = 496, with one pixel of slack
        // each way; states 6 and 8 show it turning.
        int patrolLeft = 29 * 16 - 2;
        int patrolRight = 31 * 16;
        boolean turned = false;
        for (int i = 0; i < 120; i++) {
            frames(1);
            assertTrue(GameCanvas.actorX[1] >= patrolLeft - 1 && GameCanvas.actorX[1] <= patrolRight + 1);
            turned |= GameCanvas.actorState[1] == 6 || GameCanvas.actorState[1] == 8;
        }
        assertTrue(turned);

        place(33, 20);
        GameCanvas.actorState[2] = 21;
        // From column 33, enemy 1 goes from state 6 to 5 in one frame. Once frameCounter moves on
        // by 20, its next shot is a type 1 projectile.
        GameCanvas.actorState[1] = 6;
        frames(1);
        assertEquals(5, GameCanvas.actorState[1]);
        GameCanvas.frameCounter += 20;
        frames(1);
        assertEquals(1, ((short[]) GameCanvas.projectiles.lastElement())[0]);
    }

    @Test
    public void bulletsStopAtWalls() {
        play(0);
        GameCanvas.actorState[3] = 21;
        place(19, 4);
        GameCanvas.frameCounter += 20;
        hold(key(Canvas.FIRE), 1);
        short[] b = (short[]) GameCanvas.projectiles.lastElement();
        frames(2);
        assertTrue(b[2] < 0);
        assertTrue(b[3] < 22 * 16);
    }

    @Test
    public void highScoresGoInTheirPlaceAndTheLastDropsOut() throws Exception {
        // 450 goes in below 500, which moves 400 to 200 down a row and drops 100; 5000 then heads
        // the table.
        enterName(450);
        assertArrayEquals(new String[]{"1000", "900", "800", "700", "600", "500", "450", "400", "300", "200"}, game.scores);
        assertEquals("NEW", game.nicks[6]);
        enterName(5000);
        assertEquals("5000", game.scores[0]);
        assertEquals("1000", game.scores[1]);
    }

    private void enterName(int score) throws Exception {
        game.scores = new String[]{"1000", "900", "800", "700", "600", "500", "400", "300", "200", "100"};
        GameCanvas.score = score;
        GameCanvas.nameEntry = "NEW";
        GameCanvas.nameCursor = 27;
        GameCanvas.state = 9;
        select();
        assertEquals(1, GameCanvas.state);
    }

    @Test
    public void nameCursorWrapsAroundTheGridAndNamesStopAtSixLetters() throws Exception {
        GameCanvas.state = 9;
        // Each triple is start cell, key, end cell. Down takes 3 to 11, but 19 goes to 26 and 26
        // to 27 before 27 wraps to 0. Up from 1 gives 25, and left and right wrap between 0 and
        // 27.
        int[][] moves = {
                {19, Canvas.DOWN, 26}, {26, Canvas.DOWN, 27}, {27, Canvas.DOWN, 0}, {3, Canvas.DOWN, 11},
                {1, Canvas.UP, 25}, {5, Canvas.UP, 21}, {26, Canvas.UP, 18},
                {27, Canvas.RIGHT, 0}, {0, Canvas.LEFT, 27}};
        for (int i = 0; i < moves.length; i++) {
            GameCanvas.nameCursor = moves[i][0];
            tap(key(moves[i][1]));
            assertEquals("from " + moves[i][0], moves[i][2], GameCanvas.nameCursor);
        }
        // A six-letter name takes no more letters, and cell 26 removes the last one.
        GameCanvas.nameEntry = "ABCDEF";
        GameCanvas.nameCursor = 0;
        select();
        assertEquals("ABCDEF", GameCanvas.nameEntry);
        GameCanvas.nameCursor = 26;
        select();
        assertEquals("ABCDE", GameCanvas.nameEntry);
    }

    @Test
    public void keysSetTheirBitsAndNumberAndSoftKeysAlias() {
        game.clearKeys();
        int[][] aliases = {{Canvas.KEY_NUM5, 20}, {Canvas.KEY_NUM2, 17}, {Canvas.KEY_NUM8, 19},
                {Canvas.KEY_NUM4, 16}, {Canvas.KEY_NUM6, 18}, {-6, 20}, {-7, 20}};
        for (int i = 0; i < aliases.length; i++) {
            game.keyPressed(aliases[i][0]);
            GameCanvas.keyState = game.readKeys();
            assertTrue(game.isKeyDown(aliases[i][1]));
            game.keyReleased(aliases[i][0]);
            GameCanvas.keyState = game.readKeys();
            assertFalse(game.isKeyDown(aliases[i][1]));
        }
        game.keyPressed(key(Canvas.UP));
        GameCanvas.keyState = game.readKeys();
        assertEquals(1 << 17, GameCanvas.keyState);
        game.keyPressed(-6);
        GameCanvas.keyState = game.readKeys();
        // Soft key −6 also sets bit 21 next to 20. clearKeys clears what isKeyDown reads, with no
        // readKeys needed.
        assertTrue(game.isKeyDown(21));
        game.clearKeys();
        assertFalse(game.isKeyDown(17));
    }

    @Test
    public void cheatNeedsTheWholeSequenceInARowAndResets() {
        game.resetCheat();
        // #, #, 5, 6, * ends with the whole code yet leaves the cheat off: the second # breaks the
        // run and does not start a new one.
        int[] broken = {Canvas.KEY_POUND, Canvas.KEY_POUND, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_STAR};
        for (int i = 0; i < broken.length; i++) {
            game.keyPressed(broken[i]);
        }
        assertFalse(GameCanvas.cheatActive);
        int[] code = {Canvas.KEY_POUND, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_STAR};
        for (int i = 0; i < code.length; i++) {
            game.keyPressed(code[i]);
        }
        assertTrue(GameCanvas.cheatActive);
        game.resetCheat();
        assertFalse(GameCanvas.cheatActive);
        assertEquals(0, GameCanvas.cheatIndex);
        game.clearKeys();
    }

    @Test
    public void textBundlesFailOnAMissingFileAndSplitLists() throws Exception {
        try {
            new TextBundle("missing.txt");
            fail();
        } catch (IOException expected) {
        }
        game.loadTextBundle("zz");
        assertEquals("Stage clear!", GameCanvas.text.get("game.clear"));
        assertEquals("Outpost", GameCanvas.text.getList("stage")[0]);
        assertEquals(12, GameCanvas.text.getList("menu").length);
        assertTrue(GameCanvas.text.get("instr.text").indexOf("\\n") > 0);
    }
}
