/*
 * Draws and runs the game's interface on the shared Globals.graphics. Each panel comes as a draw
 * method and an input method: the draw method lays out a list, grid or menu, which records its
 * size and columns, and the input method then moves the shared cursor or changes Globals.subState,
 * owner.subMode or Globals.state to go deeper or back. Dialogs, popups, notices and choices are
 * flags that the game screen checks each frame before it runs their update methods. Wrapped text
 * is cached for the last string and width, and one scroll timer serves every description box.
 * Sound ids below 5 are looping music, and higher ids are effects on three other players.
 */
package main;

import javax.microedition.lcdui.Graphics;
import unnamed.BitmapFont;
import unnamed.Painter;
import unnamed.SoundPlayer;
import unnamed.TextLayout;

// The game's UI: dialogs, popups, choices, menus, the panels of states 14/17/21, HUD hooks, film actors and sound.
final class Screen {

	/**
	 * Key masks tested with GameScreen.pressed; ORing two accepts either key.
	 */
	private static final int OK = 49184;
	private static final int BACK = 65536;
	private static final int UP = 1028;
	private static final int DOWN = 2304;
	private static final int LEFT = 4112;
	private static final int RIGHT = 8256;
	private static final int TEXT = 0xFFFFFF;
	private static final int GOLD = 0xEDFFA4;
	/**
	 * Rows of the equipment list shown at once before it scrolls.
	 */
	private static final int EQUIP_ROWS = 4;
	/**
	 * Tab i opens Globals.subState i + 1.
	 */
	private static final String[] TABS = {"角色", "物品", "装备", "修炼", "经脉", "活动"};
	/**
	 * Indexed by shopTab, the service the NPC offers.
	 */
	private static final String[] SHOP_TITLES = {"杂货店", "兵器铺", "武馆", "内功"};

	private final GameScreen owner;

	/**
	 * Indexed by sound id: 0 to 4 are music, 5 onwards effects.
	 */
	String[] soundNames;
	/**
	 * Last music id played, so resumeMusic can restart it; -1 means none yet.
	 */
	private int music = -1;

	// message dialog, popup, notice, pickup box
	boolean dialogActive;
	private String dialogText;
	boolean popupActive;
	private String popupText;
	boolean noticeActive;
	boolean awaitingInput;
	private String noticeText;
	boolean pickupActive;
	int pickupItem;
	int popupWidth;
	int popupHeight;
	private String tipText;

	// choices, confirm, option list, count picker
	boolean choiceActive;
	/**
	 * The index picked in the last choice, or -1 while waiting, after a cancel or after a task
	 * offer.
	 */
	int choice = -1;
	private int choiceSet;
	private int choiceCursor;
	private int choiceTask;
	private int optCursor;
	/**
	 * Count chosen in the count picker, kept within 1 and the selected stack's size.
	 */
	int quantity = 1;

	// list cursor shared by the menus; the last drawn list sets its size and columns
	int cursor;
	private int listSize;
	private int listCols = 1;
	/**
	 * Page of drawPages shown, reset by resetScroll and resetCursor.
	 */
	private int pageIndex;
	private int pageCount;

	// text box scroll and the purchase-dialog opening animation
	private int scrollTick;
	private int scrollLine;
	/**
	 * Frames of the opening animation drawText has run, up to 4.
	 */
	private int openStep;
	private String wrapSource;
	private int wrapWidth;
	private String[] wrapped;
	/**
	 * Frames a finished subtitle page has waited; shared by every typeText caller.
	 */
	private static int typeWait;

	// state 16 story text
	String[] textPages;
	/**
	 * First line of textPages on screen; it grows by a screenful per key.
	 */
	private int storyLine;

	// state 17
	int category;
	int blinkFrame;
	int tabIndex;
	int pageToggle;
	int equipIndex;
	int equipScroll;
	/**
	 * Meridian indexes in list order, built by drawStorePanel; shopOrder maps a row to its entry.
	 */
	short[] shopItems;
	int[] shopOrder;
	/**
	 * Row of the meridian store, kept apart from cursor so the other panels' cursor is untouched.
	 */
	int shopCursor;
	int shopConfirm;

	// state 14: which service the NPC offers (0 item shop, 1 equipment shop, 2 skills, 3 magic)
	private static int shopTab;

	// hint arrows: [0] the script's key hint, [1] the "press OK" icon of an NPC or object
	int[] cursorFrames = new int[2];
	boolean showCursor;
	int cursorIndex;
	int cursorActor;
	int cursorTick;
	int mapEventIndex = -1;
	int pendingTarget = -1;
	boolean eventDone;

	// combat feedback
	int displayValue;
	long comboTime;
	int animIndex = -1;
	boolean comboCritical;
	private int flashTimer;
	boolean isActive;
	boolean isPaused;
	boolean inMenu;
	int killCountdown;

	// film actors: x (centre-relative), y (from the top), type
	int spawnCounter;
	/**
	 * Up to 24 falling actors, each {x, y, type}; null entries are free.
	 */
	private int[][] filmActors = new int[24][];

	// world overlay and script hooks
	boolean suspended;
	int overlayLevel;
	int introDelay;
	boolean introShown;
	int pendingAction;
	boolean menuActive;
	int menuMode;

	Screen(GameScreen owner) {
		this.owner = owner;
		soundNames = new String[]{"bgm0.mid", "bgm1.mid", "bgm2.mid", "bgm3.mid", "bgm4.mid", "sfx5.wav", "sfx6.wav", "sfx7.wav", "sfx8.wav", "sfx9.wav", "sfx10.wav"};
	}

	// ---------------------------------------------------------------- drawing helpers

	private static int rowHeight() {
		// Every list and text row uses the font height plus 4 pixels.
		return BitmapFont.lineHeight + 4;
	}

	private static void box(Graphics g, int x, int y, int w, int h) {
		// A translucent fill with a one-pixel frame drawn inside the w by h area.
		Painter.fillTranslucentRect(g, x, y, w, h, 0xD8102030);
		g.setColor(0xC8B070);
		g.drawRect(x, y, w - 1, h - 1);
	}

	private static void text(Graphics g, String s, int x, int y, int rgb) {
		if (s != null) {
			Painter.drawString(g, s, rgb, x, y, 20);
		}
	}

	private static void centre(Graphics g, String s, int y, int rgb) {
		TextLayout.drawOutlinedText(g, s, -1, y, rgb, 0, 20);
	}

	private static void bar(Graphics g, int x, int y, int w, int h, int rgb) {
		Painter.fillTranslucentRect(g, x, y, w, h, 0x60FFFFFF);
		g.setColor(rgb);
		g.drawRect(x, y, w - 1, h - 1);
	}

	// one line with the "0xRRGGBB" colour codes and '^' (default colour) that TextLayout understands
	private static void line(Graphics g, String s, int x, int y, int rgb) {
		int colour = rgb;
		int start = 0;
		for (int i = 0; i <= s.length(); i++) {
			// A colour code needs "0x" and six more characters; a shorter "0x" at the end of the
			// line is drawn as plain text.
			boolean code = i + 8 <= s.length() && s.charAt(i) == '0' && s.charAt(i + 1) == 'x';
			boolean reset = i < s.length() && s.charAt(i) == '^';
			if (i == s.length() || code || reset) {
				if (i > start) {
					String part = s.substring(start, i);
					Painter.drawString(g, part, colour, x, y, 20);
					x += BitmapFont.stringWidth(part);
				}
				if (code) {
					// The six characters after "0x" are parsed as hex; example: "A0xFF0000B^C"
					// draws A in rgb, B in FF0000 and C in rgb again.
					colour = Integer.parseInt(s.substring(i + 2, i + 8), 16);
					// Jumps to the code's last character; the loop's i++ then starts the next part
					// just after it.
					i += 7;
				} else if (reset) {
					colour = rgb;
				}
				start = i + 1;
			}
		}
	}

	private String[] wrap(String s, int w) {
		if (s == null) {
			return new String[0];
		}
		// One-entry cache: the same string and width return the same array without wrapping again
		// each frame.
		if (w != wrapWidth || !s.equals(wrapSource)) {
			wrapSource = s;
			wrapWidth = w;
			wrapped = TextLayout.wrapText(s, w);
		}
		return wrapped;
	}

	private static void lines(Graphics g, String[] lines, int first, int x, int y, int h, int rgb) {
		// Stops at the first row that would end more than 4 pixels below the height h.
		for (int i = first; i < lines.length && (i - first + 1) * rowHeight() <= h + 4; i++) {
			line(g, lines[i], x, y + (i - first) * rowHeight(), rgb);
		}
	}

	// a list with the cursor row highlighted; rows scroll to keep the cursor visible
	private void list(Graphics g, String[] items, int x, int y, int w, int rows, boolean showCursor) {
		// The list's size and single column are what the cursor moves and list-size checks use
		// afterwards.
		listSize = items.length;
		listCols = 1;
		// Scrolls only when the cursor passes the window; example: 4 rows with the cursor on 6
		// shows rows 3 to 6.
		int first = cursor < rows ? 0 : cursor - rows + 1;
		for (int i = first; i < items.length && i < first + rows; i++) {
			int ry = y + (i - first) * rowHeight();
			if (showCursor && i == cursor) {
				bar(g, x, ry - 2, w, rowHeight(), 0xFFE080);
			}
			text(g, items[i], x + 4, ry, showCursor && i == cursor ? 0xFFE080 : TEXT);
		}
	}

	// a list over the current one, with its own cursor; the current list's cursor and size stay
	private void popupList(Graphics g, String[] items, int at, int x, int y, int w, int rows) {
		// The current list's cursor, size and columns are saved and restored, so the popup leaves
		// them as they were.
		int saved = cursor;
		int size = listSize;
		int cols = listCols;
		cursor = at;
		list(g, items, x, y, w, rows, true);
		cursor = saved;
		listSize = size;
		listCols = cols;
	}

	// a grid of short labels (item names) with counts; the cursor cell is framed
	private void grid(Graphics g, String[] names, int[] counts, int x, int y, int w, int h, int cols, int rows, boolean showCursor) {
		listSize = names.length;
		listCols = cols;
		// Cells split the area evenly; any rest at the right or bottom edge stays empty.
		int cw = w / cols;
		int ch = h / rows;
		int row = cursor / cols;
		// Scrolls by whole rows to keep the cursor's row in view.
		int first = row < rows ? 0 : row - rows + 1;
		for (int i = first * cols; i < names.length && i < (first + rows) * cols; i++) {
			int cx = x + i % cols * cw;
			int cy = y + (i / cols - first) * ch;
			g.setColor(0x506070);
			g.drawRect(cx, cy, cw - 2, ch - 2);
			String name = names[i];
			// Cells show at most the first two characters of a name; counts of 1 are not drawn.
			text(g, name.length() > 2 ? name.substring(0, 2) : name, cx + 2, cy + 1, TEXT);
			if (counts != null && counts[i] > 1) {
				Painter.drawString(g, String.valueOf(counts[i]), GOLD, cx + cw - 3, cy + ch - 3, 40);
			}
			if (showCursor && i == cursor) {
				g.setColor(0xFFE080);
				g.drawRect(cx - 1, cy - 1, cw, ch);
			}
		}
	}

	private static String[] itemNames(short[] ids) {
		// A null id array gives an empty list.
		String[] names = new String[ids == null ? 0 : ids.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = GameData.getItemName(ids[i]);
		}
		return names;
	}

	// ---------------------------------------------------------------- sprites

	void drawAnim(int dx, int dy, int anim, int frame) {
		// Offsets are from the centre of the 240 by 320 screen.
		drawAnimFrame(120 + dx, 160 + dy, anim, frame);
	}

	// animTable holds 8 shorts per frame
	static void drawAnimFrame(int x, int y, int anim, int frame) {
		SpriteData sprite = Globals.frames[anim];
		// Each frame takes 8 shorts of animTable, so a frame number past length / 8 draws nothing,
		// as does a sprite not yet loaded.
		if (sprite != null && sprite.loaded && frame < sprite.animTable.length >> 3) {
			sprite.draw(x, y, false, false, frame);
			Painter.prepare(Globals.graphics);
		}
	}

	// film subtitle typed into the window between the side bars; true once its last page is done
	static boolean typeText(String s, int x, int y, int w, int h, int rgb, boolean advance) {
		if (!advance || s == null) {
			return false;
		}
		if (x == -1) {
			// x = -1 centres the window: (240 - w) / 2.
			x = 240 - w >> 1;
		}
		TextLayout.drawPage(Globals.graphics, s, rgb, x, y, w, h);
		// While the page is still typing, any key shows it whole at once.
		if (!TextLayout.isPageDone()) {
			typeWait = 0;
			if (Globals.keysPressed != 0) {
				TextLayout.skipToPageEnd();
			}
			return false;
		}
		// A finished page turns on a key or after 40 frames of waiting.
		if (Globals.keysPressed != 0 || ++typeWait > 40) {
			typeWait = 0;
			return TextLayout.advancePage();
		}
		return false;
	}

	// ---------------------------------------------------------------- sound

	void playSound(int id) {
		if (!Globals.soundOn) {
			return;
		}
		// Music loops on uiAnim and is remembered for resumeMusic.
		if (id < 5) {
			music = id;
			GameScreen.uiAnim.playSound(soundNames[id], true, 1);
			return;
		}
		// Id 5 plays on menuAnim, id 6 on dialogAnim, every higher id on miscAnim.
		SoundPlayer effect = id == 5 ? GameScreen.menuAnim : id == 6 ? GameScreen.dialogAnim : GameScreen.miscAnim;
		effect.resumeSound(soundNames[id], false);
	}

	static void stopMusic(int channel) {
		GameScreen.uiAnim.stopSound();
		GameScreen.menuAnim.pauseSound();
		GameScreen.dialogAnim.pauseSound();
		GameScreen.miscAnim.pauseSound();
	}

	void resumeMusic() {
		// Stops the music when sound is off or nothing has played yet.
		if (Globals.soundOn && music >= 0) {
			GameScreen.uiAnim.playSound(soundNames[music], true, 1);
		} else {
			GameScreen.uiAnim.stopSound();
		}
	}

	// ---------------------------------------------------------------- message dialog and text boxes

	void showMessage(String s) {
		if (s == null) {
			return;
		}
		// A message arriving while a dialog is open is added as a new line, not put in its place.
		dialogText = dialogActive && dialogText != null ? dialogText + "\n" + s : s;
		TextLayout.resetScroll(false);
		dialogActive = true;
	}

	void updateDialog() {
		Graphics g = Globals.graphics;
		box(g, 8, 196, 224, 104);
		TextLayout.drawPage(g, dialogText, TEXT, 16, 204, 208, 88);
		// A key closes the dialog only when advancePage reports the last page done.
		if (Globals.keysPressed != 0 && TextLayout.advancePage()) {
			dialogActive = false;
			dialogText = null;
			GameScreen.resetTimers(0);
		}
	}

	// purchase and score pages of UpgradeScreen: the box opens over 4 frames, then the text shows
	void drawText(Graphics g, String s) {
		Painter.fillRect(g, 0, 0, 240, 320, 0x101820);
		// The box height grows by 72 pixels a frame: 72, 144, 216, then 288 from the fourth frame
		// on, when the text first shows.
		int h = openStep < 4 ? 72 * ++openStep : 288;
		box(g, 8, 160 - h / 2, 224, h);
		if (openStep >= 4) {
			String[] ls = wrap(s, 204);
			int rows = 270 / rowHeight();
			// Keeps the last screenful in view: with 30 lines and 18 rows, scrollLine stops at 12.
			if (scrollLine > ls.length - rows) {
				scrollLine = Math.max(0, ls.length - rows);
			}
			lines(g, ls, scrollLine, 18, 26, 270, TEXT);
		}
	}

	boolean isReady() {
		return openStep >= 4;
	}

	void scrollUp() {
		// Moves the text up a line; drawText clamps it at the last screenful.
		scrollLine++;
	}

	void scrollDown() {
		if (scrollLine > 0) {
			scrollLine--;
		}
	}

	void resetScroll() {
		// Also restarts the drawText opening animation and the description box timer.
		scrollTick = 0;
		scrollLine = 0;
		openStep = 0;
		pageIndex = 0;
		TextLayout.resetScroll(false);
	}

	void close() {
		// Drops every modal box and the tutorial tip together.
		dialogActive = false;
		popupActive = false;
		choiceActive = false;
		noticeActive = false;
		awaitingInput = false;
		tipText = null;
		resetScroll();
	}

	// description box: long texts scroll up a line every 15 frames, then start over
	void drawTextBox(String s, int x, int y, int w, int h, int rgb) {
		Graphics g = Globals.graphics;
		String[] ls = wrap(s, w);
		int rows = h / rowHeight();
		int first = 0;
		if (ls.length > rows) {
			// One line every 15 frames, holding the top while the raw value is below 0; example:
			// 10 lines in 6 rows go 0 to 4, and the tick restarts once the raw value passes 7.
			first = scrollTick / 15 - 2;
			if (first > ls.length - rows + 3) {
				scrollTick = 0;
			}
			first = Math.max(0, Math.min(first, ls.length - rows));
			scrollTick++;
		}
		lines(g, ls, first, x, y, h, rgb);
	}

	void drawPages(Graphics g, String[] pages) {
		pageCount = pages.length;
		// A shorter page set than before starts again at page 0.
		if (pageIndex >= pageCount) {
			pageIndex = 0;
		}
		Painter.fillScreen(g, 0x0D385B);
		box(g, 8, 8, 224, 290);
		if (pageCount > 0) {
			lines(g, wrap(pages[pageIndex], 204), 0, 18, 16, 270, TEXT);
			text(g, (pageIndex + 1) + "/" + pageCount, 110, 280, GOLD);
		}
	}

	void nextPage() {
		if (pageIndex < pageCount - 1) {
			pageIndex++;
		}
	}

	void prevPage() {
		if (pageIndex > 0) {
			pageIndex--;
		}
	}

	// state 16: the story text of a script, a page per key; then back to the state the script named
	void drawStoryText(Graphics g) {
		Painter.fillScreen(g, 0);
		if (textPages == null) {
			leaveStoryText();
			return;
		}
		// Rows that fit in 280 pixels, the step each key moves.
		int rows = 280 / rowHeight();
		lines(g, textPages, storyLine, 10, 16, 280, TEXT);
		TextLayout.drawHeaderFooter(g, null, "继续");
		if (GameScreen.pressed(-1)) {
			storyLine += rows;
			// After the last screenful the pages are dropped and the script's named state returns.
			if (storyLine >= textPages.length) {
				storyLine = 0;
				textPages = null;
				leaveStoryText();
				GameScreen.resetTimers(0);
			}
		}
	}

	// back to the state the script named; the title gets its scene back
	private void leaveStoryText() {
		if (Globals.returnState == 5) {
			owner.returnToTitle();
		} else {
			Globals.state = Globals.returnState;
		}
	}

	// ---------------------------------------------------------------- popup and notice (modal in state 7)

	void updatePopup() {
		Graphics g = Globals.graphics;
		String[] ls = wrap(popupText, 188);
		// The popup grows with its text and stays centred around y 160.
		int h = ls.length * rowHeight() + 16;
		box(g, 16, 160 - h / 2, 208, h);
		lines(g, ls, 0, 26, 168 - h / 2, h, TEXT);
		if (Globals.keysPressed != 0) {
			popupActive = false;
			GameScreen.resetTimers(0);
		}
	}

	void updateNotice() {
		Graphics g = Globals.graphics;
		box(g, 8, 196, 224, 104);
		lines(g, wrap(noticeText, 208), 0, 16, 204, 88, TEXT);
		TextLayout.drawHeaderFooter(g, "确定", null);
		// Only OK closes a notice, unlike the popup, which closes on any key.
		if (GameScreen.pressed(OK)) {
			noticeActive = false;
			awaitingInput = false;
			GameScreen.resetTimers(0);
		}
	}

	// ---------------------------------------------------------------- choice, confirm, options, count

	// set 2: save/load (in game), 3: load/delete (from the title), 4: accept a task
	void openChoice(int set) {
		choiceSet = set;
		choiceCursor = 0;
		choice = -1;
		choiceActive = true;
	}

	void updateChoice() {
		if (!choiceActive) {
			return;
		}
		Graphics g = Globals.graphics;
		// Set 2 and set 3 have their own pairs; any other set shows accept and refuse.
		String[] items = choiceSet == 2 ? new String[]{"保存", "读取"} : choiceSet == 3 ? new String[]{"读取", "删除"} : new String[]{"接受", "拒绝"};
		if (choiceSet == 4) {
			box(g, 8, 40, 224, 150);
			lines(g, wrap(TaskManager.getTaskTitle(choiceTask) + "\n" + TaskManager.getTaskDescription(choiceTask), 208), 0, 16, 48, 134, TEXT);
		}
		box(g, 70, 196, 100, items.length * rowHeight() + 12);
		popupList(g, items, choiceCursor, 76, 203, 88, items.length);
		TextLayout.drawHeaderFooter(g, "确定", "返回");
		if (GameScreen.pressed(UP | DOWN)) {
			// With two entries, up and down both flip the cursor.
			choiceCursor = 1 - choiceCursor;
		} else if (GameScreen.pressed(OK)) {
			choiceActive = false;
			choice = choiceCursor;
			// Accepting a task starts it here, and choice goes back to -1 so no caller reads it as
			// a save or load pick.
			if (choiceSet == 4) {
				if (choice == 0) {
					TaskManager.advanceTask(choiceTask);
				}
				choice = -1;
			}
		} else if (GameScreen.pressed(BACK)) {
			choiceActive = false;
			choice = -1;
		}
	}

	private static int answer() {
		// 1 for OK, 2 for BACK, 0 when neither was pressed this frame.
		if (GameScreen.pressed(OK)) {
			return 1;
		}
		return GameScreen.pressed(BACK) ? 2 : 0;
	}

	// 0 = no answer yet, 1 = yes, 2 = no; mode 0 only draws, -1 draws a full question page, 1 only reads the keys
	int confirm(String question, int mode) {
		if (mode <= 0) {
			Graphics g = Globals.graphics;
			if (mode < 0) {
				Painter.fillTranslucentRect(g, 0, 0, 240, 320, 0xA0000000);
			}
			// Questions wrap to 176 pixels, and the box grows with the lines, centred on y 150.
			String[] ls = wrap(question, 176);
			int h = ls.length * rowHeight() + 20;
			box(g, 24, 150 - h / 2, 192, h);
			lines(g, ls, 0, 34, 160 - h / 2, h, GOLD);
			Painter.fillRect(g, 0, 319 - BitmapFont.lineHeight, 240, BitmapFont.lineHeight + 1, 0x102030); // over the page's soft-key labels
			TextLayout.drawHeaderFooter(g, "是", "否");
			if (mode == 0) {
				return 0;
			}
		}
		return answer();
	}

	// drawing pass (false): the list with its own cursor; input pass (true): -1 idle, -2 back, else the index
	int optionMenu(Graphics g, String[] items, int y, boolean input) {
		if (input) {
			// Uses its own cursor, which wraps at both ends and goes back to 0 after a pick or
			// BACK.
			int n = items.length;
			if (n > 0 && GameScreen.pressed(UP)) {
				optCursor = (optCursor + n - 1) % n;
			} else if (n > 0 && GameScreen.pressed(DOWN)) {
				optCursor = (optCursor + 1) % n;
			} else if (n > 0 && GameScreen.pressed(OK)) {
				int picked = optCursor;
				optCursor = 0;
				return picked;
			} else if (GameScreen.pressed(BACK)) {
				optCursor = 0;
				return -2;
			}
			return -1;
		}
		// At least 60 pixels, widened to the longest entry plus 24; at most 7 rows show.
		int w = 60;
		for (int i = 0; i < items.length; i++) {
			w = Math.max(w, BitmapFont.stringWidth(items[i]) + 24);
		}
		int rows = Math.min(items.length, 7);
		box(g, 120 - w / 2, y, w, rows * rowHeight() + 10);
		popupList(g, items, optCursor, 124 - w / 2, y + 7, w - 8, rows);
		return -1;
	}

	void drawCountPicker(Graphics g, int y, boolean input) {
		box(g, 60, y, 120, rowHeight() + 12);
		centre(g, "< " + quantity + " >", y + 6, GOLD);
		if (input) {
			handleCountInput();
		}
	}

	void handleCountInput() {
		// Consumables skip the count picker and go straight to the use question.
		if (category == 0) {
			Globals.subState = 2000000;
			return;
		}
		// The picker is bounded by the stack under the cursor.
		int max = GameData.getItemCount(category, cursor);
		if (GameScreen.pressed(LEFT | DOWN)) {
			quantity--;
		} else if (GameScreen.pressed(RIGHT | UP)) {
			quantity++;
		} else if (GameScreen.pressed(OK)) {
			Globals.subState = 200000;
		} else if (GameScreen.pressed(BACK)) {
			Globals.subState = 200;
		}
		// Keeps 1 to max; with an empty stack max is 0 and the floor still leaves 1.
		quantity = Math.max(1, Math.min(quantity, max));
	}

	// ---------------------------------------------------------------- cursor and lists

	int getSelection() {
		return cursor;
	}

	void cursorUp() {
		if (listSize <= 0) {
			return;
		}
		// One column wraps round; a grid moves a row and stops at the top.
		if (listCols == 1) {
			cursor = (cursor + listSize - 1) % listSize;
		} else if (cursor >= listCols) {
			cursor -= listCols;
		}
	}

	void cursorDown() {
		if (listSize <= 0) {
			return;
		}
		// In a grid it moves down only when a cell exists below.
		if (listCols == 1) {
			cursor = (cursor + 1) % listSize;
		} else if (cursor + listCols < listSize) {
			cursor += listCols;
		}
	}

	void cursorLeft() {
		if (cursor > 0) {
			cursor--;
		}
	}

	void cursorRight() {
		if (cursor < listSize - 1) {
			cursor++;
		}
	}

	void resetCursor() {
		cursor = 0;
		pageIndex = 0;
	}

	private void fixCursor(int size) {
		// Pulls the cursor back after a list has shrunk, and to 0 when the list is empty.
		if (cursor >= size) {
			cursor = Math.max(0, size - 1);
		}
	}

	// vertical menu: colours[0][i] text, colours[1][i] outline; rows visible, highlight rowWidth wide, gap between rows
	void drawMenu(Graphics g, String[] items, int[][] colours, int x, int y, int w, int h, int rows, int rowWidth, int gap) {
		listSize = items.length;
		listCols = 1;
		// Rows are the font height plus gap apart, each text centred in w.
		int step = BitmapFont.lineHeight + gap;
		int first = cursor < rows ? 0 : cursor - rows + 1;
		for (int i = first; i < items.length && i < first + rows; i++) {
			int ry = y + (i - first) * step;
			if (i == cursor) {
				bar(g, x + (w - rowWidth) / 2, ry - gap / 2, rowWidth, step, 0xFFE080);
			}
			TextLayout.drawOutlinedText(g, items[i], x + (w - BitmapFont.stringWidth(items[i])) / 2, ry, colours[0][i], colours[1][i], 20);
		}
	}

	// the rank list of state 17: the ranks after the current one
	void drawRankList(Graphics g, String[] items, int x, int y, int w, int h) {
		// Lists only the ranks after the current one; example: rank 2 out of 6 names leaves 3, and
		// a rank at or past the end leaves none.
		int start = GameData.rank + 1;
		String[] next = new String[Math.max(0, items.length - start)];
		System.arraycopy(items, start, next, 0, next.length);
		list(g, next, x, y, w, h / rowHeight(), true);
	}

	static void selectTab(int tab) {
		shopTab = tab;
	}

	// the task list of state 14: tasks taken or done (TaskManager fills Globals.itemList)
	void selectPage(int page) {
		Globals.itemList = null;
		TaskManager.buildActiveTaskList();
		cursor = page;
	}

	// ---------------------------------------------------------------- state 17: root and role

	void handleRootMenu() {
		for (int i = 0; i < TABS.length; i++) {
			text(Globals.graphics, TABS[i], 26 + i * 32, 36, i == tabIndex ? 0xFFE080 : 0x808080);
		}
		if (GameScreen.pressed(LEFT | UP)) {
			// Adding 5 modulo 6 steps back one tab, wrapping from the first to the last.
			tabIndex = (tabIndex + 5) % 6;
			blinkFrame = 0;
		} else if (GameScreen.pressed(RIGHT | DOWN)) {
			tabIndex = (tabIndex + 1) % 6;
			blinkFrame = 0;
		} else if (GameScreen.pressed(OK)) {
			Globals.subState = tabIndex + 1;
			if (Globals.subState == 5) {
				GameScreen.openStoreMenu(); // with the meridian tutorial's tip
			}
			blinkFrame = 0;
			resetCursor();
			resetScroll();
		} else if (GameScreen.pressed(BACK)) {
			GameScreen.closeSecondMenu();
		}
	}

	void handleRoleMenu() {
		if (GameScreen.pressed(OK)) {
			Globals.subState = 10;
		} else if (GameScreen.pressed(BACK)) {
			Globals.subState = 0;
			resetScroll();
		}
	}

	void handleRoleDetail() {
		if (GameScreen.pressed(OK)) {
			Globals.subState = 10000;
		} else if (GameScreen.pressed(BACK)) {
			Globals.subState = 1;
		}
	}

	void handleRoleAction() {
		switch (optionMenu(Globals.graphics, new String[]{"装备", "境界", "返回"}, 176, true)) {
			case 0:
				resetCursor();
				Globals.subState = 3;
				break;
			case 1:
				resetCursor();
				Globals.subState = 4;
				break;
			case 2:
			case -2:
				Globals.subState = 10;
				break;
		}
	}

	void drawRolePanel(int dx, int dy) {
		Graphics g = Globals.graphics;
		drawAnim(dx, dy, 12, 100);
		box(g, 32 + dx, 56 + dy, 176, 190);
		// The hit-rate line is left empty in sub-state 1.
		String[] ls = {
			"等级 " + GameData.getLevel(0),
			"生命 " + GameData.getHp(0) + "/" + GameData.getMaxHp(0),
			"内力上限 " + GameData.getMaxMp(0),
			"攻击 " + GameData.getBaseAttack(0),
			"防御 " + GameData.getDefense(0),
			"境界 " + GameData.getRankName(GameData.rank),
			"金币 " + GameData.gold,
			Globals.subState == 1 ? "" : "命中 " + GameData.getHitRate(0)};
		lines(g, ls, 0, 44 + dx, 64 + dy, 180, TEXT);
		TextLayout.drawHeaderFooter(g, "确定", "返回");
	}

	// role actions (10000) or "use this item" (bag, 2000000)
	void drawRoleActions(int dx, int dy) {
		Graphics g = Globals.graphics;
		if (Globals.subState == 10000) {
			optionMenu(g, new String[]{"装备", "境界", "返回"}, 176 + dy, false);
		} else {
			// The bag's use question, named after the item under the cursor.
			confirm("使用" + GameData.getItemName(GameData.getItemId(category, cursor)) + StringTable.symbols[6], 0);
		}
	}

	// ---------------------------------------------------------------- state 17: bag

	void drawItemGrid(Graphics g, int cat, int x, int y, int cols, int rows, boolean showCursor) {
		int n = GameData.getCategoryCount(cat);
		String[] names = new String[n];
		int[] counts = new int[n];
		for (int i = 0; i < n; i++) {
			names[i] = GameData.getItemName(GameData.getItemId(cat, i));
			counts[i] = GameData.getItemCount(cat, i);
		}
		// The grid is 145 by 81 pixels, whatever the rows and columns.
		grid(g, names, counts, x, y, 145, 81, cols, rows, showCursor);
	}

	void handleItemConfirm() {
		short id = GameData.getItemId(category, cursor);
		int sub = Globals.subState;
		int a = answer();
		// BACK always returns to the bag's item list, sub-state 200.
		if (a == 2) {
			Globals.subState = 200;
		} else if (a == 1) {
			// Confirming the first question asks for equipment to be worn (2000) and for materials
			// or quest items how many to drop (200000).
			if (sub == 20000 && category > 0) {
				quantity = 1;
				Globals.subState = category == 1 ? 2000 : 200000;
				return;
			}
			if (sub == 2000000) {
				// A use spends the item as well: the removal below takes one.
				GameData.useItem(0, id);
			}
			// Removes the picked count only after the count picker; every other path removes one.
			GameData.changeItem(id, sub == 200000 ? quantity : 1, -1);
			fixCursor(GameData.getCategoryCount(category));
			resetScroll();
			Globals.subState = 20;
		}
	}

	// details of the selected item; shop: with its price (buy, or half when selling)
	void drawEquipCompare(boolean unused, boolean shop, boolean buying) {
		Graphics g = Globals.graphics;
		// In a shop the item comes from the stock or the bag, depending on the direction.
		int id = shop ? shopItem(buying) : GameData.getItemId(category, cursor);
		box(g, 28, 120, 184, 130);
		String s = GameData.describeItem(id, 0, true, !shop, false);
		if (shop) {
			s = s + "\n" + (buying ? "价格 " : "售价 ") + price(id, buying);
		}
		drawTextBox(s, 36, 128, 168, 114, TEXT);
		TextLayout.drawHeaderFooter(g, "确定", "返回");
	}

	// ---------------------------------------------------------------- state 17: equipment, store, events, guide, scene grid

	void drawEquipPanel(int dx, int dy) {
		Graphics g = Globals.graphics;
		drawAnim(dx, dy, 12, 100);
		box(g, 32 + dx, 56 + dy, 176, 190);
		centre(g, "< 装备 " + (equipIndex + 1) + " >", 62 + dy, GOLD);
		int n = 0;
		// Counts the pieces of the shown place by asking for each index until -1 comes back.
		while (GameData.getEquipId(equipIndex, n) >= 0) {
			n++;
		}
		String[] names = new String[n];
		for (int i = 0; i < n; i++) {
			names[i] = GameData.getEquipName(GameData.getEquipId(equipIndex, i)) + " " + GameData.getStarLevel(equipIndex, i) + "星";
		}
		fixCursor(n);
		list(g, names, 40 + dx, 90 + dy, 160, EQUIP_ROWS, true);
		Painter.drawNumber(g, GameScreen.moneyNumbers, GameData.gold, 100, 252, 7, 7, 0, -1);
		TextLayout.drawHeaderFooter(g, "升星", "返回");
	}

	// the meridian store: one entry per meridian, its price, and whether it is open
	void drawStorePanel(int dx, int dy) {
		Graphics g = Globals.graphics;
		int n = GameData.getMeridianCount(0);
		// Rebuilt only when the meridian count changes, so the order stays the same between
		// frames.
		if (shopItems == null || shopItems.length != n) {
			shopItems = new short[n];
			shopOrder = new int[n];
			for (int i = 0; i < n; i++) {
				shopItems[i] = (short) i;
				shopOrder[i] = i;
			}
		}
		drawAnim(dx, dy, 12, 100);
		box(g, 32 + dx, 56 + dy, 176, 190);
		String[] names = new String[n];
		for (int i = 0; i < n; i++) {
			int item = shopItems[shopOrder[i]];
			int index = GameData.getMeridianIndex(0, item);
			names[i] = GameData.getMeridianName(index) + (GameData.getMeridianLevel(0, index) > 1 ? " 已通" : " " + GameData.getMeridianCost(item));
		}
		// The list draws with shopCursor swapped in, and the shared cursor is put back after.
		int saved = cursor;
		cursor = shopCursor;
		list(g, names, 40 + dx, 62 + dy, 160, 120 / rowHeight(), true);
		cursor = saved;
		int item = shopItems[shopOrder[shopCursor]];
		drawTextBox(GameData.getMeridianText(GameData.getMeridianIndex(0, item)), 40 + dx, 186 + dy, 160, 56, TEXT);
		Painter.drawNumber(g, GameScreen.moneyNumbers, GameData.gold, 100, 252, 7, 7, 0, -1);
		if (Globals.subState == 50) {
			confirm(GameData.getMeridianName(GameData.getMeridianIndex(0, item)) + " " + GameData.getMeridianCost(item) + "金币" + StringTable.symbols[6], 0);
		} else {
			TextLayout.drawHeaderFooter(g, "打通", "返回");
		}
	}

	void handleStoreMenu() {
		// An empty store lets only BACK through.
		int n = shopItems == null ? 0 : shopItems.length;
		if (n > 0 && GameScreen.pressed(UP)) {
			shopCursor = (shopCursor + n - 1) % n;
			resetScroll();
		} else if (n > 0 && GameScreen.pressed(DOWN)) {
			shopCursor = (shopCursor + 1) % n;
			resetScroll();
		} else if (n > 0 && GameScreen.pressed(OK)) {
			// Asks for the purchase; sub-state 50 draws the question over the store.
			shopConfirm = 1;
			Globals.subState = 50;
		} else if (GameScreen.pressed(BACK)) {
			GameScreen.closeSecondMenu();
		}
	}

	// page 0: progress; page 1: the tasks taken, with the selected one's description
	void drawEventPanel(int dx, int dy) {
		Graphics g = Globals.graphics;
		drawAnim(dx, dy, 12, 100);
		box(g, 32 + dx, 56 + dy, 176, 190);
		centre(g, pageToggle == 0 ? "< 进度 >" : "< 任务 >", 62 + dy, GOLD);
		if (pageToggle == 0) {
			// The progress page has no list, so a zero size stops cursor moves there.
			listSize = 0;
			lines(g, new String[]{"境界 " + GameData.getRankName(GameData.rank), "等级 " + GameData.getLevel(0), "积分 " + GameData.getScore()}, 0, 44 + dx, 90 + dy, 150, TEXT);
		} else {
			// The list is rebuilt from the task state on each frame it is drawn.
			Globals.itemList = null;
			TaskManager.buildActiveTaskList();
			short[] tasks = Globals.itemList;
			String[] names = new String[tasks == null ? 0 : tasks.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = TaskManager.getTaskTitle(tasks[i]);
			}
			fixCursor(names.length);
			list(g, names, 40 + dx, 88 + dy, 160, 4, true);
			if (names.length > 0) {
				drawTextBox(TaskManager.getTaskDescription(tasks[cursor]), 40 + dx, 168 + dy, 160, 72, TEXT);
			}
		}
		TextLayout.drawHeaderFooter(g, null, "返回");
	}

	void drawGuidePanel(int dx, int dy) {
		Graphics g = Globals.graphics;
		drawAnim(dx, dy, 12, 100);
		box(g, 32 + dx, 56 + dy, 176, 190);
		String[] help = StringTable.getHelpPages();
		if (help.length > 0) {
			drawTextBox(help[0], 40 + dx, 64 + dy, 160, 176, TEXT);
		}
		TextLayout.drawHeaderFooter(g, null, "返回");
	}

	// a grid of the bag slots listed in Globals.itemList
	void drawSceneGrid(Graphics g, int x, int y, int cols, int rows) {
		// Globals.itemList holds bag slot numbers of category 0, not item ids.
		short[] slots = Globals.itemList;
		String[] names = new String[slots == null ? 0 : slots.length];
		int[] counts = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = GameData.getItemName(GameData.getItemId(0, slots[i]));
			counts[i] = GameData.getItemCount(0, slots[i]);
		}
		grid(g, names, counts, x, y, 145, 72, cols, rows, true);
	}

	void handleSceneMenu() {
		if (GameScreen.pressed(UP)) {
			cursorUp();
		} else if (GameScreen.pressed(DOWN)) {
			cursorDown();
		} else if (GameScreen.pressed(LEFT)) {
			cursorLeft();
		} else if (GameScreen.pressed(RIGHT)) {
			cursorRight();
		} else if (GameScreen.pressed(OK) && listSize > 0) {
			// The menu closes before the item is used, so an effect that moves the player finds it
			// closed.
			GameScreen.closeSecondMenu();
			useSlot(Globals.itemList[cursor]);
		} else if (GameScreen.pressed(BACK)) {
			GameScreen.closeSecondMenu();
		}
		resetScrollOnMove();
	}

	private void resetScrollOnMove() {
		if ((Globals.keysPressed & (UP | DOWN | LEFT | RIGHT)) != 0) {
			resetScroll();
		}
	}

	// after the menu is closed: a use may pass a gate (the return talisman)
	private static void useSlot(int slot) {
		short id = GameData.getItemId(0, slot);
		// Uses first, then takes one from the slot's stack.
		GameData.useItem(0, id);
		GameData.changeItem(id, 1, -1);
	}

	// ---------------------------------------------------------------- state 14: shops (subModes 1/2 -> 10/20 -> 100/200 -> 1000/2000)

	private int shopItem(boolean buying) {
		if (buying) {
			// Buying reads the shop's stock; selling reads bag category shopTab, so tab 0 sells
			// consumables and tab 1 equipment.
			return GameData.getShopItems(shopTab)[cursor];
		}
		return GameData.getItemId(shopTab, cursor);
	}

	private static int price(int id, boolean buying) {
		// Selling pays half, rounded down, as dropItem does.
		return buying ? GameData.getItemPrice(id) : GameData.getItemPrice(id) / 2;
	}

	void drawBagHeader(int dx, int dy, boolean buying) {
		Graphics g = Globals.graphics;
		drawAnim(dx, dy, 12, 100);
		box(g, 32 + dx, 56 + dy, 176, 190);
		centre(g, SHOP_TITLES[shopTab], 62 + dy, GOLD);
		// Only the item and equipment shops have buy and sell sides.
		if (shopTab < 2) {
			text(g, "购买", 60 + dx, 82 + dy, buying ? 0xFFE080 : 0x808080);
			text(g, "出售", 150 + dx, 82 + dy, buying ? 0x808080 : 0xFFE080);
		}
		text(g, "金币 " + GameData.gold, 44 + dx, 226 + dy, GOLD);
		TextLayout.drawHeaderFooter(g, "确定", "返回");
	}

	void drawBagItems(int dx, int dy, boolean buying, boolean selecting) {
		Graphics g = Globals.graphics;
		String[] names;
		// Tabs 2 and 3 have no item list here; handleBag sends them to openList.
		if (shopTab >= 2) {
			return;
		}
		if (buying) {
			short[] stock = GameData.getShopItems(shopTab);
			names = itemNames(stock);
			for (int i = 0; i < names.length; i++) {
				names[i] = names[i] + " " + price(stock[i], true);
			}
		} else {
			names = new String[GameData.getCategoryCount(shopTab)];
			for (int i = 0; i < names.length; i++) {
				short id = GameData.getItemId(shopTab, i);
				names[i] = GameData.getItemName(id) + "x" + GameData.getItemCount(shopTab, i) + " " + price(id, false);
			}
		}
		list(g, names, 40 + dx, 104 + dy, 160, 6, selecting);
	}

	void handleBag(boolean buying) {
		if (shopTab >= 2) {
			openList(shopTab == 2);
			return;
		}
		if (GameScreen.pressed(LEFT | RIGHT)) {
			// LEFT or RIGHT sets subMode 2 when buying and 1 otherwise, with the cursor back at
			// the top.
			owner.subMode = buying ? 2 : 1;
			resetCursor();
		} else if (GameScreen.pressed(OK) && listSize > 0) {
			// OK goes a level deeper: 1 becomes 10, 10 becomes 100, and BACK divides again.
			owner.subMode *= 10;
		} else if (GameScreen.pressed(BACK)) {
			owner.closeMenu();
		}
	}

	void handleBagSelect(boolean buying) {
		if (GameScreen.pressed(UP)) {
			cursorUp();
		} else if (GameScreen.pressed(DOWN)) {
			cursorDown();
		} else if (GameScreen.pressed(OK) && listSize > 0) {
			resetScroll();
			owner.subMode *= 10;
		} else if (GameScreen.pressed(BACK)) {
			owner.subMode /= 10;
		}
	}

	void handleBagUse(boolean buying) {
		if (GameScreen.pressed(OK)) {
			owner.subMode *= 10;
		} else if (GameScreen.pressed(BACK)) {
			owner.subMode /= 10;
		}
	}

	void drawShopPanel(int dx, int dy, boolean buying) {
		drawBagHeader(dx, dy, buying);
		drawBagItems(dx, dy, buying, true);
		int id = shopItem(buying);
		confirm((buying ? "购买" : "出售") + GameData.getItemName(id) + (buying ? "需要" : "得到") + price(id, buying) + "金币" + StringTable.symbols[6], 0);
	}

	void handleShop(boolean buying) {
		int a = answer();
		if (a == 0) {
			return;
		}
		if (a == 1) {
			int id = shopItem(buying);
			if (!buying) {
				// A sale takes one from the stack under the cursor and pulls the cursor back if
				// the slot emptied.
				GameData.sellItem(id, 1);
				fixCursor(GameData.getCategoryCount(shopTab));
			} else if (!GameData.buyItem(id, 1)) {
				showMessage("金币" + StringTable.texts[153]);
			}
		}
		// Back to the item list of the same side after any answer.
		owner.subMode = buying ? 10 : 20;
	}

	// ---------------------------------------------------------------- state 14: skills (30/300/3000), magic (40/400), use list (4), tasks (3)

	// skills: the skill books in the bag; magic: the items used at a gold cost (use type 4)
	private void openList(boolean skills) {
		int n = GameData.getCategoryCount(0);
		short[] found = new short[n];
		int count = 0;
		for (int i = 0; i < n; i++) {
			short id = GameData.getItemId(0, i);
			if (GameData.getUseType(id) == (skills ? 9 : 4)) {
				// Skill books store the skill they teach; gold-cost items store their bag slot.
				found[count++] = skills ? (short) GameData.getSkillOf(id) : (short) i;
			}
		}
		if (count == 0) {
			// With nothing to list, the menu closes and a message says so.
			owner.closeMenu();
			showMessage(StringTable.texts[24]);
			return;
		}
		Globals.itemList = new short[count];
		System.arraycopy(found, 0, Globals.itemList, 0, count);
		resetCursor();
		owner.subMode = skills ? 30 : 40;
	}

	private String[] slotNames(boolean skills) {
		short[] list = Globals.itemList;
		String[] names = new String[list == null ? 0 : list.length];
		for (int i = 0; i < names.length; i++) {
			// Skills are shown by their book's name; slots by their item's name.
			names[i] = GameData.getItemName(skills ? GameData.getSkillItem(list[i]) : GameData.getItemId(0, list[i]));
		}
		return names;
	}

	private void moveOrLeave(int okMode) {
		if (GameScreen.pressed(UP)) {
			cursorUp();
		} else if (GameScreen.pressed(DOWN)) {
			cursorDown();
		} else if (GameScreen.pressed(LEFT)) {
			cursorLeft();
		} else if (GameScreen.pressed(RIGHT)) {
			cursorRight();
		} else if (GameScreen.pressed(OK) && listSize > 0) {
			owner.subMode = okMode;
		} else if (GameScreen.pressed(BACK)) {
			owner.closeMenu();
		}
		resetScrollOnMove();
	}

	void drawItemIcons(Graphics g, int x, int y, int w, int h) {
		grid(g, slotNames(false), null, x, y, w, h, 4, 3, true);
	}

	void handleUseList() {
		if (GameScreen.pressed(OK) && listSize > 0) {
			// Closes the menu first, then uses the item in that slot.
			int slot = Globals.itemList[cursor];
			owner.closeMenu();
			useSlot(slot);
			return;
		}
		moveOrLeave(4);
	}

	void drawSkillIcons(Graphics g, int x, int y, int w, int h) {
		grid(g, slotNames(true), null, x, y, w, h, 4, 3, true);
	}

	void handleSkillList() {
		moveOrLeave(300);
	}

	void drawMagicPanel(int dx, int dy) {
		Graphics g = Globals.graphics;
		drawAnim(dx, dy, 12, 100);
		box(g, 32 + dx, 56 + dy, 176, 190);
		list(g, slotNames(false), 40 + dx, 64 + dy, 160, 5, true);
		if (listSize > 0) {
			short id = GameData.getItemId(0, Globals.itemList[cursor]);
			drawTextBox(GameData.describeItem(id, 0, true, true, false), 40 + dx, 160 + dy, 160, 80, TEXT);
		}
		TextLayout.drawHeaderFooter(g, "使用", "返回");
	}

	void handleMagicList() {
		moveOrLeave(400);
	}

	void drawSkillPanel(int dx, int dy) {
		Graphics g = Globals.graphics;
		drawAnim(dx, dy, 12, 100);
		box(g, 32 + dx, 56 + dy, 176, 190);
		// The book that teaches the skill under the cursor supplies its description and level.
		int book = GameData.getSkillItem(Globals.itemList[cursor]);
		drawTextBox(GameData.describeItem(book, 0, true, true, false) + "\n" + StringTable.texts[44] + GameData.getRequiredLevel(book) + StringTable.texts[45], 40 + dx, 64 + dy, 160, 176, TEXT);
		TextLayout.drawHeaderFooter(g, "学习", "返回");
	}

	void handleSkillSelect() {
		if (GameScreen.pressed(OK)) {
			owner.subMode = 3000;
		} else if (GameScreen.pressed(BACK)) {
			// A teacher's page (subStep 1) closes entirely on BACK; a bag list returns to the
			// skill list.
			if (owner.subStep == 1) {
				owner.closeMenu();
			} else {
				owner.subMode = 30;
			}
		}
	}

	void handleUseConfirm() {
		int a = answer();
		if (a == 2) {
			owner.subMode = 40;
		} else if (a == 1) {
			int slot = Globals.itemList[cursor];
			// The price is 10 gold per item in the stack used; example: a stack of 3 costs 30.
			int cost = GameData.getUseCost(GameData.getItemCount(0, slot));
			if (GameData.hasGold(cost)) {
				GameData.spendGold(cost);
				owner.closeMenu();
				useSlot(slot);
			} else {
				showMessage("金币" + StringTable.texts[153]);
				owner.subMode = 40;
			}
		}
	}

	// learning a skill: from a book in the bag (the book is used up) or from a teacher (subStep 1)
	void handleSkillLearn() {
		int a = answer();
		if (a == 2) {
			owner.subMode = 300;
		} else if (a == 1) {
			int skill = Globals.itemList[cursor];
			int book = GameData.getSkillItem(skill);
			// Too low a level shows the required level and goes back to the book list without
			// learning.
			if (GameData.getLevel(0) < GameData.getRequiredLevel(book)) {
				showMessage(StringTable.texts[44] + GameData.getRequiredLevel(book) + StringTable.texts[45] + StringTable.symbols[4]);
				owner.subMode = 300;
				return;
			}
			GameData.learnSkill(skill);
			// Only a bag book (subStep 0) is used up; a teacher's lesson costs nothing here.
			if (owner.subStep == 0) {
				GameData.changeItem(book, 1, -1);
			}
			owner.closeMenu();
			showMessage("学会" + GameData.getItemName(book));
		}
	}

	void handleTaskList() {
		String[] names = StringTable.getTaskNames();
		int picked = optionMenu(Globals.graphics, names, 128, true);
		if (picked == -2) {
			owner.closeMenu();
		} else if (picked >= 0 && Globals.itemList != null && picked < Globals.itemList.length) {
			showMessage(TaskManager.getTaskDescription(Globals.itemList[picked]));
		}
	}

	// ---------------------------------------------------------------- state 21: the healer (NPC type 6)

	private static int healCost() {
		// Example: level 7 pays 70 gold.
		return 10 * GameData.getLevel(0);
	}

	void drawSpecial() {
		Graphics g = Globals.graphics;
		drawAnim(0, 0, 12, 100);
		box(g, 32, 100, 176, 110);
		centre(g, "疗伤", 108, GOLD);
		list(g, new String[]{"恢复生命内力 " + healCost() + "金币", "离开"}, 44, 140, 152, 2, true);
		TextLayout.drawHeaderFooter(g, "确定", "返回");
	}

	void updateSpecial() {
		if (GameScreen.pressed(UP)) {
			cursorUp();
		} else if (GameScreen.pressed(DOWN)) {
			cursorDown();
		} else if (GameScreen.pressed(OK) && cursor == 0) {
			if (GameData.hasGold(healCost())) {
				GameData.spendGold(healCost());
				// Both set to their maxima, through the clamping setters.
				GameData.setHp(0, GameData.getMaxHp(0));
				GameData.setMp(0, GameData.getMaxMp(0));
				showMessage("恢复完毕");
			} else {
				showMessage("金币" + StringTable.texts[153]);
			}
		} else if (GameScreen.pressed(OK | BACK)) {
			resetCursor();
			Globals.state = Globals.returnState;
		}
	}

	// ---------------------------------------------------------------- tips and hint arrows

	// mode -1: tutorial tip shown until advanceTutorial(); mode 1: a notice to dismiss with a key
	void showTip(String s, int mode) {
		if (mode < 0) {
			// A tip stays until advanceTutorial() clears it and draws through updateHint.
			tipText = s;
		} else if (Globals.state == 7 || Globals.state == 2) {
			popupText = s;
			popupActive = true;
		} else {
			showMessage(s);
		}
	}

	void advanceTutorial() {
		tipText = null;
	}

	void updateHint(int y) {
		if (tipText != null) {
			Graphics g = Globals.graphics;
			String[] ls = wrap(tipText, 208);
			// At most four lines of the tip get room in its box.
			int h = Math.min(ls.length, 4) * rowHeight() + 8;
			box(g, 8, y, 224, h);
			lines(g, ls, 0, 16, y + 4, h, 0xFFE080);
		}
	}

	private void updateArrows(int slot) {
		// A negative slot points the hint at the player.
		cursorIndex = slot < 0 ? Globals.playerIndex : slot;
		cursorActor = Globals.playerIndex;
		cursorTick = 0;
		// The hint shows while either of its two kinds is set.
		showCursor = cursorFrames[0] > 0 || cursorFrames[1] > 0;
	}

	// the script's key hint: kind 1..8 (the key to press) over actor slot, (-1, -1) clears it
	void setEventTarget(int kind, int slot) {
		// A kind of 0 or less clears the key hint, and the hint stays over the slot it was on.
		cursorFrames[0] = kind > 0 ? kind : 0;
		pendingTarget = kind > 0 ? slot : -1;
		updateArrows(kind > 0 ? slot : cursorIndex);
	}

	// the "press OK" icon (kind 5) over an object or the player (-1); kind -1 removes it
	void openPopup(int kind, int slot) {
		cursorFrames[1] = kind > 0 ? kind : 0;
		updateArrows(kind > 0 ? slot : cursorIndex);
	}

	// ---------------------------------------------------------------- combat feedback

	void showCritical() {
		flashTimer = 4;
	}

	static void shake(int amplitude, int duration) {
		Globals.shiftSpeed = amplitude;
		Globals.shiftX = duration;
	}

	void shake() {
		shake(2, 4);
	}

	boolean inFrenzy() {
		// True as soon as rageTime is set, a tick before GameData starts the frenzy.
		return GameData.rageTime > 0;
	}

	void drawCount(int count, int x, int y) {
		Graphics g = Globals.graphics;
		Painter.fillRect(g, x - 21, y - 12, 42, 6, 0);
		// 4 pixels per count inside a 40-pixel frame, so 10 fills it.
		Painter.fillRect(g, x - 20, y - 11, count * 4, 4, 0xFFC000);
	}

	void clearEffects() {
		displayValue = 0;
		animIndex = -1;
		comboCritical = false;
		flashTimer = 0;
		Globals.shiftX = 0;
		Globals.shiftY = 0;
		cursorFrames[1] = 0;
		updateArrows(-1);
	}

	void paintEffects() {
		if (flashTimer > 0) {
			// The timer sets the alpha nibble: 4, 3, 2, 1, so the white flash fades over four
			// frames.
			Painter.fillTranslucentRect(Globals.graphics, 0, 0, 240, 320, flashTimer-- << 28 | 0xFFFFFF);
		}
	}

	// per-actor frame hooks: nothing in the callers shows an effect for these, so they do nothing
	void markActive(int slot) {
	}

	boolean isOffScreen(int slot) {
		return false;
	}

	void setItemFlag(int slot) {
	}

	void showLabel(int value, int slot) {
	}

	// frame tag (low nibble of the frame data) of an actor's current frame
	void setPage(int tag, int slot) {
	}

	boolean skillsLocked() {
		return dialogActive || popupActive || choiceActive || noticeActive || pickupActive;
	}

	boolean isBusy() {
		return menuActive;
	}

	// ---------------------------------------------------------------- NPC task pages and the meridian quick slot

	// an NPC's page: kind 1 offers the task, 3 shows its progress, 2 hands it in, 0 teaches skill id
	void openTaskPage(int id, int kind) {
		// Kind 0 opens the skill page with a one-entry list and subStep 1, so learning does not
		// use up a book.
		switch (kind) {
			case 0:
				owner.openSubMenu(6);
				Globals.itemList = new short[]{(short) id};
				owner.subMode = 300;
				owner.subStep = 1;
				break;
			case 1:
				choiceTask = id;
				openChoice(4);
				break;
			case 2: {
				String[] rewards = TaskManager.getTaskRewardTexts(id);
				// The reward texts are read before claimTask runs.
				StringBuffer s = new StringBuffer(TaskManager.getTaskTitle(id));
				for (int i = 0; i < rewards.length; i++) {
					s.append('\n').append(rewards[i]);
				}
				showMessage(s.toString());
				TaskManager.claimTask(id);
				break;
			}
			default:
				showMessage(TaskManager.getTaskDescription(id));
		}
	}

	void select(int value) {
		// Out-of-range values, or a store not built yet, leave the cursor where it is.
		if (shopItems != null && value >= 0 && value < shopItems.length) {
			shopCursor = value;
		}
	}

	// ---------------------------------------------------------------- film actors (film 1)

	void spawnActor(int type, int x, int y) {
		for (int i = 0; i < filmActors.length; i++) {
			// When all 24 entries are taken, the new actor is not added.
			if (filmActors[i] == null) {
				filmActors[i] = new int[]{x, y, type};
				return;
			}
		}
	}

	void updateActors() {
		for (int i = 0; i < filmActors.length; i++) {
			// Each update moves an actor 12 pixels down and frees it once it passes y 340, below
			// the screen.
			if (filmActors[i] != null && (filmActors[i][1] += 12) > 340) {
				filmActors[i] = null;
			}
		}
	}

	void drawActors() {
		for (int i = 0; i < filmActors.length; i++) {
			if (filmActors[i] != null) {
				// Animation 54, frame type - 1, so type 1 is frame 0.
				drawAnimFrame(120 + filmActors[i][0], filmActors[i][1], 54, filmActors[i][2] - 1);
			}
		}
	}

	void clearActors() {
		for (int i = 0; i < filmActors.length; i++) {
			filmActors[i] = null;
		}
		spawnCounter = 0;
	}

	// ---------------------------------------------------------------- world overlay and HUD

	boolean hasOverlay() {
		return false;
	}

	// the layers over the map start on the whole screen (the popups left the bottom strip as the clip)
	void paintDialogs() {
		Painter.prepare(Globals.graphics);
	}

	// the player's HP and rage bars and level, top left
	void paintStatus() {
		Graphics g = Globals.graphics;
		int max = GameData.getMaxHp(0);
		box(g, 4, 2, 106, 15);
		if (max > 0) {
			// Scaled to 100 pixels; example: 45 of 90 HP draws 50.
			Painter.fillRect(g, 7, 5, 100 * Math.max(0, GameData.getHp(0)) / max, 5, 0xE02020);
		}
		// The rage gauge is 100 pixels wide at 100.
		Painter.fillRect(g, 7, 11, Math.min(100, GameData.getRage(0)), 3, 0xF0C000);
		text(g, "Lv" + GameData.getLevel(0), 114, 3, TEXT);
	}

	void openPage(int page) {
	}

	void showPage(int page) {
	}

	// ---------------------------------------------------------------- story-script hooks

	// a story starts: the "press OK" icon goes
	void startTransition() {
		cursorFrames[1] = 0;
		updateArrows(-1);
	}

	void refreshMenu() {
		resetCursor();
		resetScroll();
	}

	void showMenuAt(int subState) {
		GameScreen.openSecondMenu(subState);
	}

	static void openMenuAt(int mode) {
		cMIDlet.gameScreen.openSubMenu(mode);
	}

	static void showMenuItem(int a, int b) {
	}

	// a notice the script waits on (script command 5)
	void setMenuSlot(int textId, int unused) {
		// The notice text is the first line of the dialog file with that id.
		noticeText = GameData.getDialog(textId);
		noticeActive = true;
		awaitingInput = true;
	}

	void openSubMenuItem(int id) {
		menuActive = true;
	}

	void closeMenuItem() {
		menuActive = false;
	}

	void selectMenuItem(int index) {
	}
}
