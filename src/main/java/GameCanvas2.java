/*
 * Runs the world map of the game and holds the state that every place screen shares. Keys and
 * painting go first to whichever screen is open, with subMenu checked before the mini-game. They
 * reach the map, its item panel, the status box and the pause menu only when no screen is open.
 * prepare must run before any key or paint, since it allocates the item, market and quest arrays,
 * and loadResources must run before the map is drawn. questCompleted writes money, the 61 item
 * counts, strength and quest progress to record 1 of the save store, and prepare reads them back
 * in the same 260-byte layout.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game itself: the map with its three places, the game state the place screens read and
 * write, their shared dialog box, item panel and pause menu, and the save record.
 */
public final class GameCanvas2 extends BaseScreen {

    /**
     * Labels drawn on the three map bars, indexed by mapCursor.
     */
    private static final String[] PLACE_NAMES = {"市场", "大海", "高山"};
    // Item ids each shop list holds: the two vendors, the merchant and the sell tab.
    private static final byte[][] SHOP_LISTS = {
            {1, 2, 3, 4, 5, 6, 7, 8, 9, 10},
            {11, 12, 13, 14, 15, 16, 17, 18, 19},
            {17, 47, 53},
            {41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61}
    };

    /**
     * Indexed by applyTextCode's channel, so it needs at least two entries before text codes
     * arrive.
     */
    public static byte[] portraitFrames;

    /**
     * Set by refresh; keyPressed and pauseKeyPressed repaint through it, so refresh must have run
     * before the first key.
     */
    Canvas canvas;
    public int money;
    public int playerHp;
    /**
     * Owned count per item at index id - 1 for ids 1 to 61; it is saved and loaded as part of the
     * record.
     */
    public int[] stuffCounts;
    /**
     * Price offset per item at index id - 1; it is rerolled each time the player sets out and
     * added to id * 50 by getShopItems.
     */
    public int[] marketChanges;
    public boolean showMarketChanges;
    /**
     * Page of the item panel, 0 to 8; the market's items tab drives the same field.
     */
    public byte itemPanelIndex;
    /**
     * subMenu and miniGame count only while their flags are set, and openScreen checks subMenuOpen
     * first, so subMenu wins when both are set.
     */
    public Screen subMenu;
    public boolean subMenuOpen;
    public Screen miniGame;
    public boolean miniGameActive;
    /**
     * While set, map keys go to pauseKeyPressed and render draws the pause menu over the map.
     */
    public boolean gameStop;
    public int[] clockDigits;
    public long currentTime;
    public long lastTime;
    public Image backBuffer;
    public byte stage;
    public byte questMode;
    public byte[] questState;
    public byte dialogFrame;
    public boolean dialogRefresh;
    // x of the sliding-in speaker for dialogFrame 0, 1 and 2; portraitX holds the quest's two.
    public int[] frameX = {-60, -25, 10};
    public int[][] portraitX = {{-60, -25, 10}, {176, 130, 90}};
    public Image[][] portraits;

    private Random random = new Random();
    /**
     * Selected place, 0 to 2, the same index as PLACE_NAMES.
     */
    private byte mapCursor;
    // 0 the map, 1 the item panel, 2 the character status
    private byte view;
    private byte pauseCursor;
    /**
     * Filled by loadResources and dropped by exit; [0] is the background and [1] a strip holding
     * the plain and the highlighted bar side by side.
     */
    private Image[] mapImages;
    /**
     * Present only while the item panel is shown; drawItemPanel dereferences it, so loadItemPanel
     * must come first.
     */
    private Image[] panelImages;

    /**
     * Draws the width x height cell at (srcX, srcY) of image at (x, y) by clipping, so a cell
     * outside the image draws nothing instead of throwing.
     */
    public static final void drawImageRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        // clipRect intersects with the current clip, and the image is shifted by the source
        // offset, so only the wanted cell lands in the clipped box.
        g.clipRect(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, 20);
        // The clip is reset to the whole 176 x 208 screen, not to the caller's clip, so any clip
        // set before this call is lost.
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Channels 0 and 1 pick the face shown for the quest's two portraits.
     */
    public static final void applyTextCode(int channel, int code) {
        if (channel < 2) {
            portraitFrames[channel] = (byte) code;
        }
    }

    public final void render(Graphics g) {
        // An open screen paints the whole frame and everything below is skipped, the pause menu
        // included.
        Screen open = openScreen();
        if (open != null) {
            open.render(g);
            return;
        }
        if (this.view == 1) {
            drawItemPanel(g);
        } else {
            g.drawImage(this.mapImages[0], 0, 0, 20);
            // Bars sit 35 px apart from y 40. The selected bar uses the 114-px cell at x 99 of the
            // strip and moves 7 px left so its centre stays near x 88. For example, place 2 is
            // drawn at y 110.
            for (byte i = 0; i < 3; i++) {
                if (this.mapCursor == i) {
                    drawImageRegion(g, this.mapImages[1], 31, 40 + i * 35, 99, 0, 114, 30);
                } else {
                    drawImageRegion(g, this.mapImages[1], 38, 40 + i * 35, 0, 0, 99, 30);
                }
                g.setColor(0);
                g.drawString(PLACE_NAMES[i], 88, 47 + i * 35, 17);
            }
            if (this.view == 2) {
                MainMenuScreen.drawPanel(g, 34, 61, 108, 70);
                g.setColor(16251804);
                g.drawString("人物状态", 88, 64, 17);
                g.drawString("体力: " + this.playerHp, 44, 86, 20);
                g.drawString("金钱: " + this.money, 44, 106, 20);
            }
        }
        if (this.gameStop) {
            drawPauseMenu(g);
        }
    }

    public final void enter() {
        this.mapCursor = 0;
    }

    public final void exit() {
        // Only the map images are released; enter does not reload them, so loadResources must run
        // again before the map is painted.
        this.mapImages = null;
        System.gc();
    }

    public final void refresh(Canvas canvas) {
        this.canvas = canvas;
        Screen open = openScreen();
        if (open != null) {
            open.refresh(canvas);
        } else {
            // Only the 176 x 208 play area at the canvas offset is repainted.
            canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
        }
    }

    public final void drawOverlay(Graphics g) {
        Screen open = openScreen();
        if (open != null) {
            open.drawOverlay(g);
        }
    }

    public final void keyPressed(int keyCode) {
        Screen open = openScreen();
        // An open screen takes every key, so the pause and map handling below never see them.
        if (open != null) {
            open.keyPressed(keyCode);
            return;
        }
        if (this.gameStop) {
            pauseKeyPressed(keyCode);
            return;
        }
        if (this.view == 1) {
            if (keyCode == -7) {
                unloadItemPanel();
                this.view = 0;
            } else if (keyCode == -3 || keyCode == 52) {
                // The index wraps through nine pages, 0 to 8: one step left from 0 gives -1, which
                // becomes 8.
                this.itemPanelIndex--;
                if (this.itemPanelIndex < 0) {
                    this.itemPanelIndex = 8;
                }
            } else if (keyCode == -4 || keyCode == 54) {
                this.itemPanelIndex++;
                if (this.itemPanelIndex > 8) {
                    this.itemPanelIndex = 0;
                }
            }
        } else if (this.view == 2) {
            if (keyCode == -7) {
                this.view = 0;
            }
        } else {
            switch (keyCode) {
                case -1:
                case 50:
                case -3:
                case 52:
                    // Adding 2 modulo 3 steps back one place, so 0 becomes 2 and 2 becomes 1.
                    this.mapCursor = (byte) ((this.mapCursor + 2) % 3);
                    break;
                case -2:
                case 56:
                case -4:
                case 54:
                    this.mapCursor = (byte) ((this.mapCursor + 1) % 3);
                    break;
                case -5:
                case 53:
                    // Place 0 opens the market as subMenu and leaves the prices as they are.
                    if (this.mapCursor == 0) {
                        this.subMenu = new CraftScreen(this);
                        this.subMenuOpen = true;
                        this.subMenu.enter();
                    } else {
                        // Setting out to the sea or the mountain moves the market.
                        for (int i = 0; i < 61; i++) {
                            // randomInt(-4, 5) gives -4 to 4, so each item's offset is -40 to 40
                            // in steps of 10; the old offsets are replaced, not added to.
                            this.marketChanges[i] = randomInt(-4, 5) * 10;
                        }
                        this.showMarketChanges = true;
                        if (this.mapCursor == 1) {
                            this.miniGame = new FishingScreen(this);
                        } else {
                            this.miniGame = new GatherScene(this);
                        }
                        this.miniGameActive = true;
                        this.miniGame.enter();
                    }
                    break;
                // '*' opens the item panel at page 0 and loads its images first.
                case 42:
                    loadItemPanel();
                    this.view = 1;
                    break;
                // '#' shows the status box over the map; only the right soft key closes it.
                case 35:
                    this.view = 2;
                    break;
                // '0' opens the shop screen as subMenu.
                case 48:
                    this.subMenu = new ShopScreen(this);
                    this.subMenuOpen = true;
                    this.subMenu.enter();
                    break;
                // The left soft key pauses with the cursor on the first entry.
                case -6:
                    this.gameStop = true;
                    openPauseMenu();
                    break;
            }
        }
        // Every key repaints the play area, whether it was handled or not.
        this.canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
    }

    private final Screen openScreen() {
        if (this.subMenuOpen) {
            return this.subMenu;
        }
        return this.miniGameActive ? this.miniGame : null;
    }

    /**
     * A new game starts with money, full strength and the sea quest open; otherwise record 1 of
     * the save store is read back.
     */
    public final void prepare(boolean firstPlay) {
        // Both paths start from fresh, zeroed arrays; a loaded game then overwrites them from the
        // record.
        this.stuffCounts = new int[61];
        this.marketChanges = new int[61];
        this.showMarketChanges = false;
        this.questState = new byte[1];
        if (firstPlay) {
            this.money = 5000;
            this.playerHp = 100;
            this.questMode = 1;
            return;
        }
        try {
            // Passing false means a missing store throws; the catch only prints it, so the arrays
            // stay zero and money, playerHp and questMode keep whatever they held.
            RecordStore store = RecordStore.openRecordStore("DaejanggumDB", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            // The record holds money at offset 0, the item counts at 4 to 247 with four bytes
            // each, playerHp at 248, questMode at 252 and questState[0] at 256.
            this.money = GameCanvas.readInt(record, 0);
            for (int i = 0; i < 61; i++) {
                this.stuffCounts[i] = GameCanvas.readInt(record, 4 + i * 4);
            }
            this.playerHp = GameCanvas.readInt(record, 248);
            this.questMode = (byte) GameCanvas.readInt(record, 252);
            this.questState[0] = (byte) GameCanvas.readInt(record, 256);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadResources() {
        this.mapImages = new Image[2];
        try {
            this.mapImages[0] = Image.createImage("/img/menu/menuback_0.png");
            this.mapImages[1] = Image.createImage("/img/mini/menubar.png");
        } catch (Exception e) {
        }
    }

    /**
     * Writes the save record: money, the 61 item counts, playerHp, questMode and questState.
     */
    public final void questCompleted() {
        // 260 bytes: 4 for money, 61 x 4 = 244 for the counts, then three ints at the offsets
        // prepare reads.
        byte[] record = new byte[260];
        GameCanvas.writeInt(record, 0, this.money);
        for (int i = 0; i < 61; i++) {
            GameCanvas.writeInt(record, 4 + i * 4, this.stuffCounts[i]);
        }
        GameCanvas.writeInt(record, 248, this.playerHp);
        GameCanvas.writeInt(record, 252, this.questMode);
        GameCanvas.writeInt(record, 256, this.questState[0]);
        try {
            RecordStore store;
            // An existing store has record 1 replaced. A new store has the record added, and a new
            // store's first record gets id 1, the id prepare reads.
            if (GameCanvas.recordStoreExists("DaejanggumDB")) {
                (store = RecordStore.openRecordStore("DaejanggumDB", false)).setRecord(1, record, 0, record.length);
            } else {
                (store = RecordStore.openRecordStore("DaejanggumDB", true)).addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // A failed save is only printed, and the caller goes on as if it had been written.
            e.printStackTrace();
        }
    }

    /**
     * Rows of {item id, unit price}; the price is the base price plus the market's change.
     */
    public final int[][] getShopItems(int list) {
        int[][] items = new int[SHOP_LISTS[list].length][2];
        for (int i = 0; i < items.length; i++) {
            int id = SHOP_LISTS[list][i];
            items[i][0] = id;
            // For example, id 11 with no offset costs 11 * 50 = 550, and with an offset of -40 it
            // costs 510.
            items[i][1] = id * 50 + this.marketChanges[id - 1];
        }
        return items;
    }

    /**
     * min <= result < max. With min above max it still answers, a value from min upwards.
     */
    public final int randomInt(int min, int max) {
        // nextInt() % d keeps the sign of nextInt and stays below |d| in size, so abs gives 0 to
        // |d| - 1. For example, randomInt(-40, -90) has d = -50 and returns -40 to 9.
        return min + Math.abs(this.random.nextInt() % (max - min));
    }

    public final void loadItemPanel() {
        // Each opening starts again at page 0.
        this.itemPanelIndex = 0;
        this.panelImages = new Image[4];
        try {
            // A failed load leaves that slot null and is not reported.
            this.panelImages[0] = Image.createImage("/img/submenu/font_backbar.png");
            this.panelImages[1] = Image.createImage("/img/submenu/font_bar.png");
            this.panelImages[2] = Image.createImage("/img/submenu/font_clear.png");
            this.panelImages[3] = Image.createImage("/img/submenu/font_correct.png");
        } catch (Exception e) {
        }
    }

    public final void unloadItemPanel() {
        this.panelImages = null;
    }

    /**
     * Every item with its count, seven a page; page itemPanelIndex is drawn.
     */
    public final void drawItemPanel(Graphics g) {
        // 18 tiles 10 px wide cover the 176-px top row.
        for (byte i = 0; i < 18; i++) {
            g.drawImage(this.panelImages[0], i * 10, 0, 0);
        }
        MainMenuScreen.drawPanel(g, 7, 21, 162, 153);
        g.setColor(16251804);
        g.drawString("所有物品", 88, 24, 17);
        for (byte i = 0; i < 7; i++) {
            // Page 8 computes ids 56 to 62; only 56 to 60 exist, so the check skips the last two
            // rows.
            int id = this.itemPanelIndex * 7 + i;
            if (id < 61) {
                // Names are indexed the same way as stuffCounts, and the count is right-aligned at
                // x 160.
                g.drawString(GameCanvas.text.stuffNames[id], 16, 44 + i * 19, 20);
                g.drawString(String.valueOf(this.stuffCounts[id]), 160, 44 + i * 19, 24);
            }
        }
        // Anchor 36 puts the bar's bottom-left corner on the screen's bottom edge.
        g.drawImage(this.panelImages[1], 0, 208, 36);
        for (byte i = 0; i < 2; i++) {
            // Two 12 x 13 cells come from one image: cell 0 at x 6 on the left and cell 1 at x 158
            // on the right.
            drawImageRegion(g, this.panelImages[3], 6 + i * 152, 192, i * 12, 0, 12, 13);
        }
        g.drawImage(this.panelImages[2], 88, 206, 33);
    }

    /**
     * The text box from y to the bottom that the screens draw their text into.
     */
    public final void drawDialog(Graphics g, int y) {
        g.setColor(16777215);
        g.fillRect(0, y, 176, 208 - y);
        g.setColor(7162112);
        // The outline is one pixel smaller than the fill because drawRect covers width + 1 by
        // height + 1 pixels.
        g.drawRect(0, y, 175, 207 - y);
    }

    /**
     * Loads /img/mini/char_<who>_<i>.png for i below count.
     */
    public final Image[] loadCharacterImages(int who, int count) {
        // A file that fails to load leaves null in its slot; the array always has count entries.
        Image[] images = new Image[count];
        for (int i = 0; i < count; i++) {
            try {
                images[i] = Image.createImage("/img/mini/char_" + who + "_" + i + ".png");
            } catch (Exception e) {
            }
        }
        return images;
    }

    public final void releaseDialog() {
        this.portraits = null;
    }

    public final void openPauseMenu() {
        this.pauseCursor = 0;
    }

    /**
     * Up and down move, select chooses and -7 resumes. Quit ends a mini-game as its own leave key
     * does; on the map it saves the game and brings the main menu back.
     */
    public final void pauseKeyPressed(int keyCode) {
        switch (keyCode) {
            case -1:
            case 50:
            case -2:
            case 56:
                // 1 - cursor toggles between 0, resume, and 1, quit; up and down do the same
                // thing.
                this.pauseCursor = (byte) (1 - this.pauseCursor);
                break;
            case -5:
            case -6:
            case 53:
                // Confirming always unpauses; only cursor 1 goes on to quit.
                this.gameStop = false;
                if (this.pauseCursor == 1) {
                    // For a mini-game only its finished flag is set. On the map the game is saved,
                    // and a main menu built with 2 becomes both the changed-to screen and
                    // GameCanvas.screen.
                    if (this.miniGame instanceof FishingScreen) {
                        ((FishingScreen) this.miniGame).finished = true;
                    } else if (this.miniGame instanceof GatherScene) {
                        ((GatherScene) this.miniGame).finished = true;
                    } else {
                        questCompleted();
                        MainMenuScreen menu = new MainMenuScreen((byte) 2);
                        changeScreen(menu);
                        GameCanvas.screen = menu;
                    }
                }
                break;
            case -7:
                // The right soft key resumes whichever entry the cursor is on.
                this.gameStop = false;
                break;
        }
        this.canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
    }

    public final void drawPauseMenu(Graphics g) {
        MainMenuScreen.drawPanel(g, 44, 64, 88, 70);
        g.setColor(16251804);
        g.drawString("系统菜单", 88, 67, 17);
        g.drawString("继续游戏", 88, 90, 17);
        g.drawString("退出游戏", 88, 110, 17);
        g.setColor(16711680);
        // The red box moves 20 px per entry: y 88 for resume and 108 for quit.
        g.drawRect(52, 88 + this.pauseCursor * 20, 72, 18);
    }

    public final void drawPauseBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
    }
}
