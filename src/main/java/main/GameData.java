/*
 * Keeps the state of one hero and one world in static fields, together with the rules that change
 * them. load() reads the data tables and then calls reset(), so every table must be in place
 * before the first reset. The play loop calls tick() each frame, while combat, pickups, menus and
 * story scripts call the other methods as things happen. Items are looked up by id minus 100, and
 * an unknown id falls back to a row whose category is -1. Bag slots stay packed at the front of
 * each category. saveGame writes a header record and a bag record per slot to the record store,
 * and readSlot reads them back in the same order after a reset().
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import unnamed.RandomUtil;
import unnamed.ResourceLoader;

// The game's rules and data: player, bag, equipment, meridians, enemies, world state and saving.
final class GameData {
	/**
	 * While false, log() prints nothing, so the errors caught by the save and load code are
	 * dropped silently.
	 */
	static final boolean debug = false;
	static final int animCount = 63;
	static final int actorImageCount = 110;
	static final int equipCount = 3;
	static final int startMap = 101;
	static final int townMap = 201;
	static final int homeMap = 201;
	static final short idleAnim = 0;
	static final int rankMaterial = 109;
	/**
	 * Prefix of the record store names: slot n keeps its header and state under saveName + "-ID="
	 * + n and its bag under saveName + "-Bag-ID=" + n.
	 */
	static final String saveName = "XKX";

	/**
	 * The item row, name, description and star level of an id are all indexed by id - 100, so item
	 * 130 is row 30.
	 */
	private static final int ITEM_BASE = 100;
	/**
	 * Slots per bag category; addItem drops whatever would need a sixteenth slot.
	 */
	private static final int BAG_SLOTS = 15;
	/**
	 * Most one slot holds; a larger amount spreads over further slots of the same id.
	 */
	private static final int STACK = 99;
	private static final int MAX_STAR = 5;
	/**
	 * Cap applied by addGold; setValue and spendGold write gold without it.
	 */
	private static final int MAX_GOLD = 9999999;
	/**
	 * Frenzy length set when the rage gauge fills, counted down once per tick().
	 */
	private static final int FRENZY_TICKS = 300;
	/**
	 * Returned by item() for an unknown id: category -1 makes every category test false, and every
	 * other column reads 0.
	 */
	private static final short[] NO_ITEM = {-1, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Indexed by column 0 of an item row, which is also the bag category the item goes into.
	 */
	private static final String[] CATEGORY_NAMES = {"消耗", "装备", "材料", "任务物品"};

	// tables (load() reads them; tests may set them directly)
	static short[][] items;
	/**
	 * Text rows: [0] item names and [1] item descriptions by item row, [2] meridian names and [3]
	 * meridian texts by meridian index.
	 */
	static String[][] texts;
	/**
	 * Row level - 1: column 0 experience needed, 1 max HP, 2 max MP, 3 attack, 4 defence, 5 hit
	 * rate, 6 evasion.
	 */
	static int[][] levels;
	/**
	 * Row per enemy level: 0 HP, 1 attack, 2 defence, 3 accuracy, 4 evasion, 5 experience, 6 coin
	 * value, 7 drop id, 8 drop percent.
	 */
	static int[][] enemies;
	/**
	 * Row per rank: HP, MP, attack and defence bonuses in columns 0 to 3.
	 */
	static int[][] ranks;
	static int[][] meridianCosts;
	/**
	 * Row star - 1: column 0 is the base gold of that upgrade, column 1 its material.
	 */
	static int[][] stars;
	/**
	 * Item ids on sale, one row per shop tab.
	 */
	static short[][] shops;
	static short[][] mapLevels;

	// player
	private static int level;
	private static int exp;
	private static int hp;
	private static int mp;
	/**
	 * Each combo level adds 2 to attack.
	 */
	private static int comboLevel;
	/**
	 * Gauge from 0 to 100; filling it starts the frenzy, and adjust() drains it while the frenzy
	 * runs.
	 */
	private static int rage;
	private static int score;
	private static int bestScore;
	static int gold;
	static int rank;
	static boolean gameCleared;
	static boolean frenzy;
	static int rageTime;

	// bag: 4 categories of compacted slots; equipment by type, stars by item id
	private static short[][] bagIds = new short[4][BAG_SLOTS];
	private static short[][] bagCounts = new short[4][BAG_SLOTS];
	private static int[] bagSizes;
	/**
	 * Worn item id per equipment place 0 to 2, or -1 when the place is empty.
	 */
	private static int[] equipped;
	/**
	 * Star level 0 to 5 per item row, shared by every copy of that item.
	 */
	private static byte[] starLevels;
	/**
	 * Level per meridian: 1 is closed, 2 is open; reset() makes 13 of them.
	 */
	private static int[] meridians;
	private static boolean[] skills;

	// purchases and unlocks: set only by UpgradeScreen after a completed purchase
	static boolean fullVersion;
	static boolean bonusUnlocked;
	static boolean giftUnlocked;
	static boolean noItems;

	// world and story
	// the meridian system, opened by the meridian tutorial (task 0, GameScreen.closeSecondMenu)
	static boolean meridiansOpen;
	static int gate;
	static int pendingEvent = -1;
	static boolean tutorialMode;
	static boolean autoPlay = true;
	static boolean showTitle;
	static boolean skipIntro;
	static boolean vibrate;
	static boolean ignoreInput;
	static int dialogIndex;
	static int lastItem = 140;
	static int bossSpawnIndex = -1;
	static int playerX;
	static int playerY;
	static int playerDir;
	static int playerMap;
	static int savedX;
	static int savedY;
	static int savedAnim;
	static int savedParam;
	static boolean savedCanMoveH;
	/**
	 * Story values per index, set by setFlag or set or added by changeMap and setRegion.
	 */
	private static int[] flags;
	/**
	 * Event state per map id; defaultGate combines it with the map id.
	 */
	private static int[] mapStates;
	// spawns collected, opened or killed for good: map * 1000 + spawn index
	private static int[] marks = new int[64];
	/**
	 * Entries of marks in use; it is saved on its own because marks is written whole, unused tail
	 * included.
	 */
	private static int markCount;

	// save slots
	static int slotId;
	/**
	 * Per-slot summary filled by checkSlot from each header record.
	 */
	static boolean[] slotUsed = new boolean[3];
	static int[] slotMonth = new int[3];
	static int[] slotDay = new int[3];
	static int[] slotHour = new int[3];
	static int[] slotMinute = new int[3];
	static int[] slotLevel = new int[3];
	static String[] slotRank = new String[3];
	static int[] slotGold = new int[3];

	static void log(Object msg) {
		if (debug) {
			System.out.println(msg);
		}
	}

	/**
	 * The tables come first because reset() sizes starLevels from items and reads levels and ranks
	 * for the maximum HP and MP.
	 */
	static void load() {
		items = ResourceLoader.loadShortTable("/data/gd_items.bin");
		texts = ResourceLoader.loadStringMatrix("/data/gd_text.bin");
		levels = ResourceLoader.loadIntMatrix("/data/gd_level.bin");
		enemies = ResourceLoader.loadIntMatrix("/data/gd_enemy.bin");
		ranks = ResourceLoader.loadIntMatrix("/data/gd_rank.bin");
		meridianCosts = ResourceLoader.loadIntMatrix("/data/gd_meridian.bin");
		stars = ResourceLoader.loadIntMatrix("/data/gd_star.bin");
		shops = ResourceLoader.loadShortTable("/data/gd_shop.bin");
		mapLevels = ResourceLoader.loadShortTable("/data/gd_maplevel.bin");
		// the title's attract play needs a living hero too
		reset();
	}

	// New-game state. Purchase flags are UpgradeScreen's (its BUY_ record) and stay as they are.
	static void reset() {
		level = 1;
		exp = 0;
		comboLevel = 0;
		rage = 0;
		score = 0;
		gold = 100;
		rank = 0;
		gameCleared = false;
		frenzy = false;
		rageTime = 0;
		// A fresh bagSizes empties every category without clearing bagIds and bagCounts, since
		// slots past the size are never read.
		bagSizes = new int[4];
		equipped = new int[] {-1, -1, -1};
		starLevels = new byte[items.length];
		meridians = new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
		skills = new boolean[8];
		flags = new int[32];
		mapStates = new int[400];
		markCount = 0;
		pendingEvent = -1;
		tutorialMode = true;
		meridiansOpen = false;
		bossSpawnIndex = -1;
		playerX = playerY = playerDir = playerMap = 0;
		savedX = savedY = savedAnim = savedParam = 0;
		savedCanMoveH = true;
		// equipItem takes 130 and 133 out of the bag again, so only the three of item 100 stay
		// there unless both pieces share a place, in which case 130 goes back.
		addItem(100, 3);
		addItem(130, 1);
		addItem(133, 1);
		equipItem(0, 130);
		equipItem(0, 133);
		// Set last, once level and rank are back to their start, since both maxima read those
		// rows.
		hp = getMaxHp(0);
		mp = getMaxMp(0);
	}

	// Per play frame: the frenzy timer and a pending event story.
	static void tick() {
		// A frenzy starts on the first tick that finds time left: a type-4 item and setTimer(0)
		// only set rageTime, and this step fills the gauge.
		if (rageTime > 0) {
			if (!frenzy) {
				frenzy = true;
				rage = 100;
			}
			rageTime--;
		}
		// Either limit ends it, and all three values are cleared together; example: a frenzy of
		// 300 ticks stops early once adjust() has drained rage to 0.
		if (frenzy && (rageTime <= 0 || rage <= 0)) {
			frenzy = false;
			rageTime = 0;
			rage = 0;
		}
		// after a story already pending (the tutorial's story 23 comes before the claimed task's event)
		if (pendingEvent >= 0 && !Globals.scriptRunning && !GameScreen.scriptRunner.hasPending) {
			// Handed over only while no script runs and none is waiting, so a story already queued
			// plays first.
			GameScreen.scriptRunner.setPending(pendingEvent);
			pendingEvent = -1;
		}
	}

	static void afterWorldUpdate() {
		if (Globals.state == 2) {
			bossSpawnIndex = -1;
		}
	}

	static void triggerEvent(int id) {
		pendingEvent = id;
	}

	// ---- player ----

	private static int[] levelRow() {
		// level is 1-based, so level 1 reads row 0.
		return levels[level - 1];
	}

	private static int[] rankRow() {
		// Ranks past the table keep using its last row.
		return ranks[rank < ranks.length ? rank : ranks.length - 1];
	}

	private static boolean meridian(int i) {
		// A meridian bonus counts only once the system is open and that meridian's level is above
		// 1.
		return meridiansOpen && meridians[i] > 1;
	}

	static int getHp(int p) {
		return hp;
	}

	static void setHp(int p, int v) {
		// Clamps into 0..max HP; example: 150 with a maximum of 120 stores 120, and -5 stores 0.
		hp = v < 0 ? 0 : Math.min(v, getMaxHp(p));
	}

	static int getMaxHp(int p) {
		return levelRow()[1] + rankRow()[0] + (meridian(3) ? 100 : 0);
	}

	static void setMp(int p, int v) {
		mp = v < 0 ? 0 : Math.min(v, getMaxMp(p));
	}

	static int getMaxMp(int p) {
		return levelRow()[2] + rankRow()[1] + (meridian(9) ? 50 : 0);
	}

	static void damagePlayer(int p, int damage) {
		setHp(p, hp - damage);
	}

	// Spends the MP of a special attack if there is enough.
	static boolean spendMp(int p, int cost) {
		// Nothing is taken when MP is short, and the caller sees false.
		if (mp < cost) {
			return false;
		}
		mp -= cost;
		return true;
	}

	static void award(int p, int n) {
		// Both go through their setters, so each is clamped to its own maximum.
		setHp(p, hp + n);
		setMp(p, mp + n);
	}

	static void addMp(int p, int n) {
		setMp(p, mp + n);
	}

	static int getLevel(int p) {
		return level;
	}

	// Experience (task rewards, kills); a level-up refills HP and MP.
	static void addExp(int p, int n) {
		exp += n;
		// Score grows by every experience point as well.
		score += n;
		// Several levels can come at once and the leftover carries over; example: exp 30 plus 70
		// against a row asking 50 leaves 50 at level 2, then stops if the next row asks more. At
		// the last row the loop stops and exp keeps growing.
		while (level < levels.length && exp >= levelRow()[0]) {
			exp -= levelRow()[0];
			level++;
			hp = getMaxHp(p);
			mp = getMaxMp(p);
		}
	}

	// A landed hit: experience plus the rage gauge; a full gauge starts the frenzy.
	static void addExpAndRage(int p, int n) {
		addExp(p, n);
		if (!frenzy) {
			// Each point adds 3 rage, capped at 100; example: 94 + 3 * 3 = 103 becomes 100, which
			// sets rageTime so the next tick() starts the frenzy. No rage is gained while a frenzy
			// runs.
			rage = Math.min(100, rage + n * 3);
			if (rage == 100) {
				rageTime = FRENZY_TICKS;
			}
		}
	}

	static int getRage(int p) {
		return rage;
	}

	// Drains the rage gauge during the frenzy.
	static void adjust(int p, int n) {
		rage = Math.max(0, rage - n);
	}

	static int getComboLevel(int p) {
		return comboLevel;
	}

	static void setComboLevel(int p, int v) {
		comboLevel = v;
	}

	static String getRankName(int r) {
		String[] names = StringTable.getRankNames();
		// Ranks past the name list use its last name.
		return names[r < names.length ? r : names.length - 1];
	}

	static void setPlayerState(int p, int state) {
		// State 0 ends any frenzy at once.
		if (state == 0) {
			frenzy = false;
			rageTime = 0;
			rage = 0;
		}
	}

	// ---- combat ----

	static int getBaseAttack(int p) {
		// Level and rank columns, 2 per combo level, 10 for meridian 6, then the starred attack of
		// each worn piece.
		int a = levelRow()[3] + rankRow()[2] + comboLevel * 2 + (meridian(6) ? 10 : 0);
		for (int t = 0; t < equipCount; t++) {
			a += equipBonus(equipped[t], 7);
		}
		// each learned skill s adds 5 * (s + 1)
		for (int s = 0; s < skills.length; s++) {
			a += skills[s] ? 5 * (s + 1) : 0;
		}
		// The frenzy bonus applies to the whole sum, rounding down: 45 becomes 67.
		return frenzy ? a * 3 / 2 : a;
	}

	// Attack with the critical roll: a critical doubles it.
	static int getAttack(int p) {
		int a = getBaseAttack(p);
		return RandomUtil.rollPercent(10) ? a * 2 : a;
	}

	static int getDefense(int p) {
		int d = levelRow()[4] + rankRow()[3] + (meridian(8) ? 5 : 0);
		for (int t = 0; t < equipCount; t++) {
			d += equipBonus(equipped[t], 8);
		}
		return d;
	}

	static int getHitRate(int p) {
		return levelRow()[5] + (meridian(11) ? 10 : 0);
	}

	static boolean rollEvade(int p, int accuracy) {
		// Evade chance is the level's evasion column minus the attacker's accuracy; example: 30 -
		// 12 rolls 18.
		return RandomUtil.rollPercent(levelRow()[6] - accuracy);
	}

	private static int enemy(int level, boolean boss, int col) {
		// The level is clamped into the table: a negative level reads row 0, one past the end
		// reads the last row.
		int v = enemies[level < 0 ? 0 : Math.min(level, enemies.length - 1)][col];
		if (!boss) {
			return v;
		}
		// Boss scaling by column: HP times 6, accuracy plus 10, evasion plus 5, experience and
		// coin value times 8, attack and defence times 3/2 rounded down.
		switch (col) {
		case 0:
			return v * 6;
		case 3:
			return v + 10;
		case 4:
			return v + 5;
		case 5:
		case 6:
			return v * 8;
		default:
			return v * 3 / 2;
		}
	}

	static int getEnemyMaxHp(int level, boolean boss) {
		return enemy(level, boss, 0);
	}

	static int calcEnemyAttack(Actor e) {
		int a = enemy(e.param, e.isBoss, 1);
		// Spreads each hit by randomSigned(a / 10 + 1); example: a table attack of 40 passes 5.
		return a + RandomUtil.randomSigned(a / 10 + 1);
	}

	static int getEnemyDefense(int level, boolean boss) {
		return enemy(level, boss, 2);
	}

	static int getEnemyAccuracy(int level, boolean boss) {
		return enemy(level, boss, 3);
	}

	static int getEnemyEvasion(int level, boolean boss) {
		return enemy(level, boss, 4);
	}

	// An enemy's death: experience, score, kill tasks, coins and a drop; a boss stays dead.
	static void onEnemyKilled(Actor e) {
		addExp(0, enemy(e.param, e.isBoss, 5));
		TaskManager.onEnemyKilled(e.spriteCode);
		if (e.isBoss) {
			// The key is built from birthTick, the same value despawnIfMarked uses, so the boss
			// does not come back when the map spawns again.
			mark(Globals.mapId, e.birthTick);
		}
		// One coin per 10 of the coin value, at most 5; example: 23 gives 2 coins, while a boss's
		// 23 * 8 = 184 gives 5.
		int coins = Math.min(enemy(e.param, e.isBoss, 6) / 10, 5);
		for (int i = 0; i < coins; i++) {
			int c = e.spawnChild(32, 1, false, 0, 0, e.spawnLevel + 1);
			if (c >= 0) {
				// Each coin gets a random sideways speed, an upward start and a downward
				// acceleration.
				Globals.actorsBuffer[c].velX = RandomUtil.randomSigned(5) << 8;
				Globals.actorsBuffer[c].velY = -2048;
				Globals.actorsBuffer[c].accY = 512;
			}
		}
		// Drop id and chance come from the unscaled row; a boss drops every time.
		int drop = enemy(e.param, false, 7);
		if (RandomUtil.rollPercent(e.isBoss ? 100 : enemy(e.param, false, 8))) {
			int c = e.spawnChild(50, getItemFrame(drop), false, 0, 0, e.spawnLevel + 1);
			if (c >= 0) {
				// The dropped actor keeps its item id in extra[1] and shows the item's frame.
				Globals.actorsBuffer[c].extra[1] = drop;
			}
		}
	}

	static int getDeathStory(int v) {
		// Values of 100 and above are story ids; anything lower means no story.
		return v >= 100 ? v : -1;
	}

	static void trackBoss(Actor a) {
		if (a.type == 4) {
			bossSpawnIndex = a.spawnIndex;
		}
	}

	static void despawnIfMarked(Actor a) {
		// Same key as mark(): map * 1000 + index; any match clears the actor's flags[3].
		int key = Globals.mapId * 1000 + a.birthTick;
		for (int i = 0; i < markCount; i++) {
			if (marks[i] == key) {
				a.flags[3] = false;
			}
		}
	}

	private static void mark(int map, int index) {
		// Doubles the array when full, so marks can keep growing past 64.
		if (markCount == marks.length) {
			int[] m = new int[markCount * 2];
			System.arraycopy(marks, 0, m, 0, markCount);
			marks = m;
		}
		marks[markCount++] = map * 1000 + index;
	}

	static void markCollected(int index) {
		mark(Globals.mapId, index);
	}

	static void markOpened(int index) {
		mark(Globals.mapId, index);
	}

	// ---- gold ----

	static void addGold(int n) {
		// Clamped to 0..MAX_GOLD, so a large negative n leaves 0.
		gold = Math.max(0, Math.min(MAX_GOLD, gold + n));
	}

	static boolean hasGold(int n) {
		return gold >= n;
	}

	static void spendGold(int n) {
		// Callers check hasGold first; this only subtracts.
		gold -= n;
	}

	// ---- items and the bag ----

	private static short[] item(int id) {
		int i = id - ITEM_BASE;
		// Ids below 100, past the table or on an empty row all read NO_ITEM.
		return i >= 0 && i < items.length && items[i].length > 0 ? items[i] : NO_ITEM;
	}

	private static int category(int id) {
		return item(id)[0];
	}

	static String getItemName(int id) {
		// An unknown id has no name and gets "".
		return category(id) < 0 ? "" : texts[0][id - ITEM_BASE];
	}

	static int getItemFlags(int id) {
		return item(id)[1];
	}

	static int getUseType(int id) {
		return item(id)[2];
	}

	static int getRequiredLevel(int id) {
		return item(id)[4];
	}

	static int getItemPrice(int id) {
		return item(id)[5];
	}

	static int getItemFrame(int id) {
		return item(id)[6];
	}

	static int getItemAttack(int id) {
		return item(id)[7];
	}

	static int getItemDefense(int id) {
		return item(id)[8];
	}

	static boolean isConsumable(int id) {
		return category(id) == 0;
	}

	static boolean isEquipment(int id) {
		return category(id) == 1;
	}

	static boolean isMaterial(int id) {
		return category(id) == 2;
	}

	static boolean isQuest(int id) {
		return category(id) == 3;
	}

	static boolean isPickup(int id) {
		// Flag bits: 1 pickup, 2 chest, 8 label.
		return (getItemFlags(id) & 1) != 0;
	}

	static boolean isChest(int id) {
		return (getItemFlags(id) & 2) != 0;
	}

	static boolean hasLabel(int id) {
		return (getItemFlags(id) & 8) != 0;
	}

	static String getLabel(int id, int count, boolean withCount) {
		return withCount ? getItemName(id) + "x" + count : getItemName(id);
	}

	static boolean isUsable(int id) {
		int t = getUseType(id);
		// Only consumables with use type 1, 2 or 3 count; type 4 goes through the gold-cost list
		// instead.
		return isConsumable(id) && t >= 1 && t <= 3;
	}

	// Gold a use-type-4 item asks for, by the stack it is used from.
	static int getUseCost(int count) {
		return count * 10;
	}

	static short getItemId(int cat, int slot) {
		// Slots past the category's size read as id -1 and count 0.
		return slot < bagSizes[cat] ? bagIds[cat][slot] : -1;
	}

	static short getItemCount(int cat, int slot) {
		return slot < bagSizes[cat] ? bagCounts[cat][slot] : 0;
	}

	static int getItemCount(int id) {
		int c = category(id);
		int n = 0;
		// Sums every stack of the id; an unknown id has category -1, so the loop does not run and
		// the result is 0.
		for (int i = 0; c >= 0 && i < bagSizes[c]; i++) {
			if (bagIds[c][i] == id) {
				n += bagCounts[c][i];
			}
		}
		return n;
	}

	static int getBagSize() {
		return bagSizes[0];
	}

	static int getCategoryCount(int cat) {
		return bagSizes[cat];
	}

	static boolean hasRoom(int p, int id) {
		int c = category(id);
		if (c < 0) {
			return false;
		}
		for (int i = 0; i < bagSizes[c]; i++) {
			// Room means a stack of this id below 99, or a free slot in its category.
			if (bagIds[c][i] == id && bagCounts[c][i] < STACK) {
				return true;
			}
		}
		return bagSizes[c] < BAG_SLOTS;
	}

	// Stacks the items into their category; what does not fit is lost.
	static void addItem(int id, int n) {
		int c = category(id);
		if (c < 0 || n <= 0) {
			return;
		}
		// Walks the slots in order and opens a new slot when it reaches the first unused one;
		// example: a stack of 98 plus 3 tops it up to 99 and opens a slot holding 2.
		for (int i = 0; n > 0 && i < BAG_SLOTS; i++) {
			if (i == bagSizes[c]) {
				bagIds[c][i] = (short) id;
				bagCounts[c][i] = 0;
				bagSizes[c]++;
			}
			if (bagIds[c][i] == id) {
				int k = Math.min(n, STACK - bagCounts[c][i]);
				bagCounts[c][i] += k;
				n -= k;
			}
		}
		// Skipped while TaskManager.taskData is null.
		if (TaskManager.taskData != null) {
			TaskManager.checkCompletion();
		}
	}

	// The pickup popup's "take": equipment goes on at once if its place is free.
	static void addItem(int p, int id, boolean equipIfFree) {
		addItem(id, 1);
		// Column 3 of equipment is its place; the piece is worn only when that place is empty.
		if (equipIfFree && isEquipment(id) && equipped[item(id)[3]] < 0) {
			equipItem(p, id);
		}
	}

	// mode -1 removes count items of id, mode 1 adds them.
	static void changeItem(int id, int count, int mode) {
		// The sign of count * mode picks between adding and removing.
		int n = count * mode;
		if (n > 0) {
			addItem(id, n);
			return;
		}
		int c = category(id);
		// Walks from the last slot backwards, so the shift that follows an emptied slot never
		// moves an unvisited slot under i.
		for (int i = c < 0 ? -1 : bagSizes[c] - 1; n < 0 && i >= 0; i--) {
			if (bagIds[c][i] == id) {
				int k = Math.min(-n, bagCounts[c][i]);
				bagCounts[c][i] -= k;
				n += k;
				if (bagCounts[c][i] == 0) {
					bagSizes[c]--;
					// Closes the gap so slots stay packed; example: emptying slot 1 of 4 moves
					// slots 2 and 3 down to 1 and 2.
					System.arraycopy(bagIds[c], i + 1, bagIds[c], i, bagSizes[c] - i);
					System.arraycopy(bagCounts[c], i + 1, bagCounts[c], i, bagSizes[c] - i);
				}
			}
		}
	}

	// An item refused in the pickup popup is sold where it lies.
	static void dropItem(int id, int n) {
		// Half price per item, rounded down before multiplying: a price of 15 sold twice gives 7 *
		// 2 = 14.
		addGold(getItemPrice(id) / 2 * n);
	}

	static short[] getShopItems(int shop) {
		return shops[shop];
	}

	static boolean buyItem(int id, int n) {
		int cost = getItemPrice(id) * n;
		// Refused when the whole amount cannot be paid or no slot can take even one.
		if (!hasGold(cost) || !hasRoom(0, id)) {
			return false;
		}
		int had = getItemCount(id);
		addItem(id, n); // what does not fit is lost, and not paid for
		// Charges only for what actually went in: with room for 2 of 5, only 2 are paid for.
		spendGold(getItemPrice(id) * (getItemCount(id) - had));
		return true;
	}

	static void sellItem(int id, int n) {
		changeItem(id, n, -1);
		dropItem(id, n);
	}

	// Applies a medicine (from the bag or at pickup) or a frenzy pill.
	static void useItem(int p, int id) {
		// Column 3 is the amount restored or, for type 4, the frenzy length in ticks.
		int v = item(id)[3];
		switch (getUseType(id)) {
		case 1:
			setHp(p, hp + v);
			break;
		case 2:
			setMp(p, mp + v);
			break;
		case 3:
			setHp(p, hp + v);
			setMp(p, mp + v);
			break;
		case 4:
			rageTime = v;
			break;
		}
		// Every use adds 1 to the score, even when the use type has no effect.
		score++;
	}

	static String describeItem(int id, int count, boolean withName, boolean withPrice, boolean forPickup) {
		if (category(id) < 0) {
			return "";
		}
		short[] it = item(id);
		StringBuffer sb = new StringBuffer();
		if (withName) {
			sb.append(getItemName(id));
			if (count > 1) {
				sb.append(" x").append(count);
			}
			sb.append('\n');
		}
		// Category name, required level when above 1, stars and the starred attack and defence for
		// equipment, then the description, price and a full-bag warning.
		sb.append(CATEGORY_NAMES[it[0]]);
		if (it[4] > 1) {
			sb.append("  需要等级").append(it[4]);
		}
		if (it[0] == 1) {
			int s = starLevels[id - ITEM_BASE];
			if (s > 0) {
				sb.append("  ").append(s).append("星");
			}
			if (it[7] > 0) {
				sb.append("\n攻击+").append(equipBonus(id, 7));
			}
			if (it[8] > 0) {
				sb.append("\n防御+").append(equipBonus(id, 8));
			}
		}
		sb.append('\n').append(texts[1][id - ITEM_BASE]);
		if (withPrice && it[5] > 0) {
			sb.append("\n价格：").append(it[5]);
		}
		if (forPickup && !hasRoom(0, id)) {
			sb.append("\n背包已满");
		}
		return sb.toString();
	}

	static int getRewardId(int v) {
		return v;
	}

	// ---- equipment ----

	// Attack (col 7) or defence (col 8) of a piece, +20 % per star.
	private static int equipBonus(int id, int col) {
		// Adds 20 % per star, rounding down; example: attack 12 with 2 stars is 12 * 7 / 5 = 16.
		// An id of -1 is an empty place.
		return id < 0 ? 0 : item(id)[col] * (5 + starLevels[id - ITEM_BASE]) / 5;
	}

	static void equipItem(int p, int id) {
		// The piece leaves the bag first, then whatever was worn in its place goes back into it.
		int t = item(id)[3];
		changeItem(id, 1, -1);
		int old = equipped[t];
		equipped[t] = id;
		if (old >= 0) {
			addItem(old, 1);
		}
	}

	// The pieces of one type: the one worn first, then those in the bag.
	static short getEquipId(int type, int index) {
		// Index 0 is the worn piece when there is one, and the bag pieces of that place follow;
		// example: with one piece worn and two in the bag, index 2 is the second bag piece.
		if (equipped[type] >= 0 && index-- == 0) {
			return (short) equipped[type];
		}
		for (int i = 0; i < bagSizes[1]; i++) {
			if (item(bagIds[1][i])[3] == type && index-- == 0) {
				return bagIds[1][i];
			}
		}
		return -1;
	}

	static short getStarLevel(int type, int index) {
		int id = getEquipId(type, index);
		return id < 0 ? 0 : starLevels[id - ITEM_BASE];
	}

	static String getEquipName(int id) {
		return getItemName(id);
	}

	static int getUpgradeCost(int star, int id) {
		// star is the level being bought, 1-based; example: star 2 of an item priced 200 costs row
		// 1's gold plus 100.
		return stars[star - 1][0] + getItemPrice(id) * star / 4;
	}

	static int getUpgradeMaterial(int star, int id) {
		return stars[star - 1][1];
	}

	static void upgradeStar(int type, int index) {
		int id = getEquipId(type, index);
		// Stars stop at MAX_STAR; a missing piece or a full one is left as it is.
		if (id >= 0 && starLevels[id - ITEM_BASE] < MAX_STAR) {
			starLevels[id - ITEM_BASE]++;
		}
	}

	// ---- meridians and skills ----

	static int getMeridianCount(int p) {
		return meridians.length;
	}

	static int getMeridianLevel(int p, int i) {
		return meridians[i];
	}

	static int getMeridianIndex(int p, int entry) {
		return entry;
	}

	static short getMeridianCost(int entry) {
		return (short) meridianCosts[entry][0];
	}

	static String getMeridianName(int i) {
		return texts[2][i];
	}

	static String getMeridianText(int i) {
		return texts[3][i];
	}

	static void openMeridian(int p, int i) {
		meridians[i] = 2;
	}

	// After opening meridian i: the next one still closed (i itself when all are open).
	static int pick(int p, int i) {
		// Looks at i + 1 onwards and wraps round; example: with 13 meridians and i = 12 it checks
		// 0, 1, 2 in turn.
		for (int k = 1; k <= meridians.length; k++) {
			int j = (i + k) % meridians.length;
			if (meridians[j] < 2) {
				return j;
			}
		}
		return i;
	}

	static int getSkillItem(int skill) {
		for (int i = 0; i < items.length; i++) {
			// First item row with use type 9 whose column 3 is the skill; the book's id is that
			// row plus 100.
			if (items[i].length > 0 && items[i][2] == 9 && items[i][3] == skill) {
				return ITEM_BASE + i;
			}
		}
		return -1;
	}

	static int getSkillOf(int id) {
		return item(id)[3];
	}

	static void learnSkill(int skill) {
		skills[skill] = true;
	}

	static int getSkillId(int v) {
		return v;
	}

	// ---- score ----

	static int getScore() {
		return score;
	}

	static int getBestScore() {
		return bestScore;
	}

	static void setBestScore(int v) {
		bestScore = v;
	}

	// ---- world and story ----

	static int defaultGate() {
		// Example: state 2 on map 105 gives 2105.
		return mapStates[Globals.mapId] * 1000 + Globals.mapId;
	}

	static void setEventState(int map, int state) {
		mapStates[map] = state;
	}

	static String getDialog(int id) {
		return ResourceLoader.loadStringArray("/dalog_data/" + id + ".t")[0];
	}

	static void setFlag(int i, int v) {
		flags[i] = v;
	}

	static void changeMap(int i, int v, boolean add) {
		// add true adds v to the value, false replaces it.
		flags[i] = add ? flags[i] + v : v;
	}

	static void setRegion(int i, int v, boolean add) {
		changeMap(i, v, add);
	}

	// Timer 0 is the frenzy, timer 1 the player's invulnerability.
	static void setTimer(int i, int ticks) {
		if (i == 0) {
			rageTime = ticks;
		} else {
			Globals.actorsBuffer[Globals.playerIndex].cooldown = ticks;
		}
	}

	// 0 HP, 1 MP, 2 gold, 3 combo level, 4 rank.
	static void setValue(int i, int v) {
		// Any i from 4 upwards, or below 0, sets the rank.
		switch (i) {
		case 0:
			setHp(0, v);
			break;
		case 1:
			setMp(0, v);
			break;
		case 2:
			gold = v;
			break;
		case 3:
			comboLevel = v;
			break;
		default:
			rank = v;
		}
	}

	// 0 gold, 1 experience, 2 score.
	static void addAmount(int type, int v) {
		switch (type) {
		case 0:
			addGold(v);
			break;
		case 1:
			addExp(0, v);
			break;
		default:
			score += v;
		}
	}

	static void playSound(int sound) {
		GameScreen.menu.playSound(sound);
	}

	// ---- saving ----

	static void saveRecord(String store, byte[] data) {
		RecordStore rs = null;
		try {
			// One record per store: record 1 is created the first time and overwritten after that.
			rs = RecordStore.openRecordStore(store, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			// Errors are only logged, so a failed save leaves the previous record in place.
			log(store + ":" + e);
		} finally {
			close(rs);
		}
	}

	static byte[] loadRecord(String store) {
		RecordStore rs = null;
		try {
			// The store is not created here; a missing store or record gives null.
			rs = RecordStore.openRecordStore(store, false);
			return rs.getRecord(1);
		} catch (Exception e) {
			return null;
		} finally {
			close(rs);
		}
	}

	private static void close(RecordStore rs) {
		// Close errors are ignored, so a failed close never hides the caller's result.
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	private static DataInputStream open(String store) {
		byte[] data = loadRecord(store);
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	static boolean checkSlot(int slot) {
		// Marked unused first; when the record is missing, open() returns null, the first read
		// throws, the catch logs it and the slot stays unused.
		slotUsed[slot] = false;
		DataInputStream in = open(saveName + "-ID=" + slot);
		try {
			slotMonth[slot] = in.readInt();
			slotDay[slot] = in.readInt();
			slotHour[slot] = in.readInt();
			slotMinute[slot] = in.readInt();
			slotLevel[slot] = in.readInt();
			slotRank[slot] = getRankName(in.readInt());
			slotGold[slot] = in.readInt();
			slotUsed[slot] = true;
		} catch (Exception e) {
			log("checkSlot " + slot + ":" + e);
		}
		return slotUsed[slot];
	}

	static void saveGame(int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// UTC date: days since 1970 to month and day
			long now = System.currentTimeMillis();
			// Day count from 1970, shifted to an era that starts on a March 1; doe is the day
			// within a 146097-day, 400-year era, and yoe the year within it.
			int z = (int) (now / 86400000L) + 719468;
			int doe = z - z / 146097 * 146097;
			int yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
			// doy counts from March 1, so the leap day falls at the end of the year.
			int doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
			// m is 0 for March through 11 for February; the next line turns it into 1..12.
			int m = (5 * doy + 2) / 153;
			out.writeInt(m < 10 ? m + 3 : m - 9);
			out.writeInt(doy - (153 * m + 2) / 5 + 1);
			out.writeInt((int) (now / 3600000L % 24));
			out.writeInt((int) (now / 60000L % 60));
			// These seven ints are the summary checkSlot reads; the first four are what readSlot
			// skips.
			out.writeInt(level);
			out.writeInt(rank);
			out.writeInt(gold);
			Actor player = Globals.actorsBuffer[Globals.playerIndex];
			// The order of this array is the order of the indices readSlot takes apart.
			int[] values = {exp, hp, mp, comboLevel, score, bestScore, Globals.mapId, player.posX, player.posY,
					player.animId, playerX, playerY, playerDir, playerMap};
			writeInts(out, values);
			out.writeBoolean(player.canMoveH);
			out.writeBoolean(gameCleared);
			out.writeBoolean(tutorialMode);
			out.writeBoolean(meridiansOpen);
			writeInts(out, meridians);
			for (int i = 0; i < skills.length; i++) {
				out.writeBoolean(skills[i]);
			}
			writeInts(out, flags);
			writeInts(out, mapStates);
			// markCount comes before the whole array, unused tail included.
			out.writeInt(markCount);
			writeInts(out, marks);
			writeInts(out, TaskManager.taskData);
			out.writeInt(TaskManager.killEnemy.length);
			for (int i = 0; i < TaskManager.killEnemy.length; i++) {
				writeShorts(out, TaskManager.killEnemy[i]);
			}
			saveRecord(saveName + "-ID=" + slot, bytes.toByteArray());

			// The same stream is reused for the second record once the first has been stored.
			bytes.reset();
			for (int c = 0; c < 4; c++) {
				out.writeInt(bagSizes[c]);
				writeShorts(out, bagIds[c]);
				writeShorts(out, bagCounts[c]);
			}
			writeInts(out, equipped);
			out.writeInt(starLevels.length);
			// One raw byte per item row, after its length.
			out.write(starLevels);
			saveRecord(saveName + "-Bag-ID=" + slot, bytes.toByteArray());
			slotId = slot;
			// checkSlot re-reads the header so the slot summary shows what was just written.
			UpgradeScreen.saveState();
			checkSlot(slot);
		} catch (Exception e) {
			log("saveGame " + slot + ":" + e);
		}
	}

	// Called after reset(); the game then loads the saved map (state 2) and places the player.
	static void readSlot(int slot) {
		try {
			DataInputStream in = open(saveName + "-ID=" + slot);
			// Skips the month, day, hour and minute of the summary.
			for (int i = 0; i < 4; i++) {
				in.readInt();
			}
			level = in.readInt();
			rank = in.readInt();
			gold = in.readInt();
			int[] v = readInts(in);
			exp = v[0];
			hp = v[1];
			mp = v[2];
			comboLevel = v[3];
			score = v[4];
			bestScore = v[5];
			Globals.mapId = v[6];
			Globals.entryPoint = 0;
			savedX = v[7];
			savedY = v[8];
			savedAnim = v[9];
			playerX = v[10];
			playerY = v[11];
			playerDir = v[12];
			playerMap = v[13];
			savedCanMoveH = in.readBoolean();
			gameCleared = in.readBoolean();
			tutorialMode = in.readBoolean();
			meridiansOpen = in.readBoolean();
			meridians = readInts(in);
			for (int i = 0; i < skills.length; i++) {
				skills[i] = in.readBoolean();
			}
			flags = readInts(in);
			mapStates = readInts(in);
			markCount = in.readInt();
			// The saved array replaces marks whole, so its length is always at least markCount.
			marks = readInts(in);
			TaskManager.taskData = readInts(in);
			TaskManager.killEnemy = new short[in.readInt()][];
			for (int i = 0; i < TaskManager.killEnemy.length; i++) {
				TaskManager.killEnemy[i] = readShorts(in);
			}

			in = open(saveName + "-Bag-ID=" + slot);
			for (int c = 0; c < 4; c++) {
				bagSizes[c] = in.readInt();
				bagIds[c] = readShorts(in);
				bagCounts[c] = readShorts(in);
			}
			equipped = readInts(in);
			starLevels = new byte[in.readInt()];
			in.readFully(starLevels);
		} catch (Exception e) {
			log("readSlot " + slot + ":" + e);
		}
		// Set even when the read failed part-way.
		slotId = slot;
		UpgradeScreen.loadState();
	}

	private static void writeInts(DataOutputStream out, int[] a) throws java.io.IOException {
		// Every array is written as its length followed by its values, which readInts and
		// readShorts expect.
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeInt(a[i]);
		}
	}

	private static int[] readInts(DataInputStream in) throws java.io.IOException {
		int[] a = new int[in.readInt()];
		for (int i = 0; i < a.length; i++) {
			a[i] = in.readInt();
		}
		return a;
	}

	private static void writeShorts(DataOutputStream out, short[] a) throws java.io.IOException {
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeShort(a[i]);
		}
	}

	private static short[] readShorts(DataInputStream in) throws java.io.IOException {
		short[] a = new short[in.readInt()];
		for (int i = 0; i < a.length; i++) {
			a[i] = in.readShort();
		}
		return a;
	}
}
