/*
 * Drives the map from a fresh new game in each test. The tests cover moving between and choosing
 * places, paging the item panel, the status box, and the pause menu's resume and quit with its
 * save. They also cover the market reroll when setting out and randomInt's range. State is checked
 * through public fields, or private ones read by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 13-16: the map, the item panel, the character status and the system menu. */
public class MapJobsTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        GameDriver.start();
    }

    @Test
    public void mapCursorWrapsAndSelectOpensThePlace() throws Exception {
        GameCanvas2 game = GameDriver.newGame();
        // From 0, UP steps back and wraps to 2.
        GameDriver.press(GameDriver.UP);
        assertEquals(2, GameDriver.number(game, "mapCursor"));
        // RIGHT takes 2 to 0, '2' steps back to 2 and '8' goes forward to 0.
        GameDriver.press(GameDriver.RIGHT, '2', '8');
        assertEquals(0, GameDriver.number(game, "mapCursor"));
        // LEFT wraps 0 to 2, and place 2 starts the gathering mini-game.
        GameDriver.press(GameDriver.LEFT, GameDriver.SELECT);
        assertTrue(game.miniGameActive);
        assertTrue(game.miniGame instanceof GatherScene);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(game.miniGameActive);
        assertEquals(null, game.miniGame);
    }

    @Test
    public void itemPanelShowsNinePagesOfSeven() throws Exception {
        GameCanvas2 game = GameDriver.newGame();
        // '*' opens the panel at page 0, and LEFT wraps it to 8.
        GameDriver.press('*', GameDriver.LEFT);
        assertEquals(1, GameDriver.number(game, "view"));
        assertEquals(8, game.itemPanelIndex);
        // the last page holds items 57 to 61
        Image page = Image.createImage(176, 208);
        // Drawing the last page must not read past item index 60.
        game.drawItemPanel(page.getGraphics());
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, game.itemPanelIndex);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, GameDriver.number(game, "view"));
    }

    @Test
    public void statusOpensWithHashAndClosesWithTheRightSoftKey() throws Exception {
        GameCanvas2 game = GameDriver.newGame();
        GameDriver.press('#');
        assertEquals(2, GameDriver.number(game, "view"));
        // SELECT is ignored in the status view; only the right soft key closes it.
        GameDriver.press(GameDriver.SELECT, GameDriver.RIGHT_SOFT);
        assertEquals(0, GameDriver.number(game, "view"));
    }

    @Test
    public void systemMenuResumesOrQuitsToTheMainMenuWithTheGameSaved() throws Exception {
        GameCanvas2 game = GameDriver.newGame();
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue(game.gameStop);
        // The cursor starts on resume, so SELECT only unpauses.
        GameDriver.press(GameDriver.SELECT);
        assertFalse(game.gameStop);
        assertTrue(GameCanvas.screen == game);
        // UP moves the cursor to quit, but the right soft key resumes without quitting.
        GameDriver.press(GameDriver.LEFT_SOFT, GameDriver.UP, GameDriver.RIGHT_SOFT);
        assertFalse(game.gameStop);
        GameDriver.quitToMenu();
        assertEquals(2, GameDriver.number(GameCanvas.screen, "screenState"));
        // newGame deleted the store, so it exists only because quitting saved.
        assertTrue(GameCanvas.recordStoreExists("DaejanggumDB"));
    }

    @Test
    public void settingOutMovesTheMarketPrices() throws Exception {
        GameCanvas2 game = GameDriver.newGame();
        assertFalse(game.showMarketChanges);
        // No trip has happened yet, so item 1 costs 1 * 50 + 0.
        assertEquals(50, game.getShopItems(0)[0][1]);
        // DOWN selects the sea, setting out rerolls the market, and the right soft key leaves the
        // fishing screen.
        GameDriver.press(GameDriver.DOWN, GameDriver.SELECT, GameDriver.RIGHT_SOFT);
        assertTrue(game.showMarketChanges);
        boolean moved = false;
        for (int list = 0; list < 4; list++) {
            for (int[] row : game.getShopItems(list)) {
                assertEquals(row[0] * 50 + game.marketChanges[row[0] - 1], row[1]);
                moved |= game.marketChanges[row[0] - 1] != 0;
            }
        }
        // The 40 listed items all drawing an offset of zero is possible but very unlikely.
        assertTrue(moved);
        assertEquals(3, game.getShopItems(2).length);
        assertEquals(41, game.getShopItems(3)[0][0]);
        assertEquals(61, game.getShopItems(3)[20][0]);
    }

    @Test
    public void randomIntStaysInItsRangeAndAnswersWithMinAboveMax() throws Exception {
        GameCanvas2 game = GameDriver.newGame();
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 300; i++) {
            int value = game.randomInt(0, 3);
            assertTrue(value >= 0 && value < 3);
            seen[value] = true;
            // With min above max, d is -50, so values run from -40 up to 9.
            int reversed = game.randomInt(-40, -90);
            assertTrue(reversed >= -40 && reversed < 10);
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }
}
