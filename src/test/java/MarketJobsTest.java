/*
 * Exercises the market screen's six tabs from a new game, plus the dialog text's glyph spacing.
 * The tabs tested are buying from both vendors, processing material into products, craft's
 * shortage answers, selling and the item panel tab. Each tab test opens the market from the map
 * and walks to its tab by key presses. It then checks the screen's private phase, popup and
 * quantity fields by reflection against the game's money and item counts. Item ids are one-based,
 * so stuffCounts[n] holds item n + 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 17-22: the market (CraftScreen) and its six tabs. */
public class MarketJobsTest {

    /**
     * Set by openTab or by the test itself, then read by the assertions.
     */
    private GameCanvas2 game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        GameDriver.start();
    }

    /** A new game, the market opened from the map and the given tab chosen. */
    private CraftScreen openTab(int tab) throws Exception {
        this.game = GameDriver.newGame();
        GameDriver.press(GameDriver.SELECT);
        for (int i = 0; i < tab; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.SELECT);
        return (CraftScreen) this.game.subMenu;
    }

    private static int field(CraftScreen market, String name) throws Exception {
        return GameDriver.number(market, name);
    }

    /** A vendor's words first; select once they are shown opens her list. */
    private void passVendorWords(CraftScreen market) throws Exception {
        // Waits until the message is on screen with no text pending; only then is SELECT expected
        // to move phase 0 to 1.
        GameDriver.waitUntil(() -> GameCanvas.messageShown && !GameCanvas.text.pending);
        assertEquals(0, field(market, "phase"));
        GameDriver.press(GameDriver.SELECT);
        assertEquals(1, field(market, "phase"));
    }

    @Test
    public void sixTabsAndTheSixthClosesTheMarket() throws Exception {
        this.game = GameDriver.newGame();
        GameDriver.press(GameDriver.SELECT);
        CraftScreen market = (CraftScreen) this.game.subMenu;
        // UP from tab 0 wraps to the sixth tab, 5.
        GameDriver.press(GameDriver.UP);
        assertEquals(5, field(market, "tabIndex"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, field(market, "tabIndex"));
        GameDriver.press(GameDriver.UP, GameDriver.SELECT);
        assertFalse(this.game.subMenuOpen);
        // SELECT on the map reopens the market; the right soft key also closes it and clears
        // subMenu.
        GameDriver.press(GameDriver.SELECT, GameDriver.RIGHT_SOFT);
        assertFalse(this.game.subMenuOpen);
        assertEquals(null, this.game.subMenu);
    }

    @Test
    public void buyFromTheFirstVendor() throws Exception {
        CraftScreen market = openTab(0);
        assertEquals(1, field(market, "state"));
        passVendorWords(market);
        // LEFT from the first page wraps to page 1.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(1, field(market, "pageIndex"));
        // Back to page 0, then the second row, item 2, and SELECT opens the quantity popup.
        GameDriver.press(GameDriver.RIGHT, GameDriver.DOWN, GameDriver.SELECT);
        assertEquals(1, field(market, "popupType"));
        GameDriver.press(GameDriver.UP, GameDriver.LEFT);
        // 10 units of item 2 at 2 * 50 = 100 each come to 1000.
        assertEquals(10, field(market, "quantity"));
        assertEquals(1000, field(market, "totalPrice"));
        GameDriver.press(GameDriver.SELECT);
        assertEquals(2, field(market, "popupType"));
        // The purchase takes 1000 from 5000 and puts 10 into item 2's count.
        assertEquals(4000, this.game.money);
        assertEquals(10, this.game.stuffCounts[1]);
        // short money keeps both and shows its popup; back returns to the quantity
        this.game.money = 99;
        GameDriver.press(GameDriver.SELECT, GameDriver.SELECT, GameDriver.SELECT);
        assertEquals(3, field(market, "popupType"));
        assertEquals(99, this.game.money);
        assertEquals(10, this.game.stuffCounts[1]);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(1, field(market, "popupType"));
    }

    @Test
    public void dialogTextSetsLettersAndDigitsSixPixelsApart() throws Exception {
        int[] row = new int[18];
        GameDriver.onEventThread(() -> {
            // The text object is shared through GameCanvas, so it is driven on the event thread
            // like the game's own drawing.
            GameCanvas.text.parseText("-Ab1+".toCharArray());
            GameCanvas.text.setBounds(160, 55, 0, 0);
            GameCanvas.text.reset();
            Image image = Image.createImage(18, 12);
            GameCanvas.text.drawText(image.getGraphics(), 0, 0);
            // Reads one row, y 5, across all 18 columns.
            image.getRGB(row, 0, 18, 0, 5, 18, 1);
        });
        // 5-px glyphs at x 0, 6 and 12, a blank column after each
        for (int x = 0; x < 17; x++) {
            // Columns 5 and 11 must be white, and every other column up to 16 must have ink on
            // this row.
            assertEquals("column " + x, x % 6 == 5, (row[x] & 0xFFFFFF) == 0xFFFFFF);
        }
    }

    @Test
    public void buyFromTheSecondVendor() throws Exception {
        CraftScreen market = openTab(1);
        assertEquals(2, field(market, "state"));
        passVendorWords(market);
        GameDriver.press(GameDriver.SELECT, GameDriver.SELECT);
        // Item 11 costs 11 * 50 = 550 with no market change, and the one bought unit lands in
        // stuffCounts[10].
        assertEquals(1, this.game.stuffCounts[10]);
        assertEquals(5000 - 550, this.game.money);
    }

    @Test
    public void processMakesTheProductFromMaterialAndMoney() throws Exception {
        CraftScreen market = openTab(2);
        assertEquals(3, field(market, "state"));
        // Three of item 1, which the first process row uses up at one per unit.
        this.game.stuffCounts[0] = 3;
        GameDriver.press(GameDriver.SELECT, GameDriver.SELECT);
        assertEquals(1, field(market, "popupType"));
        GameDriver.press(GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.LEFT);
        assertEquals(2, field(market, "multiplier"));
        GameDriver.press(GameDriver.SELECT);
        assertEquals(2, field(market, "popupType"));
        assertEquals(1, this.game.stuffCounts[0]);
        assertEquals(2, this.game.stuffCounts[40]);
        // Two units use two of item 1, give two of item 41 and cost 700 each, 1400 in all.
        assertEquals(5000 - 1400, this.game.money);
        this.game.money = 0;
        // With no money the same process ends in popup 3 and item 1 stays at 1.
        GameDriver.press(GameDriver.SELECT, GameDriver.SELECT, GameDriver.RIGHT, GameDriver.SELECT);
        assertEquals(3, field(market, "popupType"));
        assertEquals(1, this.game.stuffCounts[0]);
    }

    @Test
    public void craftAnswersEachShortageAndLeavesTheStockAlone() throws Exception {
        CraftScreen market = openTab(2);
        int[] results = new int[6];
        GameDriver.onEventThread(() -> {
            try {
                // item 4's recipe: 1000 a unit and two of item 6 as mixing material
                GameDriver.set(market, "cursorRow", (byte) 3);
                GameDriver.set(market, "multiplier", 2);
                // No item 4 or item 6 is owned and money is 5000, so the answer is 3.
                results[0] = market.craft();
                this.game.stuffCounts[3] = 2;
                this.game.money = 1999;
                // Item 4 is present, but 1999 is one short of 2 * 1000, so the answer is 1.
                results[1] = market.craft();
                this.game.money = 2000;
                this.game.stuffCounts[5] = 3;
                // Money now suffices, but three of item 6 is one short of 2 * 2, so the answer is
                // 2.
                results[2] = market.craft();
                this.game.stuffCounts[5] = 4;
                // Everything is present, so the answer is 0: both items are used up, 2000 is paid
                // and two of item 43 are made.
                results[3] = market.craft();
                // item 3 yields ten a unit
                GameDriver.set(market, "cursorRow", (byte) 2);
                GameDriver.set(market, "multiplier", 1);
                this.game.stuffCounts[2] = 1;
                this.game.money = 4500;
                // One unit of item 3 for 4500 yields ten of item 42, so the answer is 0 and money
                // drops back to 0.
                results[4] = market.craft();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(3, results[0]);
        assertEquals(1, results[1]);
        assertEquals(2, results[2]);
        assertEquals(0, results[3]);
        assertEquals(0, results[4]);
        // The failed calls took nothing; only the two successful ones account for these counts.
        assertEquals(0, this.game.stuffCounts[3]);
        assertEquals(0, this.game.stuffCounts[5]);
        assertEquals(2, this.game.stuffCounts[42]);
        assertEquals(0, this.game.stuffCounts[2]);
        assertEquals(10, this.game.stuffCounts[41]);
        assertEquals(0, this.game.money);
    }

    @Test
    public void sellTakesTheItemsAndAddsTheMoney() throws Exception {
        CraftScreen market = openTab(3);
        assertEquals(4, field(market, "state"));
        // LEFT from page 0 wraps to page 2, the sell list's last page.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(2, field(market, "pageIndex"));
        // On page 0 the second row is item 42; with none owned, SELECT shows popup 0.
        GameDriver.press(GameDriver.RIGHT, GameDriver.DOWN, GameDriver.SELECT);
        assertEquals(0, field(market, "popupType"));
        this.game.stuffCounts[41] = 5;
        // Now that five are owned, SELECT opens the quantity popup at all five.
        GameDriver.press(GameDriver.SELECT);
        assertEquals(4, field(market, "popupType"));
        assertEquals(5, field(market, "quantity"));
        GameDriver.press(GameDriver.RIGHT, GameDriver.LEFT);
        assertEquals(4, field(market, "quantity"));
        GameDriver.press(GameDriver.SELECT);
        assertEquals(5, field(market, "popupType"));
        assertEquals(1, this.game.stuffCounts[41]);
        // Four units of item 42 at 42 * 50 = 2100 each add 8400, and one unit stays.
        assertEquals(5000 + 4 * 42 * 50, this.game.money);
    }

    @Test
    public void itemsTabShowsTheItemPanel() throws Exception {
        CraftScreen market = openTab(4);
        assertEquals(5, field(market, "state"));
        // The tab drives the game's own itemPanelIndex: LEFT wraps 0 to 8, then two RIGHTs go 8 to
        // 0 to 1.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(8, this.game.itemPanelIndex);
        GameDriver.press(GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals(1, this.game.itemPanelIndex);
        // The right soft key returns the market to its tab list, state 0, without closing it.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, field(market, "state"));
        assertTrue(this.game.subMenuOpen);
    }
}
