/*
 * Keeps a table of actor slots in step with the camera, draws the visible world and moves the
 * camera. initSprites must run first: it splits the flat Globals.actorTable into slots, allocates
 * the shared per-slot arrays, and builds the always-present (locked) actors. As the camera moves,
 * updateVisibility and updateSprites bring slot actors into Globals.actorsBuffer from a pool of
 * reusable Actor objects and release them again; actorAlive and spriteFrames record which pool
 * entry belongs to which slot. paintFrame draws the map, the depth-sorted actors and the overlays
 * each frame. scrollToSprite and scrollToTarget move the camera inside the minX/maxX/maxY bounds
 * and set cameraMoving, which switchToSprite and switchToPlayer report back.
 */
package main;

import unnamed.BitmapFont;
import unnamed.Painter;
import unnamed.TextLayout;
import unnamed.TileMap;

public final class WorldView {
    /**
     * Scratch arrays used only by paintSortedSprites, sized to itemCount by initSprites and
     * refilled on every call; sortIndex holds -1 for a slot that is not drawn.
     */
    private static int[] sortDepth;
    private static int[] sortY;
    private static int[] sortIndex;
    /**
     * World pixel point and per-call step limit used by scrollToTarget while
     * Globals.cameraToTarget is set; written by setScrollTarget.
     */
    private static int targetX, targetY;
    private static int targetSpeed;

    /**
     * Takes the first pool entry whose actorAlive is false, ties it to slot n, reloads it from
     * that slot's table row and stores it in actorsBuffer[n].
     */
    private static Actor acquireSprite(int n) {
        Actor m = null;
        int i = 0;
        while (true) {
            if (i >= Globals.itemCount) {
                break;
            }
            if (Globals.actorAlive[i]) {
                ++i;
                continue;
            }
            // The owning slot number is recorded so that releaseTransient and updateVisibility can
            // later find this pool entry and free it.
            Globals.spriteFrames[i] = (short) n;
            Globals.actorAlive[i] = true;
            Globals.actors[i].reset();
            m = Globals.actors[i];
            break;
        }
        Globals.actorsBuffer[n] = m;
        m.load(Globals.actorTable, Globals.pathIndices[n], n);
        return m;
    }

    /**
     * Drops every unlocked slot actor and marks each pool entry that served that slot as free, so
     * the next acquireSprite can reuse it; locked actors built by initSprites stay.
     */
    static void releaseTransient() {
        for (int i = 0; i < Globals.itemCount; i++) {
            if (Globals.actorsBuffer[i] != null && !Globals.actorsBuffer[i].equals(Globals.actorsBuffer) && !Globals.actorsBuffer[i].locked) {
                Globals.actorsBuffer[i] = null;
                for (int j = 0; j < Globals.itemCount; j++) {
                    if (Globals.spriteFrames[j] == i) {
                        Globals.actorAlive[j] = false;
                    }
                }
            }
        }
        if (Globals.player != null) {
            // flags[3] is the flag that the paint methods here test before they draw an actor, so
            // the player is left undrawn after this call.
            Globals.player.flags[3] = false;
        }
    }

    /**
     * Like releaseTransient, but it frees the whole pool outright by setting every owner to -1 and
     * every actorAlive to false, and it leaves the player's flags alone.
     */
    static void clearTransient() {
        if (Globals.actorsBuffer != null) {
            for (int i = 0; i < Globals.itemCount; i++) {
                if (Globals.actorsBuffer[i] != null && !Globals.actorsBuffer[i].locked) {
                    Globals.actorsBuffer[i] = null;
                }
            }
        }
        for (int i = 0; i < Globals.itemCount; i++) {
            Globals.spriteFrames[i] = -1;
            Globals.actorAlive[i] = false;
        }
    }

    /**
     * Reloads each present actor from its table row, places the player next to the entrance whose
     * param equals Globals.entryPoint or else at the saved position, snaps the camera onto the
     * player, and only then creates actors for the slots in range of the final camera.
     */
    final void updateSprites() {
        Globals.player.reset();
        int touchX = 0;
        int touchY = 0;
        int dir = 0;
        for (int i = 0; i < Globals.itemCount; i++) {
            Actor sprite;
            if ((sprite = Globals.actorsBuffer[i]) != null) {
                sprite.load(Globals.actorTable, Globals.pathIndices[i], i);
                if (Globals.entryPoint > 0 && !Globals.scriptRunning
                        && sprite.isType67 && Globals.entryPoint == sprite.param) {
                    // Positions are fixed point with 8 fraction bits, while bounds are pixel
                    // offsets (0 left, 1 top, 2 right, 3 bottom). extra[1] says on which side of
                    // the entrance the player appears: 0 above, 1 below, 2 left, 3 right. The
                    // offset lands one pixel past that edge.
                    int ox = 0;
                    int oy = 0;
                    switch (sprite.extra[1]) {
                        case 0:
                            oy = sprite.getBounds(false)[1] - 1;
                            break;
                        case 1:
                            oy = sprite.getBounds(false)[3] + 1;
                            break;
                        case 2:
                            ox = sprite.getBounds(false)[0] - 1;
                            oy = 0;
                            break;
                        case 3:
                            ox = sprite.getBounds(false)[2] + 1;
                            oy = 0;
                            break;
                    }
                    // Example: entrance at 100 px, direction 2, bounds[0] = -8 gives ox = -9, so
                    // touchX = 91 px in fixed point.
                    touchX = sprite.posX + (ox << 8);
                    touchY = sprite.posY + (oy << 8);
                    dir = sprite.extra[1];
                }
            }
        }
        // A match only counts when both coordinates are non-zero; otherwise control falls through
        // to the saved-position branch.
        if (touchX != 0 && touchY != 0) {
            Actor orbActor = Globals.actorsBuffer[Globals.playerIndex];
            // The player's own bound on the facing side is subtracted so that its opposite edge
            // touches the point. Continuing the example, player bounds[2] = 8 moves touchX to 83
            // px, so the player's right edge sits at 91, one pixel left of the entrance's edge at
            // 92.
            switch (dir) {
                case 0:
                    touchY -= orbActor.getBounds(false)[3] << 8;
                    break;
                case 1:
                    touchY -= orbActor.getBounds(false)[1] << 8;
                    break;
                case 2:
                    touchX -= orbActor.getBounds(false)[2] << 8;
                    break;
                case 3:
                    touchX -= orbActor.getBounds(false)[0] << 8;
                    break;
            }
            Globals.actorsBuffer[Globals.playerIndex].posX = touchX;
            Globals.actorsBuffer[Globals.playerIndex].posY = touchY;
            Globals.actorsBuffer[Globals.playerIndex].canMoveH = GameData.savedCanMoveH;
            // Action 41 takes the direction itself as its animation. Any other action uses
            // animation 0 and only turns to face left (2) or right (3).
            switch (Globals.actorsBuffer[Globals.playerIndex].actionId) {
                case 41:
                    orbActor.setAnim(dir, true);
                    break;
                default:
                    orbActor.setAnim(0, true);
                    switch (dir) {
                        case 2:
                            orbActor.setFacing(true);
                            break;
                        case 3:
                            orbActor.setFacing(false);
                            break;
                    }
                    break;
            }
        } else if (GameData.savedX != 0 || GameData.savedY != 0) {
            Globals.actorsBuffer[Globals.playerIndex].posX = GameData.savedX;
            Globals.actorsBuffer[Globals.playerIndex].posY = GameData.savedY;
            Globals.actorsBuffer[Globals.playerIndex].canMoveH = GameData.savedCanMoveH;
            Globals.actorsBuffer[Globals.playerIndex].setAnim(GameData.savedAnim, true);
            GameData.savedX = 0;
            GameData.savedY = 0;
        }
        scrollToSprite(true, Globals.actorsBuffer[Globals.playerIndex]);
        for (int i = 0; i < Globals.itemCount; i++) {
            if (isTileVisible(Globals.cameraX, Globals.cameraY, i)) {
                if (Globals.actorsBuffer[i] == null) {
                    Globals.actorsBuffer[i] = acquireSprite(i);
                }
            }
        }
    }

    /**
     * n is the length of the actor table; each slot is actorStride entries, and a remainder is
     * dropped (for example, 125 entries with stride 12 give 10 slots). Rows with bit 0x10 in entry
     * 2 get a locked actor at once: 0x40 marks the player, and entry 9 equal to 24 marks a
     * TurnState. Entries 7 and 8 become the slot's anchor for range tests. The method always
     * returns 0.
     */
    static int initSprites(int n) {
        Globals.pathIndices = new int[Globals.itemCount = n / Globals.actorStride];
        sortY = new int[Globals.itemCount];
        sortDepth = new int[Globals.itemCount];
        sortIndex = new int[Globals.itemCount];
        Globals.pathGrid = new int[Globals.itemCount][];
        Globals.actorsBuffer = new Actor[Globals.itemCount];
        int m = 0;
        int m2 = Globals.itemCount;
        Globals.actors = new Actor[m2];
        Globals.spriteFrames = new short[m2];
        Globals.actorAlive = new boolean[m2];
        for (int i = 0; i < m2; i++) {
            Globals.actors[i] = new Actor();
            Globals.spriteFrames[i] = -1;
            Globals.actorAlive[i] = false;
        }
        for (int i = 0; i < Globals.itemCount; i++) {
            Globals.pathIndices[i] = m;
            if ((Globals.actorTable[m + 2] & 0x10) != 0) {
                if ((Globals.actorTable[m + 2] & 0x40) != 0) {
                    Globals.actorsBuffer[i] = new Player();
                    Globals.playerIndex = i;
                    Globals.cameraActor = i;
                    // Outside the town map and when no script is running, the player's first table
                    // entry is replaced by GameData.idleAnim before any load reads the row.
                    if (Globals.mapId != GameData.townMap && !Globals.scriptRunning) {
                        Globals.actorTable[m] = GameData.idleAnim;
                    }
                } else if (Globals.actorTable[m + 9] == 24) {
                    Globals.actorsBuffer[i] = new TurnState();
                } else {
                    Globals.actorsBuffer[i] = new Actor();
                }
                // locked keeps this actor out of every release path in this class and makes it
                // always count as near the view.
                Globals.actorsBuffer[i].locked = true;
            }
            Globals.pathGrid[i] = new int[2];
            Globals.pathGrid[i][0] = Globals.actorTable[(i * Globals.actorStride) + 7];
            Globals.pathGrid[i][1] = Globals.actorTable[(i * Globals.actorStride) + 8];
            m += Globals.actorStride;
        }
        return 0;
    }

    /**
     * Builds the separate overlay list Globals.items from rows of 11 shorts: frame set, animation,
     * flag bits (bit 0 to bit 3 map to flags[0] to flags[3]), two params, two extras, x, y, type
     * and spawnLevel. Rows with a negative code keep a default TurnState. Setting touchActive
     * enables paintSprites and paintActors.
     */
    static void loadSprites(short[][] spriteData) {
        for (int i = 0; i < spriteData.length; i++) {
            GameScreen.loadSpriteActors(Globals.frames[spriteData[i][0]]);
        }
        Globals.items = new TurnState[spriteData.length];
        for (int i = 0; i < Globals.items.length; i++) {
            Globals.items[i] = new TurnState();
            Actor m = Globals.items[i];
            m.birthTick = i;
            m.spawnIndex = m.birthTick;
            m.spriteCode = spriteData[i][0];
            if (m.spriteCode >= 0) {
                m.actionId = m.spriteCode;
                m.sprite = Globals.frames[m.actionId];
                m.animId = spriteData[i][1];
                short bits = spriteData[i][2];
                m.flags[0] = (bits & 0x1) != 0;
                m.flags[1] = (bits & 0x2) != 0;
                m.flags[2] = (bits & 0x4) != 0;
                m.flags[3] = (bits & 0x8) != 0;
                m.param = spriteData[i][3];
                m.param2 = spriteData[i][4];
                m.extra[0] = spriteData[i][5];
                m.extra[1] = spriteData[i][6];
                m.posX = spriteData[i][7];
                m.posY = spriteData[i][8];
                m.type = spriteData[i][9];
                m.spawnLevel = spriteData[i][10];
                m.actionIndex = -1;
                m.setAnim(m.animId, true);
            }
        }
        Globals.touchActive = true;
    }

    /**
     * Releases the frame set of each overlay item, then clears the list and touchActive, so both
     * overlay paint methods become no-ops.
     */
    static void unloadSprites() {
        if (Globals.items != null) {
            for (int i = 0; i < Globals.items.length; i++) {
                GameScreen.unloadSpriteActors(Globals.frames[Globals.items[i].actionId]);
            }
        }
        Globals.items = null;
        Globals.touchActive = false;
    }

    /**
     * Draws overlay items with flags[3] set from the last to the first, so item 0 ends on top.
     * Positions are passed unshifted and not offset by the camera, and each drawn item advances
     * one frame.
     */
    static void paintSprites() {
        Actor model;
        if (!Globals.touchActive) {
            return;
        }
        for (int i = Globals.items.length - 1; i >= 0; i--) {
            model = Globals.items[i];
            if (model == null || !model.flags[3]) {
                continue;
            }
            model.sprite.draw(model.posX, model.posY, model.flags[0], model.flags[1], model.frame);
            model.advanceFrame();
        }
    }

    /**
     * Runs updateActions on every overlay item with flags[3] set.
     */
    final void paintActors() {
        if (!Globals.touchActive) {
            return;
        }
        for (int i = Globals.items.length - 1; i >= 0; i--) {
            TurnState model = Globals.items[i];
            if (model == null || !model.flags[3]) {
                continue;
            }
            model.updateActions();
        }
        // touchActive is read again after the loop, so if it was cleared while the items updated,
        // the list is unloaded in the same call and a collection is requested.
        if (!Globals.touchActive) {
            unloadSprites();
            System.gc();
        }
    }

    /**
     * Paints one 240x320 frame in layers: map, sorted actors, damage number, map-name banner,
     * popups and cursor markers, key prompt, dialogs and status, and then a pending fade action.
     * When the menu is suspended, only a translucent overlay is drawn.
     */
    final void paintFrame() {
        Screen m;
        Screen m2;
        if ((m = GameScreen.menu).suspended) {
            Painter.fillTranslucentRect(Globals.graphics, 0, 0, 240, 320, m.overlayLevel);
        }
        if (m.suspended) {
            return;
        }

        // map
        TileMap.paint(Globals.cameraX, Globals.cameraY, Globals.graphics);

        // actors
        paintSortedSprites();

        // number popup
        m2 = GameScreen.menu;
        int i = 90; // number y
        int j = 148; // x of the lowest digit
        m = m2;
        if (m2.displayValue >= 1) {
            int elapsed;
            // A number stays up for 2000 ms after comboTime; after that it is zeroed and no longer
            // drawn.
            if ((elapsed = (int) (System.currentTimeMillis() - m.comboTime)) >= 2000) {
                m.displayValue = 0;
            }
            if (m.displayValue >= 1 && m.animIndex >= 0) {
                if (m.displayValue > 9999) {
                    m.displayValue = 9999;
                }
                // Digits are stored lowest first. Each digit has 8 sub-frames (digit << 3) chosen
                // by displayTime[animIndex]; animIndex runs through 11 ticks, holding sub-frame 5
                // for four of them, and then turns -1 to stop drawing.
                int[] digits = new int[4];
                digits[3] = m.displayValue / 1000 % 10;
                digits[2] = m.displayValue / 100 % 10;
                digits[1] = m.displayValue / 10 % 10;
                digits[0] = m.displayValue % 10;
                int[] displayTime = new int[]{0, 1, 2, 3, 4, 5, 5, 5, 5, 6, 7};
                int topDigit = 4;
                // Leading zeros are trimmed but at least one digit is kept. Example: 305 gives
                // digits {5,0,3,0}, topDigit stops at 3, and the digits are drawn at x = 148, 110
                // and 72.
                for (; topDigit > 1 && digits[topDigit - 1] <= 0; --topDigit) {
                }
                for (int i2 = 0; i2 < topDigit; ++i2) {
                    Screen.drawAnimFrame(j - i2 * 38, i, 13, (digits[i2] << 3) + displayTime[m.animIndex]);
                }
                // Frames from 80 and, for critical hits, from 88 are extra layers drawn at the
                // lowest digit's position with the same sub-frame timing.
                Screen.drawAnimFrame(j, i, 13, 80 + displayTime[m.animIndex]);
                if (m.comboCritical) {
                    Screen.drawAnimFrame(j, i, 13, 88 + displayTime[m.animIndex]);
                }
                ++m.animIndex;
                if (m.animIndex >= displayTime.length) {
                    m.animIndex = -1;
                }
            }
        }
        GameScreen.menu.paintEffects();
        m2 = GameScreen.menu;

        // map name banner
        String mapName;
        // Shown only while state is 7, introDelay is positive and no script runs; introDelay drops
        // by one per painted frame.
        if (Globals.state == 7 && m2.introDelay > 0 && !Globals.scriptRunning && (mapName = StringTable.getMapName(Globals.mapId)) != null) {
            int textWidth = BitmapFont.stringWidth(mapName);
            // Shift binds looser than minus, so this is (240 - width) / 2: a 100 px name starts at
            // x = 70. The underline reaches 8 px past each end of the text, one pixel below the
            // line height.
            int textX = 240 - textWidth >> 1;
            int textY = 320 - BitmapFont.lineHeight >> 1;
            TextLayout.drawOutlinedText(Globals.graphics, StringTable.getMapName(Globals.mapId), textX, textY, 0, 16777215, 20);
            Painter.drawLine(Globals.graphics, textX - 8, textY + 1 + BitmapFont.lineHeight, textX + textWidth + 8, textY + 1 + BitmapFont.lineHeight, 16777215);
            m2.introDelay--;
        }

        // cursor markers and key prompts
        TaskManager.renderPopups();
        m2 = GameScreen.menu;
        if (m2.showCursor) {
            // Screen position of the marked actor: its fixed-point position in pixels minus the
            // camera.
            int cx = (Globals.actorsBuffer[m2.cursorIndex].posX >> 8) - Globals.cameraX;
            int cy = (Globals.actorsBuffer[m2.cursorIndex].posY >> 8) - Globals.cameraY;
            int numMapEventIndex = 0;
            while (numMapEventIndex < m2.cursorFrames.length) {
                int o;
                if ((o = m2.cursorFrames[numMapEventIndex]) > 0) {
                    int n;
                    int n6;
                    // On the player, the marker code picks the spot: 3 at the left bound and half
                    // the top offset, 4 at the right bound, and any other code at the top. These
                    // offsets read the bounds of cursorActor, not of cursorIndex.
                    if (m2.cursorIndex == Globals.playerIndex) {
                        switch (m2.cursorFrames[numMapEventIndex]) {
                            case 1: {
                                n = cx;
                                n6 = cy + Globals.actorsBuffer[m2.cursorActor].bounds[1];
                                break;
                            }
                            default: {
                                n = cx;
                                n6 = cy + Globals.actorsBuffer[m2.cursorActor].bounds[1];
                                break;
                            }
                            case 3: {
                                n = cx + Globals.actorsBuffer[m2.cursorActor].bounds[0];
                                n6 = cy + Globals.actorsBuffer[m2.cursorActor].bounds[1] / 2;
                                break;
                            }
                            case 4: {
                                n = cx + Globals.actorsBuffer[m2.cursorActor].bounds[2];
                                n6 = cy + Globals.actorsBuffer[m2.cursorActor].bounds[1] / 2;
                                break;
                            }
                        }
                    } else {
                        n = cx;
                        n6 = cy + Globals.actorsBuffer[m2.cursorIndex].bounds[1];
                    }
                    // Each code o uses two frames, (o - 1) * 2 and the next one, switching every 3
                    // ticks; for example, o = 2 alternates frames 2 and 3.
                    if (m2.cursorTick % 6 < 3) {
                        Screen.drawAnimFrame(n, n6, 17, o - 1 << 1);
                    } else {
                        Screen.drawAnimFrame(n, n6, 17, (o - 1 << 1) + 1);
                    }
                }
                ++numMapEventIndex;
            }
            ++m2.cursorTick;
            prompt:
            if (Globals.scriptRunning && m2.mapEventIndex != -1 && !m2.eventDone) {
                String buttonName = "";
                switch (Globals.mapData[m2.mapEventIndex][2]) {
                    case 7: {
                        if (GameScreen.hasKey9(true)) {
                            Globals.mapData[m2.mapEventIndex][7] = 99;
                            m2.setEventTarget(-1, -1);
                            m2.mapEventIndex = -1;
                            break prompt;
                        }
                        buttonName = StringTable.getKeyNames()[17];
                        break;
                    }
                    case 5: {
                        if (GameScreen.hasFireInput(true)) {
                            Globals.mapData[m2.mapEventIndex][7] = 99;
                            m2.setEventTarget(-1, -1);
                            m2.mapEventIndex = -1;
                            break prompt;
                        }
                        buttonName = StringTable.getKeyNames()[7];
                        break;
                    }
                    case 3: {
                        if (GameScreen.hasLeft(true)) {
                            Globals.mapData[m2.mapEventIndex][7] = 99;
                            m2.setEventTarget(-1, -1);
                            m2.mapEventIndex = -1;
                            break prompt;
                        }
                        buttonName = StringTable.getKeyNames()[5];
                        break;
                    }
                    case 1: {
                        if (GameScreen.hasUp(true)) {
                            Globals.mapData[m2.mapEventIndex][7] = 99;
                            m2.setEventTarget(-1, -1);
                            m2.mapEventIndex = -1;
                            break prompt;
                        }
                        buttonName = StringTable.getKeyNames()[3];
                        break;
                    }
                    case 2: {
                        if (GameScreen.hasDown(true)) {
                            Globals.mapData[m2.mapEventIndex][7] = 99;
                            m2.setEventTarget(-1, -1);
                            m2.mapEventIndex = -1;
                            break prompt;
                        }
                        buttonName = StringTable.getKeyNames()[4];
                        break;
                    }
                    case 4: {
                        if (GameScreen.hasRight(true)) {
                            Globals.mapData[m2.mapEventIndex][7] = 99;
                            m2.setEventTarget(-1, -1);
                            m2.mapEventIndex = -1;
                            break prompt;
                        }
                        buttonName = StringTable.getKeyNames()[6];
                        break;
                    }
                    case 8: {
                        if (GameScreen.hasKey0(true)) {
                            Globals.mapData[m2.mapEventIndex][7] = 99;
                            m2.setEventTarget(-1, -1);
                            m2.mapEventIndex = -1;
                            break prompt;
                        }
                        buttonName = StringTable.getKeyNames()[8];
                        break;
                    }
                    case 6: {
                        if (GameScreen.hasKey7(true)) {
                            Globals.mapData[m2.mapEventIndex][7] = 99;
                            m2.setEventTarget(-1, -1);
                            m2.mapEventIndex = -1;
                            break prompt;
                        }
                        buttonName = StringTable.getKeyNames()[15];
                        break;
                    }
                }
                if (Globals.keysPressed != 0) {
                    m2.showMessage(StringTable.texts[82] + buttonName);
                    GameScreen.resetTimers(0);
                }
            }
        }

        // remaining screen layers
        GameScreen.menu.paintDialogs();
        GameScreen.menu.paintStatus();
        GameScreen.menu.updateHint(20);
        m2 = GameScreen.menu;
        // The pending action waits until drawFade returns false, then action 1 opens page 0; any
        // pending value is cleared at that point.
        if (m2.pendingAction != 0 && !Painter.drawFade(Globals.graphics)) {
            switch (m2.pendingAction) {
                case 1: {
                    m2.openPage(0);
                    break;
                }
            }
            m2.pendingAction = 0;
        }
    }

    // collects the shown actors near the view, orders them by depth and draws them
    final void paintSortedSprites() {
        Actor sprite;
        // Slots without a drawable, nearby actor get -1, so the sort and the draw loop skip them.
        for (int i = Globals.itemCount - 1; i >= 0; i--) {
            if (Globals.actorsBuffer[i] == null || !Globals.actorsBuffer[i].flags[3] || !isSpriteNearView(Globals.actorsBuffer[i])) {
                sortIndex[i] = -1;
                continue;
            }
            sortDepth[i] = Globals.actorsBuffer[i].spawnLevel;
            sortY[i] = Globals.actorsBuffer[i].posY;
            sortIndex[i] = i;
        }
        // For each index i from the top down, it swaps in any lower valid entry of smaller depth,
        // leaving the smallest remaining depth at i. Example: depths {2,0,1} become {2,1,0}. The
        // draw loop runs from the top index, so the greatest spawnLevel is drawn last, on top.
        // Skipped slots never move, and sortY is carried along but never compared.
        for (int i = Globals.itemCount - 1; i >= 1; i--) {
            if (sortIndex[i] < 0) {
                continue;
            }
            for (int j = i - 1; j >= 0; j--) {
                if (sortIndex[j] >= 0 && sortDepth[i] > sortDepth[j]) {
                    int temp = sortDepth[i];
                    sortDepth[i] = sortDepth[j];
                    sortDepth[j] = temp;
                    temp = sortY[i];
                    sortY[i] = sortY[j];
                    sortY[j] = temp;
                    temp = sortIndex[i];
                    sortIndex[i] = sortIndex[j];
                    sortIndex[j] = temp;
                }
            }
        }
        for (int i = Globals.itemCount - 1; i >= 0; i--) {
            if (sortIndex[i] < 0) {
                continue;
            }
            sprite = Globals.actorsBuffer[sortIndex[i]];
            if (TileMap.unloaded && sprite.isTypeOne || sprite == null || !sprite.flags[3]) {
                continue;
            }
            int cameraX = Globals.cameraX;
            int cameraY = Globals.cameraY;
            if (sprite.isTypeOne && GameScreen.menu.isBusy()) {
                continue;
            }
            // Unlocked actors with canFall are culled with a margin of 120 px beside and 160 px
            // above and below the 240x320 view; any other actor is always drawn.
            if (!sprite.locked && sprite.canFall
                    ? (sprite.posX >> 8) + sprite.bounds[0] <= Globals.cameraX + 240 + 120 && (sprite.posX >> 8) + sprite.bounds[2] >= Globals.cameraX - 120
                    && (sprite.posY >> 8) + sprite.bounds[1] <= Globals.cameraY + 320 + 160 && (sprite.posY >> 8) + sprite.bounds[3] >= Globals.cameraY - 160
                    : true) {
                int drawX;
                int drawY;
                // canFall actors are drawn relative to the camera, and other actors at their raw
                // pixel position, so they stay fixed on screen.
                if (sprite.canFall) {
                    drawX = (sprite.posX >> 8) - cameraX;
                    drawY = (sprite.posY >> 8) - cameraY;
                } else {
                    drawX = sprite.posX >> 8;
                    drawY = sprite.posY >> 8;
                }
                sprite.sprite.draw(drawX, drawY, sprite.flags[0], sprite.flags[1], sprite.frame);
                if (sprite.script != null) {
                    sprite.script.drawEffects(sprite);
                }
            }
            // Animation only advances in state 7 when no event is finished and no menu is open, so
            // frames freeze while paused.
            if (Globals.state != 7 || GameScreen.menu.eventDone || GameScreen.menu.inMenu) {
                continue;
            }
            sprite.advanceFrame();
        }
    }

    /**
     * True when the camera's x lies in [anchorX - 480, anchorX + 240] and its y in [anchorY - 640,
     * anchorY + 320], using the slot's anchor from initSprites in pixels.
     */
    private static boolean isTileVisible(int cx, int cy, int tileIndex) {
        if (cx <= Globals.pathGrid[tileIndex][0] + 240 && cy <= Globals.pathGrid[tileIndex][1] + 320
                && cx + 240 >= Globals.pathGrid[tileIndex][0] - 240
                && cy + 320 >= Globals.pathGrid[tileIndex][1] - 320) {
            return true;
        }
        return false;
    }

    /**
     * Wider than the draw culling: the bounding box may reach 480 px (two screen widths) beyond
     * each side horizontally and 640 px beyond each side vertically. Locked or non-canFall actors
     * always pass.
     */
    static boolean isSpriteNearView(Actor s) {
        if (s.locked || !s.canFall) {
            return true;
        }
        if ((s.posX >> 8) + s.bounds[0] > Globals.cameraX + 720 || (s.posX >> 8) + s.bounds[2] < Globals.cameraX - 480
                || (s.posY >> 8) + s.bounds[1] > Globals.cameraY + 960 || (s.posY >> 8) + s.bounds[3] < Globals.cameraY - 640) {
            return false;
        }
        return true;
    }

    /**
     * Per-tick update in a fixed order: create, free and move actors, run the actions of actors
     * with flags[2] set, move the camera, and then read keys. Keys are ignored outside state 7,
     * and ignored while a script runs with a blockMask of 0.
     */
    final void handleInput() {
        updateVisibility();
        for (int i = Globals.itemCount - 1; i >= 0; i--) {
            Actor n = Globals.actorsBuffer[i];
            if (n == null || !n.flags[2]) {
                continue;
            }
            n.updateActions();
        }
        followCamera();
        Screen m = GameScreen.menu;
        if (Globals.scriptRunning && GameScreen.blockMask == 0) {
            return;
        }
        if (Globals.state != 7) {
            return;
        }
        if (GameScreen.pressed(65536)) {
            // The second menu opens only while HP slot 0 is above zero; the last two key masks are
            // tested but do nothing.
            if (GameData.getHp(0) > 0) {
                TextLayout.resetScroll(false);
                GameScreen.openSecondMenu(0);
            }
        } else if (GameScreen.pressed(32768)) {
            GameScreen.openSystemMenu();
            Screen.stopMusic(-1);
            m.playSound(6);
        } else if (GameScreen.pressed(262144)) {
        } else if (GameScreen.pressed(524288)) {
        }
    }

    /**
     * Creates actors for slots in range. Out of range, it frees the slot's actor unless that actor
     * is locked, has flags[2] set or equals the player, then resets the first pool entry serving
     * that slot. Actors with flags[2] set move.
     */
    final void updateVisibility() {
        for (int i = Globals.itemCount - 1; i >= 0; i--) {
            Actor sprite = Globals.actorsBuffer[i];
            if (isTileVisible(Globals.cameraX, Globals.cameraY, i)) {
                if (sprite == null) {
                    sprite = acquireSprite(i);
                }
            } else if (sprite != null && !sprite.locked && !sprite.flags[2] && !sprite.equals(Globals.player)) {
                int tileIndex = i;
                Globals.actorsBuffer[tileIndex] = null;
                for (int i2 = 0; i2 < Globals.itemCount; i2++) {
                    if (Globals.spriteFrames[i2] != tileIndex) {
                        continue;
                    }
                    Globals.actorAlive[i2] = false;
                    Globals.actors[i2].reset();
                    break;
                }
            }
            if (sprite == null || !sprite.flags[2]) {
                continue;
            }
            sprite.move();
        }
    }

    static void followCamera() {
        if (Globals.cameraToTarget) {
            scrollToTarget(false);
        } else {
            scrollToSprite(false, Globals.actorsBuffer[Globals.cameraActor]);
        }
    }

    /**
     * n is the remaining camera distance and n2 the actor's speed in pixels. When the distance
     * exceeds the speed, the part beyond the speed is rounded to a power-of-two step (1 to 32) and
     * the speed is added back. Example: n = 50, n2 = 4 gives 46, a step of 8, and a result of 12.
     * Otherwise n is returned unchanged, so the camera lands exactly.
     */
    private static int clampDelta(int n, int n2) {
        if (Math.abs(n) > Math.abs(n2)) {
            if (n2 != 0 && n / n2 > 0) {
                n -= n2;
            }
            if (n > 0) {
                if (n < 8) {
                    n = 1;
                } else if (n < 16) {
                    n = 2;
                } else if (n < 32) {
                    n = 4;
                } else if (n < 64) {
                    n = 8;
                } else if (n < 128) {
                    n = 16;
                } else {
                    n = 32;
                }
                if (n2 > 0) {
                    n += n2;
                }
            } else {
                if (n > -8) {
                    n = -1;
                } else if (n > -16) {
                    n = -2;
                } else if (n > -32) {
                    n = -4;
                } else if (n > -64) {
                    n = -8;
                } else if (n > -128) {
                    n = -16;
                } else {
                    n = -32;
                }
                if (n2 < 0) {
                    n += n2;
                }
            }
        }
        return n;
    }

    /**
     * Aims to put the actor's pixel position at the view centre (120,160); with wrapEnabled,
     * speedMagnitude and startY are added to that goal. snap jumps there and asks for a map
     * rebuild; otherwise the camera eases through clampDelta.
     */
    static void scrollToSprite(boolean snap, Actor s) {
        int n = 0;
        int n2 = 0;
        int n3 = (s.posX >> 8) - 120;
        int n4 = (s.posY >> 8) - 160;
        if (s.wrapEnabled) {
            n = n3 + (s.speedMagnitude - Globals.cameraX);
            n2 = n4 + (s.startY - Globals.cameraY);
        } else {
            n = n3 - Globals.cameraX;
            n2 = n4 - Globals.cameraY;
        }
        // Records the position before this call's move, so the check at the end reports whether
        // this call moved the camera.
        updateLastPosition();
        if (snap) {
            TileMap.needsRebuild = true;
            Globals.cameraX += n;
            Globals.cameraY += n2;
        } else {
            n = clampDelta(n, s.velX >> 8);
            n2 = clampDelta(n2, s.velY >> 8);
            Globals.cameraX += n;
            Globals.cameraY += n2;
            // Each counter adds a shake of shiftSpeed whose sign flips every frame (plus on odd
            // counts) while it counts down; shiftX shakes cameraY and shiftY shakes cameraX.
            if (Globals.shiftX > 0) {
                Globals.cameraY += Globals.shiftX % 2 != 1 ? -Globals.shiftSpeed : Globals.shiftSpeed;
                --Globals.shiftX;
            }
            if (Globals.shiftY > 0) {
                Globals.cameraX += Globals.shiftY % 2 != 1 ? -Globals.shiftSpeed : Globals.shiftSpeed;
                --Globals.shiftY;
            }
        }
        // x is clamped to [minX, maxX], with maxX applied last, and y to [0, maxY]; minY is not
        // read here.
        if (Globals.cameraX < Globals.minX) {
            Globals.cameraX = Globals.minX;
        }
        if (Globals.cameraX > Globals.maxX) {
            Globals.cameraX = Globals.maxX;
        }
        if (Globals.cameraY < 0) {
            Globals.cameraY = 0;
        }
        if (Globals.cameraY > Globals.maxY) {
            Globals.cameraY = Globals.maxY;
        }
        if (Globals.lastX == Globals.cameraX && Globals.lastY == Globals.cameraY) {
            Globals.cameraMoving = false;
        } else {
            Globals.lastX = Globals.cameraX;
            Globals.lastY = Globals.cameraY;
            Globals.cameraMoving = true;
        }
    }

    /**
     * Same flow as scrollToSprite but toward targetX/targetY, at most targetSpeed pixels per axis
     * per call. A targetSpeed of 0 holds the camera still unless b snaps it.
     */
    private static void scrollToTarget(boolean b) {
        int p = targetX - 120;
        int q = targetY - 160;
        int n4 = p - Globals.cameraX;
        int n3 = q - Globals.cameraY;
        updateLastPosition();
        if (b) {
            TileMap.needsRebuild = true;
            Globals.cameraX += n4;
            Globals.cameraY += n3;
        } else {
            n4 = limitStep(n4, targetSpeed);
            n3 = limitStep(n3, targetSpeed);
            Globals.cameraX += n4;
            Globals.cameraY += n3;
        }
        if (Globals.cameraX < Globals.minX) {
            Globals.cameraX = Globals.minX;
        }
        if (Globals.cameraX > Globals.maxX) {
            Globals.cameraX = Globals.maxX;
        }
        if (Globals.cameraY < 0) {
            Globals.cameraY = 0;
        }
        if (Globals.cameraY > Globals.maxY) {
            Globals.cameraY = Globals.maxY;
        }
        if (Globals.lastX == Globals.cameraX && Globals.lastY == Globals.cameraY) {
            Globals.cameraMoving = false;
        } else {
            Globals.lastX = Globals.cameraX;
            Globals.lastY = Globals.cameraY;
            Globals.cameraMoving = true;
        }
    }

    /**
     * Caps n to the magnitude of n2 while keeping n's sign; for example, n = -30 with n2 = 8 gives
     * -8.
     */
    private static int limitStep(int n, int n2) {
        if (Math.abs(n) > Math.abs(n2)) {
            if (n > 0) {
                n = Math.abs(n2);
            } else {
                n = -Math.abs(n2);
            }
        }
        return n;
    }

    /**
     * (-1, -1) freezes horizontal scrolling at the current camera x. Otherwise n is the left limit
     * (at least 0) and n2 the right edge of the allowed area: n = 100, n2 = 600 give minX 100 and
     * maxX 360, capped by the map width.
     */
    static void setBoundsX(int n, int n2) {
        if (n == -1 && n2 == -1) {
            Globals.minX = Globals.cameraX;
            Globals.maxX = Globals.cameraX;
        } else {
            Globals.minX = n;
            if (n < 0) {
                Globals.minX = 0;
            }
            Globals.maxX = n2 - 240;
            if (Globals.maxX > TileMap.getPixelWidth() - 240) {
                Globals.maxX = TileMap.getPixelWidth() - 240;
            }
        }
    }

    static void resetBounds() {
        Globals.minX = 0;
        Globals.maxX = TileMap.getPixelWidth() - 240;
        Globals.minY = 0;
        Globals.maxY = TileMap.getPixelHeight() - 320;
    }

    /**
     * Returns true only when the camera already follows this slot and has stopped, so repeated
     * calls report when the camera has settled. Switching returns false and also ends target mode.
     */
    static boolean switchToSprite(int tile) {
        Globals.cameraToTarget = false;
        if (Globals.cameraActor != tile) {
            Globals.cameraActor = tile;
        } else if (!Globals.cameraMoving) {
            return true;
        }
        return false;
    }

    /**
     * Same as switchToSprite for the player slot, but it leaves cameraToTarget unchanged.
     */
    static boolean switchToPlayer() {
        if (Globals.cameraActor != Globals.playerIndex) {
            Globals.cameraActor = Globals.playerIndex;
        } else if (!Globals.cameraMoving) {
            return true;
        }
        return false;
    }

    /**
     * Puts the camera into target mode. cameraMoving is set so a poll made before the next scroll
     * sees motion, and with b2 false the camera jumps to the target at once.
     */
    static void setScrollTarget(int n, int n2, int b, boolean b2) {
        Globals.cameraToTarget = true;
        Globals.cameraMoving = true;
        targetX = n;
        targetY = n2;
        targetSpeed = b;
        if (!b2) {
            scrollToTarget(true);
        }
    }

    /**
     * Returns the camera to following cameraActor; setting cameraMoving makes switch polls wait at
     * least one more scroll.
     */
    static void clearCameraLock() {
        Globals.cameraToTarget = false;
        Globals.cameraMoving = true;
    }

    /**
     * Sets cameraMoving by comparing the last recorded position with the current camera and then
     * records the current one.
     */
    private static void updateLastPosition() {
        if (Globals.lastX == Globals.cameraX && Globals.lastY == Globals.cameraY) {
            Globals.cameraMoving = false;
        } else {
            Globals.lastX = Globals.cameraX;
            Globals.lastY = Globals.cameraY;
            Globals.cameraMoving = true;
        }
    }
}
