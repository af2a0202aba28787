/*
 * Runs story scripts loaded as integer matrices and manages the actor slots those scripts spawn.
 * loadScript fills Globals.mapData and starts the run. Each runScript call dispatches the rows of
 * the current block and polls the rows still waiting. It moves to the next block only when every
 * row in the block reports done, and unloads the story after the last block. Each row holds its
 * command in column 0, arguments in columns 1 to 5, the block size in column 6 of the block's
 * first row, and a status in column 7. loadMapData must run before any spawn, since it fixes the
 * slot window those searches use.
 */
package main;

import unnamed.Painter;
import unnamed.ResourceLoader;
import unnamed.TextLayout;
import unnamed.TileMap;

public final class ScriptRunner {
	/**
	 * Set together by setPending, which stores only non-negative indexes.
	 */
	int pendingIndex = 0;
	boolean hasPending = false;
	/**
	 * Slot boundaries that loadMapData derives from the lengths of the loaded actor tables, all in
	 * units of Globals.actorStride. Spawns search from beginId up to, but not including,
	 * actorLimit.
	 */
	int beginId, actorLimit, subStart, subEnd, bossStart, mainStart, reserveStart;

	static void loadScript(String name) {
		// No script starts while the state is 7 and GameData.getHp(0) is at or below zero.
		if (Globals.state == 7 && GameData.getHp(0) <= 0)
			return;
		// When the resource loads, the run restarts at row 0 with key repeat off. When it returns
		// null, the previous script state is left as it is.
		if ((Globals.mapData = ResourceLoader.loadIntMatrix("/story_data/"
				+ name + ".bin")) != null) {
			Globals.keyRepeatEnabled = false;
			Globals.mapCount = 0;
			Globals.scriptRunning = true;
			GameScreen.menu.startTransition();
		}
	}

	/**
	 * Undoes loadScript: it drops the matrix, rewinds to row 0, stops the runner and restores key
	 * repeat. System.gc() then asks the VM to reclaim the released matrix.
	 */
	static void unloadStory() {
		Globals.mapData = null;
		Globals.mapCount = 0;
		Globals.scriptRunning = false;
		Globals.keyRepeatEnabled = true;
		System.gc();
	}

	/**
	 * A negative index is ignored, so an earlier pending index stays in place.
	 */
	final void setPending(int index) {
		if (index < 0)
			return;
		else {
			hasPending = true;
			pendingIndex = index;
		}
	}

	/**
	 * Meant to be called repeatedly, each call working on the block that starts at
	 * Globals.mapCount. Rows with status 0 are dispatched, status 1 marks a row still running, and
	 * 99 marks it done. A row that never reaches 99 holds the whole block, so every later block
	 * waits on it.
	 */
	final void runScript() {
		if (!Globals.scriptRunning)
			return;
		// The block size comes only from column 6 of the block's first row. Rows mapCount through
		// mapCount + count - 1 must exist in the matrix.
		int count = Globals.mapData[Globals.mapCount][6];
		// Cleared by any row whose status is still below 99 after this pass.
		boolean completed = true;
		GameData.log(("ScriptPoint = " + Globals.mapCount));
		for (int i = 0; i < count; i++) {
			GameData.log(("ScriptType = " + Globals.mapData[Globals.mapCount
					+ i][0]));

			// Dispatch the script command
			if (Globals.mapData[Globals.mapCount + i][7] == 0)
				switch (Globals.mapData[Globals.mapCount + i][0]) {
				// Switches to dialog state with the text named by column 1 and saves column 2 in
				// Globals.returnState. The row finishes at once.
				case 1: { // Dialog Flow Control
					loadDialog(Globals.mapData[Globals.mapCount + i][1]);
					Globals.returnState = Globals.mapData[Globals.mapCount + i][2];
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				// Column 1 is the target map and column 2 the entry point. passGate ignores a map
				// id of 0 or less, but the row still finishes.
				case 2: { // Map Transition
					passGate((Globals.mapData[Globals.mapCount + i][1]),
							(Globals.mapData[Globals.mapCount + i][2]));
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				case 3: { // Menu Navigation
					GameScreen.menu
							.showMenuAt((Globals.mapData[Globals.mapCount + i][1]));
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				case 4: { // Direct Menu Jump
					Screen.openMenuAt((Globals.mapData[Globals.mapCount + i][1]));
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				// Stays at status 1 until the poll below sees GameScreen.menu.awaitingInput
				// cleared, so the block pauses for the menu.
				case 5: { // Tab/Choice Setter
					GameScreen.menu.setMenuSlot(
							(Globals.mapData[Globals.mapCount + i][1]),
							(Globals.mapData[Globals.mapCount + i][2]));
					Globals.mapData[Globals.mapCount + i][7] = 1;
				}
					break;

				// Column 1 is the actor slot, column 2 the animation, and column 3 equal to zero
				// sets holdsLastFrame. Column 4 is a direction: when it is negative only setAnim
				// runs, otherwise setState takes it together with the animation. An empty slot or
				// one with flags[3] false is skipped. The poll below has no case for 6, so this
				// method never finishes the row itself.
				case 6: { // Actor State/Direction Change
					final int npcSlot = Globals.mapData[Globals.mapCount + i][1];
					final int animState = Globals.mapData[Globals.mapCount + i][2];
					final boolean flip = Globals.mapData[Globals.mapCount + i][3] == 0;
					final int direction = Globals.mapData[Globals.mapCount + i][4];

					if (Globals.actorsBuffer[npcSlot] != null
							&& Globals.actorsBuffer[npcSlot].flags[3]) {
						if (direction < 0) {
							Globals.actorsBuffer[npcSlot].setAnim(animState,
									true);
						} else {
							Globals.actorsBuffer[npcSlot].setState(direction,
									animState);
						}
						if (flip) {
							Actor actor = Globals.actorsBuffer[npcSlot];
							int flipFlag = 0;
							actor.holdsLastFrame = true;
						}
						Globals.actorsBuffer[npcSlot].actionIndex = Globals.mapCount
								+ i;
					}
					Globals.mapData[Globals.mapCount + i][7] = 1;
				}
					break;

				// Column 2 is stored in the actor's targetX, and column 3 goes into velX scaled by
				// 256 into 8-bit fixed point (3 becomes 768). Column 4 picks the animation. As
				// with command 6, the row index goes to actionIndex and the row is left at status
				// 1.
				case 7: { // Directional Movement (X-axis)
					final int actorSlot = Globals.mapData[Globals.mapCount + i][1];
					final int arrivalFlag = Globals.mapData[Globals.mapCount + i][2];
					final int targetX = Globals.mapData[Globals.mapCount + i][3];
					final int velocityX = Globals.mapData[Globals.mapCount + i][4];

					if (Globals.actorsBuffer[actorSlot] != null
							&& Globals.actorsBuffer[actorSlot].flags[3]) {
						Globals.scriptRunning = true;
						Globals.actorsBuffer[actorSlot].setAnim(velocityX,
								true);
						Globals.actorsBuffer[actorSlot].targetX = arrivalFlag;
						Globals.actorsBuffer[actorSlot].velX = targetX << 8;
						Globals.actorsBuffer[actorSlot].actionIndex = Globals.mapCount
								+ i;
					}
					Globals.mapData[Globals.mapCount + i][7] = 1;
				}
					break;

				// Mirrors command 7 on the vertical axis, writing targetY and velY.
				case 8: { // Directional Movement (Y-axis)
					final int actorSlot = Globals.mapData[Globals.mapCount + i][1];
					final int arrivalFlag = Globals.mapData[Globals.mapCount + i][2];
					final int targetY = Globals.mapData[Globals.mapCount + i][3];
					final int velocityY = Globals.mapData[Globals.mapCount + i][4];

					if (Globals.actorsBuffer[actorSlot] != null
							&& Globals.actorsBuffer[actorSlot].flags[3]) {
						Globals.scriptRunning = true;
						Globals.actorsBuffer[actorSlot].setAnim(velocityY,
								true);
						Globals.actorsBuffer[actorSlot].targetY = arrivalFlag;
						Globals.actorsBuffer[actorSlot].velY = targetY << 8;
						Globals.actorsBuffer[actorSlot].actionIndex = Globals.mapCount
								+ i;
					}
					Globals.mapData[Globals.mapCount + i][7] = 1;
				}
					break;

				// Column 2 equal to 1 passes true to setFacing; any other value passes false.
				case 9: { // Direct Facing Command
					final int actorSlot = Globals.mapData[Globals.mapCount + i][1];
					final boolean direction = Globals.mapData[Globals.mapCount + i][2] == 1;
					if (Globals.actorsBuffer[actorSlot] != null
							&& Globals.actorsBuffer[actorSlot].flags[3]) {
						Globals.actorsBuffer[actorSlot].setFacing(direction);
					}
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				// Writes flags[3], which commands 6 to 9, 15 and 50 check before touching an
				// actor. A slot cleared here is skipped by them and can be taken by the spawn
				// searches.
				case 10: { // Actor Usage Flag Control
					final int actorSlot = Globals.mapData[Globals.mapCount + i][1];
					final boolean active = Globals.mapData[Globals.mapCount + i][2] == 1;
					if (Globals.actorsBuffer[actorSlot] != null) {
						Globals.actorsBuffer[actorSlot].flags[3] = active;
					}
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				// Clears flags[2] as well as flags[3], which leaves the slot open for reuse by
				// spawnActorSlot and spawnFlashSlot.
				case 11: { // Actor Deactivation/Reset
					final int actorSlot = Globals.mapData[Globals.mapCount + i][1];
					if (Globals.actorsBuffer[actorSlot] != null) {
						Globals.actorsBuffer[actorSlot].flags[2] = false;
						Globals.actorsBuffer[actorSlot].flags[3] = false;
					}
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				// Column 1 equal to 1 sets TileMap.unloaded; any other value clears it.
				case 12: { // Map Unloading/Visibility
					TileMap.unloaded = Globals.mapData[Globals.mapCount + i][1] == 1;
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				// A videoId of 0 or less skips starting the film, and a negative column 2 leaves
				// GameScreen.filmPhase unchanged. One row can therefore do either step alone.
				case 13: { // Film Sequence
					int videoId = Globals.mapData[Globals.mapCount + i][1];
					int playbackStatus = Globals.mapData[Globals.mapCount + i][2];
					if (videoId > 0) {
						cMIDlet.gameScreen.enterFilm(videoId);
					}
					if (playbackStatus >= 0) {
						GameScreen.filmPhase = playbackStatus;
					}
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				case 14: { // Background Layer Switcher
					Painter.setBackdrop(Globals.mapData[Globals.mapCount + i][1]);
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				// With column 5 at 0 or more, the actor in column 1 copies the raw fixed-point
				// position of that reference slot. Otherwise columns 2 and 3 are pixel coordinates
				// shifted into fixed point (10 becomes 2560).
				case 15: { // Actor Position Synchronizer
					if (Globals.mapData[Globals.mapCount + i][5] >= 0) {
						int syncTarget = Globals.mapData[Globals.mapCount + i][1];
						int referenceSlot = Globals.mapData[Globals.mapCount + i][5];
						if (Globals.actorsBuffer[syncTarget] != null
								&& Globals.actorsBuffer[syncTarget].flags[3]) {
							Globals.actorsBuffer[syncTarget].posX = Globals.actorsBuffer[referenceSlot].posX;
							Globals.actorsBuffer[syncTarget].posY = Globals.actorsBuffer[referenceSlot].posY;
						}
					} else {
						int targetSlot = Globals.mapData[Globals.mapCount + i][1];
						int absoluteX = Globals.mapData[Globals.mapCount + i][2];
						int absoluteY = Globals.mapData[Globals.mapCount + i][3];
						if (Globals.actorsBuffer[targetSlot] != null
								&& Globals.actorsBuffer[targetSlot].flags[3]) {
							Globals.actorsBuffer[targetSlot].posX = absoluteX << 8;
							Globals.actorsBuffer[targetSlot].posY = absoluteY << 8;
						}
					}
					// Column 4 above zero scrolls the view to the actor in column 1, even when the
					// move above was skipped.
					if (Globals.mapData[Globals.mapCount + i][4] > 0) {
						WorldView.scrollToSprite(true,
								Globals.actorsBuffer[Globals.mapData[Globals.mapCount
										+ i][1]]);
					}
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				case 16: { // Loading Screen
					Globals.backToTitle = true;
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				// Column 1 names the existing actor slot to spawn from and column 2 the state.
				// spawnActorAt turns these into a type 1 actor 42 pixels above that actor. A
				// negative column or a full slot range returns -1 and ends the row.
				case 17: { // Entity Spawner
					int spawnX = Globals.mapData[Globals.mapCount + i][1];
					int spawnY = Globals.mapData[Globals.mapCount + i][2];
					int newSlot = spawnActorAt(spawnX, spawnY);
					if (newSlot < 0) { // nothing spawned: the command ends
						Globals.mapData[Globals.mapCount + i][7] = 99;
						break;
					}
					Globals.actorsBuffer[newSlot].actionIndex = Globals.mapCount
							+ i;
					Globals.mapData[Globals.mapCount + i][7] = 1;
				}
					break;

				// setEventState receives column 2, or Globals.mapId when column 2 is 0 or less,
				// and then column 1. For example, the arguments 5, 0 pass the current map id and
				// 5.
				case 18: { // Map Coordinate Setter
					int xPos = Globals.mapData[Globals.mapCount + i][1];
					int yPos = Globals.mapData[Globals.mapCount + i][2];
					int targetX = yPos > 0 ? yPos : Globals.mapId;
					GameData.setEventState(targetX, xPos);
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				// A nonzero column 2 enables canFall. The slot is read without a null check, so it
				// must hold an actor.
				case 19: { // Gravity Toggle
					final int actorSlot = Globals.mapData[Globals.mapCount + i][1];
					final boolean enabled = Globals.mapData[Globals.mapCount + i][2] != 0;
					Globals.actorsBuffer[actorSlot].canFall = enabled;
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				// Spawns a type 17 actor at the parent's pixel position plus the column 4 and 5
				// offsets, with column 3 as its state. It also stores those offsets in fixed point
				// in subState and subCounter, and column 2 in chargeCount. When no slot is free
				// the status stays 0, so the spawn is tried again on the next call.
				case 20: { // Help Icon Attachment
					final int parentSlot = Globals.mapData[Globals.mapCount + i][1];
					final int offsetX = (Globals.actorsBuffer[parentSlot].posX >> 8)
							+ Globals.mapData[Globals.mapCount + i][4];
					final int offsetY = (Globals.actorsBuffer[parentSlot].posY >> 8)
							+ Globals.mapData[Globals.mapCount + i][5];
					final int entityType = 17;

					final int childSlot;
					if ((childSlot = spawnActor(entityType,
							Globals.mapData[Globals.mapCount + i][3], false,
							offsetX, offsetY)) >= 0) {
						Globals.actorsBuffer[childSlot].subState = Globals.mapData[Globals.mapCount
								+ i][4] << 8;
						Globals.actorsBuffer[childSlot].subCounter = Globals.mapData[Globals.mapCount
								+ i][5] << 8;
						Globals.actorsBuffer[childSlot].chargeCount = Globals.mapData[Globals.mapCount
								+ i][2];
						Globals.mapData[Globals.mapCount + i][7] = 99;
					} else {
						GameData.log("All Actor useing,don't creat helpICON");
					}
				}
					break;

				// When column 4 names an actor slot, that actor's pixel position overwrites
				// columns 1 and 2 in the matrix before scrolling. Column 5 is passed through, and
				// column 3 equal to 0 becomes the boolean argument. The poll below ends the row
				// once Globals.cameraMoving is false.
				case 21: { // Camera Focus Command
					if (Globals.mapData[Globals.mapCount + i][4] >= 0) {
						Globals.mapData[Globals.mapCount + i][1] = Globals.actorsBuffer[Globals.mapData[Globals.mapCount
								+ i][4]].posX >> 8;
						Globals.mapData[Globals.mapCount + i][2] = Globals.actorsBuffer[Globals.mapData[Globals.mapCount
								+ i][4]].posY >> 8;
					}
					WorldView.setScrollTarget(
							Globals.mapData[Globals.mapCount + i][1],
							Globals.mapData[Globals.mapCount + i][2],
							Globals.mapData[Globals.mapCount + i][5],
							Globals.mapData[Globals.mapCount + i][3] == 0);
					Globals.mapData[Globals.mapCount + i][7] = 1;
				}
					break;

				// Like command 21, ends once the camera has stopped moving.
				case 22: { // Camera Focus Release
					WorldView.clearCameraLock();
					Globals.mapData[Globals.mapCount + i][7] = 1;
				}
					break;

				// Stays at status 0 and is retried on each call until switchToSprite returns true.
				case 23: { // Camera Lock to Specific Sprite
					if (WorldView.switchToSprite(Globals.mapData[Globals.mapCount
							+ i][1])) {
						Globals.mapData[Globals.mapCount + i][7] = 99;
					}
				}
					break;

				// Retried the same way until switchToPlayer returns true.
				case 24: { // Return Camera to Player
					if (WorldView.switchToPlayer()) {
						Globals.mapData[Globals.mapCount + i][7] = 99;
					}
				}
					break;

				case 25: {
					GameScreen.menu.refreshMenu();
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				case 26: {
					GameScreen.menu
							.openPage(Globals.mapData[Globals.mapCount + i][1]);
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				case 27: {
					GameData.showTitle = Globals.mapData[Globals.mapCount
							+ i][1] == 1;
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				case 28: {
					Screen
							.showMenuItem(
									Globals.mapData[Globals.mapCount + i][1],
									Globals.mapData[Globals.mapCount + i][2]);
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				// Shows the first string of the text resource named by column 1 as a message.
				case 29: {
					String text;
					text = ResourceLoader
							.loadStringArray(
									"/dalog_data/"
											+ Globals.mapData[Globals.mapCount
													+ i][1] + ".t")[0];
					GameScreen.menu.showMessage(text);
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				// Passes column 2 first, then column 1, and gives the menu this row's index in
				// mapEventIndex. The poll has no case for 30, so the row is left at status 1 here.
				case 30: { // Menu Option Setter
					GameScreen.menu.setEventTarget(
							Globals.mapData[Globals.mapCount + i][2],
							Globals.mapData[Globals.mapCount + i][1]);
					GameScreen.menu.mapEventIndex = Globals.mapCount + i;
					Globals.mapData[Globals.mapCount + i][7] = 1;
				}
					break;

				case 31: { // Skip Intro Toggle
					GameData.skipIntro = Globals.mapData[Globals.mapCount
							+ i][1] == 1;
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				case 32: { // Skip Intro Toggle
					GameData.skipIntro = Globals.mapData[Globals.mapCount
							+ i][1] == 1;
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				// Sets GameScreen's block mask from the table entry for the key index in column 1.
				// Index 0 maps to a zero mask and ends the row at once. Any other index waits in
				// the poll below for that key.
				case 33: { // Wait for Input Event
					int keyCode = Globals.mapData[Globals.mapCount + i][1];
					int[] keyMask = buildFlagTable();
					GameScreen.setBlockMask(keyMask[keyCode]);

					if (Globals.mapData[Globals.mapCount + i][1] == 0) {
						Globals.mapData[Globals.mapCount + i][7] = 99;
					} else {
						Globals.mapData[Globals.mapCount + i][7] = 1;
					}
				}
					break;

				case 34: { // Task State Modifier
					TaskManager.setState(
							Globals.mapData[Globals.mapCount + i][1],
							Globals.mapData[Globals.mapCount + i][2]);
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				case 35: { // Wait Counter
					Globals.mapData[Globals.mapCount + i][7] = 1;
				}
					break;

				// Column 3 equal to -1 restores the default bounds; otherwise columns 1 and 2 are
				// passed to setBoundsX.
				case 36: { // Map Boundary Configurator
					if (Globals.mapData[Globals.mapCount + i][3] == -1) {
						WorldView.resetBounds();
					} else {
						WorldView.setBoundsX(Globals.mapData[Globals.mapCount
								+ i][1], Globals.mapData[Globals.mapCount + i][2]);
					}
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				// GameData.dialogIndex takes column 1 even when it is negative, but only a
				// non-negative id shows its text.
				case 37: { // Immediate Text Display
					int textId = Globals.mapData[Globals.mapCount + i][1];
					GameData.dialogIndex = textId;
					if (textId >= 0) {
						String text = GameData.getDialog(textId);
						GameScreen.menu.showMessage(text);
					}
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				// Columns 1 and 2 are the type and state, and columns 3 and 4 the pixel position
				// handed to spawnActor. With no free slot the row ends instead of retrying, unlike
				// command 20.
				case 38: { // Entity Spawner at Position
					final int actorType = Globals.mapData[Globals.mapCount + i][1];
					final int direction = Globals.mapData[Globals.mapCount + i][2];
					final int offsetY = Globals.mapData[Globals.mapCount + i][3];
					final int hitArea = Globals.mapData[Globals.mapCount + i][4];

					final int newSlot = spawnActor(actorType, direction, false,
							offsetY, hitArea);
					if (newSlot < 0) { // nothing spawned: the command ends
						Globals.mapData[Globals.mapCount + i][7] = 99;
						break;
					}
					Globals.actorsBuffer[newSlot].actionIndex = Globals.mapCount
							+ i;
					Globals.mapData[Globals.mapCount + i][7] = 1;
				}
					break;

				case 39: { // Horizontal Movement Toggle
					int targetSlot = Globals.mapData[Globals.mapCount + i][1];
					boolean enabled = Globals.mapData[Globals.mapCount + i][2] == 1;
					Globals.actorsBuffer[targetSlot].canMoveH = enabled;
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				// Column 2 becomes the menu mode: 1 starts a fade-out, 2 deactivates the menu and
				// starts a fade-in, and other values only set the mode. The backdrop is set from
				// column 1 in every case.
				case 40: { // Menu Mode Controller
					int rowIndex = Globals.mapData[Globals.mapCount + i][1];
					int modeValue = Globals.mapData[Globals.mapCount + i][2];

					GameScreen.menu.menuMode = modeValue;
					Painter.setBackdrop(rowIndex);

					switch (modeValue) {
					case 1: {
						Painter.startFadeOut();
						break;
					}
					case 2: {
						GameScreen.menu.menuActive = false;
						Painter.startFadeIn();
						break;
					}
					}

					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				// Column 2 equal to 1 opens the submenu item in column 1; any other value
				// deactivates the menu.
				case 41: { // Submenu Handler
					if (Globals.mapData[Globals.mapCount + i][2] == 1) {
						GameScreen.menu
								.openSubMenuItem(Globals.mapData[Globals.mapCount
										+ i][1]);
					} else {
						GameScreen.menu.menuActive = false;
					}
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				case 42: { // New Game Initializer
					cMIDlet.gameScreen.closeMenu();
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				case 43: { // Game State Flag Modifier
					int flagIndex = Globals.mapData[Globals.mapCount + i][1];
					int flagValue = Globals.mapData[Globals.mapCount + i][2];

					GameData.setFlag(flagIndex, flagValue);
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				case 44: { // Timer Setter
					int timerIndex = Globals.mapData[Globals.mapCount + i][1];
					int duration = Globals.mapData[Globals.mapCount + i][2];

					GameData.setTimer(timerIndex, duration);
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				// Passes -1 as the third argument to GameData.changeItem for the cell in columns 1
				// and 2.
				case 45: { // Clear Cell
					int cellX = Globals.mapData[Globals.mapCount + i][1];
					int cellY = Globals.mapData[Globals.mapCount + i][2];
					GameData.changeItem(cellX, cellY, -1);
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				case 46: { // Close Menu Item
					GameScreen.menu.closeMenuItem();
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				case 47: { // Menu Item Selection
					int menuIndex = Globals.mapData[Globals.mapCount + i][1];
					GameScreen.menu.selectMenuItem(menuIndex);
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				case 48: { // Menu Page Navigation
					int pageIndex = Globals.mapData[Globals.mapCount + i][1];
					GameScreen.navigator.setStage(pageIndex);
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				case 49: {
					GameScreen.openStoreMenu();
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				// For an active actor with no target, this plays animation 22, sets turnedAround
				// and zeroes velX. With a target it plays animation 0. Either way targetZ is
				// cleared, the row index is stored, and the row is left at status 1, since the
				// poll has no case for 50.
				case 50: {
					final int entitySlot = Globals.mapData[Globals.mapCount + i][1];
					final int scriptPosition = Globals.mapCount + i;

					final Actor activeEntity;
					if ((activeEntity = Globals.actorsBuffer[entitySlot]) != null && activeEntity.flags[3]) {
					    if (!activeEntity.hasTarget()) {
					        activeEntity.setAnim(22, true);
					        activeEntity.turnedAround = true;
					        activeEntity.velX = 0;
					    } else {
					        activeEntity.setAnim(0, true);
					    }
					    Globals.actorsBuffer[entitySlot].targetZ = 0;
					    Globals.actorsBuffer[entitySlot].actionIndex = scriptPosition;
					}

					Globals.mapData[Globals.mapCount + i][7] = 1;
				}
					break;

				case 51: { // Scene Page Switcher
					int pageId = Globals.mapData[Globals.mapCount + i][1];
					GameData.playSound(pageId);
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				case 52: { // Vibration Toggle
					boolean vibrate = Globals.mapData[Globals.mapCount + i][1] == 1;
					GameData.vibrate = vibrate;
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				case 53: { // Input Ignore Toggle
					boolean offscreenMode = Globals.mapData[Globals.mapCount + i][1] == 1;
					GameData.ignoreInput = offscreenMode;
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				case 54: { // Custom Value Setter
					int valueIndex = Globals.mapData[Globals.mapCount + i][1];
					int value = Globals.mapData[Globals.mapCount + i][2];
					GameData.setValue(valueIndex, value);
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				// Passes false as the third argument alongside columns 1 and 2.
				case 55: { // Region Marker
					int regionId = Globals.mapData[Globals.mapCount + i][1];
					int regionFlag = Globals.mapData[Globals.mapCount + i][2];
					GameData.setRegion(regionId, regionFlag, false);
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				case 56: { // Amount Setter
					int limitType = Globals.mapData[Globals.mapCount + i][1];
					int limitValue = Globals.mapData[Globals.mapCount + i][2];
					GameData.addAmount(limitType, limitValue);
					Globals.mapData[Globals.mapCount + i][7] = 99;
				}
					break;

				// An unknown command is logged and keeps status 0. It is dispatched again on every
				// call and holds its block.
				default:
					GameData.log("Script err: null command");
					break;
				}

			// 对一直需要判断结束的脚本进行处理。
			if (Globals.mapData[Globals.mapCount + i][7] < 99) {
				// Polls rows not yet done, including ones dispatched in this same pass. A wait
				// that is already satisfied therefore finishes without a further call.
				switch (Globals.mapData[Globals.mapCount + i][0]) {

				case 5:
					if (!GameScreen.menu.awaitingInput)
						Globals.mapData[Globals.mapCount + i][7] = 99;
					break;

				case 21:

					if (!Globals.cameraMoving)
						Globals.mapData[Globals.mapCount + i][7] = 99;
					break;

				case 22:

					if (!Globals.cameraMoving)
						Globals.mapData[Globals.mapCount + i][7] = 99;
					break;

				case 33: {
					final int keyIndex = Globals.mapData[Globals.mapCount + i][1];
					final int[] keyMask = buildFlagTable();

					// Pressing any key outside the awaited mask shows StringTable.texts[82]
					// followed by that key index's name.
					if (Globals.keysPressed != 0
							&& (Globals.keysPressed & keyMask[keyIndex]) == 0) {
						String message = StringTable.texts[82]
								+ StringTable.getKeyNames()[keyIndex];
						GameScreen.menu.showMessage(message);
					}

					// The row ends as soon as any bit of the awaited mask is pressed.
					final boolean keyState = (Globals.keysPressed & keyMask[keyIndex]) != 0;

					if (keyState) {
						Globals.mapData[Globals.mapCount + i][7] = 99;
					}
				}
					break;

				case 35: // Wait until the counter reaches the limit

					// With column 2 at 0 and column 1 at 3, the post-increment compares 0, 1, 2
					// and then 3. The row finishes on the fourth pass, and the first of those
					// passes is the dispatch pass itself.
					if ((Globals.mapData[Globals.mapCount + i][2]++) >= Globals.mapData[Globals.mapCount
							+ i][1])
						Globals.mapData[Globals.mapCount + i][7] = 99;
					break;

				default:
					break;
				}
				// Any unfinished row, whatever its command, keeps the block from advancing.
				completed = false;
			}

		}

		// Advancing by count steps past every row of the block. Past the end of the matrix, the
		// story is unloaded.
		if (completed == true) {
			Globals.mapCount += count;
			if (Globals.mapCount >= Globals.mapData.length) {
				unloadStory();
				// With autoPlay on, the player gets setState(GameData.idleAnim, 18) unless the
				// state is 2, as after passGate, or the current map is the town map. The player
				// slot must still be active.
				if (GameData.autoPlay) {
					if ((Globals.state != 2)
							&& (Globals.mapId != GameData.townMap))
					{
						if ((Globals.actorsBuffer != null)
								&& (Globals.actorsBuffer[Globals.playerIndex].flags[3]))
							Globals.actorsBuffer[Globals.playerIndex].setState(
									GameData.idleAnim, 18);
					}
				}
			}
		}

	}

	/**
	 * Treats actorIndex as the slot of an existing actor and spawns a type 1 actor with the given
	 * state at its pixel x and 42 pixels above its pixel y. For an actor at fixed-point (2560,
	 * 12800), the spawn lands at pixels (10, 8). Either argument negative returns -1 without
	 * spawning.
	 */
	final int spawnActorAt(int actorIndex, int state) {
		if (actorIndex < 0 || state < 0)
			return -1;

		Actor actor = Globals.actorsBuffer[actorIndex];
		int offsetX = actor.posX >> 8;
		int offsetY = (actor.posY >> 8) - 42;

		return spawnActor(1, state, false, offsetX, offsetY);
	}

	/**
	 * Builds a new table on each call, indexed by the key number a script row carries; entry 0
	 * stays 0. Command 33 tests these masks against Globals.keysPressed with a bitwise AND, and an
	 * index above 20 would throw.
	 */
	private static int[] buildFlagTable() {
		int[] flags = new int[21];
		flags[1] = 32768;
		flags[2] = 65536;
		flags[3] = 1028;
		flags[4] = 2304;
		flags[5] = 4112;
		flags[6] = 8256;
		flags[7] = 16416;
		flags[8] = 1;
		flags[9] = 2;
		flags[10] = 4;
		flags[11] = 8;
		flags[12] = 16;
		flags[13] = 32;
		flags[14] = 64;
		flags[15] = 128;
		flags[16] = 256;
		flags[17] = 512;
		flags[18] = 262144;
		flags[19] = 524288;
		flags[20] = 49184;
		return flags;
	}

	/**
	 * Closes the menu first, then wraps the first string of the dialog resource to width 220 into
	 * the menu's text pages and switches to state 16.
	 */
	static void loadDialog(int dialogId) {
		cMIDlet.gameScreen.closeMenu();
		String path = "/dalog_data/" + dialogId + ".t";
		String text = ResourceLoader.loadStringArray(path)[0];
		GameScreen.menu.textPages = TextLayout.wrapText(text, 220);
		Globals.state = 16;
	}

	/**
	 * Logs the request, then does nothing for a map id of 0 or less. Entering the home map from
	 * anywhere but the town syncs player stats, and entering the town in state 7 opens the score
	 * panel. Both checks read Globals.mapId and Globals.state before they are overwritten, which
	 * is why the assignments come last.
	 */
	static void passGate(int targetMap, int targetPoint) {
		GameData.log(("pass gate to " + targetMap + "--" + targetPoint));
		if (targetMap <= 0)
			return;
		// Handle map transitions
		if (targetMap == GameData.homeMap
				&& Globals.mapId != GameData.townMap) {
			GameScreen.syncPlayerStats();
		}
		if (targetMap == GameData.townMap && Globals.state == 7) {
			GameScreen.navigator.openScorePanel();
		}
		Globals.entryPoint = targetPoint;
		Globals.mapId = targetMap;
		Globals.mode = 0;
		Globals.state = 2;
	}

	/**
	 * The tileset comes from the hundreds digit of the map number, and the map file name is
	 * zero-padded to three digits. So 215 gives /map/bk2.png and /scene/215.map, and 7 gives
	 * /map/bk0.png and /scene/007.map. The camera and bounds are reset after the load.
	 */
	static void loadScene(int mapNumber) {
		int tilesetNum = mapNumber / 100;
		String tilesetPath = "/map/bk" + tilesetNum + ".png";

		String mapNumStr = String.valueOf(mapNumber);
		while (mapNumStr.length() < 3) {
			mapNumStr = "0" + mapNumStr;
		}

		String mapPath = "/scene/" + mapNumStr + ".map";
		TileMap.loadMap(mapPath, tilesetPath);
		Globals.cameraX = 0;
		Globals.cameraY = 0;
		WorldView.resetBounds();
	}

	/**
	 * Starts the free-slot search at beginId, with false for flags[0].
	 */
	private int spawnActor(int type, int state, boolean flag, int posX, int posY) {

		return spawnActorSlot(beginId, type, state, false, posX, posY);
	}

	/**
	 * Recursive scan: an active slot (flags[3] set) moves the search to slot + 1, and reaching
	 * actorLimit logs and returns -1. Every slot visited must already hold an Actor. A free slot
	 * gets a fresh Actor and EffectLayer that keep the old birthTick, which is also copied into
	 * spawnIndex. The pixel position is scaled to fixed point and spawnLevel is set to 200.
	 */
	private int spawnActorSlot(int slot, int type, int state, boolean flag,
			int posX, int posY) {
		if (slot >= actorLimit) {
			GameData.log("out of creat ID=(" + (slot) + ")Actor!"
					+ " so All Actor useing.");
			return -1;
		}

		if (Globals.actorsBuffer[slot].flags[3]) {
			return spawnActorSlot(slot + 1, type, state, flag, posX, posY);
		}

		int spawnCount = Globals.actorsBuffer[slot].birthTick;
		Globals.actorsBuffer[slot] = new Actor();
		Globals.actorsBuffer[slot].script = new EffectLayer();
		Globals.actorsBuffer[slot].birthTick = spawnCount;
		Globals.actorsBuffer[slot].spawnIndex = spawnCount;
		Globals.actorsBuffer[slot].flags[0] = flag;
		Globals.actorsBuffer[slot].flags[1] = false;
		Globals.actorsBuffer[slot].flags[2] = true;
		Globals.actorsBuffer[slot].flags[3] = true;
		Globals.actorsBuffer[slot].posX = posX << 8;
		Globals.actorsBuffer[slot].posY = posY << 8;
		Globals.actorsBuffer[slot].canMoveH = false;
		Globals.actorsBuffer[slot].spawnLevel = 200;
		Globals.actorsBuffer[slot].setState(type, state);
		GameData.log("creat ID=(" + (slot) + ")Actor" + "-----" + "Began="
				+ beginId);
		return slot;
	}

	/**
	 * Spawns type 29 whatever the type argument holds, starting the search at
	 * GameScreen.scriptRunner.beginId.
	 */
	final int spawnActor(int type, int state, boolean flag, int posX, int posY,
			int level) {
		// NewFlash
		int slot = spawnFlashSlot(GameScreen.scriptRunner.beginId,
				29, state, false, posX, posY, level);
		return slot;
	}

	/**
	 * Same scan as spawnActorSlot, except that the free slot's existing Actor is reset in place
	 * rather than replaced. The position is also stored as given, without the fixed-point shift,
	 * and spawnLevel comes from the caller.
	 */
	private int spawnFlashSlot(int slot, int type, int state, boolean flag,
			int posX, int posY, int level) {

		if (slot >= actorLimit) {
			GameData.log("Err:NewFlash()" + " out of creat ID=(" + (slot)
					+ ")Actor!" + " so All Actor useing.");
			return -1;
		}

		if (Globals.actorsBuffer[slot].flags[3]) {

			return spawnFlashSlot(slot + 1, type, state, flag, posX, posY,
					level);
		}

		Globals.actorsBuffer[slot].reset();
		Globals.actorsBuffer[slot].flags[0] = flag;
		Globals.actorsBuffer[slot].flags[1] = false;
		Globals.actorsBuffer[slot].flags[2] = true;
		Globals.actorsBuffer[slot].flags[3] = true;
		Globals.actorsBuffer[slot].posX = posX;
		Globals.actorsBuffer[slot].posY = posY;
		Globals.actorsBuffer[slot].spawnLevel = level;
		Globals.actorsBuffer[slot].setState(type, state);

		GameData.log("NewFlash()" + " ID=(" + (slot) + ")" + " type=" + type
				+ " state=" + state + "-----" + "Began=" + beginId);
		return slot;
	}

	/**
	 * Lays out Globals.actorTable as four consecutive regions: the table for GameData.gate, the
	 * one for mapId, the built-in records below, and one trailing trigger record. A missing
	 * resource counts as length 0.
	 */
	final void loadMapData(int mapId) {

		short[] customData = ResourceLoader.loadShortArray("/s_date/"
				+ GameData.gate + ".bin");
		short[] mapData = ResourceLoader.loadShortArray("/m_s_date/" + mapId
				+ ".bin");

		// Thirty records of 11 values each. They fill the region from beginId to actorLimit that
		// the spawn searches draw from.
		short[] playerProps = { 12, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				2, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				51, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				52, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				1, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				50, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				17, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				32, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				14, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				29, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				11, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				13, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0 };

		short[] triggers = { 62, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0 };
		int len0 = 0, len1 = 0, len2 = 0, len3 = 0;

		if (customData != null)
			len0 = customData.length;

		if (mapData != null)
			len1 = mapData.length;

		// Each region boundary is a running length divided by Globals.actorStride, and
		// reserveStart marks where the trigger record begins. For example, with a stride of 11, 22
		// gate values and 33 map values, beginId is 5 and actorLimit is (22 + 33 + 330) / 11 = 35.
		bossStart = 0 / Globals.actorStride;
		mainStart = len0 / Globals.actorStride;
		subStart = len0 / Globals.actorStride;
		subEnd = (len0 + len1) / Globals.actorStride;
		len2 = playerProps.length;
		beginId = (len0 + len1) / Globals.actorStride;
		actorLimit = (len0 + len1 + len2) / Globals.actorStride;
		len3 = triggers.length;
		reserveStart = actorLimit;
		Globals.actorTable = new short[len0 + len1 + len2 + len3];

		if (len0 > 0)
			System.arraycopy(customData, 0, Globals.actorTable, 0, len0);

		if (len1 > 0)
			System.arraycopy(mapData, 0, Globals.actorTable, len0, len1);

		if (len2 > 0)
			System.arraycopy(playerProps, 0, Globals.actorTable, len0
					+ len1, len2);

		if (len3 > 0)
			System.arraycopy(triggers, 0, Globals.actorTable, len0
					+ len1 + len2, len3);

		WorldView.initSprites(Globals.actorTable.length);
		WorldView.releaseTransient();
	}

}
