/*
 * Tracks quest progress in one flat int table plus per-task resource tables, moving each task
 * through numbered states: 1 offered, 2 active, 3 ready to hand in, 4 claimed. Kill events and
 * item counts feed checkCompletion, which promotes active tasks to state 3. claimTask then pays
 * rewards and unlocks follow-up tasks. Scrolling popup lines report kill progress.
 * loadTaskResources and loadTaskData must both run before any other method, since every lookup
 * indexes the arrays they fill.
 */
package main;

import unnamed.BitmapFont;
import unnamed.Painter;
import unnamed.ResourceLoader;

public final class TaskManager {
 // Six ints per task: state, type, then task parameters and rewards.
 static int[] taskData;

 /**
  * One row per task listing the task ids set to state 1 when that task is claimed; negative
  * entries are skipped.
  */
 private static int[][] lifeTasks;

 /**
  * One row per task of flattened (item id, count) pairs handed to GameData.addItem on claim.
  */
 private static short[][] awardRes;

 /**
  * One row per task of flattened (item id, required count) pairs for find tasks (type 1), so a row
  * holds length/2 requirements.
  */
 private static short[][] findRes;

 // Kill targets with their required totals.
 private static short[][] killRes;

 // Kill targets with their remaining counts.
 static short[][] killEnemy;

 /**
  * Ten popup slots, each holding [active flag, current y]; a flag of 0 marks the slot free for
  * addPopup.
  */
 private static int[][] popupState = new int[10][2];

 private static String[] popupTexts = new String[10];

 /**
  * Slot of the most recently added popup, used to space the next one below it.
  */
 private static int lastPopupSlot;

 static void loadTaskResources() {
  lifeTasks = ResourceLoader.loadIntTable("/data/TaskNewLife.bin");
  awardRes = ResourceLoader.loadShortTable("/data/TaskAwardRes.bin");
  findRes = ResourceLoader.loadShortTable("/data/TaskFindRes.bin");
 }

 static void loadTaskData() {
  taskData = ResourceLoader.loadIntArray("/data/TaskData.bin");
  killRes = ResourceLoader.loadShortTable("/data/KillEnemy.bin");
  // Loaded from the same file as killRes but mutated by onEnemyKilled, so progress is total from
  // killRes minus the remaining count here.
  killEnemy = ResourceLoader.loadShortTable("/data/KillEnemy.bin");
 }

 static int getState(int taskId) {
  return taskData[taskId * 6];
 }

 /**
  * Side effects run before the store, so getState inside the switch still sees the old value; for
  * example getState(0) reads task 0's previous state when taskId is 0.
  */
 static void setState(int taskId, int state) {
  switch (state) {
  case 2:
   GameScreen.menu.showMessage(StringTable.texts[132] + getTaskTitle(taskId));
   if (GameData.tutorialMode)
    if (getState(0) == 2) {
     GameScreen.menu.advanceTutorial();
     GameScreen.menu.showTip(StringTable.texts[159], -1);
    } 
   break;
  case 3:
   if (getType(taskId) != 2) {
    GameScreen.menu.showMessage(getTaskTitle(taskId) + StringTable.texts[133]);
    break;
   } 
   GameScreen.menu.showMessage(StringTable.texts[132] + getTaskTitle(taskId));
   break;
  case 4:
   GameData.triggerEvent(5);
   break;
  } 
  taskData[taskId * 6] = state;
 }

 static int getType(int taskId) {
  return taskData[taskId * 6 + 1];
 }

 private static int getTargetId(int taskId) {
  return taskData[taskId * 6 + 3];
 }

 private static int countAwardItems(int taskId) {
  // Pairs are flattened, so a row of length 6 yields three awards: ids at 0, 2, 4 and counts at 1,
  // 3, 5.
  return awardRes[taskId].length / 2;
 }

 private static void grantAwards(int taskId) {
  for (int i = 0; i < countAwardItems(taskId); i++)
   GameData.addItem((i >= countAwardItems(taskId)) ? -1 : awardRes[taskId][i << 1], (i >= countAwardItems(taskId)) ? -1 : (int) awardRes[taskId][(i << 1) + 1]);
 }

 static int countFindItems(int taskId) {
  return findRes[taskId].length / 2;
 }

 static int getFindItemId(int taskId, int itemIndex) {
  if (itemIndex >= countFindItems(taskId))
   return -1;
  return findRes[taskId][itemIndex << 1];
 }

 static int getFindItemCount(int taskId, int itemIndex) {
  if (itemIndex >= countFindItems(taskId))
   return -1;
  return findRes[taskId][(itemIndex << 1) + 1];
 }

 private static int countKillTargets(int taskId) {
  return killEnemy[taskId].length / 2;
 }

 private static int getKillTargetId(int taskId, int targetIndex) {
  if (targetIndex >= countKillTargets(taskId))
   return -1;
  return killEnemy[taskId][targetIndex << 1];
 }

 private static int getKillTotal(int taskId, int targetIndex) {
  if (targetIndex >= countKillTargets(taskId))
   return -1;
  // The total comes from the untouched killRes copy, so it stays fixed while killEnemy counts
  // down.
  return killRes[taskId][(targetIndex << 1) + 1];
 }

 private static int getKillCount(int taskId, int targetIndex) {
  if (targetIndex >= countKillTargets(taskId))
   return -1;
  return killEnemy[taskId][(targetIndex << 1) + 1];
 }

 /**
  * Only active kill tasks (state 2, type 3) are scanned, and every matching target entry is
  * decremented, so duplicate entries for one enemy all count down.
  */
 static void onEnemyKilled(int enemyType) {
  GameData.log(new StringBuffer("\u6b7b\u4ea1\u8eab\u4efd\uff1a") 
    .append(enemyType).toString());
  int i = 0;
  int j;
  while (i < taskData.length / 6) {
   if (getState(i) == 2 && 
    getType(i) == 3) {
    GameData.log(new StringBuffer("\u4efb\u52a1ID\uff1a") 
      .append(i).toString());
    for (j = 0; j < countKillTargets(i); j++) {
     GameData.log(new StringBuffer("\u4efb\u52a1\u51fb\u6740\u8eab\u4efd=") 
       .append(getKillTargetId(i, j)).toString());
     if (getKillTargetId(i, j) == enemyType) {
      // The remaining count is clamped at 0 so extra kills never push progress past the total.
      killEnemy[i][(j << 1) + 1] = (short) (killEnemy[i][(j << 1) + 1] - 1);
      if (killEnemy[i][(j << 1) + 1] < 0)
       killEnemy[i][(j << 1) + 1] = 0; 
      // Completion is rechecked across all tasks before the popup is built; the popup text still
      // works because it reads counts, not state.
      checkCompletion();
      addPopup(buildKillEntryText(i, enemyType));
     } 
    } 
   } 
   i++;
  } 
 }

 /**
  * A labelled break skips setState as soon as one requirement is unmet, so a task reaches state 3
  * only when all its requirements hold; types other than 1 and 3 are never promoted here.
  */
 static void checkCompletion() {
  int i = 0;
  while (i < taskData.length / 6) {
   if (getState(i) == 2)
    task: switch (getType(i)) {
    case 1:
     for (int j = 0; j < countFindItems(i); j++) {
      if (GameData.getItemCount(getFindItemId(i, j)) < 
       getFindItemCount(i, j))
       break task; 
     } 
     setState(i, 3);
     break;
    case 3:
     for (int k = 0; k < countKillTargets(i); k++) {
      if (getKillCount(i, k) > 0)
       break task; 
     } 
     setState(i, 3);
     break;
    }  
   i++;
  } 
 }

 /**
  * Returns the first offered task (state 1) whose giver slot, index 2 of the row, matches npcId,
  * or -1.
  */
 static int findNewLifeTask(int npcId) {
  int i = 0;
  while (i < taskData.length / 6) {
   if (getState(i) == 1 && 
    npcId == taskData[i * 6 + 2])
    return i; 
   i++;
  } 
  return -1;
 }

 /**
  * Both this and findAwardTask compare against slot 3 of the row, returning the first match in
  * state 2 or state 3 respectively, or -1.
  */
 static int findAcceptedTask(int taskId) {
  int i = 0;
  while (i < taskData.length / 6) {
   if (getState(i) == 2 && 
    taskId == getTargetId(i))
    return i; 
   i++;
  } 
  return -1;
 }

 static int findAwardTask(int taskId) {
  int i = 0;
  while (i < taskData.length / 6) {
   if (getState(i) == 3 && 
    taskId == getTargetId(i))
    return i; 
   i++;
  } 
  return -1;
 }

 /**
  * Returns null when the enemy is not a target of this task, which addPopup ignores; for a total
  * of 5 with 3 remaining it emits the name, symbol, 2, symbol, 5.
  */
 private static String buildKillEntryText(int taskId, int enemyType) {
  for (int i = 0; i < countKillTargets(taskId); i++) {
   if (getKillTargetId(taskId, i) == enemyType) {
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append(StringTable.npcNames[getKillTargetId(taskId, i)]);
    stringBuffer.append(StringTable.symbols[13]);
    stringBuffer.append(getKillTotal(taskId, i) - 
      getKillCount(taskId, i));
    stringBuffer.append(StringTable.symbols[14]);
    stringBuffer.append(getKillTotal(taskId, i));
    return stringBuffer.toString();
   } 
  } 
  return null;
 }

 static String getTaskTitle(int taskId) {
  return StringTable.tasks[taskId][0][0];
 }

 static String[] getTaskDetails(int taskId) {
  return StringTable.tasks[taskId][4];
 }

 static String[] getTaskSummary(int taskId) {
  return StringTable.tasks[taskId][1];
 }

 /**
  * Find tasks are checked at once because the items may already be held; type 2 skips straight to
  * state 3; other types just become active.
  */
 static void advanceTask(int taskId) {
  switch (getType(taskId)) {
  case 1:
   setState(taskId, 2);
   checkCompletion();
   return;
  case 2:
   setState(taskId, 3);
   return;
  default:
   setState(taskId, 2);
   break;
  } 
 }

 static String[] getTaskRewardTexts(int taskId) {
  return StringTable.tasks[taskId][3];
 }

 /**
  * Claiming stores state 4 first (firing event 5), then unlocks follow-ups, removes find items,
  * and pays gold, experience and awards in that order.
  */
 static void claimTask(int taskId) {
  setState(taskId, 4);
  int k = lifeTasks[taskId].length;
  for (int j = 0; j < k; j++) {
   int nextTaskId = (j >= lifeTasks[taskId].length) ? -1 : lifeTasks[taskId][j];
   if (nextTaskId >= 0)
    setState(nextTaskId, 1);
  } 
  switch (getType(taskId)) {
  case 1:
   // Required items are removed, so other completed find tasks may no longer be satisfied; the
   // following loop drops any such task back to state 2, once per short item.
   for (int i = 0; i < countFindItems(taskId); i++)
    GameData.changeItem(getFindItemId(taskId, i), getFindItemCount(taskId, i), -1);
   for (int m = 0; m < taskData.length / 6; m++) {
    if (getState(m) == 3)
     switch (getType(m)) {
     case 1:
      for (int n = 0; n < countFindItems(m); n++) {
       if (GameData.getItemCount(getFindItemId(m, n)) < getFindItemCount(m, n))
        setState(m, 2); 
      } 
      break;
     } 
   } 
   break;
  } 
  // Slot 5 of the row is a gold reward and slot 4 is passed to GameData.addExp; zero or negative
  // values grant nothing.
  int i = taskData[taskId * 6 + 5];
  if (i > 0) {
   GameData.addGold(i);
   GameScreen.menu.showMessage(StringTable.texts[77] + i + "\u91d1\u5e01");
  } 
  int chargePoints = taskData[taskId * 6 + 4];
  if (chargePoints > 0)
   GameData.addExp(0, chargePoints);
  grantAwards(taskId);
 }

 static String getTaskDescription(int taskId) {
  StringBuffer stringBuffer = new StringBuffer(StringTable.tasks[taskId][2][0]);
  if (getType(taskId) == 1) {
   stringBuffer.append(buildFindText(taskId));
  } else if (getType(taskId) == 3) {
   stringBuffer.append(buildKillText(taskId));
  } 
  return stringBuffer.toString();
 }

 static String buildFindText(int taskId) {
  StringBuffer stringBuffer = new StringBuffer();
  for (int i = 0; i < countFindItems(taskId); i++) {
   stringBuffer.append("\n");
   stringBuffer.append(GameData.getItemName(getFindItemId(taskId, i)));
   stringBuffer.append(StringTable.symbols[13]);
   stringBuffer.append(GameData.getItemCount(getFindItemId(taskId, i)));
   stringBuffer.append(StringTable.symbols[14]);
   stringBuffer.append(getFindItemCount(taskId, i));
  } 
  return stringBuffer.toString();
 }

 private static String buildKillText(int taskId) {
  StringBuffer stringBuffer = new StringBuffer();
  for (int i = 0; i < countKillTargets(taskId); i++) {
   stringBuffer.append("\n");
   stringBuffer.append(StringTable.npcNames[getKillTargetId(taskId, i)]);
   stringBuffer.append(StringTable.symbols[13]);
   stringBuffer.append(getKillTotal(taskId, i) - 
     getKillCount(taskId, i));
   stringBuffer.append(StringTable.symbols[14]);
   stringBuffer.append(getKillTotal(taskId, i));
  } 
  return stringBuffer.toString();
 }

 /**
  * Counts active and completed tasks first so the array is sized exactly, then fills it with their
  * ids; with none, Globals.itemList is left as it was.
  */
 static void buildActiveTaskList() {
  int i = 0;
  int j;
  for (j = 0; j < taskData.length / 6; j++) {
   if (getState(j) == 2 || 
    getState(j) == 3)
    i++; 
  } 
  if (i == 0)
   return; 
  Globals.itemList = new short[i];
  i = 0;
  for (j = 0; j < taskData.length / 6; j++) {
   if (getState(j) == 2 || 
    getState(j) == 3) {
    Globals.itemList[i] = (short) j;
    i++;
   } 
  } 
 }

 /**
  * Each call draws every active popup inside the bottom 60-pixel band and moves it up 2 pixels,
  * freeing the slot once it has scrolled a line height plus 4 above the top edge.
  */
 static void renderPopups() {
  for (int i = 0; i < popupState.length; i++) {
   if (popupState[i][0] == 1) {
    Painter.setClip(Globals.graphics, 0, 260, 240, 60);
    Painter.drawString(Globals.graphics, popupTexts[i], 16777215, 240, popupState[i][1], 24);
    popupState[i][1] = popupState[i][1] - 2;
    if (popupState[i][1] < -(BitmapFont.lineHeight + 4))
     popupState[i][0] = 0; 
   } 
  } 
 }

 /**
  * When all ten slots are active the text is dropped.
  */
 static void addPopup(String text) {
  if (text == null)
   return; 
  for (int i = 0; i < popupState.length; i++) {
   if (popupState[i][0] == 0) {
    popupTexts[i] = text;
    popupState[i][0] = 1;
    // For a 12-pixel line height the gap is 16; if the last popup sits at 310, 320 - 310 = 10 is
    // within 16, so the new one starts at 320 + 16 - 10 = 326.
    popupState[i][1] = 320;
    // Keep a line's distance below the previous popup.
    if (320 - popupState[lastPopupSlot][1] <= BitmapFont.lineHeight + 4)
     popupState[i][1] = 320 + (
      BitmapFont.lineHeight + 4) - 
      (320 - popupState[lastPopupSlot][1]); 
    lastPopupSlot = i;
    return;
   } 
  } 
 }
}
