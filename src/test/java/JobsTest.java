import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One short test for each job in shared/JOBS.md, in its order; exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends GameHarness {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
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
}
