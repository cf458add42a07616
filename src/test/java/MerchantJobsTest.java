/*
 * Opens the merchant from a new game and checks its three-entry menu, buying with enough and with
 * too little money, and the item panel. Each test begins from GameDriver.newGame and reads the
 * shop's private fields by name. Money, stuffCounts, subMenu and subMenuOpen are read from the
 * game itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 23-25: the merchant (ShopScreen), opened with 0 on the map. */
public class MerchantJobsTest {

    private GameCanvas2 game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        GameDriver.start();
    }

    /**
     * The 0 key on the map opens the shop as the game's subMenu. The cast fails if another screen
     * took that slot.
     */
    private ShopScreen openMerchant() throws Exception {
        this.game = GameDriver.newGame();
        GameDriver.press('0');
        return (ShopScreen) this.game.subMenu;
    }

    @Test
    public void menuOfThreeAndLeave() throws Exception {
        ShopScreen shop = openMerchant();
        assertEquals(1, GameDriver.number(shop, "state"));
        // Three DOWNs from entry 0 stop at 2, the last entry, so this menu does not wrap. SELECT
        // there must close the shop and clear subMenu.
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN);
        assertEquals(2, GameDriver.number(shop, "menuIndex"));
        GameDriver.press(GameDriver.SELECT);
        assertFalse(this.game.subMenuOpen);
        assertEquals(null, this.game.subMenu);
    }

    @Test
    public void buyTheWaresOrShowShortMoney() throws Exception {
        ShopScreen shop = openMerchant();
        GameDriver.press(GameDriver.SELECT);
        assertEquals(2, GameDriver.number(shop, "state"));
        GameDriver.press(GameDriver.DOWN, GameDriver.SELECT, GameDriver.RIGHT);
        assertEquals(2, GameDriver.number(shop, "quantity"));
        // Buying two of ware 1 must add 2 to stuffCounts[46] and take 2 * 47 * 50 = 4700, leaving
        // 300 of the starting 5000.
        GameDriver.press(GameDriver.SELECT);
        assertEquals(2, GameDriver.number(shop, "subMode"));
        assertEquals(2, this.game.stuffCounts[46]);
        assertEquals(5000 - 2 * 47 * 50, this.game.money);
        // With no money, the next purchase must end in subMode 3 and leave the count at 2. SELECT
        // then returns to subMode 1.
        this.game.money = 0;
        GameDriver.press(GameDriver.SELECT, GameDriver.SELECT, GameDriver.SELECT);
        assertEquals(3, GameDriver.number(shop, "subMode"));
        assertEquals(2, this.game.stuffCounts[46]);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(1, GameDriver.number(shop, "subMode"));
    }

    @Test
    public void itemsShowTheItemPanel() throws Exception {
        ShopScreen shop = openMerchant();
        GameDriver.press(GameDriver.DOWN, GameDriver.SELECT);
        assertEquals(3, GameDriver.number(shop, "state"));
        // LEFT in the item list must set the game's itemPanelIndex to 8. The right soft key goes
        // back to the shop menu without closing the shop.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(8, this.game.itemPanelIndex);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(1, GameDriver.number(shop, "state"));
        assertTrue(this.game.subMenuOpen);
    }
}
