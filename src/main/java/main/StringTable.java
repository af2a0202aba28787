package main;

import java.util.Vector;

import unnamed.ResourceLoader;

/**
 * Every text the game shows. The tables are made by tools/font/make_text.py
 * from tools/font/texts.txt.
 */
final class StringTable {
	static String[] texts;
	static String[] symbols;
	static String[] tips;
	static String[] mainMenuItems;
	static String[] systemMenuItems;
	static String[] extraItems;
	static String[] npcNames;
	static String[][][] tasks;
	private static String[] rankNames;
	private static String[] helpPages;
	private static String[] aboutPages;
	private static String[] keyNames;
	private static String[] mapNames;

	static {
		// the start-up loading bar draws texts[50] and symbols[2] before load() runs
		String[][] table = ResourceLoader.loadStringMatrix("/data/text.bin");
		texts = table[0];
		symbols = table[1];
	}

	/**
	 * Must run before any menu, tip, NPC name, task or map name is read; until then those arrays
	 * are null. The file's sub-tables come in a fixed order, 0 to 9.
	 */
	static void load() {
		String[][] menu = ResourceLoader.loadStringMatrix("/data/text_menu.bin");
		tips = menu[0];
		mainMenuItems = menu[1];
		systemMenuItems = menu[2];
		extraItems = menu[3];
		rankNames = menu[4];
		helpPages = menu[5];
		aboutPages = menu[6];
		keyNames = menu[7];
		npcNames = menu[8];
		mapNames = menu[9];
		tasks = ResourceLoader.loadStringCube("/data/text_task.bin");
	}

	// film subtitles, in the dialog files' format
	static String[] getScript(int id) {
		return ResourceLoader.loadStringArray("/dalog_data/" + id + ".t");
	}

	static String[] getRankNames() {
		return rankNames;
	}

	// titles of the accepted tasks, in the order TaskManager.buildActiveTaskList lists them
	static String[] getTaskNames() {
		Vector names = new Vector();
		// Each task takes six entries of taskData, so 60 entries mean tasks 0 to 9.
		for (int i = 0; i < TaskManager.taskData.length / 6; i++) {
			int state = TaskManager.getState(i);
			// Only states 2 and 3 are listed. The title is the first string of the task's first
			// page.
			if (state == 2 || state == 3) {
				names.addElement(tasks[i][0][0]);
			}
		}
		String[] result = new String[names.size()];
		names.copyInto(result);
		return result;
	}

	static String[] getHelpPages() {
		return helpPages;
	}

	static String[] getAboutPages() {
		return aboutPages;
	}

	// indexed like ScriptRunner.buildFlagTable()
	static String[] getKeyNames() {
		return keyNames;
	}

	// null for a map without a name (no banner)
	static String getMapName(int mapId) {
		// A mapId past the table or an empty name gives null. A negative mapId is not checked.
		if (mapId < mapNames.length && mapNames[mapId].length() > 0) {
			return mapNames[mapId];
		}
		return null;
	}
}
