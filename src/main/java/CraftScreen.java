/*
 * Runs a six-tab submenu of a J2ME game: a tab list, two shop lists for buying stock, a crafting
 * screen that turns base items into results using recipeTable, a sell list, and an item panel that
 * the host draws. The state field picks which view render, keyPressed, loadAssets and unloadAssets
 * handle. setState swaps views by unloading the current state's images and then loading the next
 * state's images. Tab switches requested by key handlers wait in needsTabChange until the end of
 * render. Money and per-item counts live in the host GameCanvas2 and are changed in place by
 * buying, selling and craft(). Inside a view, popupType picks an overlay and the key rules that
 * apply to it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CraftScreen extends BaseScreen {
	/**
	 * Display order of the 21 items on the crafting screen, three pages of seven. Code indexes it
	 * with pageIndex * 7 + cursorRow and passes the resulting id to toRecipeIndex.
	 */
	byte[] itemOrder;
	// Each row: base item id, number of recipes for that item, result item id,
	// needs mixing material (1/0), cost / 100, mixing item id, mixing item count
	byte[][] recipeTable;
	/**
	 * Once set, the next render calls exit() instead of drawing.
	 */
	public boolean exiting;

	/**
	 * Key handlers set this to ask for setState(nextTab). render does the switch after drawing and
	 * then clears the flag, so images are swapped between frames and not during key handling.
	 */
	public boolean needsTabChange;
	private byte nextTab;
	/**
	 * Current view: 0 tab list, 1 and 2 shop lists, 3 crafting, 4 sell list, 5 host item panel.
	 */
	private byte state;
	/**
	 * Highlighted tab, 0 to 5, wrapping at both ends. Tabs 0 to 4 open state tabIndex + 1, and tab
	 * 5 closes the menu.
	 */
	private byte tabIndex;
	/**
	 * Overlay selector, where 0 means no overlay. In the shops, 1 is the quantity picker, 2 means
	 * bought and 3 means short of money. In the sell list, 4 is the picker and 5 means sold. In
	 * crafting, 1 is the multiplier dialog and 2 to 5 show the outcome of craft().
	 */
	private byte popupType;
	/**
	 * 0 while an item is being chosen on the crafting screen, 1 while one of that item's recipes
	 * is being chosen.
	 */
	private byte recipeMode;
	/**
	 * Cursor row on the current page, 0 to 6.
	 */
	private byte cursorRow;
	/**
	 * Page shown, seven rows each. It wraps between 0 and pageCount in the shop and sell lists,
	 * and between 0 and 2 on the crafting screen.
	 */
	private byte pageIndex;
	/**
	 * 0 while the intro dialog plays in states 1 and 2, 1 once the list is shown.
	 */
	private byte phase;
	/**
	 * Chosen recipe, counted from the item's first row in recipeTable; ranges from 0 to
	 * recipeCount - 1.
	 */
	private byte recipeOffset;
	private byte recipeCount;
	/**
	 * Last page index, (rowCount - 1) / 7. For example, 15 entries give 14 / 7 = 2, so pages 0 to
	 * 2.
	 */
	private byte pageCount;
	private String[] popupTexts;
	/**
	 * Units in the buy or sell picker. Every step changes totalPrice by the same multiple of the
	 * unit price, so totalPrice stays equal to quantity times the price.
	 */
	private int quantity;
	/**
	 * Number of times the chosen recipe is applied. It starts at 0, and each step moves one unit
	 * between it and available.
	 */
	private int multiplier;
	/**
	 * Base items not yet committed. It starts at the held count of the recipe's base item, so
	 * available + multiplier always equals that count.
	 */
	private int available;
	private int totalPrice;
	/**
	 * Rows from host.getShopItems. Column 0 is a 1-based item id and column 1 is the unit price.
	 */
	private int[][] entries = null;
	private byte rowCount;

	private Image backImage;
	private Image charImage;
	private Image[] images;
	private Image[] menuIcons;
	private Image[] menuBars;
	private Image topImage;
	private Image midImage;
	private Image bottomImage;

	private GameCanvas2 host;

	public CraftScreen(GameCanvas2 host) {
		this.itemOrder = new byte[] { 1, 2, 3, 4, 5, 6, 8, 7, 9, 10, 11, 12,
				13, 14, 15, 16, 17, 18, 19, 48, 49 };
		// Column 1 repeats an item's recipe count on each of its rows, such as 3 on the three rows
		// for item 5 and 2 on the two rows for item 7. Only the first row's value is read.
		this.recipeTable = new byte[][] { { 1, 1, 41, 0, 7 },
				{ 2, 1, 42, 0, 5 }, { 3, 1, 42, 0, 45 },
				{ 4, 1, 43, 1, 10, 6, 2 }, { 5, 3, 44, 1, 12, 7, 2 },
				{ 5, 3, 45, 0, 4 }, { 5, 3, 46, 1, 7, 17, 2 },
				{ 6, 1, 47, 0, 1 }, { 8, 1, 50, 0, 12 },
				{ 7, 2, 48, 1, 12, 17, 5 }, { 7, 2, 49, 0, 17 },
				{ 9, 1, 51, 1, 5, 53, 3 }, { 10, 1, 52, 1, 10, 53, 9 },
				{ 11, 1, 53, 1, 1, 17, 2 }, { 12, 1, 54, 1, 1, 17, 8 },
				{ 13, 1, 55, 0, 1 }, { 14, 1, 56, 1, 12, 47, 2 },
				{ 15, 1, 56, 0, 9 }, { 16, 1, 57, 0, 10 },
				{ 17, 1, 58, 0, 1 }, { 18, 1, 59, 0, 1 },
				{ 19, 1, 60, 0, 1 }, { 48, 1, 61, 0, 10 },
				{ 49, 1, 61, 0, 10 } };
		this.host = host;
		this.exiting = false;
		this.needsTabChange = false;
	}

	public final void render(Graphics g) {
		// exit() has already released the current state's images, so nothing else is drawn in this
		// frame.
		if (this.exiting) {
			exit();
			return;
		}
		switch (this.state) {
		case 0:
			// Anchor 20 is TOP|LEFT. The three background pieces are stacked using the heights of
			// the pieces above them.
			g.drawImage(this.topImage, 0, 0, 20);
			g.drawImage(this.midImage, 0, this.topImage.getHeight(), 20);
			g.drawImage(this.bottomImage, 0, this.topImage.getHeight()
					+ this.midImage.getHeight(), 20);
			// Six tab bars 30 px apart. The selected bar uses the 114 px slice at x 99 of the bar
			// sheet and is drawn 7 px further left than the 99 px normal slice. Anchor 17 centres
			// each icon at x 88.
			for (byte i = 0; i < 6; i = (byte) (i + 1)) {
				if (this.tabIndex == i) {
					GameCanvas2.drawImageRegion(g, this.menuBars[1], 31, 10 + i * 30, 99, 0, 114,30);
				} else {
					GameCanvas2.drawImageRegion(g, this.menuBars[1], 38, 10 + i * 30, 0, 0, 99,30);
				}
				g.drawImage(this.menuIcons[i], 88,18 + i * 30, 17);
			}
			break;
		case 1:
		case 2:
			if (this.phase == 0) {
				// Phase 0 plays the character intro. Frames 0, 1 and 2 are drawn, then dialogFrame
				// is held at 2 and busy is set, so the text overlay is drawn below.
				if (this.host.dialogFrame == 3) {
					this.host.dialogFrame = 2;
					GameCanvas.busy = true;
				}
				// The intro draws the background, then the character at frameX[dialogFrame] with a
				// BOTTOM|LEFT anchor (36) at y 137, then the host dialog box.
				g.drawImage(this.backImage, 0, 0, 0);
				g.drawImage(this.charImage, this.host.frameX[this.host.dialogFrame], 137,
						36);
				host.drawDialog(g, 137);
				host.dialogFrame++;
			} else {
				// The popup is drawn after the page so that it covers the list.
				drawRecipePage(g);
				if (this.popupType > 0)
					drawPopup(g);
			}
			break;
		case 3:
			// The crafting screen uses drawDialog and not drawPopup, because its popupType values
			// mean different things.
			drawMaterialList(g);
			if (this.popupType > 0)
				drawDialog(g);
			break;
		case 4:
			drawSellList(g);
			if (this.popupType > 0)
				drawPopup(g);
			break;
		case 5:
			this.host.drawItemPanel(g);
		}
		// The text overlay is drawn last, so it appears above any view while busy is set.
		if (GameCanvas.busy) {
			drawOverlay(g);
		}
		// setState runs only after this frame has drawn with the old state's images. A full
		// repaint then draws the new state.
		if (this.needsTabChange) {
			setState(this.nextTab);
			this.needsTabChange = false;
			host.canvas
					.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
		}
	}

	public final void enter() {
		// Returns to the tab list with the first tab highlighted. setState first nulls the state-0
		// images, then loads them again.
		this.state = 0;
		this.tabIndex = 0;
		setState(this.state);
		System.gc();
	}

	public final void exit() {
		// Releases only the images of whichever state is current. Clearing subMenu and subMenuOpen
		// hands control back to the host.
		unloadAssets();
		this.host.subMenuOpen = false;
		this.host.subMenu = null;
		this.host.canvas
				.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
		System.gc();
	}

	public final void keyPressed(int key) {
		switch (this.state) {
		case 0:
			// 50 and 56 are the MIDP KEY_NUM2 and KEY_NUM8 codes, checked beside the negative
			// device codes. Up wraps tab 0 to 5, and down wraps 5 to 0. Only the column of tab
			// bars is repainted.
			if ((key == -1) || (key == 50)) {
				this.tabIndex -= 1;
				if (this.tabIndex < 0)
					this.tabIndex = 5;
				this.host.canvas.repaint(GameCanvas.offsetX + 88 - 58,
						GameCanvas.offsetY + 10, 116, 198);
			} else if (key == -2 || key == 56) {
				this.tabIndex += 1;
				if (this.tabIndex > 5)
					this.tabIndex = 0;
				this.host.canvas.repaint(GameCanvas.offsetX + 88 - 58,
						GameCanvas.offsetY + 10, 116, 198);
			} else if (key == -7) {
				this.exiting = true;
				this.host.canvas.repaint(GameCanvas.offsetX,
						GameCanvas.offsetY, 176, 208);
			} else if (key == -5 || key == -6 || key == 53) {
				if (this.tabIndex < 5) {
					this.nextTab = (byte) (this.tabIndex + 1);
					this.needsTabChange = true;
				} else

					this.exiting = true;
				this.host.canvas
						.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
				return;
			}
			break;
		case 1:
		case 2:
			// During the intro, a key takes effect only once the text is finished: pending is
			// false and drawOverlay has set messageShown. Clearing busy stops the overlay, and
			// reloadAssets swaps the intro images for the list images.
			if (phase == 0) {
				if ((!GameCanvas.text.pending) && (GameCanvas.messageShown)) {

					GameCanvas.busy = false;
					phase = 1;
					reloadAssets();
					host.canvas.repaint(GameCanvas.offsetX,
							GameCanvas.offsetY, 176, 208);
				}

				break;
			}
			// After the intro, both shop states share handleBuyKey.
			handleBuyKey(key);
			return;

		case 3:
			// With no popup, keys move through items and recipes. With a popup open, the dialog
			// handler takes them.
			if (this.popupType == 0) {
				handleRecipeKey(key);
			} else {
				handleCraftKey(key);
			}
			break;

		case 4:
			handleSellKey(key);
			break;

		case 5:
			// In the item panel, -7 returns to the tab list. Left and right (52 and 54 are
			// KEY_NUM4 and KEY_NUM6) cycle itemPanelIndex through 0 to 8 with wrapping.
			if ((key == -7)) {
				this.nextTab = 0;
				this.needsTabChange = true;
				this.host.canvas
						.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
			} else if ((key == -3 || key == 52)) {
				this.host.itemPanelIndex -= 1;
				if (this.host.itemPanelIndex < 0)
					this.host.itemPanelIndex = 8;
				this.host.canvas.repaint(GameCanvas.offsetX + 7,
						GameCanvas.offsetY + 41, 163, 141);
			} else if (key == -4 || key == 54) {
				this.host.itemPanelIndex += 1;
				if (this.host.itemPanelIndex > 8)
					this.host.itemPanelIndex = 0;
				this.host.canvas.repaint(GameCanvas.offsetX + 7,
						GameCanvas.offsetY + 41, 163, 141);
			}
			break;
		}
	}

	public final void refresh(Canvas canvas) {
		// Only the intro needs repaints that are not caused by key presses. Each full repaint
		// draws one dialog frame and advances to the next.
		if ((this.state == 1) || (this.state == 2)) {
			if (this.phase == 0)
				canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
		}
	}

	public final void loadAssets() throws Exception {
		// Loads the images and data the current state draws; setState calls this right after
		// changing state. Exceptions from createImage propagate, except in case 4, which catches
		// its own.
		switch (this.state) {
		case 0:

			this.menuIcons = new Image[6];
			this.menuBars = new Image[2];
			this.menuBars[0] = Image.createImage("/img/submenu/font_backbar.png");
			this.menuBars[1] = Image.createImage("/img/mini/menubar.png");
			// Slots 0 to 2 come from menu_0 to menu_2, slot 3 from menu_9, and slots 4 and 5 from
			// menu_3 and menu_4. render draws the icon at index i on tab i.
			for (byte i = 0; i < 3; i = (byte) (i + 1)) {
				this.menuIcons[i] = Image.createImage("/img/mini/menu_" + i
						+ ".png");
			}
			this.topImage = Image.createImage("/img/menu/menuback_9.png");
			this.midImage = Image.createImage("/img/menu/menuback_10.png");
			this.bottomImage = Image.createImage("/img/menu/menuback_11.png");
			this.menuIcons[3] = Image.createImage("/img/mini/menu_9.png");
			for (byte i = 0; i < 2; i = (byte) (i + 1)) {
				this.menuIcons[(i + 4)] = Image.createImage("/img/mini/menu_"
						+ (i + 3) + ".png");
			}

			break;
		case 1:
		case 2:
			// Resetting phase and dialogFrame replays the intro on every visit.
			this.phase = 0;
			this.host.dialogFrame = 0;
			this.backImage = Image.createImage("/img/menu/menuback_0.png");
			// States 1 and 2 load character and text files 3 and 4, and shop lists 0 and 1.
			int charIndex = this.state + 2;
			this.charImage = Image.createImage("/img/mini/char_" + charIndex
					+ ".png");

			entries = host.getShopItems(this.state - 1);
			rowCount = (byte) entries.length;
			// For example, 7 entries give 6 / 7 = 0, a single page, and 8 entries give 1.
			pageCount = (byte) ((rowCount - 1) / 7);
			// The text engine is set up before the dialog text that drawOverlay shows is loaded.
			GameCanvas.text.setBounds(160, 55, 0, 0);
			GameCanvas.text.loadText("/txt/textchar_" + charIndex + ".txt");
			break;
		case 3:
			// The crafting screen opens on page 0, row 0, with no popup and in item-selection
			// mode.
			this.cursorRow = 0;
			this.pageIndex = 0;
			this.popupType = 0;
			this.recipeMode = 0;
			// The index order is relied on by drawMaterialList and drawDialog. Index 0 is the top
			// strip, 1 the money label, 2 the column headers, 3 the bottom bar, 4 the centre
			// button, 5 the corner glyphs and 6 the arrow glyphs.
			this.images = new Image[7];
			this.popupTexts = new String[2];
			this.images[0] = Image.createImage("/img/submenu/font_backbar.png");
			this.images[1] = Image.createImage("/img/submenu/font_money.png");
			this.images[2] = Image.createImage("/img/submenu/font_upgrade.png");
			this.images[3] = Image.createImage("/img/submenu/font_bar.png");
			this.images[4] = Image.createImage("/img/submenu/font_clear.png");
			this.images[5] = Image.createImage("/img/submenu/font_correct.png");
			this.images[6] = Image.createImage("/img/submenu/font_smallcorrect.png");

			break;
		case 4:
			// The sell list asks the host for list 3, computed as state - 1.
			entries = host.getShopItems(this.state - 1);
			rowCount = (byte) entries.length;
			pageCount = (byte) ((rowCount - 1) / 7);
			this.cursorRow = 0;
			this.pageIndex = 0;
			this.popupType = 0;
			// The same index layout as reloadAssets. drawSellList uses slots 0 to 6, and drawPopup
			// uses slots 7 to 9 for the picker header and arrows.
			this.images = new Image[10];

			try {
				this.images[0] = Image.createImage("/img/submenu/font_backbar.png");
				this.images[1] = Image.createImage("/img/submenu/font_money.png");
				this.images[2] = Image.createImage("/img/submenu/font_stuffname.png");
				this.images[3] = Image.createImage("/img/submenu/font_sel.png");
				this.images[4] = Image.createImage("/img/submenu/font_bar.png");
				this.images[5] = Image.createImage("/img/submenu/font_clear.png");
				this.images[6] = Image.createImage("/img/submenu/font_correct.png");
				this.images[7] = Image.createImage("/img/submenu/font_decision.png");
				this.images[8] = Image.createImage("/img/submenu/font_smallcorrect.png");
				this.images[9] = Image.createImage("/img/submenu/font_smallupcorrect.png");
			} catch (Exception e) {
			}
			break;
		case 5:

			// The item panel's resources are owned by the host.
			this.host.loadItemPanel();
		}
	}

	public final void unloadAssets() {
		// Switches on state, so it must run before state changes, as setState ensures. Nulling the
		// references lets the images be collected.
		switch (this.state) {
		case 0:
			this.menuIcons = null;
			this.topImage = null;
			this.midImage = null;
			this.bottomImage = null;
			this.menuBars = null;
			break;
		case 1:
		case 2:
			// The intro's backImage and charImage are dropped in reloadAssets, not here.
			releaseLists();
			break;
		case 3:
			this.images = null;
			this.popupTexts = null;
			break;
		case 4:
			releaseLists();
			break;
		case 5:
			this.host.unloadItemPanel();
		}
	}

	public final void releaseLists() {
		this.images = null;
		this.entries = null;
	}

	public final void drawOverlay(Graphics g) {
		// The return value of drawText is stored in messageShown, which keyPressed checks before
		// ending the intro.
		GameCanvas.messageShown = GameCanvas.text.drawText(g, 10, 150);
	}

	public final void drawPopup(Graphics g) {
		// Overlays for the shop and sell lists. Cases 1 and 4 are the quantity pickers and differ
		// only in their header from images[7]: the whole image in case 1, two 24 px slices in case
		// 4. Cases 2, 3 and 5 draw fixed two-line messages on a framed box.
		switch (this.popupType) {
		case 1:
			g.setColor(12976194);
			g.drawRect(50, 60, 75, 68);
			g.fillRect(50, 110, 75, 18);
			g.setColor( 15693221);
			g.fillRect(52, 62, 72, 16);
			g.setColor(14389845);

			g.fillRect(52, 79, 72, 31);
			g.setColor( 14035043);
			g.drawRect(51, 61, 73, 66);
			g.drawLine(51, 78, 124, 78);
			g.drawLine(51, 110, 124, 110);
			g.drawImage(this.images[7], 88, 64, 17);
			// Two 6x11 slices from images[8] sit left and right of the quantity, and two 11x6
			// slices from images[9] sit above and below it. They match the one-step and ten-step
			// keys.
			for (byte i = 0; i < 2; i = (byte) (i + 1)) {
				GameCanvas2.drawImageRegion(g, this.images[8], 58 + i * 52, 89, i * 6, 0, 6, 11);
				GameCanvas2.drawImageRegion(g, this.images[9], 83, 79 + i * 24, 0, i * 6, 11, 6);
			}
			// The quantity is centred at x 88. The total is right-aligned at 107 (anchor 24,
			// TOP|RIGHT), with a fixed suffix left-aligned at 109.
			g.drawString(String.valueOf(this.quantity), 88, 87, 17);
			g.drawString(String.valueOf(this.totalPrice), 107, 112, 24);
			g.drawString("\u94b1", 109, 112, 20);
			break;

		case 2:
			g.setColor( 12976194);
			g.fillRect(38, 76, 100, 35);
			g.setColor(16777215);
			g.drawRect(39, 77, 97, 32);
			g.setColor(0);
			g.drawString("\u6750\u6599", 88, 79, 17);
			g.drawString("\u5df2\u7ecf\u8d2d\u4e70\u5b8c\u6bd5.", 88, 94, 17);
			break;
		case 3:
			g.setColor( 12976194);
			g.fillRect(38, 76, 100, 35);
			g.setColor( 16777215);
			g.drawRect(39, 77, 97, 32);
			g.setColor(0);
			g.drawString("\u6240\u6301\u91d1\u989d", 88, 79, 17);
			g.drawString("" + (char) 19981 + (char) 36275 + ".", 88, 94, 17);
			break;
		case 4:
			g.setColor( 12976194);
			g.drawRect(50, 60, 75, 68);
			g.fillRect(50, 110, 75, 18);
			g.setColor(15693221);
			g.fillRect(52, 62, 72, 16);
			g.setColor( 14389845);
			g.fillRect(52, 79, 72, 31);
			g.setColor( 14035043);
			g.drawRect(51, 61, 73, 66);
			g.drawLine(51, 78, 124, 78);
			g.drawLine(51, 110, 124, 110);
			GameCanvas2.drawImageRegion(g, this.images[7], 67, 64, 0, 0, 24, 11);
			GameCanvas2.drawImageRegion(g, this.images[7], 91, 64, 47, 0, 24, 11);
			for (byte i = 0; i < 2; i = (byte) (i + 1)) {
				GameCanvas2.drawImageRegion(g, this.images[8], 58 + i * 52, 89, i * 6, 0, 6, 11);
				GameCanvas2.drawImageRegion(g, this.images[9], 83, 79 + i * 24, 0, i * 6, 11, 6);
			}
			g.drawString(String.valueOf(this.quantity), 88, 87, 17);
			g.drawString(String.valueOf(this.totalPrice), 107, 112, 24);
			g.drawString("\u94b1",109, 112, 20);
			break;
		case 5:
			g.setColor(12976194);
			g.fillRect(38, 76,100, 35);
			g.setColor(16777215);
			g.drawRect( 39, 77,97, 32);
			g.setColor(0);
			g.drawString("\u6750\u6599", 88, 79, 17);
			g.drawString("" + (char) 20132 + (char) 26131 + (char) 25104 + (char) 21151 + ".", 88, 94, 17);
		}
	}

	public final void drawRecipePage(Graphics g) {
		// Shop list for states 1 and 2: top strip, money header, column headers, seven rows of 19
		// px from y 41, and a bottom bar with corner glyphs.
		byte idx;
		for (idx = 0; idx < 18; idx = (byte) (idx + 1)) {
			g.drawImage(this.images[0], idx * 10, 0, 0);
		}
		g.setColor( 12976194);
		g.fillRect(7, 3, 162, 18);
		g.setColor( 15693221);
		g.fillRect(7, 23, 162, 18);
		g.setColor(14035043);
		g.fillRect(7, 41,162, 132);
		g.setColor( 16251804);
		g.drawRect(7, 3, 162, 18);
		g.drawRect(7, 24, 162, 150);
		for (idx = 0; idx < 7; idx = (byte) (idx + 1)) {
			g.drawLine(7, 41 + idx * 19, 169, 41 + idx * 19);
		}
		for (idx = 0; idx < 2; idx = (byte) (idx + 1)) {
			// Column dividers at x 76 and x 122 split the name, price, held and change columns.
			g.drawLine(76 + idx * 46, 25, 76 + idx * 46, 173);
		}
		for (idx = 0; idx < 1; idx = (byte) (idx + 1)) {
			GameCanvas2.drawImageRegion(g, this.images[1], 13 + idx * 144, 7, idx * 47, 0, 47, 11);
		}
		g.drawImage(this.images[2], 26, 27, 0);
		GameCanvas2.drawImageRegion(g, this.images[3], 84, 27, 0, 0, 21, 11);
		GameCanvas2.drawImageRegion(g, this.images[3], 125, 27, 22, 0, 21, 11);
		GameCanvas2.drawImageRegion(g, this.images[3], 146, 27, 55, 0, 21, 11);

		g.drawImage(this.images[4], 0, 208,  36);
		for (idx = 0; idx < 2; idx = (byte) (idx + 1)) {
			GameCanvas2.drawImageRegion(g, this.images[6], 6 + idx * 152, 192,idx * 12, 0, 12, 13);
		}
		g.drawImage(this.images[5], 88, 206, 33);
		g.setColor(16251804);
		g.drawString(String.valueOf(this.host.money), 151, 6, 24);
		// Row idx shows entry pageIndex * 7 + idx only while that index is below rowCount, so the
		// last page can be partly empty. Columns are centred at 42 (name), 99 (price), 134 (held
		// count) and 156 (market change).
		for (idx = 0; idx < 7; idx = (byte) (idx + 1)) {
			int entryIndex;
			if ((entryIndex = idx + this.pageIndex * 7) < this.rowCount) {
				// The colour is reset for each row, because a positive change turns it red and red
				// would otherwise carry into later rows.
				g.setColor(16251804);
				int stuffIndex = this.entries[entryIndex][0] - 1;
				g.drawString(GameCanvas.text.stuffNames[stuffIndex], 42, 44 + idx * 19, 17);
				g.drawString(String.valueOf(this.entries[entryIndex][1]), 99, 44 + idx * 19, 17);
				g.drawString(String.valueOf(this.host.stuffCounts[stuffIndex]), 134, 44 + idx * 19, 17);
				// When market changes are hidden, the column shows a literal 0.
				if (this.host.showMarketChanges) {
					if (this.host.marketChanges[stuffIndex] > 0)
						g.setColor(16711680);
					g.drawString(String.valueOf(this.host.marketChanges[stuffIndex]),156, 44 + idx * 19, 17);
				} else
					g.drawString("0", 156, 44 + idx * 19, 17);
			}
		}
		g.setColor(16711680);
		// The cursor frames only the name column.
		g.drawRect(7, 41 + this.cursorRow * 19, 69, 19);
	}

	public final void drawMaterialList(Graphics g) {
		byte idx;
		for (idx = 0; idx < 18; idx = (byte) (idx + 1)) {
			g.drawImage(this.images[0], idx * 10,0, 0);
		}
		g.setColor(12976194);
		g.fillRect(7, 3, 162,18);

		g.setColor(15693221);
		g.fillRect(7,23, 162, 18);
		g.setColor(14035043);
		g.fillRect(7, 41,162, 132);

		g.setColor(16251804);
		g.drawRect(7, 3, 162, 18);

		g.drawRect(7, 24,162, 150);
		
		for (idx = 0; idx < 7; idx = (byte) (idx + 1)) {
			g.drawLine(7, 41 + idx * 19,169, 41 + idx * 19);
		}
		for (idx = 0; idx < 2; idx = (byte) (idx + 1)) {
			// Dividers at x 58 and x 83 separate the name, held count and recipe columns.
			g.drawLine(58 + idx * 25, 25,	58 + idx * 25, 173);
		}
		for (idx = 0; idx < 2; idx = (byte) (idx + 1)) {
			GameCanvas2.drawImageRegion(g, this.images[1], 13 + idx * 144,7, idx * 47, 0, 47, 11);
		}
		GameCanvas2.drawImageRegion(g, this.images[2], 61, 27, 0, 0, 21, 12);
		GameCanvas2.drawImageRegion(g, this.images[2], 16, 27, 21, 0, 33, 12);
		GameCanvas2.drawImageRegion(g, this.images[2], 106, 27,54, 0, 43, 13);
		g.drawImage(this.images[3], 0, 208,36);
		for (idx = 0; idx < 2; idx = (byte) (idx + 1)) {
			GameCanvas2.drawImageRegion(g, this.images[5], 6 + idx * 152,192, idx * 12, 0, 12, 13);
		}
		g.drawImage(this.images[4], 88, 206, 33);
		g.setColor(16251804);

		g.drawString(String.valueOf(this.host.money), 151, 5, 24);
		for (idx = 0; idx < 7; idx = (byte) (idx + 1)) {
			int listIndex;
			// The bound of 21 is the length of itemOrder. Page 2 covers indices 14 to 20 and fills
			// all seven rows.
			if ((listIndex = idx + this.pageIndex * 7) < 21) {
				// Item ids are 1-based, so names and counts are looked up at id - 1.
				g.drawString(GameCanvas.text.stuffNames[this.itemOrder[listIndex]- 1],33, 44 + idx * 19,17);
				g.drawString(String.valueOf(this.host.stuffCounts[this.itemOrder[listIndex]- 1]), 70, 44 + idx * 19,17);
			}
		}
		g.setColor(16711680);
		g.drawRect(7, 41 + this.cursorRow * 19, 51, 19);
		if (this.recipeMode == 1) {
			// The second column lists the selected item's recipes, one row each, starting at the
			// selected row. recipeOffset marks the chosen recipe.
			g.drawRect(83, 41 + this.cursorRow * 19 + this.recipeOffset * 19,86, 19);
			g.setColor(16251804);
			// recipeBase is recomputed on each pass from the selected item. Rows 2 and 17, whose
			// output craft() multiplies by 10 and by 3, show the name left-aligned at 88 and a
			// label right-aligned at 165. All other recipe names are centred at 126.
			for (idx = 0; idx < this.recipeCount; idx = (byte) (idx + 1)) {
				int recipeBase;
				if ((recipeBase = toRecipeIndex(this.itemOrder[this.pageIndex* 7 + this.cursorRow]))
						+ idx == 2) {
					g.drawString(GameCanvas.text.stuffNames[this.recipeTable[recipeBase + idx][2]- 1],88,
							44 + this.cursorRow * 19 + idx * 19,20);
					g.drawString("10\u4e2a", 165,	44 + this.cursorRow * 19 + idx * 19,24);
				} else if (recipeBase + idx == 17) {
					g.drawString(GameCanvas.text.stuffNames[this.recipeTable[recipeBase + idx][2]- 1],88,
							44 + this.cursorRow * 19 + idx * 19,20);
					g.drawString("3\u4e2a", 165,44 + this.cursorRow * 19 + idx * 19,24);
				} else {
					g.drawString(GameCanvas.text.stuffNames[this.recipeTable[recipeBase + idx][2]- 1],126,
							44 + this.cursorRow * 19 + idx * 19, 17);
				}
			}
		}
	}

	/**
	 * Same frame as drawRecipePage, but without the change column. The held count is at x 99 and
	 * the price at x 145, and the two header slices of images[3] are drawn in swapped positions.
	 */
	public final void drawSellList(Graphics g) {
		byte idx;
		for (idx = 0; idx < 18; idx = (byte) (idx + 1)) {
			g.drawImage(this.images[0], idx * 10, 0, 0);
		}
		g.setColor( 12976194);
		g.fillRect(7, 3, 162, 18);
		g.setColor( 15693221);
		g.fillRect(7, 23, 162, 18);
		g.setColor(14035043);
		g.fillRect(7, 41,162, 132);
		g.setColor( 16251804);
		g.drawRect(7, 3, 162, 18);
		g.drawRect(7, 24, 162, 150);
		for (idx = 0; idx < 7; idx = (byte) (idx + 1)){
			g.drawLine(7, 41 + idx * 19,169, 41 + idx * 19);
		}
		for (idx = 0; idx < 2; idx = (byte) (idx + 1)){
			g.drawLine( 76 + idx * 46, 25,76 + idx * 46, 173);
		}
		for (idx = 0; idx < 1; idx = (byte) (idx + 1)){
			GameCanvas2.drawImageRegion(g, this.images[1], 13 + idx * 144,7, idx * 47, 0, 47, 11);
		}
		g.drawImage(this.images[2], 26, 27, 0);
		GameCanvas2.drawImageRegion(g, this.images[3], 88, 27, 22, 0, 21, 11);
		GameCanvas2.drawImageRegion(g, this.images[3], 129, 27, 0, 0, 21, 11);
		g.drawImage(this.images[4], 0, 208,36);
		for (idx = 0; idx < 2; idx = (byte) (idx + 1))
			GameCanvas2.drawImageRegion(g, this.images[6], 6 + idx * 152,192, idx * 12, 0, 12, 13);
		g.drawImage(this.images[5], 88, 206, 33);
		g.setColor( 16251804);
		g.drawString(String.valueOf(this.host.money), 151, 6, 24);
		for (idx = 0; idx < 7; idx = (byte) (idx + 1)) {
			int entryIndex;
			if ((entryIndex = idx + this.pageIndex * 7) < this.rowCount) {
				g.setColor( 16251804);
				int stuffIndex = this.entries[entryIndex][0] - 1;
				g.drawString(GameCanvas.text.stuffNames[stuffIndex], 42,44 + idx * 19, 17);
				g.drawString(String.valueOf(this.entries[entryIndex][1]), 145,44 + idx * 19,17);
				g.drawString(String.valueOf(this.host.stuffCounts[stuffIndex]), 99,	44 + idx * 19,17);
			}
		}
		g.setColor( 16711680);
		g.drawRect(7, 41 + this.cursorRow * 19, 69, 19);
	}

	/**
	 * Crafting overlay: a framed box, then content by popupType. Case 1 is the multiplier dialog.
	 * Cases 2 to 5 are the messages handleCraftKey sets for craft() results 0 to 3.
	 */
	public final void drawDialog(Graphics g) {
		g.setColor(12976194);
		g.fillRect(23, 71, 130, 75);
		g.setColor( 16777215);
		g.drawRect(24, 72, 127, 72);
		switch (this.popupType) {
		case 1:
			g.setColor(0);
			g.drawString("" + (char) 21152 + (char) 24037 + (char) 36153 + (char) 29992 + " " + ":", 26, 74,0);
			// popupTexts were filled by handleRecipeKey and are right-aligned at x 150 (anchor
			// 24).
			g.drawString(this.popupTexts[0], 150, 74, 24);

			g.drawString("" + (char) 28151 + (char) 21512 + (char) 26448 + (char) 26009 + " " + ":", 26, 89,0);
			g.drawString(this.popupTexts[1], 150, 89, 24);

			g.drawString("" + (char) 25152 + (char) 25345 + ":", 26,104, 0);
			g.drawString(String.valueOf(this.available), 61, 104, 0);
			g.drawString("" + (char) 21152 + (char) 24037 + ":", 92, 	104, 0);
			GameCanvas2.drawImageRegion(g, this.images[6], 121, 105, 0, 0, 6,11);
			// The multiplier is centred between two 6x11 arrow slices from images[6], matching the
			// left and right keys in handleCraftKey.
			g.drawString(String.valueOf(this.multiplier), 139, 104, 17);
			GameCanvas2.drawImageRegion(g, this.images[6], 144, 105, 6, 0, 6,11);
			g.setColor(16777215);
			g.drawLine(24, 143, 151, 143);
			break;
		case 2:
			g.setColor(0);
			g.drawString("\u6750\u6599",88, 87, 17);
			g.drawString("" + (char) 24050 + (char) 32463 + (char) 21152 + (char) 24037 + (char) 23436 + (char) 27605 + ".", 88,105, 17);
			break;
		case 3:
			g.setColor(0);
			g.drawString("\u6240\u6301\u91d1\u989d",88, 87, 17);
			g.drawString("" + (char) 19981 + (char) 36275 + ".", 88,105,17);
			break;
		case 4:
			g.setColor(0);
			g.drawString("" + (char) 28151 + (char) 21512 + (char) 26448 + (char) 26009,88, 87, 17);
			g.drawString("" + (char) 19981 + (char) 36275 + ".", 88,105,17);
			break;
		case 5:
			g.setColor(0);
			g.drawString("" + (char) 21407 + (char) 26448 + (char) 26009, 88,87, 17);
			g.drawString("" + (char) 19981 + (char) 36275 + ".", 88,	105, 17);
		}
	}

	// Maps an item id to its first row in recipeTable
	public final int toRecipeIndex(byte itemId) {
		// Within this class it is called only with ids taken from itemOrder.
		byte index;
		// Worked values: ids 1 to 5 give rows 0 to 4, 6 gives 7, 7 gives 9, 8 gives 8, 9 and 10
		// give 11 and 12, and 11 to 19 give 13 to 21. Everything else falls to itemId - 26, so 48
		// gives 22 and 49 gives 23, and any other id yields a row outside the table. Item 5 starts
		// at row 4 and owns rows 4 to 6.
		if ((itemId > 0) && (itemId < 6))
			index = (byte) (itemId - 1);
		else if ((itemId > 5) && (itemId < 11))
			if (itemId == 6)
				index = 7;
			else if (itemId == 7)
				index = 9;
			else if (itemId == 8)
				index = 8;
			else
				index = (byte) (itemId + 2);
		else if ((itemId > 10) && (itemId < 20))
			index = (byte) (itemId + 2);
		else
			index = (byte) (itemId - 26);
		return index;
	}

	// Returns 0 on success, 1 if money is short, 2 if the mixing material is
	// short, 3 if there is no base material
	public final int craft() {
		// Finds the row from the selected item plus recipeOffset. It then checks, in order, that
		// the base item is held, that money covers cost * 100 * multiplier, and that enough mixing
		// material is held. All checks run before anything changes, so a failed craft leaves
		// counts and money as they were. Example: row {4,1,43,1,10,6,2} with multiplier 3 needs
		// 3000 money and 6 of item 6. Item 4 loses 3, item 6 loses 6, money drops by 3000 and item
		// 43 gains 3.
		int recipeIndex = toRecipeIndex(this.itemOrder[this.pageIndex * 7 + this.cursorRow]);
		int recipeIdx = recipeIndex + this.recipeOffset;
		// This asks for only one base item. The multiplier is already held to the base count
		// through available in handleCraftKey.
		if (this.host.stuffCounts[this.recipeTable[recipeIdx][0] - 1] <= 0)
			return 3;
		if (this.host.money < this.recipeTable[recipeIdx][4] * 100
				* this.multiplier)
			return 1;
		if ((this.recipeTable[recipeIdx][3] == 1)
				&& (this.host.stuffCounts[this.recipeTable[recipeIdx][5] - 1] < this.recipeTable[recipeIdx][6]
						* this.multiplier))
			return 2;
		if (this.recipeTable[recipeIdx][3] == 1) {
			this.host.stuffCounts[this.recipeTable[recipeIdx][0] - 1] -= this.multiplier;
			this.host.stuffCounts[this.recipeTable[recipeIdx][5] - 1] -= this.recipeTable[recipeIdx][6]* this.multiplier;
			this.host.money -= this.recipeTable[recipeIdx][4] * 100* this.multiplier;
			this.host.stuffCounts[this.recipeTable[recipeIdx][2] - 1] += this.multiplier;
		} else {
			this.host.stuffCounts[this.recipeTable[recipeIdx][0] - 1] -= this.multiplier;
			this.host.money -= this.recipeTable[recipeIdx][4] * 100* this.multiplier;
			// Rows 2 and 17 yield 10 and 3 results per application. For example, row 2
			// {3,1,42,0,45} with multiplier 2 costs 9000 money and 2 of item 3, and adds 20 of
			// item 42.
			if (recipeIdx == 2)
				this.host.stuffCounts[this.recipeTable[recipeIdx][2] - 1] += 10* this.multiplier;
			else if (recipeIdx == 17)
				this.host.stuffCounts[this.recipeTable[recipeIdx][2] - 1] += 3* this.multiplier;
			else
				this.host.stuffCounts[this.recipeTable[recipeIdx][2] - 1] += this.multiplier;
		}
		return 0;
	}

	public final void reloadAssets() {

		// Runs when the intro ends. It drops the intro images and loads the list images in the
		// index layout that drawRecipePage (slots 0 to 6) and drawPopup (slots 7 to 9) read. Load
		// exceptions are dropped.
		this.backImage = null;
		this.charImage = null;

		this.cursorRow = 0;
		this.pageIndex = 0;
		this.popupType = 0;
		this.images = new Image[10];

		try {
			this.images[0] = Image
					.createImage("/img/submenu/font_backbar.png");
			this.images[1] = Image.createImage("/img/submenu/font_money.png");
			this.images[2] = Image
					.createImage("/img/submenu/font_stuffname.png");
			this.images[3] = Image.createImage("/img/submenu/font_sel.png");
			this.images[4] = Image.createImage("/img/submenu/font_bar.png");
			this.images[5] = Image.createImage("/img/submenu/font_clear.png");
			this.images[6] = Image.createImage("/img/submenu/font_correct.png");
			this.images[7] = Image
					.createImage("/img/submenu/font_decision.png");
			this.images[8] = Image
					.createImage("/img/submenu/font_smallcorrect.png");
			this.images[9] = Image
					.createImage("/img/submenu/font_smallupcorrect.png");
		} catch (Exception e) {
		}

	}

	public final void handleBuyKey(int key) {
		System.out.println("at sang m_viewPopup==" + this.popupType);
		// Three levels: moving through the list (popupType 0), the quantity picker (1), and the
		// result messages (2 and 3).
		if (this.popupType == 0)
			switch (key) {
			case -1:
			case 50:
				if (this.cursorRow > 0) {
					this.cursorRow = (byte) (this.cursorRow - 1);
					// The repaint is 40 px tall, starting at the upper of the old and new rows, so
					// it covers both.
					this.host.canvas.repaint(GameCanvas.offsetX + 7,
							GameCanvas.offsetY + 41 + this.cursorRow * 19, 70,
							40);
				}
				break;
			case -2:
			case 56:
				// Down moves only while another entry follows. For example, with rowCount 10, page
				// 1 row 2 is entry 9, the last one, so down stops there.
				if ((this.cursorRow < 6)
						&& (this.pageIndex * 7 + this.cursorRow < this.rowCount - 1)) {
					this.cursorRow = (byte) (this.cursorRow + 1);
					this.host.canvas.repaint(GameCanvas.offsetX + 7,
							GameCanvas.offsetY + 41 + (this.cursorRow - 1) * 19,
							70, 40);
				}
				break;
			case -3:
			case 52:
				// A page change resets the cursor to row 0, since the new page may have fewer
				// rows. Pages wrap between 0 and pageCount.
				this.cursorRow = 0;
				this.pageIndex -= 1;
				if (this.pageIndex < 0)
					this.pageIndex = pageCount;
				this.host.canvas.repaint(GameCanvas.offsetX + 7,
						GameCanvas.offsetY + 41, 163, 141);
				break;
			case -4:
			case 54:
				this.cursorRow = 0;
				this.pageIndex += 1;
				if (this.pageIndex > pageCount)
					this.pageIndex = 0;
				this.host.canvas.repaint(GameCanvas.offsetX + 7,
						GameCanvas.offsetY + 41, 163, 141);
				break;
			case -5:
			case -6:
			case 53:
				// The picker opens at one unit, with the total equal to the unit price.
				this.quantity = 1;
				this.totalPrice = this.entries[(this.cursorRow + this.pageIndex * 7)][1];
				this.popupType = 1;
				this.host.canvas.repaint(GameCanvas.offsetX + 7,
						GameCanvas.offsetY + 41, 163, 141);
				break;
			case -7:
				this.nextTab = 0;
				this.needsTabChange = true;
				this.host.canvas
						.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
				break;
			}
		else if (this.popupType == 1)
			switch (key) {
			case -1:
			case 50:
				// Up and down step by 10, left and right by 1, and totalPrice moves by the same
				// number of prices. Up adds 10 only below 90, and right adds 1 only below 100.
				// Example at price 50: start 1/50, up gives 11/550, left gives 10/500.
				if (this.quantity < 90) {
					this.quantity += 10;
					this.totalPrice += this.entries[(this.cursorRow + this.pageIndex * 7)][1] * 10;
					this.host.canvas.repaint(GameCanvas.offsetX + 50,
							GameCanvas.offsetY + 60, 76, 65);
				}
				break;
			case -2:
			case 56:
				if (this.quantity > 10) {
					this.quantity -= 10;
					this.totalPrice -= this.entries[(this.cursorRow + this.pageIndex * 7)][1] * 10;
					this.host.canvas.repaint(GameCanvas.offsetX + 50,
							GameCanvas.offsetY + 60, 76, 65);
				}
				break;
			case -3:
			case 52:
				if (this.quantity > 1) {
					this.quantity -= 1;
					this.totalPrice -= this.entries[(this.cursorRow + this.pageIndex * 7)][1];
					this.host.canvas.repaint(GameCanvas.offsetX + 50,
							GameCanvas.offsetY + 60, 76, 65);
				}
				break;
			case -4:
			case 54:
				if (this.quantity < 100) {
					this.quantity += 1;
					this.totalPrice += this.entries[(this.cursorRow + this.pageIndex * 7)][1];
					this.host.canvas.repaint(GameCanvas.offsetX + 50,
							GameCanvas.offsetY + 60, 76, 65);
				}
				break;
			case -5:
			case -6:
			case 53:
				// The purchase goes through only if money covers the total. The quantity is added
				// to the item's held count and popup 2 opens. Otherwise popup 3 opens.
				if (this.host.money >= this.totalPrice) {
					this.host.money -= this.totalPrice;
					this.host.stuffCounts[(this.entries[(this.cursorRow + this.pageIndex * 7)][0] - 1)] += this.quantity;
					this.popupType = 2;
					this.host.canvas
							.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);

				} else {
					this.popupType = 3;
					this.host.canvas.repaint(GameCanvas.offsetX + 7,
							GameCanvas.offsetY + 41, 163, 141);
				}
				break;
			case -7:
				this.popupType = 0;
				this.host.canvas.repaint(GameCanvas.offsetX + 7,
						GameCanvas.offsetY + 41, 163, 141);
				break;
			}
		else if (this.popupType == 2) {
			// The bought message closes on -5 or -7.
			if ((key == -5) || (key == -7)) {
				this.popupType = 0;
				this.host.canvas.repaint(GameCanvas.offsetX + 7,
						GameCanvas.offsetY + 41, 163, 141);
			}
		} else if (key == -7) {
			this.popupType = 1;
			this.host.canvas.repaint(GameCanvas.offsetX + 7,
					GameCanvas.offsetY + 41, 163, 141);
		}
	}

	public final void handleSellKey(int key) {
		if (this.popupType == 0)
			switch (key) {
			case -1:
			case 50:
				if (this.cursorRow > 0) {
					this.cursorRow = (byte) (this.cursorRow - 1);
					this.host.canvas.repaint(GameCanvas.offsetX + 7,
							GameCanvas.offsetY + 41 + this.cursorRow * 19, 70,
							40);
				}
				break;
			case -2:
			case 56:
				if ((this.cursorRow < 6)
						&& (this.pageIndex * 7 + this.cursorRow < this.rowCount - 1)) {
					this.cursorRow = (byte) (this.cursorRow + 1);
					this.host.canvas.repaint(GameCanvas.offsetX + 7,
							GameCanvas.offsetY + 41 + (this.cursorRow - 1) * 19,
							70, 40);
				}
				break;
			case -3:
			case 52:
				this.cursorRow = 0;
				this.pageIndex -= 1;
				if (this.pageIndex < 0)
					this.pageIndex = pageCount;
				this.host.canvas.repaint(GameCanvas.offsetX + 7,
						GameCanvas.offsetY + 41, 163, 141);
				break;
			case -4:
			case 54:
				this.cursorRow = 0;
				this.pageIndex += 1;
				if (this.pageIndex > pageCount)
					this.pageIndex = 0;
				this.host.canvas.repaint(GameCanvas.offsetX + 7,
						GameCanvas.offsetY + 41, 163, 141);
				break;
			case -5:
			case -6:
			case 53:
				// The picker opens with the whole held count and a total of price times count.
				// With nothing held, no popup opens and the list is only repainted.
				this.quantity = this.host.stuffCounts[(this.entries[(this.cursorRow + this.pageIndex * 7)][0] - 1)];
				if (this.quantity > 0) {
					this.totalPrice = (this.entries[(this.cursorRow + this.pageIndex * 7)][1] * this.quantity);
					this.popupType = 4;
				}
				this.host.canvas.repaint(GameCanvas.offsetX + 7,
						GameCanvas.offsetY + 41, 163, 141);
				break;
			case -7:
				this.nextTab = 0;
				this.needsTabChange = true;
				this.host.canvas
						.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
			}
		else if (this.popupType == 4)
			switch (key) {
			case -1:
			case 50:
				// Up adds 10 only while quantity < held - 10. For example, with 25 held, 14 goes
				// to 24, but 15 stays at 15. Right stops at the held count.
				if (this.quantity < this.host.stuffCounts[(this.entries[(this.cursorRow + this.pageIndex * 7)][0] - 1)] - 10) {
					this.quantity += 10;
					this.totalPrice += this.entries[(this.cursorRow + this.pageIndex * 7)][1] * 10;
					this.host.canvas.repaint(GameCanvas.offsetX + 50,
							GameCanvas.offsetY + 60, 76, 65);
				}
				break;
			case -2:
			case 56:
				if (this.quantity > 10) {
					this.quantity -= 10;
					this.totalPrice -= this.entries[(this.cursorRow + this.pageIndex * 7)][1] * 10;
					this.host.canvas.repaint(GameCanvas.offsetX + 50,
							GameCanvas.offsetY + 60, 76, 65);
				}
				break;
			case -3:
			case 52:
				if (this.quantity > 1) {
					this.quantity -= 1;
					this.totalPrice -= this.entries[(this.cursorRow + this.pageIndex * 7)][1];
					this.host.canvas.repaint(GameCanvas.offsetX + 50,
							GameCanvas.offsetY + 60, 76, 65);
				}
				break;
			case -4:
			case 54:
				if (this.quantity < this.host.stuffCounts[(this.entries[(this.cursorRow + this.pageIndex * 7)][0] - 1)]) {
					this.quantity += 1;
					this.totalPrice += this.entries[(this.cursorRow + this.pageIndex * 7)][1];
					this.host.canvas.repaint(GameCanvas.offsetX + 50,
							GameCanvas.offsetY + 60, 76, 65);
				}
				break;
			case -5:
			case -6:
			case 53:
				// Removes the chosen units, credits totalPrice, and shows the sold message.
				this.host.stuffCounts[(this.entries[(this.cursorRow + this.pageIndex * 7)][0] - 1)] -= this.quantity;
				this.host.money += this.totalPrice;
				this.popupType = 5;
				this.host.canvas
						.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
				break;
			case -7:
				this.popupType = 0;
				this.host.canvas.repaint(GameCanvas.offsetX + 7,
						GameCanvas.offsetY + 41, 163, 141);
			}
		else if (this.popupType == 5) {
			if ((key == -5) || (key == -7) || (key == 53)) {
				this.popupType = 0;
				this.host.canvas.repaint(GameCanvas.offsetX + 7,
						GameCanvas.offsetY + 41, 163, 141);
			}
		}
	}

	public final void setState(byte screenState) {
		// Unloading must happen while state still holds the old value, because unloadAssets
		// switches on it. Exceptions from loadAssets are dropped after state has already changed.
		unloadAssets();
		this.state = screenState;
		try {
			loadAssets();
		} catch (Exception e) {
		}
	}

	public final void handleCraftKey(int key) {
		// Left moves one unit back to available while multiplier > 1, and right moves one forward
		// while available > 0. Example with 4 held: from 4/0, right gives 3/1, and left cannot
		// take it back to 0.
		if (this.popupType == 1) {
			switch (key) {
			case -3:
			case 52:
			case -4:
			case 54:
				if ((key == -3) || (key == 52)) {
					if (this.multiplier > 1) {
						this.available += 1;
						this.multiplier -= 1;
					}
				} else if ((key == -4) || (key == 54)) {
					if (this.available > 0) {
						this.available -= 1;
						this.multiplier += 1;
					}
				}
				this.host.canvas.repaint(GameCanvas.offsetX + 23,
						GameCanvas.offsetY + 71, 133, 78);
				return;
			case -5:
			case -6:
			case 53:
				// Confirming with multiplier 0 closes the dialog without crafting. Otherwise
				// craft() results 0 to 3 become popupType 2 to 5. Only success repaints the full
				// screen, because money and counts have changed.
				if (this.multiplier > 0) {
					int craftResult;
					if ((craftResult = craft()) == 0) {
						this.popupType = 2;
						this.host.canvas.repaint(GameCanvas.offsetX,
								GameCanvas.offsetY, 176, 208);
					} else if (craftResult == 1) {
						this.popupType = 3;
						this.host.canvas.repaint(GameCanvas.offsetX + 23,
								GameCanvas.offsetY + 71, 133, 78);

					} else if (craftResult == 2) {
						this.popupType = 4;
						this.host.canvas.repaint(GameCanvas.offsetX + 23,
								GameCanvas.offsetY + 71, 133, 78);

					} else {
						this.popupType = 5;
						this.host.canvas.repaint(GameCanvas.offsetX + 23,
								GameCanvas.offsetY + 71, 133, 78);

					}
				} else {
					this.popupType = 0;
					this.host.canvas.repaint(GameCanvas.offsetX + 7,
							GameCanvas.offsetY + 41, 163, 141);
				}
				return;
			case -7:
				this.popupType = 0;
				this.host.canvas.repaint(GameCanvas.offsetX + 7,
						GameCanvas.offsetY + 41, 163, 141);
			}
		} else if ((key == -5) || (key == -6) || (key == 53)) {
			this.popupType = 0;
			this.host.canvas.repaint(GameCanvas.offsetX + 7,
					GameCanvas.offsetY + 41, 163, 141);
			return;
		}

	}

	public final void handleRecipeKey(int key) {
		if (this.recipeMode == 0) {
			switch (key) {
			case -1:
			case 50:
				if (this.cursorRow > 0) {
					this.cursorRow = (byte) (this.cursorRow - 1);
					this.host.canvas.repaint(GameCanvas.offsetX + 7,
							GameCanvas.offsetY + 41 + this.cursorRow * 19, 54,
							40);
				}
				break;
			case -2:
			case 56:
				// 20 is the last index of itemOrder, so down stops on the last item of page 2.
				if ((this.cursorRow < 6)
						&& (this.pageIndex * 7 + this.cursorRow < 20)) {
					this.cursorRow = (byte) (this.cursorRow + 1);
					this.host.canvas.repaint(GameCanvas.offsetX + 7,
							GameCanvas.offsetY + 41 + (this.cursorRow - 1) * 19,
							54, 40);
				}
				break;
			case -3:
			case 52:
				this.cursorRow = 0;
				this.pageIndex -= 1;
				// The crafting list has a fixed three pages, 0 to 2.
				if (this.pageIndex < 0)
					this.pageIndex = 2;
				host.canvas.repaint(GameCanvas.offsetX + 7,
						GameCanvas.offsetY + 41, 163, 141);
				break;
			case -4:
			case 54:
				this.cursorRow = 0;
				this.pageIndex += 1;
				if (this.pageIndex > 2)
					this.pageIndex = 0;
				this.host.canvas.repaint(GameCanvas.offsetX + 7,
						GameCanvas.offsetY + 41, 163, 141);
				break;
			case -5:
			case -6:
			case 53:
				this.recipeOffset = 0;
				int i = toRecipeIndex(this.itemOrder[(this.cursorRow + this.pageIndex * 7)]);
				// Column 1 of the first row is the recipe count for the item, for example 3 for
				// item 5. recipeOffset then ranges from 0 to that count minus one.
				this.recipeCount = this.recipeTable[i][1];
				this.recipeMode = 1;
				this.host.canvas.repaint(GameCanvas.offsetX + 7,
						GameCanvas.offsetY + 41, 163, 141);
				break;
			// -7 in item mode returns to the tab list.
			case -7:
				this.nextTab = 0;
				this.needsTabChange = true;

				this.host.canvas
						.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
			}
		} else
			switch (key) {
			case -1:
			case 50:
				// Up and down keep recipeOffset within 0 to recipeCount - 1. Each repaint covers
				// the old and new rows of the recipe column.
				if (this.recipeOffset > 0) {
					this.recipeOffset = (byte) (this.recipeOffset - 1);
					this.host.canvas.repaint(GameCanvas.offsetX + 83,
							GameCanvas.offsetY + 41 + this.cursorRow * 19 + this.recipeOffset
									* 19, 87, 42);
				}
				break;
			case -2:
			case 56:
				if (this.recipeOffset < this.recipeCount - 1) {
					this.recipeOffset = (byte) (this.recipeOffset + 1);
					this.host.canvas.repaint(GameCanvas.offsetX + 83,
							GameCanvas.offsetY + 41 + this.cursorRow * 19 + (this.recipeOffset - 1)
									* 19, 87, 42);
				}
				break;
			case -5:
			case -6:
			case 53:
				int i = toRecipeIndex(this.itemOrder[(this.cursorRow + this.pageIndex * 7)]);
				i += this.recipeOffset;
				// The cost text is for one application: the cost column times 100. The second text
				// is either a fixed string or the mixing material's name, count and a fixed
				// character.
				this.popupTexts[0] = String.valueOf(this.recipeTable[i][4] * 100);
				if (this.recipeTable[i][3] == 0)
					this.popupTexts[1] = ("" + (char) 19981 + (char) 38656 + (char) 35201);
				else {
					this.popupTexts[1] = GameCanvas.text.stuffNames[this.recipeTable[i][5] - 1] + " "
							+ this.recipeTable[i][6] + (char) 20010;
				}

				this.popupType = 1;
				// available starts at the held base count and multiplier at 0, so the player must
				// raise the multiplier before confirming.
				this.available = this.host.stuffCounts[this.recipeTable[i][0] - 1];
				this.multiplier = 0;
				this.host.canvas.repaint(GameCanvas.offsetX + 7,
						GameCanvas.offsetY + 41, 163, 141);
				break;
			case -7:
				// -7 in recipe mode returns to item selection and stays on the crafting screen.
				this.recipeMode = 0;
				this.host.canvas.repaint(GameCanvas.offsetX + 7,
						GameCanvas.offsetY + 41, 163, 141);
			}

	}

}
