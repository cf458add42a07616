/*
 * Shop screen run as a small state machine. State 0 shows a random text intro, state 1 a
 * three-entry menu, state 2 the list of items for sale with its quantity and result dialogs, and
 * state 3 an item panel drawn by the game object. Each state owns its images, and setState
 * releases the old state's set before loading the new one. Key handlers never switch state
 * themselves: they set nextState and stateChanged and request a repaint, and render applies the
 * change after drawing. Purchases subtract from game.money and add to game.stuffCounts.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen extends BaseScreen {

    private GameCanvas2 game;
    /**
     * When set, the next render calls exit instead of drawing; the menu's -7 key and its third
     * entry both set it.
     */
    public boolean exitRequested;
    /**
     * Deferred-transition flag paired with nextState; render consumes it, so images are swapped
     * only between paints.
     */
    public boolean stateChanged;
    private byte state;
    /**
     * Menu row 0..2: confirming row 0 goes to state 2, row 1 to state 3, and row 2 exits.
     */
    private byte menuIndex;
    private byte nextState;
    private Image[] menuIcons;
    private Image backImage;
    private Image cursorImage;
    private Image topImage;
    private Image middleImage;
    private Image bottomImage;
    /**
     * Selected row of the item list, kept in 0..2 to match the three rows drawn.
     */
    private byte rowIndex;
    private byte subMode;           //0:목록 1:구매수량선택  2:구매완료 3:금액부족
    /**
     * Kept in 1..100 by handleShopKey; totalCost tracks quantity times the selected unit price and
     * is updated step by step rather than recomputed.
     */
    private int quantity;
    private int totalCost;
    /**
     * Rows from game.getShopItems(2), where column 0 is a 1-based item id and column 1 the unit
     * price; loaded in state 2 and nulled when that state is released.
     */
    private int[][] shopItems = null;
    /**
     * Nine state-2 images that drawItemList and drawPurchaseDialog pick by position, so the load
     * order fixes what each slot holds.
     */
    private Image[] shopImages;

    public ShopScreen(GameCanvas2 game) {
        this.game = game;
        this.exitRequested = false;
        this.stateChanged = false;
    }

    public final void render(Graphics graphics) {
        // The exit path draws nothing: exit releases this state's images and detaches the screen
        // from game.subMenu.
        if (this.exitRequested) {
            exit();
            return;
        }
        switch (state) {
            case 0: {
                break;
            }
            case 1: {
                // Requests a full repaint on every state-1 paint, so the menu keeps redrawing in
                // addition to the refresh ticks.
                this.game.canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
                this.game.drawDialog(graphics, 137);
                // Anchor 20 is TOP|LEFT; each background slice is placed below the slices above it
                // by adding their heights.
                graphics.drawImage(this.topImage, 0, 0, 20);
                graphics.drawImage(this.middleImage, 0, this.topImage.getHeight(), 20);
                graphics.drawImage(this.bottomImage, 0, this.topImage.getHeight() + this.middleImage.getHeight(), 20);
                // Rows sit 35 pixels apart from y 40, and the selected row uses another region of
                // cursorImage at x 31 instead of 38; icons use anchor 17, TOP|HCENTER, centred on
                // x 88.
                for (byte i = 0; i < 3; i++) {
                    if (this.menuIndex == i) {
                        GameCanvas2.drawImageRegion(graphics, this.cursorImage, 31, 40 + i * 35, 99, 0, 114, 30);
                    } else {
                        GameCanvas2.drawImageRegion(graphics, this.cursorImage, 38, 40 + i * 35, 0, 0, 99, 30);
                    }
                    graphics.drawImage(this.menuIcons[i], 88, 48 + i * 35, 17);
                }
                break;
            }
            case 2: {
                drawItemList(graphics);
                // The dialog is drawn over the list only for sub-modes 1 to 3.
                if (this.subMode > 0) {
                    drawPurchaseDialog(graphics);
                }
                break;
            }
            case 3: {
                this.game.drawItemPanel(graphics);
                break;
            }
        }

        // While busy, the text overlay is drawn on each paint, and that also updates
        // GameCanvas.messageShown, which state 0's key handler waits for.
        if (GameCanvas.busy) {
            drawOverlay(graphics);
        }

        // Applies the deferred transition after the old state has drawn: busy is cleared, setState
        // swaps the images, and a full repaint is requested so the new state appears on the next
        // paint.
        if (this.stateChanged) {
            GameCanvas.busy = false;
            setState(this.nextState);
            System.out.println("state has change == " + this.state);
            this.stateChanged = false;
            this.game.canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
        }
    }

    /**
     * Always starts at the menu with its first row selected; setState releases state 1's fields,
     * which are still null here, then loads the menu set.
     */
    public final void enter() {
        this.state = 1;
        this.menuIndex = 0;
        setState(this.state);
        System.gc();
    }

    /**
     * Releases only the current state's images, then clears the game's submenu fields so that
     * control goes back to the game.
     */
    public final void exit() {
        releaseImages();
        this.game.subMenuOpen = false;
        this.game.subMenu = null;
        this.game.canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
        System.gc();
    }

    /**
     * Called on each loop tick; only the menu state asks for repaints, and the other states redraw
     * only after key events.
     */
    public final void refresh(Canvas canvas) {
        if (this.state == 1) {
            canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
        }
    }

    /**
     * Loads the resources for the current state; if any createImage throws, setState swallows the
     * exception and the fields after it in that case stay unloaded.
     */
    public final void loadImages() throws Exception {
        switch (state) {
            case 0: {
                this.game.stage = 0;
                this.backImage = Image.createImage("/img/menu/menuback_0.png");
                Image.createImage("/img/mini/char_5.png");
                // Sets the text area and loads one of the intro texts, picked at random, for
                // drawOverlay to display.
                GameCanvas.text.setBounds(160, 55, 0, 0);
                GameCanvas.text.loadText("/txt/deukgu_" + this.game.randomInt(0, 2) + ".txt");
                break;
            }
            case 1: {
                this.menuIcons = new Image[3];
                // backImage can carry over from state 0, because releasing state 0 clears nothing,
                // so it is loaded here only when null.
                if (this.backImage == null) {
                    this.backImage = Image.createImage("/img/menu/menuback_0.png");
                }
                this.cursorImage = Image.createImage("/img/mini/menubar.png");
                this.topImage = Image.createImage("/img/menu/menuback_6.png");
                this.middleImage = Image.createImage("/img/menu/menuback_7.png");
                this.bottomImage = Image.createImage("/img/menu/menuback_8.png");
                this.menuIcons[0] = Image.createImage("/img/mini/menu_8.png");
                this.menuIcons[1] = Image.createImage("/img/mini/menu_3.png");
                this.menuIcons[2] = Image.createImage("/img/mini/menu_4.png");
                break;
            }
            case 2: {
                // Entering the list resets the selection and closes any dialog.
                this.rowIndex = 0;
                this.subMode = 0;
                this.shopItems = this.game.getShopItems(2);
                this.shopImages = new Image[9];
                this.shopImages[0] = Image.createImage("/img/submenu/font_backbar.png");
                this.shopImages[1] = Image.createImage("/img/submenu/font_money.png");
                this.shopImages[2] = Image.createImage("/img/submenu/font_stuffname.png");
                this.shopImages[3] = Image.createImage("/img/submenu/font_sel.png");
                this.shopImages[4] = Image.createImage("/img/submenu/font_bar.png");
                this.shopImages[5] = Image.createImage("/img/submenu/font_clear.png");
                this.shopImages[6] = Image.createImage("/img/submenu/font_decision.png");
                this.shopImages[7] = Image.createImage("/img/submenu/font_smallcorrect.png");
                this.shopImages[8] = Image.createImage("/img/submenu/font_smallupcorrect.png");
                break;
            }
            case 3: {
                this.game.loadItemPanel();
                break;
            }
        }
    }

    /**
     * Keyed on the current state, so it must run before state changes; state 0 releases nothing,
     * and backImage stays until state 1's set is released.
     */
    public final void releaseImages() {
        switch (state) {
            case 0: {
                break;
            }
            case 1: {
                this.backImage = null;
                this.menuIcons = null;
                this.topImage = null;
                this.middleImage = null;
                this.bottomImage = null;
                this.cursorImage = null;
                break;
            }
            case 2: {
                this.shopItems = null;
                this.shopImages = null;
                break;
            }
            case 3: {
                this.game.unloadItemPanel();
                break;
            }
        }
    }

    public final void drawOverlay(Graphics g) {
        // State 0 accepts confirm keys only once this stored result is true and text.pending is
        // false.
        GameCanvas.messageShown = GameCanvas.text.drawText(g, 10, 150);
    }

    public final void drawPurchaseDialog(Graphics g) {
        switch (this.subMode) {
            // Quantity is centred at x 88 (anchor 17), and totalCost is right-anchored at x 107
            // (anchor 24) with the label left-anchored at x 109, so the two read as one line.
            case 1: {
                g.setColor(14399061);
                g.drawRect(50, 60, 75, 68);
                g.fillRect(50, 110, 75, 18);
                g.setColor(14399061);
                g.fillRect(52, 62, 72, 16);   //top
                g.setColor(14389845);
                g.fillRect(52, 79, 72, 31);
                g.setColor(255, 255, 255);
                g.drawRect(51, 61, 73, 66);

                g.drawLine(51, 78, 124, 78);
                g.drawLine(51, 110, 124, 110);

                g.drawImage(this.shopImages[6], 88, 64, 17);
                // Each pass draws one hint graphic from each strip: one pair side by side at x 58
                // and 110, and one pair above and below at y 79 and 103, around the quantity.
                for (byte j = 0; j < 2; j++) {
                    GameCanvas2.drawImageRegion(g, this.shopImages[7], 58 + 52 * j, 89, j * 6, 0, 6, 11);
                    GameCanvas2.drawImageRegion(g, this.shopImages[8], 83, 79 + j * 24, 0, j * 6, 11, 6);
                }
                g.setColor(0);
                g.drawString(String.valueOf(this.quantity), 88, 87, 17);
                g.drawString(String.valueOf(this.totalCost), 107, 112, 24);
                g.drawString("钱", 109, 112, 20);
                break;
            }
            // Purchase-done notice; it stays up until handleShopKey returns to the list.
            case 2: {
                g.setColor(14399061);
                g.fillRect(38, 76, 100, 35);
                g.setColor(16777215);
                g.drawRect(39, 77, 97, 32);
                g.setColor(0);
                g.drawString("材料", 88, 79, 17);
                g.drawString("已经购买完毕.", 88, 94, 17);
                break;
            }
            // Not-enough-money notice; the next confirm or back key reopens the quantity dialog
            // with the same amount.
            case 3: {
                g.setColor(14399061);
                g.fillRect(38, 76, 100, 35);
                g.setColor(16777215);
                g.drawRect(39, 77, 97, 32);
                g.setColor(0);
                g.drawString("所持金额", 88, 79, 17);
                g.drawString("不足.", 88, 94, 17);
                break;
            }
        }
    }

    public final void drawItemList(Graphics g) {
        // 18 tiles 10 pixels apart cover 180 pixels, wider than the 176-pixel playfield.
        for (byte i = 0; i < 18; i++) {
            g.drawImage(this.shopImages[0], i * 10, 0, 0);
        }
        g.setColor(12976194);
        g.fillRect(7, 3, 162, 18);
        g.setColor(15693221);
        g.fillRect(7, 23, 162, 18);
        g.setColor(14035043);
        g.fillRect(7, 41, 162, 132);
        g.setColor(16251804);
        g.drawRect(7, 3, 162, 18);
        g.drawRect(7, 24, 162, 150);

        // Row dividers fall every 19 pixels from y 41; row i's text sits at 44 + i*19 and the
        // cursor box at 41 + rowIndex*19.
        for (byte i = 0; i < 7; i++) {
            g.drawLine(7, 41 + i * 19, 169, 41 + i * 19);
        }
        // Column dividers at x 76 and 122.
        for (byte i = 0; i < 2; i++) {
            g.drawLine(76 + i * 46, 25, 76 + i * 46, 173);
        }
        // The loop runs once, so only the first region of shopImages[1] is drawn.
        for (byte i = 0; i < 1; i++) {
            GameCanvas2.drawImageRegion(g, this.shopImages[1], 13 + i * 144, 7, i * 31, 0, 47, 11);
        }
        g.drawImage(this.shopImages[2], 26, 27, 0);
        GameCanvas2.drawImageRegion(g, this.shopImages[3], 84, 27, 0, 0, 21, 11);
        GameCanvas2.drawImageRegion(g, this.shopImages[3], 125, 27, 22, 0, 21, 11);
        GameCanvas2.drawImageRegion(g, this.shopImages[3], 146, 27, 55, 0, 21, 11);
        // Anchor 36 is BOTTOM|LEFT and 33 is BOTTOM|HCENTER, so these sit on the bottom edge near
        // y 208.
        g.drawImage(this.shopImages[4], 0, 208, 36);
        g.drawImage(this.shopImages[5], 88, 206, 33);
        g.setColor(16251804);
        g.drawString(String.valueOf(this.game.money), 151, 7, 24);

        // Always draws three rows, so shopItems needs at least three rows and each id must be a
        // valid 1-based index into stuffNames, stuffCounts and marketChanges.
        for (byte i = 0; i < 3; i++) {
            g.setColor(16251804);
            // Item ids are 1-based; stuffIndex indexes stuffNames, stuffCounts and marketChanges.
            int stuffIndex = this.shopItems[i][0] - 1;
            g.drawString(GameCanvas.text.stuffNames[stuffIndex], 42, 44 + i * 19, 17);
            g.drawString(String.valueOf(this.shopItems[i][1]), 99, 44 + i * 19, 17);
            g.drawString(String.valueOf(this.game.stuffCounts[stuffIndex]), 134, 44 + i * 19, 17);
            // A positive stock count is drawn red; the color is reset at the top of each row. When
            // showMarketChanges is false the column always reads 0.
            if (this.game.showMarketChanges) {
                if (this.game.marketChanges[stuffIndex] > 0) {
                    g.setColor(16711680);
                }
                g.drawString(String.valueOf(this.game.marketChanges[stuffIndex]), 156, 44 + i * 19, 17);
            } else {
                g.drawString("0", 156, 44 + i * 19, 17);
            }
        }
        // The red selection box covers only the name column (x 7, width 69).
        g.setColor(16711680);
        g.drawRect(7, 41 + this.rowIndex * 19, 69, 19);
    }

    public final void keyPressed(int keyCode) {
        System.out.println("At deukgu KeyPressed");
        System.out.println("now state == " + state);
        switch (state) {
            case 0: {
                // -5, -6 and 53 (the '5' key) confirm in every state; here they are ignored until
                // the intro text is fully shown.
                if (keyCode == -5 || keyCode == -6 || keyCode == 53) {
                    if (!GameCanvas.text.pending && GameCanvas.messageShown) {
                        this.nextState = 1;
                        this.stateChanged = true;
                        this.game.canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
                    }
                    return;
                }
                break;
            }
            case 1: {

                // Up is -1 or '2' (50) and down is -2 or '8' (56); the 70-pixel repaint starts at
                // the upper of the two rows involved, so both the old and new highlight redraw.
                // Moving from row 1 to 0 covers y 40 to 110.
                if (keyCode == -1 || keyCode == 50) {
                    if (this.menuIndex > 0) {
                        this.menuIndex--;
                        this.game.canvas.repaint(GameCanvas.offsetX + 88 - 58, GameCanvas.offsetY + 40 + this.menuIndex * 35, 116, 70);
                    }
                    return;
                }
                if (keyCode == -2 || keyCode == 56) {
                    if (this.menuIndex < 2) {
                        this.menuIndex++;
                        this.game.canvas.repaint(GameCanvas.offsetX + 88 - 58, GameCanvas.offsetY + 40 + (this.menuIndex - 1) * 35, 116, 70);
                    }
                    return;
                }
                // -7 backs out of the menu and closes the shop.
                if (keyCode == -7) {
                    this.exitRequested = true;
                    this.game.canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
                    return;
                }
                if (keyCode == -5 || keyCode == -6 || keyCode == 53) {
                    if (this.menuIndex < 2) {
                        // Maps row 0 to state 2 and row 1 to state 3.
                        this.nextState = (byte) (this.menuIndex + 2);
                        this.stateChanged = true;
                    } else {
                        this.exitRequested = true;
                    }
                    this.game.canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
                    return;
                }
                break;
            }
            case 2: {
                handleShopKey(keyCode);
                break;
            }
            case 3: {
                // -7 returns from the item panel to the menu.
                if (keyCode == -7) {
                    this.nextState = 1;
                    this.stateChanged = true;
                    this.game.canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
                    return;
                }
                // Left is -3 or '4' (52) and right is -4 or '6' (54).
                if (keyCode == -3 || keyCode == 52) {
                    // itemPanelIndex cycles through 0..8, wrapping both ways.
                    this.game.itemPanelIndex--;
                    if (this.game.itemPanelIndex < 0) {
                        this.game.itemPanelIndex = 8;
                    }
                    this.game.canvas.repaint(GameCanvas.offsetX + 7, GameCanvas.offsetY + 41, 163, 141);
                }
                if (keyCode == -4 || keyCode == 54) {
                    this.game.itemPanelIndex++;
                    if (this.game.itemPanelIndex > 8) {
                        this.game.itemPanelIndex = 0;
                    }
                    this.game.canvas.repaint(GameCanvas.offsetX + 7, GameCanvas.offsetY + 41, 163, 141);
                }
            }
        }
    }

    /**
     * Dispatches on subMode: 0 moves through the list and opens the quantity dialog, 1 adjusts the
     * quantity and buys, and 2 and 3 dismiss their notices.
     */
    public final void handleShopKey(int keyCode) {
        if (this.subMode == 0) {
            if (keyCode == -1 || keyCode == 50) {
                if (this.rowIndex > 0) {
                    this.rowIndex--;
                    // Repaints two rows starting at the upper of the old and new rows, covering
                    // both highlights.
                    this.game.canvas.repaint(GameCanvas.offsetX + 7, GameCanvas.offsetY + 41 + this.rowIndex * 19, 70, 40);
                }
            } else if (keyCode == -2 || keyCode == 56) {
                if (this.rowIndex < 2) {
                    this.rowIndex++;
                    this.game.canvas.repaint(GameCanvas.offsetX + 7, GameCanvas.offsetY + 41 + (this.rowIndex - 1) * 19, 70, 40);
                }
            } else if (keyCode == -7) {
                this.nextState = 1;
                this.stateChanged = true;
                this.game.canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
            } else if (keyCode == -5 || keyCode == -6 || keyCode == 53) {
                // The dialog opens at one unit, with the cost of one unit.
                this.quantity = 1;
                this.totalCost = this.shopItems[this.rowIndex][1];
                this.subMode = 1;
                this.game.canvas.repaint(GameCanvas.offsetX + 7, GameCanvas.offsetY + 41, 163, 141);
            }
        } else if (this.subMode == 1) {
            if (keyCode == -1 || keyCode == 50) {
                // Steps of 10 apply only below 90 or above 10, and steps of 1 only within 1..100,
                // so quantity never leaves 1..100. At price 30 from quantity 1 and cost 30: up
                // gives 11 and 330, left gives 10 and 300, and down is then refused because 10 is
                // not above 10.
                if (this.quantity < 90) {
                    this.quantity += 10;
                    this.totalCost += this.shopItems[this.rowIndex][1] * 10;
                    this.game.canvas.repaint(GameCanvas.offsetX + 50, GameCanvas.offsetY + 60, 76, 65);
                }
            } else if (keyCode == -2 || keyCode == 56) {
                if (this.quantity > 10) {
                    this.quantity -= 10;
                    this.totalCost -= this.shopItems[this.rowIndex][1] * 10;
                    this.game.canvas.repaint(GameCanvas.offsetX + 50, GameCanvas.offsetY + 60, 76, 65);
                }
            } else if (keyCode == -4 || keyCode == 54) {
                if (this.quantity < 100) {
                    this.quantity++;
                    this.totalCost += this.shopItems[this.rowIndex][1];
                    this.game.canvas.repaint(GameCanvas.offsetX + 50, GameCanvas.offsetY + 60, 76, 65);
                }
            } else if (keyCode == -3 || keyCode == 52) {
                if (this.quantity > 1) {
                    this.quantity--;
                    this.totalCost -= this.shopItems[this.rowIndex][1];
                    this.game.canvas.repaint(GameCanvas.offsetX + 50, GameCanvas.offsetY + 60, 76, 65);
                }
            } else if (keyCode == -7) {
                this.subMode = 0;
                this.game.canvas.repaint(GameCanvas.offsetX + 7, GameCanvas.offsetY + 41, 163, 141);
            } else if (keyCode == -5 || keyCode == -6 || keyCode == 53) {
                // Checks funds against the running total; on success money and stock change
                // together and subMode 2 shows the notice, while on failure nothing changes.
                if (this.game.money >= this.totalCost) {
                    this.game.money -= this.totalCost;
                    // Uses the same conversion from 1-based id to index as drawItemList.
                    this.game.stuffCounts[this.shopItems[this.rowIndex][0] - 1] += this.quantity;
                    this.subMode = 2;
                    this.game.canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
                } else {
                    this.subMode = 3;
                    this.game.canvas.repaint(GameCanvas.offsetX + 7, GameCanvas.offsetY + 41, 163, 141);
                }
            }
        } else if (this.subMode == 2) {
            // Only -7 or -5 close the purchase notice.
            if (keyCode == -7 || keyCode == -5) {
                this.subMode = 0;
                this.game.canvas.repaint(GameCanvas.offsetX + 7, GameCanvas.offsetY + 41, 163, 141);
            }
        } else if (this.subMode == 3) {
            if (keyCode == -5 || keyCode == -7 || keyCode == 53) {
                this.subMode = 1;
                this.game.canvas.repaint(GameCanvas.offsetX + 7, GameCanvas.offsetY + 41, 163, 141);
            }
        }
    }

    /**
     * Order matters: releaseImages reads the old state and loadImages the new one; load exceptions
     * are swallowed here.
     */
    public final void setState(byte newState) {
        releaseImages();
        this.state = newState;
        try {
            loadImages();
        } catch (Exception e) {
        }
    }
}
