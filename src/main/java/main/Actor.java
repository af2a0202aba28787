/*
 * Pooled game object used for the player, enemies, pickups, trigger zones, gates and effects. load
 * fills a slot from an 11-value short record. Each tick, advanceFrame steps the animation,
 * updateActions runs either an attached map-script action or runState, and move applies
 * fixed-point velocity against the tile map and blocking actors. runState picks behaviour by
 * actionId (the sprite set) and then by type; each branch is a small state machine keyed on
 * animId, and handleCombat supplies the shared hit, fall and death reactions. Actors reach each
 * other, the UI and game data through Globals.actorsBuffer (the player at Globals.playerIndex),
 * GameScreen.menu and GameData.
 */
package main;

import unnamed.RandomUtil;
import unnamed.TileMap;

public class Actor {
    /**
     * Frame and box data for the current actionId, taken from Globals.frames by load and setState.
     * Every animation, box and per-frame flag lookup goes through it, so it must be set before
     * setAnim runs.
     */
    SpriteData sprite;
    /**
     * Per-actor display queue. runState writes slots[i][0..5] (x, y, 0, value, kind, busy flag)
     * for pickups, and addDamage is called on it for hit numbers. load replaces it, so a reused
     * slot starts with an empty queue.
     */
    EffectLayer script;
    /**
     * Value passed to load as tick. It is this actor's key for GameScreen.menu calls and for
     * GameData.markOpened and markCollected. reset does not clear it.
     */
    int birthTick;
    /**
     * Copy of birthTick. Collision scans skip actors whose spawnIndex equals this one, and
     * updateArena treats it as a position in Globals.actorsBuffer, reading the param2 slots that
     * follow it.
     */
    int spawnIndex;
    /**
     * Index into Globals.frames that selects the sprite set, and the first key runState dispatches
     * on. A value of -1 makes updateActions and move skip the actor.
     */
    int actionId;
    /**
     * Raw first value of the load record; a negative value stops load before anything else is
     * read.
     */
    int spriteCode;
    /**
     * Stage counter for multi-step behaviours; updateArena, dropRewards and the type 22 branch
     * each read and advance it.
     */
    int phase;
    /**
     * Behaviour category from the load record. runState uses it when actionId has no branch of its
     * own, and spawnChild copies it from the parent.
     */
    int type;
    /**
     * Set from load bit 0x40 and copied to children by spawnChild. receiveHit lets any live
     * special actor strike an enemy the way the player does, and applyDamage spawns an extra
     * effect when the attacker is special.
     */
    boolean special;
    /**
     * Cached type == 1; updateActions gives such actors no behaviour and move does not move them.
     */
    boolean isTypeOne;
    /**
     * True only for type 4. It is passed to every GameData enemy stat call, so these actors use
     * their own stat tables, and it enables the clash check in receiveHit.
     */
    boolean isBoss;
    /**
     * Cached test for types 6 and 7, the two gate types.
     */
    boolean isType67;
    /**
     * Starts as type == 7 and is cleared once the player confirms at such a gate; from then on
     * that gate acts like type 6.
     */
    private boolean isType7;
    /**
     * Four switches from the low load bits. [0] mirrors horizontally: velX, accX and the box are
     * negated, and per faces, true means facing left. [1] negates vertical motion in setAnim. [2]
     * is set on every spawned child and is checked by pushPlayer. [3] means the slot is live;
     * clearing it removes the actor and lets spawnChildAt reuse the slot.
     */
    boolean[] flags;
    /**
     * Body box in pixels relative to the position: left, top, right and bottom offsets.
     * getBounds(true) refills it from the current frame, and getBounds(false) returns this same
     * array, so callers read it live.
     */
    int[] bounds;
    /**
     * Second box, taken from entries 4 to 7 of the frame's box record and refilled on each
     * getBoundsAlt call. hitPlayer, receiveHit, chests and clashes test it against body boxes.
     */
    int[] boundsAlt;
    /**
     * Position in pixels times 256; posX >> 8 gives the pixel X used with bounds and tiles.
     */
    int posX;
    int posY;
    /**
     * Velocity in the same 1/256-pixel units, added to the position once per move call; setAnim
     * reloads it from the sprite motions table.
     */
    int velX;
    int velY;
    /**
     * Acceleration, added to the velocity at the end of each move call, after that call's
     * displacement.
     */
    int accX;
    int accY;
    /**
     * Depth handed to spawned actors; each spawn passes spawnLevel + 1.
     */
    int spawnLevel;
    /**
     * Multi-purpose record value. It is the stat level for fighting types, an X range for trigger
     * types 5, 16, 19 and 21, a Y range for type 18, and the first item id for chests and summons.
     */
    int param;
    /**
     * Hit points. load fills it from GameData.getEnemyMaxHp for stat-bearing types and applyDamage
     * reduces it; zero or less selects the death animations.
     */
    int hp;
    /**
     * Second record value. It serves as a Y range for triggers, an item count for chests, a task
     * or reward key for type 2 and pickups, and the death-story key read by dropItem.
     */
    int param2;
    /**
     * Two further record values whose meaning depends on type, such as a target map and event id,
     * two actor slots, or an item id and count. Pickups read their item id from extra[1].
     */
    int[] extra;
    boolean attacking;
    boolean locked;
    /**
     * When false, collideHorizontal, collideVertical and snapToSlope all return false at once, so
     * the actor passes through tiles and blocking actors.
     */
    boolean canMoveH = true;
    /**
     * Widens the tile rules. When true, snapToSlope also follows types 7, 4 and 5, and downward
     * collision stops on type 1 as well as type 0.
     */
    boolean canMoveV = true;
    boolean canFall = true;
    /**
     * Set by updateArena on the actors it wakes. clampX and the Y clamp in move then keep the box
     * between minX and maxX + 240 horizontally and between 0 and maxY + 320 vertically.
     */
    boolean wrapEnabled;
    /**
     * Tile type met above by the last upward collision check, 11 for a blocking actor, or -1 when
     * move found nothing.
     */
    private byte wallVal;
    /**
     * Tile type under the feet from the last downward check or slope snap, 11 for a blocking
     * actor, or -1 if none; hasTarget and isHeadingDown read it.
     */
    private byte surfaceVal;
    /**
     * Tile type met on the left and right by collideHorizontal, 11 for a blocking actor, or -1
     * after move resets them; isWallAhead counts only type 0.
     */
    byte wallLeft;
    byte wallRight;
    /**
     * Frame id currently shown. A value of -1 stops animation, behaviour and movement.
     */
    int frame;
    /**
     * Ticks spent on the current frame. Hit checks fire only when it is 0, so each attack frame
     * strikes at most once; a negative value halts advanceFrame.
     */
    byte frameTime;
    /**
     * Animation index within sprite, and the main state key of every behaviour switch; apart from
     * load and reset it changes through setAnim.
     */
    int animId;
    /**
     * Position within the animation; frame ids come from sprite.getFrameId(animId, frameIndex).
     */
    int frameIndex;
    /**
     * When true the animation stops on its last frame instead of looping; setAnim clears it.
     */
    boolean holdsLastFrame;
    /**
     * Latched by advanceFrame when the animation passes its last frame and cleared only by
     * setAnim, so it stays true through later loops.
     */
    boolean animDone;
    /**
     * Load bit 0x20. The collision code treats a live blocking actor like a solid tile.
     */
    boolean blocks;
    /**
     * Row of Globals.mapData holding the script action attached to this actor, or -1 for none.
     * While it is set, updateActions runs that action instead of runState.
     */
    int actionIndex;
    /**
     * Signed walk speed: baseSpeed, negated when facing left at load and negated again by each
     * setFacing.
     */
    int speedMagnitude;
    int baseSpeed;
    /**
     * Top box offset, captured on every setAnim.
     */
    int startY;
    /**
     * Script action destinations in pixels. Actions 7 and 8 stop the actor once posX or posY
     * crosses targetX or targetY shifted into fixed point.
     */
    int targetX = 0;
    int targetY = 0;
    int targetZ = 0;
    /**
     * Hit-immunity ticks. hitPlayer skips the player while its cooldown is positive, and
     * receiveHit stops before damage while the enemy's is positive. updateActions counts it down
     * by one per tick and calls markActive while doing so.
     */
    int cooldown;
    /**
     * Hit-stop ticks, taken from the frame's mid nibble when an attack lands. While pushing is set
     * and this is positive, move leaves the actor in place.
     */
    private byte stuckTime;
    /**
     * Set on the actor whose attack connected. advanceFrame then uses the frame's full duration
     * instead of subtracting the mid nibble, and the next frame change clears it.
     */
    private boolean pushing;
    /**
     * Also set on the actor whose attack connected, both in hitPlayer and in receiveHit.
     */
    boolean wasHit;
    boolean showsBossBar;
    /**
     * Latched once a type 4 actor drops below half its max hp while in anim 0 or 1. It switches
     * the actor to its second set of attack odds and enables the counter roll in receiveHit.
     */
    private boolean hasAttacked;
    /**
     * Ticks during which collideVertical and snapToSlope do nothing and anim 15 cannot end;
     * updateActions counts it down before runState.
     */
    byte stun;
    /**
     * Tick counter for tickTimer. There is one field per actor, so every timed wait in a behaviour
     * shares it.
     */
    long timer;
    /**
     * General scratch state. Depending on the branch, subState and subCounter hold sub-steps, rest
     * flags or follow offsets, and chargeCount holds struggle progress or a follow duration.
     */
    int subState;
    int subCounter;
    int chargeCount;
    /**
     * Percent chance for a second-stage boss to answer a hit with anim 17; runState recomputes it
     * from param every tick.
     */
    private int counterChance;
    boolean turnedAround = false;
    /**
     * Set by checkPause once the actor has settled for a running script, and cleared when no
     * script is running.
     */
    boolean recovered;
    /**
     * Progress and length of the current walk, used by resetWait and tickWait.
     */
    private int waitCounter = 0;
    private int waitLimit = 0;

    public Actor() {
        this.locked = false;
        // Arrays are allocated before reset because reset writes into them element by element.
        this.flags = new boolean[4];
        this.bounds = new int[4];
        this.boundsAlt = new int[4];
        this.extra = new int[2];
        // Ends in the same blank state that reset gives a reused pool slot.
        this.reset();
    }

    /**
     * Returns the actor to a blank state before spawnChildAt or spawnEffectAt reuses the slot. It
     * does not touch sprite, script, birthTick, spawnIndex, spriteCode, speedMagnitude, startY,
     * the wall and surface bytes or the walk counters, so those keep the previous occupant's
     * values until something else writes them.
     */
    void reset() {
        this.actionId = 0;
        // animId -1 means no animation has been chosen yet; setAnim must run before any frame
        // lookup.
        this.animId = -1;
        for (int i = 0; i < 4; ++i) {
            this.flags[i] = false;
            this.bounds[i] = 0;
            this.boundsAlt[i] = 0;
        }
        this.blocks = false;
        this.special = false;
        this.param = 0;
        this.param2 = 0;
        this.extra[0] = 0;
        this.extra[1] = 0;
        this.posX = 0;
        this.posY = 0;
        this.type = 0;
        this.spawnLevel = 0;
        this.hp = 0;
        this.phase = 0;
        this.targetX = 0;
        this.targetY = 0;
        this.targetZ = 0;
        this.velX = 0;
        this.velY = 0;
        this.accX = 0;
        this.accY = 0;
        this.subState = 0;
        this.subCounter = 0;
        this.stun = 0;
        this.cooldown = 0;
        this.counterChance = 0;
        this.chargeCount = 0;
        this.timer = 0L;
        // -1 detaches any map-script action, so runState is used again.
        this.actionIndex = -1;
        this.recovered = false;
        this.frame = 0;
        this.frameTime = 0;
        this.stuckTime = 0;
        this.frameIndex = 0;
        this.holdsLastFrame = false;
        this.animDone = false;
        this.attacking = false;
        this.pushing = false;
        this.wasHit = false;
        this.hasAttacked = false;
        this.showsBossBar = false;
        this.canMoveH = true;
        this.canMoveV = true;
        this.canFall = true;
        this.isTypeOne = false;
        this.isBoss = false;
        this.isType67 = false;
        this.isType7 = false;
        this.wrapEnabled = false;
        // baseSpeed 30 is what load turns into the signed speedMagnitude.
        this.baseSpeed = 30;
    }

    /**
     * Fills the actor from 11 consecutive shorts starting at index: sprite code, animation, flag
     * bits, param, param2, extra[0], extra[1], X and Y in pixels, type and spawn level. It does
     * not call reset, so any field the record and the lines below leave alone keeps its old value.
     */
    void load(final short[] data, int index, final int tick) {
        // A fresh EffectLayer per load, so display slots queued by the slot's previous occupant
        // are gone.
        this.script = new EffectLayer();
        this.script.clearEffects();
        this.birthTick = tick;
        this.spawnIndex = this.birthTick;
        this.spriteCode = data[index++];
        // A negative code leaves the slot with only the new script and tick; nothing else is read.
        if (this.spriteCode < 0) {
            return;
        }
        this.actionId = this.spriteCode;
        // sprite must be set here because setAnim below reads its frame, box and motion tables.
        this.sprite = Globals.frames[this.actionId];
        this.animId = data[index++];
        final short flagBits = data[index++];
        // Bits 0x1 to 0x8 map to flags[0..3], 0x20 to blocks and 0x40 to special. For example,
        // 0x2C sets flags[2], flags[3] and blocks.
        this.flags[0] = ((flagBits & 0x1) != 0x0);
        this.flags[1] = ((flagBits & 0x2) != 0x0);
        this.flags[2] = ((flagBits & 0x4) != 0x0);
        this.flags[3] = ((flagBits & 0x8) != 0x0);
        this.blocks = ((flagBits & 0x20) != 0x0);
        this.special = ((flagBits & 0x40) != 0x0);
        this.speedMagnitude = (this.flags[0] ? (-this.baseSpeed) : this.baseSpeed);
        this.param = data[index++];
        this.param2 = data[index++];
        this.extra[0] = data[index++];
        this.extra[1] = data[index++];
        // Record coordinates are whole pixels; shifting by 8 gives fixed point, so 100 becomes
        // 25600.
        this.posX = data[index++] << 8;
        this.posY = data[index++] << 8;
        this.type = data[index++];
        this.spawnLevel = data[index];
        // Both GameData calls see type and spawnLevel already read, but they run before the cached
        // type flags below are recomputed.
        GameData.despawnIfMarked(this);
        GameData.trackBoss(this);
        this.isTypeOne = (this.type == 1);
        // Fighting types (3, 4, 11 to 15 and 20) take their hp from the enemy tables at the end of
        // load.
        final boolean hasStats = this.type == 3 || this.type == 11 || this.type == 12 || this.type == 13 || this.type == 14 || this.type == 15 || this.type == 20 || this.type == 4;
        this.showsBossBar = (this.isBoss = (this.type == 4));
        // Gates; only type 7 needs a confirm press before it works.
        this.isType67 = (this.type == 6 || this.type == 7);
        this.isType7 = (this.type == 7);
        // Clears any script action and sub-state left from the slot's previous use.
        this.actionIndex = -1;
        this.subState = 0;
        this.subCounter = 0;
        this.phase = 0;
        // Runs after the flags are set, so the starting motion and box follow the facing and
        // vertical flip.
        this.setAnim(this.animId, true);
        if (hasStats) {
            final short levelParam;
            // The map's level table, indexed by mapId / 100 and mapId % 100 (map 305 reads
            // mapLevels[3][5]), replaces param when its value is positive, so hp and every later
            // stat lookup use the map's level.
            if ((levelParam = GameData.mapLevels[Globals.mapId / 100][Globals.mapId % 100]) > 0) {
                this.param = levelParam;
            }
            // Actors with isBoss set, set a few lines above, read hp from their own table.
            this.hp = GameData.getEnemyMaxHp(this.param, this.isBoss);
        }
    }

    /**
     * Steps the animation by one tick and returns the frame id to draw, or -1 when the menu holds
     * this actor off screen, there is no frame, or frameTime is negative. A frame lasts
     * getFrameDuration ticks minus the frame's mid nibble, except while pushing, when the full
     * duration applies. With duration 6 and nibble 2, a frame normally shows for 4 ticks and for 6
     * right after a landed hit. Past the last frame it loops to 0, or stays on the last frame when
     * holdsLastFrame is set, and latches animDone.
     */
    final int advanceFrame() {
        if (GameScreen.menu.isOffScreen(this.birthTick)) {
            return -1;
        }
        if (this.frame == -1) {
            return -1;
        }
        if (this.frameTime < 0) {
            return -1;
        }
        ++this.frameTime;
        // Hit-stop counts down here as well, and ends early at the next frame change below.
        if (this.stuckTime > 0) {
            --this.stuckTime;
        }
        int duration = this.sprite.getFrameDuration(this.animId, this.frameIndex);
        if (!this.pushing) {
            duration -= this.sprite.getMidNibble(this.animId, this.frameIndex);
        }
        // Still inside this frame's time, so the same frame is returned.
        if (this.frameTime < duration) {
            return this.frame;
        }
        ++this.frameIndex;
        // counts[animId] is the number of frames in this animation.
        if (this.frameIndex >= this.sprite.counts[this.animId]) {
            if (this.holdsLastFrame) {
                --this.frameIndex;
            } else {
                this.frameIndex = 0;
            }
            this.animDone = true;
        }
        this.frame = this.sprite.getFrameId(this.animId, this.frameIndex);
        // A new frame resets its time counter and ends any hit-stop.
        this.frameTime = 0;
        this.pushing = false;
        this.stuckTime = 0;
        return this.frame;
    }

    final boolean isAnimDone() {
        return this.animDone;
    }

    /**
     * Starts a new walk whose length is 5 times the value from randomInRange(1, 3) calls of
     * tickWait; a value of 2 gives a limit of 10.
     */
    private void resetWait() {
        this.waitCounter = 0;
        this.waitLimit = RandomUtil.randomInRange(1, 3) * 5;
    }

    /**
     * Counts one walking tick and returns true when the walk should end, resetting the counter.
     * While Globals.bossActive is false it returns true on every call, so walking enemies go
     * straight back to idle.
     */
    private boolean tickWait() {
        if (++this.waitCounter < this.waitLimit && Globals.bossActive) {
            return false;
        }
        this.waitCounter = 0;
        return true;
    }

    /**
     * Applies only to actors woken by updateArena (wrapEnabled). When the leading box edge in the
     * given direction reaches Globals.minX or Globals.maxX + 240, posX is snapped so that edge
     * sits on the limit and true is returned, which makes move drop the rest of the horizontal
     * step. Direction 0 never clamps.
     */
    private boolean clampX(final int direction) {
        if (!this.wrapEnabled) {
            return false;
        }
        final int left = this.posX >> 8;
        // The leading edge is the box's left offset when moving left and its right offset
        // otherwise.
        final int edge = left + ((direction < 0) ? this.getBounds(false)[0] : this.getBounds(false)[2]);
        if (edge >= Globals.maxX + 240 && direction > 0) {
            // << binds more loosely than + and -, so the whole pixel expression is shifted. With
            // maxX 480 and a right offset of 20, posX becomes 700 << 8.
            this.posX = Globals.maxX + 240 - this.getBounds(false)[2] << 8;
            return true;
        }
        if (edge <= Globals.minX && direction < 0) {
            this.posX = Globals.minX - this.getBounds(false)[0] << 8;
            return true;
        }
        return false;
    }

    /**
     * True when the last collision check on that side met tile type 0. An actor contact (11) or a
     * slope type does not count, and -1 means nothing was recorded.
     */
    final boolean isWallAhead(final boolean left) {
        if ((this.wallLeft == 0 && left) || (this.wallRight == 0 && !left)) {
            return true;
        }
        return false;
    }

    /**
     * True when the box is within one pixel of either side of the 240-pixel span starting at
     * Globals.cameraX and velX still points outward; handleCombat uses it to end anim 13.
     */
    final boolean isAtEdge() {
        if (((this.posX >> 8) + this.bounds[2] >= Globals.cameraX + 240 - 1 && this.velX > 0) || ((this.posX >> 8) + this.bounds[0] <= Globals.cameraX + 1 && this.velX < 0)) {
            return true;
        }
        return false;
    }

    /**
     * Looks at the single tile one pixel beyond the leading box edge and one pixel below the feet,
     * and returns true when getTileType gives -1 there. Standing still (velX 0) never reports a
     * ledge.
     */
    private boolean isLedgeAhead() {
        final int footY = (this.posY >> 8) + this.bounds[3];
        // With 16-pixel tiles, feet at pixel 95 give row (95 + 1) / 16 = 6.
        final int row = (footY + 1) / TileMap.getTileHeight();
        int col = 0;
        if (this.velX < 0) {
            col = ((this.posX >> 8) + this.bounds[0] - 1) / TileMap.getTileWidth();
        } else if (this.velX > 0) {
            col = ((this.posX >> 8) + this.bounds[2] + 1) / TileMap.getTileWidth();
        } else {
            return false;
        }
        // The loop covers only that one row.
        for (int i = row; i <= row; ++i) {
            if (TileMap.getTileType(col, i) != -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when a wall lies ahead in the velX direction (a velX of 0 tests the right side) or
     * clampX had to snap the actor back; clampX moves posX as a side effect.
     */
    private boolean isStuckBlocked() {
        if (this.isWallAhead(this.velX < 0) || this.clampX(this.velX)) {
            return true;
        }
        return false;
    }

    /**
     * True when this actor is turned toward the other one: with the other to the right it needs
     * flags[0] false, otherwise flags[0] true. An equal X counts as the other being on the left.
     */
    private boolean faces(final Actor actor) {
        if ((this.posX - actor.posX < 0) ? (!this.flags[0]) : this.flags[0]) {
            return true;
        }
        return false;
    }

    /**
     * Switches to another sprite set and restarts the given animation; when actionId is unchanged,
     * only the animation restarts and the loaded sprite is kept.
     */
    final void setState(final int actionId, final int anim) {
        if (this.actionId == actionId) {
            this.setAnim(anim, true);
            return;
        }
        this.actionId = actionId;
        this.sprite = Globals.frames[this.actionId];
        this.setAnim(anim, true);
    }

    /**
     * Puts a copy of this actor's stats into the first free slot at or after scriptRunner.beginId
     * and returns that slot, or -1 when none is free. The horizontal offset passed on is 0, so
     * children start at the parent's X, while offsetY is applied.
     */
    final int spawnChild(final int spriteType, final int anim, final boolean facing, final int offsetX, final int offsetY, final int level) {
        return this.spawnChildAt(GameScreen.scriptRunner.beginId, spriteType, anim, facing, 0, offsetY, level);
    }

    /**
     * Walks the pool recursively one slot at a time, from slot up to actorLimit, skipping live
     * slots (flags[3] set), so the recursion can go as deep as the number of live actors after
     * beginId. The child inherits param, param2, extra, type and the cached type tests, so its
     * damage and hp lookups use the parent's stats.
     */
    private int spawnChildAt(int slot, final int spriteType, final int anim, final boolean facing, final int offsetX, final int offsetY, final int level) {
        if (slot >= GameScreen.scriptRunner.actorLimit) {
            // Pool exhausted: the failure is logged and -1 is returned; callers check for a
            // negative slot before touching the child.
            GameData.log(new StringBuffer("out of creat ID=(").append(slot).append(")Actor! so All Actor useing.").toString());
            return -1;
        }
        if (Globals.actorsBuffer[slot].flags[3]) {
            return this.spawnChildAt(slot + 1, spriteType, anim, facing, offsetX, offsetY, level);
        }
        // The slot is cleared before copying, so no behaviour state from the previous occupant
        // survives.
        Globals.actorsBuffer[slot].reset();
        Globals.actorsBuffer[slot].special = this.special;
        Globals.actorsBuffer[slot].flags[0] = facing;
        Globals.actorsBuffer[slot].flags[1] = false;
        Globals.actorsBuffer[slot].flags[2] = true;
        // flags[3] claims the slot, so the next spawn in the same tick moves past it.
        Globals.actorsBuffer[slot].flags[3] = true;
        // Offsets are in pixels and are shifted into fixed point before being added to the
        // parent's position.
        Globals.actorsBuffer[slot].posX = this.posX + (offsetX << 8);
        Globals.actorsBuffer[slot].posY = this.posY + (offsetY << 8);
        Globals.actorsBuffer[slot].param = this.param;
        Globals.actorsBuffer[slot].param2 = this.param2;
        Globals.actorsBuffer[slot].extra[0] = this.extra[0];
        Globals.actorsBuffer[slot].extra[1] = this.extra[1];
        Globals.actorsBuffer[slot].type = this.type;
        Globals.actorsBuffer[slot].isTypeOne = this.isTypeOne;
        Globals.actorsBuffer[slot].isBoss = this.isBoss;
        Globals.actorsBuffer[slot].isType67 = this.isType67;
        Globals.actorsBuffer[slot].isType7 = this.isType7;
        Globals.actorsBuffer[slot].spawnLevel = level;
        // setState comes last because it needs flags[0] and flags[1] set to give the starting
        // velocity the right signs.
        Globals.actorsBuffer[slot].setState(spriteType, anim);
        GameData.log(new StringBuffer("creat Actor ID=(").append(slot).append(")").append(" type=").append(spriteType).append(" state=").append(anim).append("-----Began=").append(GameScreen.scriptRunner.beginId).toString());
        return slot;
    }

    /**
     * Spawns a neutral effect actor from the same pool; unlike spawnChild it applies offsetX and
     * gives the effect no stats, type or special flag.
     */
    final void spawnEffect(final int spriteType, final int anim, final boolean facing, final int offsetX, final int offsetY, final int level) {
        this.spawnEffectAt(GameScreen.scriptRunner.beginId, spriteType, anim, facing, offsetX, offsetY, level);
    }

    /**
     * Same slot search as spawnChildAt. param, extra and type are zeroed so the effect takes no
     * part in combat or type behaviour, and no slot is returned.
     */
    private void spawnEffectAt(int slot, final int spriteType, final int anim, final boolean facing, final int offsetX, final int offsetY, final int level) {
        if (slot >= GameScreen.scriptRunner.actorLimit) {
            GameData.log(new StringBuffer("out of creat ID=(").append(slot).append(")Actor! so All Actor useing.").toString());
            return;
        }
        if (Globals.actorsBuffer[slot].flags[3]) {
            this.spawnEffectAt(slot + 1, spriteType, anim, facing, offsetX, offsetY, level);
            return;
        }
        // reset also clears special, so effects never strike enemies in receiveHit.
        Globals.actorsBuffer[slot].reset();
        Globals.actorsBuffer[slot].flags[0] = facing;
        Globals.actorsBuffer[slot].flags[1] = false;
        Globals.actorsBuffer[slot].flags[2] = true;
        Globals.actorsBuffer[slot].flags[3] = true;
        Globals.actorsBuffer[slot].posX = this.posX + (offsetX << 8);
        Globals.actorsBuffer[slot].posY = this.posY + (offsetY << 8);
        Globals.actorsBuffer[slot].param = 0;
        Globals.actorsBuffer[slot].param2 = 0;
        Globals.actorsBuffer[slot].extra[0] = 0;
        Globals.actorsBuffer[slot].extra[1] = 0;
        Globals.actorsBuffer[slot].type = 0;
        Globals.actorsBuffer[slot].isTypeOne = false;
        Globals.actorsBuffer[slot].isBoss = false;
        Globals.actorsBuffer[slot].isType67 = false;
        Globals.actorsBuffer[slot].isType7 = false;
        Globals.actorsBuffer[slot].spawnLevel = level;
        Globals.actorsBuffer[slot].setState(spriteType, anim);
        GameData.log(new StringBuffer("creat Actor ID=(").append(slot).append(")").append(" type=").append(spriteType).append(" state=").append(anim).append("-----Began=").append(GameScreen.scriptRunner.beginId).toString());
    }

    /**
     * Per-tick behaviour step. It returns early for inactive actors and for those WorldView does
     * not report as near the view, forwards the current frame's data to the menu and the screen
     * shake, then either advances an attached map-script action or, for actors other than type 1,
     * runs runState. cooldown and stun count down here once per tick, before runState sees them.
     */
    void updateActions() {
        if (this.actionId == -1 || !this.flags[3] || this.frame == -1) {
            return;
        }
        if (!WorldView.isSpriteNearView(this)) {
            return;
        }
        // cooldown counts down while the menu is told this actor is active.
        if (this.cooldown > 0) {
            GameScreen.menu.markActive(this.birthTick);
            --this.cooldown;
        }
        // Each frame carries two nibbles for the menu, the low one as a page and the high one as a
        // label, both keyed by birthTick.
        GameScreen.menu.setPage(this.sprite.getLowNibble(this.animId, this.frameIndex), this.birthTick);
        GameScreen.menu.showLabel(this.sprite.getHighNibble(this.animId, this.frameIndex), this.birthTick);
        // Per-frame flags trigger screen shakes of two strengths and menu markers.
        if (this.sprite.isType7(this.animId, this.frameIndex)) {
            Screen.shake(2, 3);
        }
        if (this.sprite.isType8(this.animId, this.frameIndex)) {
            Screen.shake(3, 7);
        }
        if (this.sprite.isType11(this.animId, this.frameIndex)) {
            GameScreen.menu.setItemFlag(this.birthTick);
        }
        if (this.sprite.isType15(this.animId, this.frameIndex)) {
            GameScreen.menu.markActive(this.birthTick);
        }
        // a running map script action takes over the actor's own behaviour
        boolean scripted;
        if (this.actionIndex < 0) {
            scripted = false;
        } else {
            // Column 0 of the action row is its opcode. When an action finishes, 99 is written
            // into column 7 and actionIndex goes back to -1, so runState resumes on the next tick.
            switch (Globals.mapData[this.actionIndex][0]) {
                case 6: {
                    // Opcode 6 waits on the animation named in column 2 until a chosen frame.
                    // Column 5 counts back from the end, so with 8 frames and column 5 at 0 it
                    // finishes on the last tick of frame 7.
                    if (this.animId == Globals.mapData[this.actionIndex][2]) {
                        if (this.frameIndex == this.sprite.counts[this.animId] - (Globals.mapData[this.actionIndex][5] + 1) && this.frameTime == this.sprite.getFrameDuration(this.animId, this.frameIndex) - 1) {
                            Globals.mapData[this.actionIndex][7] = 99;
                            this.actionIndex = -1;
                        }
                    }
                    break;
                }
                case 7: {
                    // Opcode 7 moves horizontally until posX reaches or passes targetX in the velX
                    // direction, then snaps exactly to it and stops.
                    if ((this.posX >= this.targetX << 8 && this.velX > 0) || (this.posX <= this.targetX << 8 && this.velX < 0)) {
                        this.posX = this.targetX << 8;
                        this.velX = 0;
                        Globals.mapData[this.actionIndex][7] = 99;
                        this.actionIndex = -1;
                    }
                    break;
                }
                case 8: {
                    // Opcode 8 is the vertical counterpart, using targetY and velY.
                    if ((this.posY >= this.targetY << 8 && this.velY > 0) || (this.posY <= this.targetY << 8 && this.velY < 0)) {
                        this.posY = this.targetY << 8;
                        this.velY = 0;
                        Globals.mapData[this.actionIndex][7] = 99;
                        this.actionIndex = -1;
                    }
                    break;
                }
                case 17: {
                    // Opcode 17 plays the animation in column 2 to its end, then removes the
                    // actor.
                    if (this.animId == Globals.mapData[this.actionIndex][2] && this.animDone) {
                        this.flags[3] = false;
                        Globals.mapData[this.actionIndex][7] = 99;
                        this.actionIndex = -1;
                    }
                    break;
                }
                case 38: {
                    if (this.animId == Globals.mapData[this.actionIndex][2]) {
                        // Opcode 38 with column 5 set to 1 marks the row done at once, but the
                        // actor stays attached until its animation ends and only then is removed.
                        if (Globals.mapData[this.actionIndex][5] == 1) {
                            Globals.mapData[this.actionIndex][7] = 99;
                        }
                        if (this.animDone) {
                            Globals.mapData[this.actionIndex][7] = 99;
                            this.flags[3] = false;
                            this.actionIndex = -1;
                        }
                    }
                    break;
                }
                case 50: {
                    // Opcode 50 waits for ground, switches to anim 0, and completes on the
                    // following tick.
                    if (this.animId == 0) {
                        Globals.mapData[this.actionIndex][7] = 99;
                        this.actionIndex = -1;
                        break;
                    }
                    if (this.hasTarget()) {
                        this.setAnim(0, true);
                    }
                    break;
                }
                default:
                    break;
            }
            scripted = true;
        }
        // Type 1 actors get no behaviour here, and the menu can hold any actor off screen.
        if (!scripted && !this.isTypeOne) {
            if (GameScreen.menu.isOffScreen(this.birthTick)) {
                return;
            }
            if (this.stun > 0) {
                --this.stun;
            }
            this.runState();
        }
    }

    /**
     * Runs one tick of behaviour. actionId is tried first for shared sprite sets (one-shot
     * effects, a follower, coins, item pickups and a sprite pinned to the player); any other
     * actionId falls through to a switch on type. Each branch is a state machine on animId that
     * calls setAnim to change state and clears flags[3] to remove the actor.
     */
    void runState() {
        switch (this.actionId) {
            case 1: {
                // Removed once its animation has ended, provided no script is running or the menu
                // is active; in the menu case the menu's killCountdown drops by one per removal.
                if ((!Globals.scriptRunning || GameScreen.menu.isActive) && this.isAnimDone()) {
                    if (GameScreen.menu.isActive && GameScreen.menu.killCountdown > 0) {
                        --GameScreen.menu.killCountdown;
                    }
                    this.flags[3] = false;
                }
                return;
            }
            case 11:
            case 14:
            case 29: {
                // One-shot effects are removed when their animation ends; actionId -1 also stops
                // updateActions and move for the slot.
                if (this.isAnimDone()) {
                    this.actionId = -1;
                    this.flags[3] = false;
                }
                return;
            }
            case 17: {
                // Follows the player at a fixed-point offset held in subState and subCounter for
                // chargeCount timer units. With chargeCount at 0 or below, tickTimer never fires,
                // so the actor follows until something else removes it.
                final Actor player = Globals.actorsBuffer[Globals.playerIndex];
                this.posX = player.posX + this.subState;
                this.posY = player.posY + this.subCounter;
                if (this.tickTimer(this.chargeCount)) {
                    this.actionId = -1;
                    this.subState = 0;
                    this.subCounter = 0;
                    this.chargeCount = 0;
                    this.flags[3] = false;
                }
                return;
            }
            case 32: {
                final Actor player = Globals.actorsBuffer[Globals.playerIndex];
                // Coins exist only within 240 pixels horizontally and 320 vertically of the
                // player; further away they vanish.
                if (this.isNearX(240, Globals.playerIndex) && this.isNearY(320, Globals.playerIndex)) {
                    if (this.touches(player, 0)) {
                        int coins;
                        // The coin value is RandomUtil.power(10, animId). A value of 1 counts as
                        // 2, in line with dropRewards spawning anim 0 coins per pair in the ones
                        // digit, and the meridian check at 0, 0 doubles it.
                        if ((coins = RandomUtil.power(10, this.animId)) > 0) {
                            if (coins == 1) {
                                coins = 2;
                            }
                            if (GameData.meridiansOpen && GameData.getMeridianLevel(0, 0) > 1) {
                                coins <<= 1;
                            }
                            // queue a floating coin number over the player
                            final EffectLayer layer = player.script;
                            // The display queue is circular: nextSlot wraps to 0. A busy slot ([5]
                            // nonzero) means no number is shown, but the gold is still added.
                            if (layer.nextSlot >= layer.slots.length) {
                                layer.nextSlot = 0;
                            }
                            // Shown at the horizontal middle of the player's box, at its top edge.
                            final int effectX = (player.posX >> 8) + (player.getBounds(false)[0] + player.getBounds(false)[2]) / 2;
                            final int effectY = (player.posY >> 8) + player.bounds[1];
                            if (layer.slots[layer.nextSlot][5] == 0) {
                                layer.slots[layer.nextSlot][0] = effectX;
                                layer.slots[layer.nextSlot][1] = effectY;
                                layer.slots[layer.nextSlot][2] = 0;
                                layer.slots[layer.nextSlot][3] = coins;
                                layer.slots[layer.nextSlot][4] = 6;
                                layer.slots[layer.nextSlot][5] = 1;
                                layer.nextSlot++;
                            }
                            GameData.addGold(coins);
                        }
                        this.subState = 0;
                        this.flags[3] = false;
                        return;
                    }
                    switch (this.subState) {
                        case 0: {
                            // Launch: a random sideways speed, an upward speed of 16 pixels per
                            // tick (-4096 / 256) and gravity of 2 pixels per tick per tick.
                            this.velX = RandomUtil.randomSigned(8) << 8;
                            this.velY = -4096;
                            this.accX = 0;
                            this.accY = 512;
                            this.subState = 1;
                            return;
                        }
                        case 1: {
                            // Lands once it is falling and the last move found something beneath
                            // it, then stops moving.
                            if (this.velY > 0 && this.hasTarget()) {
                                this.velX = 0;
                                this.velY = 0;
                                this.accX = 0;
                                this.accY = 0;
                                this.subState = 2;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                this.subState = 0;
                this.flags[3] = false;
                return;
            }
            case 50: {
                final Actor player = Globals.actorsBuffer[Globals.playerIndex];
                // Item pickups use a larger 360 by 480 pixel range and need the player to be
                // alive.
                if (this.isNearX(360, Globals.playerIndex) && this.isNearY(480, Globals.playerIndex)) {
                    if (GameData.getHp(player.param) > 0 && this.touches(player, 0)) {
                        // extra[1] carries the item id, set by whoever spawned the pickup.
                        final int item = this.extra[1];
                        // queue a floating item marker over the player
                        final EffectLayer layer = player.script;
                        if (layer.nextSlot >= layer.slots.length) {
                            layer.nextSlot = 0;
                        }
                        final int effectX = (player.posX >> 8) + (player.getBounds(false)[0] + player.getBounds(false)[2]) / 2;
                        final int effectY = (player.posY >> 8) + player.bounds[1];
                        if (layer.slots[layer.nextSlot][5] == 0) {
                            layer.slots[layer.nextSlot][0] = effectX;
                            layer.slots[layer.nextSlot][1] = effectY;
                            layer.slots[layer.nextSlot][2] = 0;
                            layer.slots[layer.nextSlot][3] = item;
                            layer.slots[layer.nextSlot][4] = 4;
                            layer.slots[layer.nextSlot][5] = 1;
                            layer.nextSlot++;
                        }
                        // The item category decides what a pickup does: it is shown as a pickup
                        // overlay, used at once, added as a quest item with a popup, or added to
                        // the inventory.
                        if (GameData.isPickup(item)) {
                            final Screen menu = GameScreen.menu;
                            // The overlay is only built while Globals.state is 7.
                            if (Globals.state == 7) {
                                // One command of 11 shorts in the order load reads a record:
                                // sprite 58, the item's frame as the animation, flag bits 12
                                // (which load would turn into flags[2] and flags[3]), X 120 and Y
                                // 160.
                                final short[][] commands = new short[1][];
                                final short[] command = new short[11];
                                command[0] = 58;
                                command[1] = (short) GameData.getItemFrame(item);
                                command[2] = 12;
                                command[7] = 120;
                                command[8] = 160;
                                commands[0] = command;
                                WorldView.loadSprites(commands);
                                menu.pickupItem = item;
                                menu.pickupActive = true;
                                GameData.log(new StringBuffer("\u62fe\u53d6\u7269\u54c1ID\uff1a").append(menu.pickupItem).toString());
                            }
                        } else if (GameData.isChest(item)) {
                            GameData.useItem(player.param, item);
                        } else if (GameData.isQuest(item)) {
                            GameData.addItem(item, 1);
                            TaskManager.addPopup(TaskManager.buildFindText(GameData.getRewardId(this.param2)));
                        } else {
                            GameData.addItem(item, 1);
                        }
                        this.subState = 0;
                        this.flags[3] = false;
                        return;
                    }
                    switch (this.subState) {
                        case 0: {
                            this.velX = RandomUtil.randomSigned(8) << 8;
                            this.velY = -4096;
                            this.accX = 0;
                            this.accY = 512;
                            this.subState = 1;
                            return;
                        }
                        case 1: {
                            if (this.velY > 0 && this.hasTarget()) {
                                this.velX = 0;
                                this.velY = 0;
                                this.accX = 0;
                                this.accY = 0;
                                this.subState = 2;
                                // On landing, the pickup switches to the matching animation in the
                                // second half of the table; with 8 animations, anim 1 becomes anim
                                // 5.
                                this.setAnim(this.animId + this.sprite.counts.length / 2, true);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                this.subState = 0;
                this.flags[3] = false;
                return;
            }
            case 62: {
                final Actor player = Globals.actorsBuffer[Globals.playerIndex];
                // Pinned to the player's position every tick.
                this.posX = player.posX;
                this.posY = player.posY;
                return;
            }
            default:
                typeSwitch:
                switch (this.type) {
                    case 2: {
                        // Type 2 acts only while no script runs and GameData.getHp(0) is positive.
                        // param bit 0x40 marks a task giver, and the remaining bits pick a
                        // service.
                        if (!Globals.scriptRunning && GameData.getHp(0) > 0) {
                            if (this.param != 0) {
                                int awardTask = -1;
                                int killTask = -1;
                                int lifeTask = -1;
                                if ((this.param & 0x40) != 0x0) {
                                    // Marker choice: each task found overrides the previous one,
                                    // so a new task is shown over an accepted one, which is shown
                                    // over one ready for reward.
                                    if ((awardTask = TaskManager.findAwardTask(this.param2)) >= 0) {
                                        this.script.setSelected(2);
                                    }
                                    if ((killTask = TaskManager.findAcceptedTask(this.param2)) >= 0) {
                                        this.script.setSelected(1);
                                    }
                                    if ((lifeTask = TaskManager.findNewLifeTask(this.param2)) >= 0) {
                                        this.script.setSelected(0);
                                    }
                                    // The bitwise AND of three ints is negative only when all
                                    // three are negative, so finding no task clears the marker.
                                    if ((awardTask & killTask & lifeTask) < 0) {
                                        this.script.setSelected(-1);
                                    }
                                }
                                // With no task, the service kind in the low bits picks the marker.
                                if (awardTask < 0 && killTask < 0 && lifeTask < 0) {
                                    switch (this.param & ~0x40) {
                                        case 2:
                                            this.script.setSelected(4);
                                            break;
                                        case 3:
                                            this.script.setSelected(7);
                                            break;
                                        case 4:
                                            this.script.setSelected(8);
                                            break;
                                        case 5:
                                            this.script.setSelected(3);
                                            break;
                                        case 8:
                                            this.script.setSelected(10);
                                            break;
                                        case 9:
                                            this.script.setSelected(6);
                                            break;
                                        case 10:
                                            this.script.setSelected(9);
                                            break;
                                        case 12:
                                            this.script.setSelected(5);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if (!Globals.scriptRunning) {
                                    // When the player leaves, the popup this branch opened
                                    // (tracked by subState 1) is closed.
                                    if (!this.touches(Globals.actorsBuffer[Globals.playerIndex], 0)) {
                                        if (this.subState == 1) {
                                            GameScreen.menu.openPopup(-1, -1);
                                            this.subState = 0;
                                        }
                                        break;
                                    }
                                    // Touching opens popup 5 once, unless the menu cursor is
                                    // showing or the actor has neither a service nor a task.
                                    if (this.subState == 0 && !GameScreen.menu.showCursor) {
                                        if ((this.param & ~0x40) == 0 && awardTask < 0 && killTask < 0 && lifeTask < 0) {
                                            return;
                                        }
                                        GameScreen.menu.openPopup(5, -1);
                                        this.subState = 1;
                                    }
                                    // On confirm, tasks take priority in the reverse of the marker
                                    // order: reward first, then accepted, then new.
                                    if (this.subState == 1 && GameScreen.tryConfirm(true)) {
                                        if ((this.param & 0x40) != 0x0) {
                                            int task;
                                            if ((task = TaskManager.findAwardTask(this.param2)) >= 0) {
                                                GameScreen.menu.openTaskPage(task, 2);
                                                this.script.setSelected(-1);
                                                GameScreen.menu.openPopup(-1, -1);
                                                break;
                                            }
                                            if ((task = TaskManager.findAcceptedTask(this.param2)) >= 0) {
                                                GameScreen.menu.openTaskPage(task, 3);
                                                GameScreen.menu.openPopup(-1, -1);
                                                break;
                                            }
                                            if ((task = TaskManager.findNewLifeTask(this.param2)) >= 0) {
                                                GameScreen.menu.openTaskPage(task, 1);
                                                this.script.setSelected(-1);
                                                GameScreen.menu.openPopup(-1, -1);
                                                break;
                                            }
                                        }
                                        // Otherwise the service kind opens its menu; kind 6 stores
                                        // the current state in returnState and switches
                                        // Globals.state to 21.
                                        switch (this.param & ~0x40) {
                                            case 2:
                                                cMIDlet.gameScreen.openSubMenu(2);
                                                break;
                                            case 3:
                                                cMIDlet.gameScreen.openSubMenu(4);
                                                break;
                                            case 4:
                                                cMIDlet.gameScreen.openSubMenu(5);
                                                break;
                                            case 5:
                                                cMIDlet.gameScreen.openSubMenu(1);
                                                break;
                                            case 6: {
                                                final Screen menu = GameScreen.menu;
                                                Globals.returnState = Globals.state;
                                                menu.cursor = 0;
                                                Globals.state = 21;
                                                break;
                                            }
                                            case 7:
                                                GameScreen.openSecondMenu(4);
                                                break;
                                            case 8:
                                                cMIDlet.gameScreen.openSubMenu(3);
                                                break;
                                            case 10:
                                                cMIDlet.gameScreen.openSubMenu(6);
                                                break;
                                            case 11:
                                                cMIDlet.gameScreen.openSubMenu(7);
                                                break;
                                            case 12:
                                                GameScreen.menu.openTaskPage(GameData.getSkillId(this.param2), 0);
                                                break;
                                            default:
                                                break;
                                        }
                                        GameScreen.resetTimers(0);
                                    }
                                }
                            }
                            return;
                        }
                        break;
                    }
                    case 3: {
                        final Actor player = Globals.actorsBuffer[Globals.playerIndex];
                        // Melee enemy. handleCombat takes the tick whenever the actor is paused,
                        // hit, falling or in a reaction animation; the switch below runs only
                        // otherwise.
                        if (!this.handleCombat()) {
                            switch (this.animId) {
                                case 0:
                                    // Idle logic runs only while Globals.bossActive is true;
                                    // receiveHit clears it when a clash starts, and the struggle's
                                    // end sets it again.
                                    if (Globals.bossActive) {
                                        this.collideVertical(1, true);
                                        this.snapToSlope(true);
                                        // Lost ground: the actor switches to the fall animation
                                        // and stops moving sideways.
                                        if (!this.hasTarget()) {
                                            this.setAnim(15, true);
                                            this.turnedAround = true;
                                            this.velX = 0;
                                            break typeSwitch;
                                        }
                                        // Decisions are made only once the idle animation has
                                        // played through.
                                        if (this.isAnimDone()) {
                                            if (this.isNearY(64, Globals.playerIndex)) {
                                                // A subCounter above 0 is a rest after an attack;
                                                // tickTimer(500) fires on the 8th call, because the
                                                // count must exceed 500 / 70 = 7.
                                                if (this.subCounter > 0) {
                                                    if (this.tickTimer(500)) {
                                                        this.subCounter = 0;
                                                        break typeSwitch;
                                                    }
                                                    break;
                                                }
                                                // Player within 90 by 32 pixels, in front, alive and
                                                // not invulnerable: attack with anim 17.
                                                if (this.isPlayerInRange(90, 32)) {
                                                    this.setAnim(17, true);
                                                    break typeSwitch;
                                                }
                                                // Player ahead within 90 pixels but out of reach:
                                                // anim 14 when this actor is lower (greater Y), anim
                                                // 15 with stun 4 when standing on surface type 1, 4,
                                                // 5 or 7, otherwise keep idling.
                                                if (this.isNearX(90, Globals.playerIndex) && this.faces(player)) {
                                                    if (this.posY > player.posY) {
                                                        this.setAnim(14, true);
                                                        break typeSwitch;
                                                    }
                                                    if (this.isHeadingDown()) {
                                                        this.setAnim(15, true);
                                                        this.stun = 4;
                                                        break typeSwitch;
                                                    }
                                                    break;
                                                }
                                                // Player behind, within 32 pixels horizontally and
                                                // 192 vertically (64 * 3): turn to face them.
                                                if (this.overlapsBounds(player, 32, 64)) {
                                                    this.setFacing(!this.flags[0]);
                                                }
                                            }
                                            // Nothing to react to: start a walk of random length.
                                            this.resetWait();
                                            this.setAnim(1, true);
                                            break typeSwitch;
                                        }
                                    }
                                    break;
                                case 1:
                                    // Walking rechecks the player each tick. In reach, it switches
                                    // to idle, which then attacks. Ahead within 120 by 192 pixels,
                                    // it keeps walking. Behind, it turns round.
                                    if (this.isNearY(64, Globals.playerIndex)) {
                                        if (this.isPlayerInRange(90, 32)) {
                                            this.setAnim(0, true);
                                            break typeSwitch;
                                        }
                                        if (this.isNearX(90, Globals.playerIndex) && this.faces(player)) {
                                            if (this.posY > player.posY) {
                                                this.setAnim(14, true);
                                                break typeSwitch;
                                            }
                                            if (this.isHeadingDown()) {
                                                this.setAnim(15, true);
                                                this.stun = 4;
                                                break typeSwitch;
                                            }
                                            break;
                                        }
                                        if (this.facesNear(player, 120, 64)) {
                                            break;
                                        }
                                        if (this.overlapsBounds(player, 32, 64)) {
                                            this.setAnim(0, true);
                                            this.setFacing(!this.flags[0]);
                                            break typeSwitch;
                                        }
                                    }
                                    // The walk ends at a ledge, a wall or arena limit, or the end
                                    // of the walk length, and the enemy turns and idles.
                                    if (!this.isLedgeAhead() && !this.isStuckBlocked() && !this.tickWait()) {
                                        break;
                                    }
                                    this.setAnim(0, true);
                                    this.setFacing(!this.flags[0]);
                                    break typeSwitch;
                                case 17: {
                                    // hitPlayer is tried on every tick of the attack but lands
                                    // only on a frame's first tick.
                                    this.hitPlayer();
                                    if (this.isAnimDone()) {
                                        this.setAnim(18, true);
                                        break typeSwitch;
                                    }
                                    break;
                                }
                                case 18:
                                    if (this.isAnimDone()) {
                                        // After recovery, when nextAbsInt(2) is 0 it idles with a
                                        // rest (subCounter 1); otherwise it plays anim 2, which
                                        // handleCombat runs until it ends or meets a wall or
                                        // ledge.
                                        if (RandomUtil.nextAbsInt(2) == 0) {
                                            this.setAnim(0, true);
                                            this.subCounter = 1;
                                            break typeSwitch;
                                        }
                                        this.setAnim(2, true);
                                        break typeSwitch;
                                    }
                                    break;
                                case 33:
                                    if (this.isAnimDone()) {
                                        this.setAnim(18, true);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        return;
                    }
                    case 4:
                        // Type 4 actors: actionId picks one of four fight patterns.
                        switch (this.actionId) {
                            case 4: {
                                final Actor player = Globals.actorsBuffer[Globals.playerIndex];
                                // reach is the distance in pixels from this actor to the edge of
                                // the 240-pixel camera span it faces, so the walk check below
                                // accepts a player anywhere on screen ahead of it.
                                final int reach = this.flags[0] ? (this.posX >> 8) - Globals.cameraX : Globals.cameraX + 240 - (this.posX >> 8);
                                // Counter chance is a tenth of the level, so param 30 gives 3
                                // percent.
                                this.counterChance = this.param / 10;
                                // One-time switch to the second stage when hp falls below half the
                                // maximum while idle or walking.
                                if (!this.hasAttacked && (this.animId == 0 || this.animId == 1) && this.hp < GameData.getEnemyMaxHp(this.param, this.isBoss) / 2) {
                                    this.setAnim(39, true);
                                    this.hasAttacked = true;
                                    break;
                                }
                                if (!this.handleCombat()) {
                                    // subCounter 1 is a rest: the whole pattern, including any
                                    // animation just set, waits until tickTimer(1000) fires on its
                                    // 15th call (the count must exceed 14).
                                    if (this.subCounter == 1) {
                                        if (this.tickTimer(1000)) {
                                            this.subCounter = 0;
                                        }
                                        break;
                                    }
                                    switch (this.animId) {
                                        case 0:
                                            if (Globals.bossActive) {
                                                this.collideVertical(1, true);
                                                this.snapToSlope(true);
                                                if (!this.hasTarget()) {
                                                    this.setAnim(15, true);
                                                    this.turnedAround = true;
                                                    this.velX = 0;
                                                    break typeSwitch;
                                                }
                                                if (this.isAnimDone()) {
                                                    if (this.isNearY(64, Globals.playerIndex)) {
                                                        // Second-stage odds from nextAbsInt(10): results 0
                                                        // to 2 pick anim 24, 5 and 6 pick anim 2, and any
                                                        // other result picks anim 17.
                                                        if (this.isPlayerInRange(80, 32) && this.subCounter == 0) {
                                                            if (this.hasAttacked) {
                                                                switch (RandomUtil.nextAbsInt(10)) {
                                                                    case 0:
                                                                    case 1:
                                                                    case 2:
                                                                        this.setAnim(24, true);
                                                                        break;
                                                                    case 5:
                                                                    case 6:
                                                                        this.setAnim(2, true);
                                                                        break;
                                                                    default:
                                                                        this.setAnim(17, true);
                                                                        break;
                                                                }
                                                                break typeSwitch;
                                                            }
                                                            // First-stage odds: 0 to 2 give anim 17, 3 and 4
                                                            // give anim 24, 5 and 6 give anim 18, and the rest
                                                            // give anim 2.
                                                            switch (RandomUtil.nextAbsInt(10)) {
                                                                case 0:
                                                                case 1:
                                                                case 2:
                                                                    this.setAnim(17, true);
                                                                    break;
                                                                case 3:
                                                                case 4:
                                                                    this.setAnim(24, true);
                                                                    break;
                                                                case 5:
                                                                case 6:
                                                                    this.setAnim(18, true);
                                                                    break;
                                                                default:
                                                                    this.setAnim(2, true);
                                                                    break;
                                                            }
                                                            break typeSwitch;
                                                        }
                                                        if (this.overlapsBounds(player, 40, 64)) {
                                                            this.setFacing(!this.flags[0]);
                                                        }
                                                    }
                                                    // When no attack is chosen, a 70 percent roll starts
                                                    // a walk; otherwise anim 25 starts, followed by a
                                                    // rest.
                                                    if (RandomUtil.rollPercent(70)) {
                                                        this.resetWait();
                                                        this.setAnim(1, true);
                                                        break typeSwitch;
                                                    }
                                                    this.setAnim(25, true);
                                                    this.subCounter = 1;
                                                    break typeSwitch;
                                                }
                                            }
                                            break;
                                        case 1:
                                            if (this.isNearY(64, Globals.playerIndex)) {
                                                if (this.isPlayerInRange(80, 32)) {
                                                    this.setAnim(0, true);
                                                    break typeSwitch;
                                                }
                                                // reach is used as the X range: keep walking while
                                                // the player is ahead anywhere on screen and within
                                                // 192 pixels vertically.
                                                if (this.facesNear(player, reach, 64)) {
                                                    break;
                                                }
                                                if (this.overlapsBounds(player, 40, 64)) {
                                                    this.setAnim(0, true);
                                                    this.setFacing(!this.flags[0]);
                                                    break typeSwitch;
                                                }
                                            }
                                            // tickWait is tried first, so the walk counter
                                            // advances even on ticks where a wall also ends the
                                            // walk.
                                            if (!this.tickWait() && !this.isStuckBlocked()) {
                                                break;
                                            }
                                            this.setAnim(0, true);
                                            this.setFacing(!this.flags[0]);
                                            break typeSwitch;
                                        case 17: {
                                            // Attack chain 17, 32, 36, 37, then recovery 18 once
                                            // back on the ground.
                                            this.hitPlayer();
                                            if (this.isAnimDone()) {
                                                this.setAnim(32, true);
                                                break typeSwitch;
                                            }
                                            break;
                                        }
                                        case 18:
                                            if (this.isAnimDone()) {
                                                this.setAnim(0, true);
                                                break typeSwitch;
                                            }
                                            break;
                                        case 24:
                                        case 38: {
                                            this.hitPlayer();
                                            if (this.isAnimDone()) {
                                                this.setAnim(18, true);
                                                this.subCounter = 1;
                                                break typeSwitch;
                                            }
                                            break;
                                        }
                                        case 25:
                                            if (this.isAnimDone()) {
                                                final int child;
                                                // Anim 25 ends by spawning a child of the same
                                                // sprite set in anim 33 with canMoveH false, so the
                                                // child ignores tiles; it carries type 4 and runs
                                                // the anim 33 branch.
                                                if ((child = this.spawnChild(this.actionId, 33, this.flags[0], 0, 0, this.spawnLevel + 1)) >= 0) {
                                                    Globals.actorsBuffer[child].canMoveH = false;
                                                }
                                                this.setAnim(38, true);
                                                this.subCounter = 1;
                                                break typeSwitch;
                                            }
                                            break;
                                        case 32:
                                            if (this.isAnimDone()) {
                                                this.setAnim(36, true);
                                                break typeSwitch;
                                            }
                                            break;
                                        case 33: {
                                            // The child spawned by anim 25 runs this branch and
                                            // damages the player on contact.
                                            this.hitPlayer();
                                            // the thrown object disappears once it leaves the screen
                                            final boolean outX = (this.posX >> 8) + this.bounds[0] >= Globals.cameraX + 240 && this.velX > 0
                                                    || (this.posX >> 8) + this.bounds[2] <= Globals.cameraX && this.velX < 0;
                                            if (!outX) {
                                                final boolean outY = (this.posY >> 8) + this.bounds[1] >= Globals.cameraY + 320 && this.velY > 0
                                                        || (this.posY >> 8) + this.bounds[3] <= Globals.cameraY && this.velY < 0;
                                                if (!outY) {
                                                    break;
                                                }
                                            }
                                            this.flags[3] = false;
                                            break typeSwitch;
                                        }
                                        case 34:
                                            // Anim 34 is the button struggle started by
                                            // receiveHit.
                                            this.updateCharge();
                                            break typeSwitch;
                                        case 35: {
                                            this.hitPlayer();
                                            if (this.isAnimDone()) {
                                                this.setAnim(18, true);
                                                // Anim 35 ends the struggle for this side, and
                                                // bossActive is set again so enemy idle logic
                                                // resumes.
                                                Globals.bossActive = true;
                                            }
                                            break;
                                        }
                                        case 36: {
                                            this.hitPlayer();
                                            if (this.isAnimDone()) {
                                                this.setAnim(37, true);
                                                break typeSwitch;
                                            }
                                            break;
                                        }
                                        case 37:
                                            // Waits for the ground before recovering.
                                            if (this.hasTarget()) {
                                                this.setAnim(18, true);
                                                this.subCounter = 1;
                                                break typeSwitch;
                                            }
                                            break;
                                        case 39:
                                            if (this.isAnimDone()) {
                                                this.setAnim(0, true);
                                                break typeSwitch;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                return;
                            }
                            case 7: {
                                final Actor player = Globals.actorsBuffer[Globals.playerIndex];
                                final int reach = this.flags[0] ? (this.posX >> 8) - Globals.cameraX : Globals.cameraX + 240 - (this.posX >> 8);
                                // This pattern counters at a fifth of the level, so param 30 gives
                                // 6 percent.
                                this.counterChance = this.param / 5;
                                if (!this.hasAttacked && (this.animId == 0 || this.animId == 1) && this.hp < GameData.getEnemyMaxHp(this.param, this.isBoss) / 2) {
                                    this.setAnim(37, true);
                                    this.hasAttacked = true;
                                    break;
                                }
                                if (!this.handleCombat()) {
                                    if (this.subCounter == 1) {
                                        if (this.tickTimer(1000)) {
                                            this.subCounter = 0;
                                        }
                                        break;
                                    }
                                    switch (this.animId) {
                                        case 0:
                                            if (Globals.bossActive) {
                                                this.collideVertical(1, true);
                                                this.snapToSlope(true);
                                                if (!this.hasTarget()) {
                                                    this.setAnim(15, true);
                                                    this.turnedAround = true;
                                                    this.velX = 0;
                                                    break typeSwitch;
                                                }
                                                if (this.isAnimDone()) {
                                                    if (this.isNearY(64, Globals.playerIndex)) {
                                                        if (this.isPlayerInRange(80, 32) && this.subCounter == 0) {
                                                            // Results 0 to 2 pick anim 17, 3 picks anim 24, 4
                                                            // picks anim 25, and any other result picks anim 18;
                                                            // the bound is 5 in the second stage and 10 in the
                                                            // first.
                                                            switch (RandomUtil.nextAbsInt(this.hasAttacked ? 5 : 10)) {
                                                                case 0:
                                                                case 1:
                                                                case 2:
                                                                    this.setAnim(17, true);
                                                                    break;
                                                                case 3:
                                                                    this.setAnim(24, true);
                                                                    break;
                                                                case 4:
                                                                    this.setAnim(25, true);
                                                                    break;
                                                                default:
                                                                    this.setAnim(18, true);
                                                                    break;
                                                            }
                                                            break typeSwitch;
                                                        }
                                                        if (this.overlapsBounds(player, 40, 64)) {
                                                            this.setFacing(!this.flags[0]);
                                                        }
                                                    }
                                                    // An idle with no attack walks on an 80 percent roll
                                                    // in the second stage and a 60 percent roll in the
                                                    // first, and otherwise starts anim 25.
                                                    if (RandomUtil.rollPercent(this.hasAttacked ? 80 : 60)) {
                                                        this.resetWait();
                                                        this.setAnim(1, true);
                                                        break typeSwitch;
                                                    }
                                                    this.setAnim(25, true);
                                                    break typeSwitch;
                                                }
                                            }
                                            break;
                                        case 1:
                                            if (this.isNearY(64, Globals.playerIndex)) {
                                                if (this.isPlayerInRange(80, 32)) {
                                                    this.setAnim(0, true);
                                                    break typeSwitch;
                                                }
                                                if (this.facesNear(player, reach, 64)) {
                                                    break;
                                                }
                                                if (this.overlapsBounds(player, 40, 64)) {
                                                    this.setAnim(0, true);
                                                    this.setFacing(!this.flags[0]);
                                                    break typeSwitch;
                                                }
                                            }
                                            if (!this.tickWait() && !this.isStuckBlocked()) {
                                                break;
                                            }
                                            this.setAnim(0, true);
                                            this.setFacing(!this.flags[0]);
                                            break typeSwitch;
                                        case 17: {
                                            // Chain 17, 32, 33, 36, then recovery 18 with a rest.
                                            this.hitPlayer();
                                            if (this.isAnimDone()) {
                                                this.setAnim(32, true);
                                                break typeSwitch;
                                            }
                                            break;
                                        }
                                        case 18:
                                            if (this.isAnimDone()) {
                                                this.setAnim(0, true);
                                                break typeSwitch;
                                            }
                                            break;
                                        case 24:
                                        case 25:
                                        case 36: {
                                            this.hitPlayer();
                                            if (this.isAnimDone()) {
                                                this.setAnim(18, true);
                                                this.subCounter = 1;
                                                break typeSwitch;
                                            }
                                            break;
                                        }
                                        case 32: {
                                            this.hitPlayer();
                                            if (this.isAnimDone()) {
                                                this.setAnim(33, true);
                                                break typeSwitch;
                                            }
                                            break;
                                        }
                                        case 33: {
                                            this.hitPlayer();
                                            if (this.isAnimDone()) {
                                                this.setAnim(36, true);
                                                break typeSwitch;
                                            }
                                            break;
                                        }
                                        case 34:
                                            this.updateCharge();
                                            break typeSwitch;
                                        case 35: {
                                            this.hitPlayer();
                                            if (this.isAnimDone()) {
                                                this.setAnim(18, true);
                                                Globals.bossActive = true;
                                            }
                                            break;
                                        }
                                        case 37:
                                            if (this.isAnimDone()) {
                                                this.setAnim(0, true);
                                                break typeSwitch;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                return;
                            }
                            case 8:
                                // The actionId 8 pattern lives in updateAttackSweep.
                                this.updateAttackSweep();
                                return;
                            case 9: {
                                // Same as the previous pattern, except that the vertical checks
                                // use 0, so the player must be at exactly the same fixed-point Y
                                // to be attacked, turned to or followed.
                                final Actor player = Globals.actorsBuffer[Globals.playerIndex];
                                final int reach = this.flags[0] ? (this.posX >> 8) - Globals.cameraX : Globals.cameraX + 240 - (this.posX >> 8);
                                this.counterChance = this.param / 5;
                                if (!this.hasAttacked && (this.animId == 0 || this.animId == 1) && this.hp < GameData.getEnemyMaxHp(this.param, this.isBoss) / 2) {
                                    this.setAnim(36, true);
                                    this.hasAttacked = true;
                                    return;
                                }
                                if (!this.handleCombat()) {
                                    if (this.subCounter == 1) {
                                        if (this.tickTimer(1000)) {
                                            this.subCounter = 0;
                                        }
                                        return;
                                    }
                                    switch (this.animId) {
                                        case 0:
                                            if (Globals.bossActive) {
                                                this.collideVertical(1, true);
                                                this.snapToSlope(true);
                                                if (!this.hasTarget()) {
                                                    this.setAnim(15, true);
                                                    this.turnedAround = true;
                                                    this.velX = 0;
                                                    return;
                                                }
                                                if (this.isAnimDone()) {
                                                    if (this.isNearY(0, Globals.playerIndex)) {
                                                        if (this.isPlayerInRange(80, 0) && this.subCounter == 0) {
                                                            switch (RandomUtil.nextAbsInt(this.hasAttacked ? 5 : 10)) {
                                                                case 0:
                                                                case 1:
                                                                case 2:
                                                                    this.setAnim(17, true);
                                                                    return;
                                                                case 3:
                                                                    this.setAnim(24, true);
                                                                    return;
                                                                case 4:
                                                                    this.setAnim(25, true);
                                                                    return;
                                                                default:
                                                                    this.setAnim(18, true);
                                                                    return;
                                                            }
                                                        }
                                                        if (this.overlapsBounds(player, 0, 0)) {
                                                            this.setFacing(!this.flags[0]);
                                                        }
                                                    }
                                                    if (RandomUtil.rollPercent(this.hasAttacked ? 80 : 60)) {
                                                        this.resetWait();
                                                        this.setAnim(1, true);
                                                        return;
                                                    }
                                                    this.setAnim(18, true);
                                                    return;
                                                }
                                            }
                                            break;
                                        case 1:
                                            if (this.isNearY(0, Globals.playerIndex)) {
                                                if (this.isPlayerInRange(80, 0)) {
                                                    this.setAnim(0, true);
                                                    return;
                                                }
                                                if (this.facesNear(player, reach, 0)) {
                                                    break;
                                                }
                                                if (this.overlapsBounds(player, 0, 0)) {
                                                    this.setAnim(0, true);
                                                    this.setFacing(!this.flags[0]);
                                                    return;
                                                }
                                            }
                                            if (!this.tickWait() && !this.isStuckBlocked()) {
                                                break;
                                            }
                                            this.setAnim(0, true);
                                            this.setFacing(!this.flags[0]);
                                            return;
                                        case 17: {
                                            this.hitPlayer();
                                            if (this.isAnimDone()) {
                                                this.setAnim(32, true);
                                                return;
                                            }
                                            break;
                                        }
                                        case 18:
                                            if (this.isAnimDone()) {
                                                this.setAnim(0, true);
                                                return;
                                            }
                                            break;
                                        case 24:
                                        case 25:
                                        case 33: {
                                            this.hitPlayer();
                                            if (this.isAnimDone()) {
                                                this.setAnim(18, true);
                                                this.subCounter = 1;
                                                return;
                                            }
                                            break;
                                        }
                                        case 32: {
                                            this.hitPlayer();
                                            if (this.isAnimDone()) {
                                                this.setAnim(33, true);
                                                return;
                                            }
                                            break;
                                        }
                                        case 34:
                                            this.updateCharge();
                                            return;
                                        case 35: {
                                            this.hitPlayer();
                                            if (this.isAnimDone()) {
                                                this.setAnim(18, true);
                                                Globals.bossActive = true;
                                            }
                                            break;
                                        }
                                        case 36:
                                            if (this.isAnimDone()) {
                                                this.setAnim(0, true);
                                                return;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 5: {
                        // Trigger zone: once the player is within param pixels horizontally and
                        // param2 vertically, it removes itself, records event extra[1] for the
                        // current map when extra[1] is not negative, and calls passGate with
                        // extra[0].
                        if (!Globals.scriptRunning && GameData.getHp(0) > 0) {
                            final int rangeX = this.param;
                            final int rangeY = this.param2;
                            if (this.isNearX(rangeX, Globals.playerIndex) && this.isNearY(rangeY, Globals.playerIndex)) {
                                this.flags[3] = false;
                                if (this.extra[1] >= 0) {
                                    GameData.setEventState(Globals.mapId, this.extra[1]);
                                }
                                ScriptRunner.passGate(this.extra[0], 0);
                            }
                            return;
                        }
                        break;
                    }
                    case 6:
                    case 7: {
                        // Gates stay idle while a script runs, while the player is dead, or while
                        // the sprite is actionId 40 in anim 1.
                        if (!Globals.scriptRunning && GameData.getHp(0) > 0 && (this.actionId != 40 || this.animId != 1)) {
                            final Actor player = Globals.actorsBuffer[Globals.playerIndex];
                            // With a negative extra[0], the gate shows a message built from text
                            // 128 and the last item's name. Type 6 shows it on contact and type 7
                            // on confirm, and subCounter 1 stops it repeating until the player
                            // steps off.
                            if (this.extra[0] < 0) {
                                if (!this.touches(player, 0)) {
                                    if (this.subCounter == 1) {
                                        this.subCounter = 0;
                                    }
                                    break;
                                }
                                if (this.subCounter != 0) {
                                    break;
                                }
                                // tryConfirm runs before the type test for both gate types.
                                if (GameScreen.tryConfirm(true) || !this.isType7) {
                                    GameScreen.menu.showMessage(new StringBuffer(String.valueOf(StringTable.texts[128])).append(GameData.getItemName(GameData.lastItem)).toString());
                                }
                                this.subCounter = 1;
                            } else {
                                // Type 7 gates open popup 5 while touched and close it when the
                                // player leaves, unless the menu has a pending target.
                                if (this.isType7 && GameScreen.menu.pendingTarget == -1) {
                                    if (this.touches(player, 0)) {
                                        if (this.subCounter == 0) {
                                            GameScreen.menu.openPopup(5, -1);
                                            this.subCounter = 1;
                                        }
                                    } else if (this.subCounter == 1) {
                                        GameScreen.menu.openPopup(-1, -1);
                                        this.subCounter = 0;
                                    }
                                }
                                if (this.touches(player, 0)) {
                                    // Type 6 contact passes the gate at once. Type 7 needs a
                                    // confirm, which shows page 1 and makes the gate act as type 6
                                    // on the next touch.
                                    if (!this.isType7) {
                                        // remember where the player entered before passing through the gate
                                        if (Globals.mapId == GameData.homeMap) {
                                            GameData.savedParam = this.param;
                                        }
                                        GameData.savedAnim = player.animId;
                                        GameData.savedCanMoveH = player.canMoveH;
                                        // A gate with extra[0] and param2 both 0 sends the player
                                        // back to the stored map, position and direction, and
                                        // writes that map into extra[0] for later touches.
                                        if (this.extra[0] == 0 && this.param2 == 0) {
                                            GameData.savedX = GameData.playerX;
                                            GameData.savedY = GameData.playerY;
                                            GameData.savedAnim = GameData.playerDir;
                                            this.extra[0] = GameData.playerMap;
                                        }
                                        ScriptRunner.passGate(this.extra[0], this.param2);
                                        break;
                                    }
                                    if (GameScreen.tryConfirm(true)) {
                                        GameScreen.menu.showPage(1);
                                        this.isType7 = false;
                                    }
                                }
                            }
                            return;
                        }
                        break;
                    }
                    case 8:
                        this.updateChest();
                        return;
                    case 10: {
                        if (!Globals.scriptRunning && GameData.getHp(0) > 0) {
                            // In anim 0, once the player is not touching it, it plays anim 1 and
                            // sets the actor in slot extra[0] to animation extra[1].
                            switch (this.animId) {
                                case 0:
                                    if (!this.touches(Globals.actorsBuffer[Globals.playerIndex], 0)) {
                                        this.setAnim(1, true);
                                        Globals.actorsBuffer[this.extra[0]].setAnim(this.extra[1], true);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        break;
                    }
                    case 11: {
                        final Actor player = Globals.actorsBuffer[Globals.playerIndex];
                        // Ranged enemy built like type 3: anim 2 when the player is within 64 by
                        // 32 pixels, a shot (anim 17) within 128 by 32, and walks also stop at
                        // ledges.
                        if (!this.handleCombat()) {
                            switch (this.animId) {
                                case 0:
                                    if (Globals.bossActive) {
                                        this.collideVertical(1, true);
                                        this.snapToSlope(true);
                                        if (!this.hasTarget()) {
                                            this.setAnim(15, true);
                                            this.turnedAround = true;
                                            this.velX = 0;
                                            break typeSwitch;
                                        }
                                        if (this.isAnimDone()) {
                                            if (this.isNearY(64, Globals.playerIndex)) {
                                                if (this.subCounter > 0) {
                                                    // Rest after a shot: tickTimer(600) fires on the 9th
                                                    // call, because the count must exceed 600 / 70 = 8.
                                                    if (this.tickTimer(600)) {
                                                        this.subCounter = 0;
                                                        break typeSwitch;
                                                    }
                                                    break;
                                                }
                                                if (this.isPlayerInRange(64, 32)) {
                                                    this.setAnim(2, true);
                                                    break typeSwitch;
                                                }
                                                if (this.isPlayerInRange(128, 32)) {
                                                    this.setAnim(17, true);
                                                    break typeSwitch;
                                                }
                                                if (this.isNearX(128, Globals.playerIndex) && this.faces(player)) {
                                                    if (this.posY > player.posY) {
                                                        this.setAnim(14, true);
                                                        break typeSwitch;
                                                    }
                                                    if (this.isHeadingDown()) {
                                                        this.setAnim(15, true);
                                                        this.stun = 4;
                                                        break typeSwitch;
                                                    }
                                                    break;
                                                }
                                                if (this.overlapsBounds(player, 96, 64)) {
                                                    this.setFacing(!this.flags[0]);
                                                }
                                            }
                                            this.resetWait();
                                            this.setAnim(1, true);
                                            break typeSwitch;
                                        }
                                    }
                                    break;
                                case 1:
                                    if (this.isNearY(64, Globals.playerIndex)) {
                                        if (this.isPlayerInRange(128, 32)) {
                                            this.setAnim(0, true);
                                            break typeSwitch;
                                        }
                                        if (this.isNearX(128, Globals.playerIndex) && this.faces(player)) {
                                            if (this.posY > player.posY) {
                                                this.setAnim(14, true);
                                                break typeSwitch;
                                            }
                                            if (this.isHeadingDown()) {
                                                this.setAnim(15, true);
                                                this.stun = 4;
                                                break typeSwitch;
                                            }
                                            break;
                                        }
                                        if (this.facesNear(player, 240, 64)) {
                                            break;
                                        }
                                        if (this.overlapsBounds(player, 96, 64)) {
                                            this.setAnim(0, true);
                                            this.setFacing(!this.flags[0]);
                                            break typeSwitch;
                                        }
                                    }
                                    if (!this.tickWait() && !this.isStuckBlocked() && !this.isLedgeAhead()) {
                                        break;
                                    }
                                    this.setAnim(0, true);
                                    this.setFacing(!this.flags[0]);
                                    break typeSwitch;
                                case 17:
                                    if (this.isAnimDone()) {
                                        // When the shot animation ends, a child of the same sprite
                                        // set in anim 32 is launched as the projectile.
                                        this.spawnChild(this.actionId, 32, this.flags[0], 0, 0, this.spawnLevel + 1);
                                        this.setAnim(33, true);
                                        break typeSwitch;
                                    }
                                    break;
                                case 18:
                                    if (this.isAnimDone()) {
                                        if (RandomUtil.nextAbsInt(2) == 0) {
                                            this.setAnim(0, true);
                                            this.subCounter = 1;
                                            break typeSwitch;
                                        }
                                        this.setAnim(2, true);
                                        break typeSwitch;
                                    }
                                    break;
                                case 32:
                                    // the projectile lives while it is on screen and not stopped by a wall
                                    if (!this.hitPlayer()) {
                                        // The on-screen test uses the 240 by 320 pixel area from
                                        // the camera corner and counts a box touching an edge as
                                        // on screen.
                                        if ((this.posX >> 8) + this.bounds[2] >= Globals.cameraX
                                                && (this.posX >> 8) + this.bounds[0] <= Globals.cameraX + 240
                                                && (this.posY >> 8) + this.bounds[3] >= Globals.cameraY
                                                && (this.posY >> 8) + this.bounds[1] <= Globals.cameraY + 320) {
                                            // Horizontal block: a side contact with tile type 2 or
                                            // 3 in the direction of travel, or a type 0 wall
                                            // ahead.
                                            final boolean blockedX = this.velX != 0
                                                    && (this.wallLeft == 2 && this.velX < 0 || this.wallRight == 2 && this.velX > 0
                                                    || this.wallLeft == 3 && this.velX < 0 || this.wallRight == 3 && this.velX > 0
                                                    || this.isWallAhead(this.velX < 0));
                                            if (!blockedX) {
                                                boolean blockedY;
                                                // Vertical block: moving up into type 2 or 3 above,
                                                // moving down onto type 2 or 3 below, or type 0 on
                                                // the side it moves toward.
                                                if (this.velY == 0) {
                                                    blockedY = false;
                                                } else if ((this.wallVal != 2 || this.velY >= 0) && (this.surfaceVal != 2 || this.velY <= 0)
                                                        && (this.wallVal != 3 || this.velY >= 0) && (this.surfaceVal != 3 || this.velY <= 0)) {
                                                    final boolean upward = this.velY < 0;
                                                    blockedY = this.wallVal == 0 && upward || this.surfaceVal == 0 && !upward;
                                                } else {
                                                    blockedY = true;
                                                }
                                                if (!blockedY) {
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    this.flags[3] = false;
                                    break typeSwitch;
                                case 33:
                                    if (this.isAnimDone()) {
                                        this.setAnim(18, true);
                                        break typeSwitch;
                                    }
                                    break;
                                case 35:
                                    if (this.isAnimDone()) {
                                        this.setAnim(18, true);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        return;
                    }
                    case 12: {
                        // Hazards of types 12 to 15 act only within 240 by 320 pixels of the
                        // player: frames flagged isWater push the player aside, and a received hit
                        // ends the tick.
                        if (!Globals.scriptRunning && GameData.getHp(0) > 0) {
                            if (this.isNearPlayer()) {
                                if (this.sprite.isWater(this.animId)) {
                                    this.pushPlayer();
                                }
                                // receiveHit returns true for every type that passes its checks,
                                // including 12 to 14, which take no damage, so a struck hazard
                                // skips its animation step that tick.
                                if (this.receiveHit()) {
                                    return;
                                }
                            }
                            switch (this.animId) {
                                case 0: {
                                    // Anim 0 damages on contact on each frame's first tick.
                                    this.hitPlayer();
                                    break;
                                }
                                default:
                                    break;
                            }
                            return;
                        }
                        break;
                    }
                    case 13: {
                        if (!Globals.scriptRunning && GameData.getHp(0) > 0) {
                            if (this.isNearPlayer()) {
                                if (this.sprite.isWater(this.animId)) {
                                    this.pushPlayer();
                                }
                                if (this.receiveHit()) {
                                    return;
                                }
                            }
                            switch (this.animId) {
                                case 0:
                                    // Set off by the player's body touching it: anim 1 damages,
                                    // and anim 2 returns to 0.
                                    if (Globals.actorsBuffer[Globals.playerIndex].touches(this, 0)) {
                                        this.setAnim(1, true);
                                        break typeSwitch;
                                    }
                                    break;
                                case 1: {
                                    this.hitPlayer();
                                    if (this.isAnimDone()) {
                                        this.setAnim(2, true);
                                        break typeSwitch;
                                    }
                                    break;
                                }
                                case 2:
                                    if (this.isAnimDone()) {
                                        this.setAnim(0, true);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        break;
                    }
                    case 14: {
                        if (!Globals.scriptRunning && GameData.getHp(0) > 0) {
                            if (this.isNearPlayer()) {
                                if (this.sprite.isWater(this.animId)) {
                                    this.pushPlayer();
                                }
                                if (this.receiveHit()) {
                                    return;
                                }
                            }
                            switch (this.animId) {
                                case 0:
                                    // One-shot trap: touching starts anim 1 and then anim 5; anim
                                    // 2 damages and leads to 3, after which the actor is removed.
                                    if (Globals.actorsBuffer[Globals.playerIndex].touches(this, 0)) {
                                        this.setAnim(1, true);
                                        break typeSwitch;
                                    }
                                    break;
                                case 1:
                                    if (this.isAnimDone()) {
                                        this.setAnim(5, true);
                                        break typeSwitch;
                                    }
                                    break;
                                case 2: {
                                    this.hitPlayer();
                                    if (this.isAnimDone()) {
                                        this.setAnim(3, true);
                                        break typeSwitch;
                                    }
                                    break;
                                }
                                case 3:
                                    if (this.isAnimDone()) {
                                        this.flags[3] = false;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        break;
                    }
                    case 15: {
                        if (!Globals.scriptRunning && GameData.getHp(0) > 0) {
                            if (this.isNearPlayer()) {
                                if (this.sprite.isWater(this.animId)) {
                                    this.pushPlayer();
                                }
                                if (this.receiveHit()) {
                                    return;
                                }
                            }
                            switch (this.animId) {
                                // Anim 1 leads to 2 and anim 3 back to 0; anim 4, set by
                                // receiveHit when hp runs out, removes the actor.
                                case 1:
                                    if (this.isAnimDone()) {
                                        this.setAnim(2, true);
                                        break typeSwitch;
                                    }
                                    break;
                                case 3:
                                    if (this.isAnimDone()) {
                                        this.setAnim(0, true);
                                        break typeSwitch;
                                    }
                                    break;
                                case 4:
                                    if (this.isAnimDone()) {
                                        this.flags[3] = false;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        break;
                    }
                    case 16: {
                        if (!Globals.scriptRunning && GameData.getHp(0) > 0) {
                            final int rangeX = this.param;
                            final int rangeY = this.param2;
                            if (this.isNearX(rangeX, Globals.playerIndex) && this.isNearY(rangeY, Globals.playerIndex)) {
                                // Story trigger: when the player enters the param by param2 pixel
                                // area, it queues script extra[0], records the collection under
                                // birthTick and removes itself.
                                GameScreen.scriptRunner.setPending(this.extra[0]);
                                GameData.markCollected(this.birthTick);
                                this.flags[3] = false;
                            }
                            return;
                        }
                        break;
                    }
                    case 17:
                        this.updateSummon();
                        return;
                    case 18:
                        this.updateArena();
                        return;
                    case 19: {
                        if (!Globals.scriptRunning && GameData.getHp(0) > 0) {
                            final int rangeX = this.param;
                            final int rangeY = this.param2;
                            if (this.isNearX(rangeX, Globals.playerIndex) && this.isNearY(rangeY, Globals.playerIndex)) {
                                this.flags[3] = false;
                                // Like type 5, but with the map given explicitly in extra[0] and
                                // no gate.
                                GameData.setEventState(this.extra[0], this.extra[1]);
                            }
                            return;
                        }
                        break;
                    }
                    case 20: {
                        final Actor player = Globals.actorsBuffer[Globals.playerIndex];
                        // Stationary enemy: acts only near the player and while no script runs,
                        // and a received hit ends its tick.
                        if (!Globals.scriptRunning && this.isNearPlayer()) {
                            if (this.sprite.isWater(this.animId)) {
                                this.pushPlayer();
                            }
                            if (!this.receiveHit()) {
                                switch (this.animId) {
                                    case 0:
                                        // It attacks in anim 1 when the player is in reach, turns
                                        // when the player is behind, and rests after each attack
                                        // until tickTimer(1000) fires.
                                        if (this.isAnimDone() && this.isNearY(64, Globals.playerIndex)) {
                                            if (this.subCounter > 0) {
                                                if (this.tickTimer(1000)) {
                                                    this.subCounter = 0;
                                                    break typeSwitch;
                                                }
                                                break;
                                            }
                                            if (this.isPlayerInRange(80, 32)) {
                                                this.setAnim(1, true);
                                                break typeSwitch;
                                            }
                                            if (this.overlapsBounds(player, 40, 64)) {
                                                this.setFacing(!this.flags[0]);
                                                break typeSwitch;
                                            }
                                        }
                                        break;
                                    case 1: {
                                        this.hitPlayer();
                                        if (this.isAnimDone()) {
                                            this.setAnim(0, true);
                                            this.subCounter = 1;
                                            break typeSwitch;
                                        }
                                        break;
                                    }
                                    case 2:
                                        if (this.isAnimDone()) {
                                            // Anim 2 is its death animation, set by receiveHit.
                                            this.dropItem();
                                            break typeSwitch;
                                        }
                                        break;
                                    case 3:
                                        if (this.isAnimDone()) {
                                            this.setAnim(0, true);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        return;
                    }
                    case 21:
                        this.updateSpawns();
                        return;
                    case 22: {
                        if (!Globals.scriptRunning && GameData.getHp(0) > 0) {
                            final Actor player = Globals.actorsBuffer[Globals.playerIndex];
                            // Save point. Phase 0 is active while touched; stepping off restores
                            // marker 11 and moves to phase 1, which waits for the next touch.
                            switch (this.phase) {
                                case 0:
                                    if (!this.touches(player, 0)) {
                                        this.script.setSelected(11);
                                        this.phase = 1;
                                        GameScreen.menu.openPopup(-1, this.spawnIndex);
                                        this.subState = 0;
                                        break typeSwitch;
                                    }
                                    // Setting the player's cooldown to 2 every tick keeps
                                    // hitPlayer from damaging them, since updateActions lowers it
                                    // by only one per tick.
                                    player.cooldown = 2;
                                    // The prompt appears only once the player stands on ground.
                                    if (player.hasTarget()) {
                                        if (this.subState == 0 && !GameScreen.menu.showCursor) {
                                            this.script.setSelected(-1);
                                            GameScreen.menu.openPopup(5, this.spawnIndex);
                                            this.subState = 1;
                                        }
                                        if (this.subState == 1 && GameScreen.tryConfirm(true)) {
                                            cMIDlet.gameScreen.openSaveSlots(false);
                                            GameScreen.resetTimers(0);
                                        }
                                        break typeSwitch;
                                    }
                                    break;
                                case 1:
                                    if (this.touches(player, 0)) {
                                        this.phase = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        break;
                    }
                    case 23:
                        this.updateSpawnWave();
                        return;
                    default:
                        break;
                }
                return;
        }
    }

    /**
     * Button struggle run by both sides in anim 34, starting from chargeCount 5. When the player
     * has flags[0] set, confirm presses raise the count, each tickTimer(1000) cycle lowers it and
     * any other key drops it to 0; otherwise the roles swap. Either way, confirms push toward the
     * end where the player gets anim 35 and bossActive is set, so from 5 the player needs five
     * more confirms than timer cycles. At the other end this actor gets anim 35 and the player
     * anim 4.
     */
    private void updateCharge() {
        final Actor player = Globals.actorsBuffer[Globals.playerIndex];
        if (player.flags[0]) {
            if (this.tickTimer(1000)) {
                --this.chargeCount;
            }
            if (GameScreen.tryConfirm(true)) {
                ++this.chargeCount;
            } else if (GameScreen.tryAny(true)) {
                this.chargeCount = 0;
            }
            if (this.chargeCount <= 0) {
                this.setAnim(35, true);
                player.setAnim(4, true);
                // tickTimer(0) clears the shared timer for whatever branch runs next.
                this.tickTimer(0);
            } else if (this.chargeCount >= 10) {
                player.setAnim(35, true);
                this.setAnim(4, true);
                Globals.bossActive = true;
                this.tickTimer(0);
            }
        } else {
            if (this.tickTimer(1000)) {
                ++this.chargeCount;
            }
            if (GameScreen.tryConfirm(true)) {
                --this.chargeCount;
            } else if (GameScreen.tryAny(true)) {
                this.chargeCount = 10;
            }
            if (this.chargeCount >= 10) {
                this.setAnim(35, true);
                player.setAnim(4, true);
                this.tickTimer(0);
            } else if (this.chargeCount <= 0) {
                player.setAnim(35, true);
                this.setAnim(4, true);
                Globals.bossActive = true;
                this.tickTimer(0);
            }
        }
        // The count is drawn at the actor's top edge, in screen coordinates.
        GameScreen.menu.drawCount(this.chargeCount, (this.posX >> 8) - Globals.cameraX, (this.posY >> 8) + this.getBounds(false)[1] - Globals.cameraY);
    }

    /**
     * Fight pattern for type 4 actors with actionId 8, shaped like the actionId 7 and 9 branches
     * of runState: a second stage at half hp (anim 38), rest periods, attack choice by roll, and
     * the chain 17, 32, 33, 36, 37 back to recovery 18.
     */
    private void updateAttackSweep() {
        final Actor player = Globals.actorsBuffer[Globals.playerIndex];
        final int reach = this.flags[0] ? (this.posX >> 8) - Globals.cameraX : Globals.cameraX + 240 - (this.posX >> 8);
        this.counterChance = this.param / 5;
        if (!this.hasAttacked && (this.animId == 0 || this.animId == 1) && this.hp < GameData.getEnemyMaxHp(this.param, this.isBoss) / 2) {
            this.setAnim(38, true);
            this.hasAttacked = true;
            return;
        }
        if (this.handleCombat()) {
            return;
        }
        if (this.subCounter == 1) {
            if (this.tickTimer(1000)) {
                this.subCounter = 0;
            }
            return;
        }
        switch (this.animId) {
            case 0:
                if (Globals.bossActive) {
                    this.collideVertical(1, true);
                    this.snapToSlope(true);
                    if (!this.hasTarget()) {
                        this.setAnim(15, true);
                        this.turnedAround = true;
                        this.velX = 0;
                        return;
                    }
                    if (this.animDone) {
                        if (this.isNearY(64, Globals.playerIndex)) {
                            // Reach is 100 by 32 pixels; results 0 to 2 give anim 17, 3 gives anim
                            // 24, 4 gives anim 25, and any other result gives anim 18.
                            if (this.isPlayerInRange(100, 32) && this.subCounter == 0) {
                                switch (RandomUtil.nextAbsInt(this.hasAttacked ? 5 : 10)) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        this.setAnim(17, true);
                                        return;
                                    case 3:
                                        this.setAnim(24, true);
                                        return;
                                    case 4:
                                        this.setAnim(25, true);
                                        return;
                                    default:
                                        this.setAnim(18, true);
                                        return;
                                }
                            }
                            if (this.overlapsBounds(player, 50, 64)) {
                                this.setFacing(!this.flags[0]);
                            }
                        }
                        if (RandomUtil.rollPercent(this.hasAttacked ? 80 : 60)) {
                            this.resetWait();
                            this.setAnim(1, true);
                            return;
                        }
                        // An idle that does not start a walk goes straight into anim 24.
                        this.setAnim(24, true);
                        return;
                    }
                }
                break;
            case 1:
                if (this.isNearY(64, Globals.playerIndex)) {
                    if (this.isPlayerInRange(100, 32)) {
                        this.setAnim(0, true);
                        return;
                    }
                    if (this.facesNear(player, reach, 64)) {
                        break;
                    }
                    if (this.overlapsBounds(player, 50, 64)) {
                        this.setAnim(0, true);
                        this.setFacing(!this.flags[0]);
                        return;
                    }
                }
                if (!this.tickWait() && !this.isStuckBlocked()) {
                    break;
                }
                this.setAnim(0, true);
                this.setFacing(!this.flags[0]);
                return;
            case 17: {
                this.hitPlayer();
                if (this.animDone) {
                    this.setAnim(32, true);
                    return;
                }
                break;
            }
            case 18: {
                if (this.animDone) {
                    this.setAnim(0, true);
                    return;
                }
                break;
            }
            case 24:
            case 25:
            case 37: {
                this.hitPlayer();
                if (this.animDone) {
                    this.setAnim(18, true);
                    this.subCounter = 1;
                    return;
                }
                break;
            }
            case 32:
            case 36: {
                this.hitPlayer();
                if (this.animDone) {
                    // Anims 32 and 36 each advance to the next animation, 33 and 37.
                    this.setAnim(this.animId + 1, true);
                    return;
                }
                break;
            }
            case 33: {
                this.hitPlayer();
                if (this.animDone) {
                    this.setAnim(36, true);
                    return;
                }
                break;
            }
            case 34:
                this.updateCharge();
                return;
            case 35: {
                this.hitPlayer();
                if (this.animDone) {
                    this.setAnim(18, true);
                    Globals.bossActive = true;
                }
                break;
            }
            case 38: {
                if (this.animDone) {
                    this.setAnim(0, true);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the tile column at the leading box edge (one pixel further out when probe is set)
     * from the bottom row up, stopping at the first type 0 tile and snapping the box flush against
     * it; then it checks blocking actors. It records the type met, or 11 for an actor, in wallLeft
     * or wallRight, and returns true when blocked. Direction 0 snaps like -1 when flags[0] is set
     * and does not snap otherwise.
     */
    final boolean collideHorizontal(final int direction, final boolean probe) {
        if (!this.canMoveH) {
            return false;
        }
        int edgeX = this.posX >> 8;
        if (direction < 0) {
            edgeX += this.bounds[0];
            if (probe) {
                edgeX--;
            }
        } else if (direction > 0) {
            edgeX += this.bounds[2];
            if (probe) {
                edgeX++;
            }
        }
        int col;
        // Integer division truncates toward zero, so negative edges are sent to column -1
        // explicitly instead of landing in column 0.
        if (edgeX < 0) {
            col = -1;
        } else {
            col = edgeX / TileMap.getTileWidth();
        }
        // Rows run from one pixel below the box top to the row of its bottom edge.
        final int topRow = ((this.posY >> 8) + this.bounds[1] + 1) / TileMap.getTileHeight();
        final int bottomRow = ((this.posY >> 8) + this.bounds[3]) / TileMap.getTileHeight();
        // In probe mode the result is recorded even when nothing solid is found, so the wall byte
        // then holds the type of the last tile examined.
        boolean hit = probe;
        byte tile = 0;
        int row = bottomRow;
        while (row >= topRow) {
            if ((tile = TileMap.getTileType(col, row)) != 0) {
                row--;
                continue;
            }
            if (direction != -1 && (direction != 0 || !this.flags[0])) {
                if (direction == 1) {
                    // The right edge goes one pixel left of the tile's left side; the whole pixel
                    // value is shifted, since << binds more loosely than -.
                    this.posX = col * TileMap.getTileWidth() - 1 - this.bounds[2] << 8;
                }
            } else {
                // The left edge goes on the first pixel after the tile.
                this.posX = (col + 1) * TileMap.getTileWidth() - this.bounds[0] << 8;
            }
            hit = true;
            break;
        }
        // solid actors block like walls
        int index = GameScreen.scriptRunner.subStart;
        while (index < GameScreen.scriptRunner.subEnd) {
            final Actor other;
            // Only live, blocking actors in scriptRunner's subStart to subEnd range count, the
            // actor itself is skipped by spawnIndex, and probe widens the X test by one pixel.
            if ((other = Globals.actorsBuffer[index]) == null || !other.flags[3] || other.spawnIndex == this.spawnIndex || !other.blocks
                    || !this.overlapsDir(other.posX, other.posY, other.getBounds(false), probe ? 1 : 0, 0, direction == -1 ? 0 : 1)) {
                index++;
                continue;
            }
            if (direction == -1) {
                if (this.posX > other.posX) {
                    // The box is placed one pixel past the other's right edge, but only when this
                    // actor is to the other's right.
                    this.posX = other.posX + (other.getBounds(false)[2] - this.bounds[0] + 1 << 8);
                }
            } else if (direction == 1 && this.posX < other.posX) {
                this.posX = other.posX + (other.getBounds(false)[0] - this.bounds[2] - 1 << 8);
            }
            tile = 11;
            hit = true;
            break;
        }
        if (hit) {
            if (direction == -1) {
                this.wallLeft = tile;
            } else if (direction == 1) {
                this.wallRight = tile;
            }
        }
        // Blocked means tile type 0 or an actor (11); an empty row range leaves tile at 0 and also
        // reads as blocked.
        if (tile != 0 && tile != 11) {
            return false;
        }
        return true;
    }

    /**
     * Vertical counterpart of collideHorizontal, across the columns under the box. Moving up, only
     * type 0 stops; moving down, type 0 stops, and so does type 1 when canMoveV is true. It is
     * disabled by canMoveH and while stunned, and records the type in wallVal or surfaceVal.
     */
    final boolean collideVertical(final int direction, final boolean probe) {
        if (!this.canMoveH) {
            return false;
        }
        if (this.stun > 0) {
            return false;
        }
        final int leftCol = ((this.posX >> 8) + this.bounds[0]) / TileMap.getTileWidth();
        final int rightCol = ((this.posX >> 8) + this.bounds[2]) / TileMap.getTileWidth();
        int edgeY = this.posY >> 8;
        if (direction < 0) {
            edgeY += this.bounds[1];
            if (probe) {
                edgeY--;
            }
        } else if (direction > 0) {
            edgeY += this.bounds[3];
            if (probe) {
                edgeY++;
            }
        }
        int row = edgeY / TileMap.getTileHeight();
        // Edges 1 to 15 pixels above the map top would truncate to row 0, so they are sent to row
        // -1.
        if (edgeY < 0 && edgeY > -16) {
            row = -1;
        }
        boolean hit = probe;
        byte tile = 0;
        int col = leftCol;
        while (col <= rightCol) {
            tile = TileMap.getTileType(col, row);
            if (direction < 0 && tile != 0 || direction > 0 && (!this.canMoveV ? tile != 0 : tile != 0 && tile != 1)) {
                col++;
                continue;
            }
            if (direction == -1) {
                // Moving up, the top edge goes on the first pixel below the tile; moving down, the
                // bottom edge goes one pixel above it.
                this.posY = (row + 1) * TileMap.getTileHeight() - this.bounds[1] << 8;
            } else if (direction == 1) {
                this.posY = row * TileMap.getTileHeight() - 1 - this.bounds[3] << 8;
            }
            hit = true;
            break;
        }
        int index = GameScreen.scriptRunner.subStart;
        while (index < GameScreen.scriptRunner.subEnd) {
            final Actor other;
            // probe widens the Y test by one pixel, and side 2 or 3 picks the extra edge test for
            // up or down.
            if ((other = Globals.actorsBuffer[index]) == null || !other.flags[3] || other.spawnIndex == this.spawnIndex || !other.blocks
                    || !this.overlapsDir(other.posX, other.posY, other.getBounds(false), 0, probe ? 1 : 0, direction == -1 ? 2 : 3)) {
                index++;
                continue;
            }
            if (direction == -1) {
                if (this.posY > other.posY) {
                    this.posY = other.posY + (other.getBounds(false)[3] - this.bounds[1] + 1 << 8);
                }
            } else if (this.posY < other.posY) {
                this.posY = other.posY + (other.getBounds(false)[1] - this.bounds[3] - 1 << 8);
            }
            tile = 11;
            hit = true;
            break;
        }
        if (hit) {
            if (direction < 0) {
                this.wallVal = tile;
            } else if (direction > 0) {
                this.surfaceVal = tile;
            }
        }
        // Up is blocked by type 0 or an actor; down also counts type 1 as ground.
        if (direction < 0) {
            if (tile != 0 && tile != 11) {
                return false;
            }
            return true;
        }
        if (tile != 0 && tile != 11 && tile != 1) {
            return false;
        }
        return true;
    }

    /**
     * Puts the feet on a sloped tile under the box and returns true when it did. Unmirrored slopes
     * are measured at the box's right edge and mirrored ones at its left edge. Steep types change
     * one pixel of height per pixel of width, gentle types half a pixel, and for unmirrored tiles
     * types 3 and 5 sit half a tile higher than 2 and 4. Neighbouring rows and columns are also
     * tried, so the actor follows a slope across tile boundaries.
     */
    final boolean snapToSlope(final boolean force) {
        if (!this.canMoveH) {
            return false;
        }
        // Without force, an actor with no velocity and no frame movement is left where it is.
        if (!force && this.velX == 0 && this.velY == 0 && this.sprite.getMoveSpeed(this.animId, this.frameIndex) == 0) {
            return false;
        }
        if (this.stun > 0) {
            return false;
        }
        // Rising actors never snap, so a jump leaves the slope.
        if (this.velY < 0) {
            return false;
        }
        // steep slopes: one tile height per tile width
        final int rightCol = ((this.posX >> 8) + this.bounds[2]) / TileMap.getTileWidth();
        // With 16-pixel tiles, a right edge at pixel 37 gives column 2 and offset 37 % 16 + 1 = 6;
        // on an unmirrored steep tile in row 5 the feet go to 6 * 16 - 1 - 6 = 89.
        final int rightOffset = ((this.posX >> 8) + this.bounds[2]) % TileMap.getTileWidth() + 1;
        final int leftCol = ((this.posX >> 8) + this.bounds[0]) / TileMap.getTileWidth();
        final int leftOffset = ((this.posX >> 8) + this.bounds[0]) % TileMap.getTileWidth();
        final int footRow = ((this.posY >> 8) + this.bounds[3]) / TileMap.getTileHeight();
        final byte[] steepTiles;
        // canMoveV adds type 7 to the steep set, as it adds types 4 and 5 to the gentle set below.
        if (this.canMoveV) {
            steepTiles = new byte[]{6, 7};
        } else {
            steepTiles = new byte[]{6};
        }
        boolean onSteep = false;
        // The row loop runs once, for the feet row.
        steep:
        for (int row = footRow; row >= footRow; row--) {
            for (int t = 0; t < steepTiles.length; t++) {
                final byte tile = steepTiles[t];
                if (!TileMap.isMirrored(rightCol, row) && TileMap.getTileType(rightCol, row) == steepTiles[t]) {
                    this.posY = (row + 1) * TileMap.getTileHeight() - 1 - rightOffset << 8;
                    this.surfaceVal = tile;
                    onSteep = true;
                    break steep;
                }
                if (TileMap.isMirrored(leftCol, row) && TileMap.getTileType(leftCol, row) == steepTiles[t]) {
                    this.posY = row * TileMap.getTileHeight() - 1 + leftOffset << 8;
                    this.surfaceVal = tile;
                    onSteep = true;
                    break steep;
                }
                // Neighbour checks run only while standing or moving sideways. They look at the
                // row above, the row below, and the next column over; the next column counts only
                // when the tile under the current column is type 0 or 1, and then the feet go on
                // the bottom of the current row.
                if (this.velY == 0 || this.velX != 0) {
                    if (!TileMap.isMirrored(rightCol, row - 1) && TileMap.getTileType(rightCol, row - 1) == steepTiles[t]) {
                        this.posY = row * TileMap.getTileHeight() - 1 - rightOffset << 8;
                        this.surfaceVal = tile;
                        onSteep = true;
                        break steep;
                    }
                    if (!TileMap.isMirrored(rightCol, row + 1) && TileMap.getTileType(rightCol, row + 1) == steepTiles[t]) {
                        this.posY = (row + 2) * TileMap.getTileHeight() - 1 - rightOffset << 8;
                        this.surfaceVal = tile;
                        onSteep = true;
                        break steep;
                    }
                    if (!TileMap.isMirrored(rightCol + 1, row) && TileMap.getTileType(rightCol + 1, row) == steepTiles[t]
                            && (TileMap.getTileType(rightCol, row + 1) == 0 || TileMap.getTileType(rightCol, row + 1) == 1)) {
                        this.posY = (row + 1) * TileMap.getTileHeight() - 1 << 8;
                        this.surfaceVal = tile;
                        onSteep = true;
                        break steep;
                    }
                    if (TileMap.isMirrored(leftCol, row - 1) && TileMap.getTileType(leftCol, row - 1) == steepTiles[t]) {
                        this.posY = (row - 1) * TileMap.getTileHeight() - 1 + leftOffset << 8;
                        this.surfaceVal = tile;
                        onSteep = true;
                        break steep;
                    }
                    if (TileMap.isMirrored(leftCol, row + 1) && TileMap.getTileType(leftCol, row + 1) == steepTiles[t]) {
                        this.posY = (row + 1) * TileMap.getTileHeight() - 1 + leftOffset << 8;
                        this.surfaceVal = tile;
                        onSteep = true;
                        break steep;
                    }
                    if (TileMap.isMirrored(leftCol - 1, row) && TileMap.getTileType(leftCol - 1, row) == steepTiles[t]
                            && (TileMap.getTileType(leftCol, row + 1) == 0 || TileMap.getTileType(leftCol, row + 1) == 1)) {
                        this.posY = (row + 1) * TileMap.getTileHeight() - 1 << 8;
                        this.surfaceVal = tile;
                        onSteep = true;
                        break steep;
                    }
                }
            }
        }
        // gentle slopes: half a tile height per tile width, in two halves
        final int rightCol2 = ((this.posX >> 8) + this.bounds[2]) / TileMap.getTileWidth();
        // Gentle offsets are half the horizontal offset: a right offset of 10 in a 16-pixel tile
        // gives rightLow 10 / 2 + 1 = 6 and rightHigh 6 + 8 = 14.
        final int rightLow = ((this.posX >> 8) + this.bounds[2]) % TileMap.getTileWidth() / 2 + 1;
        final int rightHigh = rightLow + TileMap.getTileHeight() / 2;
        final int leftCol2 = ((this.posX >> 8) + this.bounds[0]) / TileMap.getTileWidth();
        final int leftLow = ((this.posX >> 8) + this.bounds[0]) % TileMap.getTileWidth() / 2;
        final int leftHigh = leftLow + TileMap.getTileHeight() / 2;
        final int footRow2 = ((this.posY >> 8) + this.bounds[3]) / TileMap.getTileHeight();
        final byte[] gentleTiles;
        if (this.canMoveV) {
            gentleTiles = new byte[]{2, 3, 4, 5};
        } else {
            gentleTiles = new byte[]{2, 3};
        }
        final int[] leftOffsets = {leftHigh, leftLow, leftHigh, leftLow};
        final int[] rightOffsets = {rightLow, rightHigh, rightLow, rightHigh};
        boolean onGentle = false;
        // This pass runs even after a steep match, and when it also matches, its position is the
        // one kept.
        gentle:
        for (int row = footRow2; row >= footRow2; row--) {
            for (int t = 0; t < gentleTiles.length; t++) {
                final byte tile = gentleTiles[t];
                if (!TileMap.isMirrored(rightCol2, row) && TileMap.getTileType(rightCol2, row) == tile) {
                    this.posY = (row + 1) * TileMap.getTileHeight() - 1 - rightOffsets[t] << 8;
                    this.surfaceVal = tile;
                    onGentle = true;
                    break gentle;
                }
                if (TileMap.isMirrored(leftCol2, row) && TileMap.getTileType(leftCol2, row) == tile) {
                    this.posY = row * TileMap.getTileHeight() - 1 + leftOffsets[t] << 8;
                    this.surfaceVal = tile;
                    onGentle = true;
                    break gentle;
                }
                // Gentle neighbour checks happen only while velY is 0.
                if (this.velY == 0) {
                    if (!TileMap.isMirrored(rightCol2, row - 1) && TileMap.getTileType(rightCol2, row - 1) == tile) {
                        this.posY = row * TileMap.getTileHeight() - 1 - rightOffsets[t] << 8;
                        this.surfaceVal = tile;
                        onGentle = true;
                        break gentle;
                    }
                    if (!TileMap.isMirrored(rightCol2, row + 1) && TileMap.getTileType(rightCol2, row + 1) == tile) {
                        this.posY = (row + 2) * TileMap.getTileHeight() - 1 - rightOffsets[t] << 8;
                        this.surfaceVal = tile;
                        onGentle = true;
                        break gentle;
                    }
                    if (!TileMap.isMirrored(rightCol2 + 1, row) && TileMap.getTileType(rightCol2 + 1, row) == tile
                            && (TileMap.getTileType(rightCol2, row + 1) == 0 || TileMap.getTileType(rightCol2, row + 1) == 1)) {
                        this.posY = (row + 1) * TileMap.getTileHeight() - 1 << 8;
                        this.surfaceVal = tile;
                        onGentle = true;
                        break gentle;
                    }
                    if (TileMap.isMirrored(leftCol2, row - 1) && TileMap.getTileType(leftCol2, row - 1) == tile) {
                        this.posY = (row - 1) * TileMap.getTileHeight() - 1 + leftOffsets[t] << 8;
                        this.surfaceVal = tile;
                        onGentle = true;
                        break gentle;
                    }
                    if (TileMap.isMirrored(leftCol2, row + 1) && TileMap.getTileType(leftCol2, row + 1) == tile) {
                        this.posY = (row + 1) * TileMap.getTileHeight() - 1 + leftOffsets[t] << 8;
                        this.surfaceVal = tile;
                        onGentle = true;
                        break gentle;
                    }
                    if (TileMap.isMirrored(leftCol2 - 1, row) && TileMap.getTileType(leftCol2 - 1, row) == tile
                            && (TileMap.getTileType(leftCol2, row + 1) == 0 || TileMap.getTileType(leftCol2, row + 1) == 1)) {
                        this.posY = (row + 1) * TileMap.getTileHeight() - 1 << 8;
                        this.surfaceVal = tile;
                        onGentle = true;
                        break gentle;
                    }
                }
            }
        }
        if (!onSteep && !onGentle) {
            return false;
        }
        return true;
    }

    /**
     * Advances one tick of motion for live actors while the menu is neither active nor paused. The
     * displacement is velX plus the frame's own move speed (signed by facing and the reversed
     * flag) horizontally, and velY vertically. It is applied in equal steps of at most one tile,
     * each followed by slope snapping, horizontal collision, the arena X clamp, vertical collision
     * and the arena Y clamp. Afterwards it probes any side not touched, then adds acceleration to
     * velocity.
     */
    final void move() {
        if (this.actionId != -1 && this.flags[3] && this.frame != -1) {
            if (!GameScreen.menu.isActive && !GameScreen.menu.isPaused) {
                if (!WorldView.isSpriteNearView(this)) {
                    return;
                }
                if (this.isTypeOne) {
                    return;
                }
                if (GameScreen.menu.isOffScreen(this.birthTick)) {
                    return;
                }
                // Frame move speed is in pixels; it moves the actor for this tick only and is
                // never stored in velX.
                int push = (this.flags[0] ? -this.sprite.getMoveSpeed(this.animId, this.frameIndex) : this.sprite.getMoveSpeed(this.animId, this.frameIndex)) << 8;
                if (this.sprite.isReversed(this.animId, this.frameIndex)) {
                    push = -push;
                }
                // A fully still actor returns before the contact bytes are reset, so it keeps the
                // previous tick's wall and surface values.
                if (this.velX == 0 && this.velY == 0 && this.accX == 0 && this.accY == 0 && push == 0) {
                    return;
                }
                // split the motion into steps no longer than one tile
                final int steps = Math.max(Math.abs((this.velX + push) / TileMap.getTileWidth()) >> 8, Math.abs(this.velY / TileMap.getTileHeight()) >> 8) + 1;
                // With 16-pixel tiles, velX + push of 40 pixels (10240) gives 10240 / 16 >> 8 = 2,
                // hence 3 steps of 3413 units, about 13 pixels each.
                int stepX = (this.velX + push) / steps;
                int stepY = this.velY / steps;
                // Hit-stop: the actor stays put while its landed hit is being held.
                if (this.pushing && this.stuckTime > 0) {
                    return;
                }
                // -1 marks a side as not met this tick, so the probes after the loop fill only the
                // sides the steps never touched.
                this.wallLeft = -1;
                this.wallRight = -1;
                this.wallVal = -1;
                this.surfaceVal = -1;
                for (int step = 0; step < steps; step++) {
                    this.posX += stepX;
                    this.posY += stepY;
                    // A slope snap sets Y directly, so the vertical step is dropped for the
                    // remaining steps.
                    if (this.snapToSlope(false)) {
                        stepY = 0;
                    }
                    if (stepX != 0) {
                        boolean blockedX;
                        if (stepX > 0) {
                            blockedX = this.collideHorizontal(1, false);
                        } else {
                            blockedX = this.collideHorizontal(-1, false);
                        }
                        if (blockedX) {
                            stepX = 0;
                        }
                    }
                    if (this.clampX(stepX)) {
                        stepX = 0;
                    }
                    if (stepY != 0) {
                        boolean blockedY;
                        if (stepY > 0) {
                            blockedY = this.collideVertical(1, false);
                        } else {
                            blockedY = this.collideVertical(-1, false);
                        }
                        if (blockedY) {
                            stepY = 0;
                        }
                    }
                    final int dirY = stepY;
                    boolean clampedY;
                    // Arena actors are held between Y 0 and maxY + 320.
                    if (this.wrapEnabled) {
                        final int edgeY = (this.posY >> 8) + (dirY < 0 ? this.getBounds(false)[1] : this.getBounds(false)[3]);
                        if (edgeY >= Globals.maxY + 320 && dirY > 0) {
                            this.posY = Globals.maxY + 320 - this.getBounds(false)[3] << 8;
                            clampedY = true;
                        } else if (edgeY <= 0 && dirY < 0) {
                            this.posY = 0 - this.getBounds(false)[1] << 8;
                            clampedY = true;
                        } else {
                            clampedY = false;
                        }
                    } else {
                        clampedY = false;
                    }
                    if (clampedY) {
                        stepY = 0;
                    }
                }
                // A final forced snap and one-pixel probes keep hasTarget, isWallAhead and
                // isHeadingDown current even without motion along that axis.
                this.snapToSlope(true);
                if (this.wallLeft == -1) {
                    this.collideHorizontal(-1, true);
                }
                if (this.wallRight == -1) {
                    this.collideHorizontal(1, true);
                }
                if (this.wallVal == -1) {
                    this.collideVertical(-1, true);
                }
                if (this.surfaceVal == -1) {
                    this.collideVertical(1, true);
                }
                // Acceleration takes effect from the next tick's displacement.
                this.velX += this.accX;
                this.velY += this.accY;
            }
        }
    }

    /**
     * Turns the actor: flips flags[0] and negates horizontal velocity, acceleration and
     * speedMagnitude. Called with the current facing, it does nothing.
     */
    final void setFacing(final boolean left) {
        if (this.flags[0] == left) {
            return;
        }
        this.flags[0] = left;
        this.velX = -this.velX;
        this.accX = -this.accX;
        this.speedMagnitude = -this.speedMagnitude;
        this.getBounds(false);
    }

    /**
     * Starts an animation from its first frame, clears animDone and holdsLastFrame, refreshes the
     * body box, and reloads motion from sprite.motions. That table holds four pixel values per
     * animation (velX, velY, accX, accY) starting at animId * 4, so anim 3 reads entries 12 to 15;
     * X values are negated for flags[0] and Y values for flags[1].
     */
    final void setAnim(final int anim, final boolean restart) {
        this.animDone = false;
        this.animId = anim;
        this.frameIndex = 0;
        this.frameTime = 0;
        this.frame = this.sprite.getFrameId(this.animId, this.frameIndex);
        this.holdsLastFrame = false;
        this.getBounds(true);
        this.startY = this.bounds[1];
        this.velX = this.sprite.motions[this.animId << 2] << 8;
        if (this.flags[0]) {
            this.velX = -this.velX;
        }
        this.velY = this.sprite.motions[(this.animId << 2) + 1] << 8;
        if (this.flags[1]) {
            this.velY = -this.velY;
        }
        this.accX = this.sprite.motions[(this.animId << 2) + 2] << 8;
        if (this.flags[0]) {
            this.accX = -this.accX;
        }
        this.accY = this.sprite.motions[(this.animId << 2) + 3] << 8;
        if (this.flags[1]) {
            this.accY = -this.accY;
        }
    }

    /**
     * With refresh, rebuilds the body box from the frame's eight-short record in animTable
     * (entries 0 to 3: left, top, right, bottom). Facing left mirrors it: left becomes the negated
     * right and the reverse, so -10 and 6 become -6 and 10. Without refresh it only returns the
     * stored array. No frame or no table leaves an all-zero box, which the overlap tests treat as
     * absent.
     */
    final int[] getBounds(final boolean refresh) {
        if (!refresh) {
            return this.bounds;
        }
        for (int i = 0; i < 4; i++) {
            this.bounds[i] = 0;
        }
        final short[] boxes = this.sprite.animTable;
        if (this.frame != -1 && boxes != null) {
            this.bounds[1] = boxes[(this.frame << 3) + 1];
            this.bounds[3] = boxes[(this.frame << 3) + 3];
            if (this.flags[0]) {
                this.bounds[0] = -boxes[(this.frame << 3) + 2];
                this.bounds[2] = -boxes[this.frame << 3];
            } else {
                this.bounds[0] = boxes[this.frame << 3];
                this.bounds[2] = boxes[(this.frame << 3) + 2];
            }
        }
        return this.bounds;
    }

    /**
     * Same as getBounds for entries 4 to 7 of the record, recomputed on every call.
     */
    private int[] getBoundsAlt() {
        final short[] boxes = this.sprite.animTable;
        for (int i = 0; i < 4; i++) {
            this.boundsAlt[i] = 0;
        }
        if (this.frame != -1 && boxes != null) {
            if (this.flags[0]) {
                this.boundsAlt[0] = -boxes[(this.frame << 3) + 4 + 2];
                this.boundsAlt[2] = -boxes[(this.frame << 3) + 4];
            } else {
                this.boundsAlt[0] = boxes[(this.frame << 3) + 4];
                this.boundsAlt[2] = boxes[(this.frame << 3) + 4 + 2];
            }
            this.boundsAlt[1] = boxes[(this.frame << 3) + 4 + 1];
            this.boundsAlt[3] = boxes[(this.frame << 3) + 4 + 3];
        }
        return this.boundsAlt;
    }

    /**
     * Counts calls and returns true about once every i / 70 calls. The first call only starts the
     * count at 1, and the call that pushes the count past i / 70 returns true and resets it;
     * tickTimer(1000) therefore fires on the 15th call (1000 / 70 = 14). A value of 0 or below
     * clears the timer and never fires.
     */
    final boolean tickTimer(final int i) {
        if (i <= 0) {
            this.timer = 0L;
            return false;
        }
        if (this.timer == 0L) {
            this.timer = 1L;
            return false;
        }
        ++this.timer;
        if (this.timer > i / 70L) {
            this.timer = 0L;
            return true;
        }
        return false;
    }

    /**
     * True within 240 pixels horizontally and 320 vertically of the player. >> binds more tightly
     * than <, so the distance is converted to pixels before the comparison.
     */
    private boolean isNearPlayer() {
        if (Math.abs(this.posX - Globals.actorsBuffer[Globals.playerIndex].posX) >> 8 < 240 && Math.abs(this.posY - Globals.actorsBuffer[Globals.playerIndex].posY) >> 8 < 320) {
            return true;
        }
        return false;
    }

    /**
     * Inclusive distance test to the actor in slot index, with the range given in pixels.
     */
    private boolean isNearX(final int range, final int index) {
        if (Math.abs(this.posX - Globals.actorsBuffer[index].posX) <= range << 8) {
            return true;
        }
        return false;
    }

    private boolean isNearY(final int range, final int index) {
        if (Math.abs(this.posY - Globals.actorsBuffer[index].posY) <= range << 8) {
            return true;
        }
        return false;
    }

    /**
     * True when the last move left surfaceVal other than -1, meaning a slope snap, a downward
     * stop, or a downward probe recorded some tile type beneath the actor.
     */
    final boolean hasTarget() {
        if (this.surfaceVal != -1) {
            return true;
        }
        return false;
    }

    /**
     * True when standing on surface type 1, 4, 5 or 7.
     */
    final boolean isHeadingDown() {
        if (this.surfaceVal != 1 && this.surfaceVal != 7 && this.surfaceVal != 4 && this.surfaceVal != 5) {
            return false;
        }
        return true;
    }

    /**
     * When this actor's current frame is flagged isWater (checked by callers), the live player is
     * also in an isWater animation, and the two boxes share some height, pushes the player out to
     * the side it is on so the boxes only touch. It then reruns the player's collision and slope
     * snapping, and returns true when the player was moved.
     */
    private boolean pushPlayer() {
        final Actor actor = Globals.actorsBuffer[Globals.playerIndex];
        if (actor != null && actor.flags[2] && actor.flags[3]) {
            if (!actor.sprite.isWater(actor.animId)) {
                return false;
            }
            if (this.posY + (this.bounds[1] << 8) > actor.posY + (actor.bounds[3] << 8)) {
                return false;
            }
            if (this.posY + (this.bounds[3] << 8) < actor.posY + (actor.bounds[1] << 8)) {
                return false;
            }
            if (this.posX > actor.posX) {
                // This limit puts the player's right edge on this actor's left edge.
                final int limit = this.posX + (this.bounds[0] - actor.getBounds(false)[2] << 8);
                if (actor.posX > limit) {
                    actor.posX = limit;
                    actor.collideHorizontal(-1, false);
                    actor.collideVertical(1, false);
                    actor.snapToSlope(true);
                    return true;
                }
            } else {
                final int limit = this.posX + (this.bounds[2] - actor.getBounds(false)[0] << 8);
                if (actor.posX < limit) {
                    actor.posX = limit;
                    actor.collideHorizontal(1, false);
                    actor.collideVertical(1, false);
                    actor.snapToSlope(true);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Tests this actor's body box against the given actor's second box.
     */
    private boolean overlapsAlt(final Actor actor, final int margin) {
        final int[] boundsAlt = actor.getBoundsAlt();
        return this.overlaps(actor.posX, actor.posY, boundsAlt, 0);
    }

    /**
     * Body-box against body-box overlap test.
     */
    private boolean touches(final Actor actor, final int margin) {
        final int[] bounds = actor.getBounds(false);
        return this.overlaps(actor.posX, actor.posY, bounds, 0);
    }

    /**
     * Inclusive rectangle overlap between this body box and a box at pixel offset (dx, dy), with
     * margin growing this box on every side; an all-zero box never overlaps. For example, this box
     * spanning -10 to 10 and the other at dx 15 with left offset -5 overlap, since 10 <= 10.
     */
    private boolean overlaps(final int x, final int y, final int[] array, final int margin) {
        if (array[0] == 0 && array[1] == 0 && array[2] == 0 && array[3] == 0) {
            return false;
        }
        final int[] bounds = this.getBounds(false);
        // The difference is shifted after subtracting, so negative offsets round down.
        final int dx = x - this.posX >> 8;
        final int dy = y - this.posY >> 8;
        if (dx + array[0] <= bounds[2] + margin && dy + array[1] <= bounds[3] + margin) {
            if (dx + array[2] >= bounds[0] - margin && dy + array[3] >= bounds[1] - margin) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Overlap test like overlaps, with separate X and Y margins, plus one extra edge test chosen
     * by side in which the margin shrinks the box instead. Side 0 compares the other's left with
     * this right, 1 the other's right with this left, 2 the other's top with this bottom, and 3
     * the other's bottom with this top.
     */
    private boolean overlapsDir(final int x, final int y, final int[] array, final int marginX, final int marginY, final int side) {
        if (array[0] == 0 && array[1] == 0 && array[2] == 0 && array[3] == 0) {
            return false;
        }
        final int[] bounds = this.getBounds(false);
        final int dx = x - this.posX >> 8;
        final int dy = y - this.posY >> 8;
        if (dx + array[0] <= bounds[2] + marginX && dy + array[1] <= bounds[3] + marginY) {
            if (dx + array[2] >= bounds[0] - marginX && dy + array[3] >= bounds[1] - marginY) {
                boolean b = false;
                switch (side) {
                    case 0: {
                        b = (dx + array[0] <= bounds[2] - marginX);
                        break;
                    }
                    case 1: {
                        b = (dx + array[2] >= bounds[0] - marginX);
                        break;
                    }
                    case 2: {
                        b = (dy + array[1] <= bounds[3] - marginY);
                        break;
                    }
                    case 3: {
                        b = (dy + array[3] >= bounds[1] - marginY);
                        break;
                    }
                    default:
                        break;
                }
                return b;
            }
            return false;
        }
        return false;
    }

    /**
     * True when turned toward the given actor and the player is within rangeX horizontally and
     * three times rangeY vertically; the distances are measured to the player slot, not to the
     * argument.
     */
    private boolean facesNear(final Actor actor, final int rangeX, final int rangeY) {
        if (this.faces(actor) && this.isNearX(rangeX, Globals.playerIndex) && this.isNearY(rangeY * 3, Globals.playerIndex)) {
            return true;
        }
        return false;
    }

    /**
     * Same ranges as facesNear, but for a player behind this actor.
     */
    private boolean overlapsBounds(final Actor actor, final int rangeX, final int rangeY) {
        if (!this.faces(actor) && this.isNearX(rangeX, Globals.playerIndex) && this.isNearY(rangeY * 3, Globals.playerIndex)) {
            return true;
        }
        return false;
    }

    /**
     * Hit kind of the current frame: 3 sends the target to anim 13, and 1 and 2 select between
     * alternatives in the reaction switches.
     */
    private int getHitType() {
        return this.sprite.getHitType(this.animId, this.frameIndex);
    }

    /**
     * Shakes the screen when the current frame is flagged isRumbleFrame.
     */
    private void checkNearby() {
        if (this.sprite.isRumbleFrame(this.animId, this.frameIndex)) {
            Screen.shake(3, 8);
        }
    }

    /**
     * Arena lock. Phase 0 waits for the player to come within 16 pixels horizontally and param
     * vertically, then calls WorldView.setBoundsX with extra[0] and extra[1] and wakes the param2
     * slots after spawnIndex with wrapEnabled; spawnIndex 40 and param2 3 wake slots 41 to 43.
     * Phase 1 clears the camera lock and removes this actor once none of those is live with hp
     * above 0.
     */
    private void updateArena() {
        switch (this.phase) {
            case 0: {
                final int rangeY = this.param;
                if (this.isNearX(16, Globals.playerIndex) && this.isNearY(rangeY, Globals.playerIndex)) {
                    WorldView.setBoundsX(this.extra[0], this.extra[1]);
                    for (int i = this.spawnIndex + 1; i <= this.spawnIndex + this.param2; ++i) {
                        if (Globals.actorsBuffer[i] != null) {
                            Globals.actorsBuffer[i].flags[3] = true;
                            Globals.actorsBuffer[i].wrapEnabled = true;
                        }
                    }
                    this.phase = 1;
                    return;
                }
                break;
            }
            case 1:
                for (int i = this.spawnIndex + 1; i <= this.spawnIndex + this.param2; ++i) {
                    if (Globals.actorsBuffer[i] != null && Globals.actorsBuffer[i].flags[3] && Globals.actorsBuffer[i].hp > 0) {
                        return;
                    }
                }
                WorldView.clearCameraLock();
                this.phase = 0;
                this.flags[3] = false;
                break;
            default:
                break;
        }
    }

    /**
     * Once the player enters the param by param2 area, removes itself and wakes the two slots
     * named in extra, moving them to its own position.
     */
    private void updateSpawns() {
        if (!Globals.scriptRunning && GameData.getHp(0) > 0) {
            final int rangeX = this.param;
            final int rangeY = this.param2;
            if (this.isNearX(rangeX, Globals.playerIndex) && this.isNearY(rangeY, Globals.playerIndex)) {
                this.flags[3] = false;
                for (int i = 0; i < this.extra.length; ++i) {
                    if (Globals.actorsBuffer[this.extra[i]] != null) {
                        Globals.actorsBuffer[this.extra[i]].flags[3] = true;
                        Globals.actorsBuffer[this.extra[i]].posX = this.posX;
                        Globals.actorsBuffer[this.extra[i]].posY = this.posY;
                    }
                }
            }
        }
    }

    /**
     * Chest: opens (anim 1) when its body meets the player's second box. When the opening ends, it
     * shows anim 2, drops param2 pickups of item param and extra[1] pickups of item extra[0], and
     * records the opening under birthTick. Each pickup is a sprite-50 child whose extra[1] holds
     * its item id for runState.
     */
    private void updateChest() {
        if (!Globals.scriptRunning && GameData.getHp(0) > 0) {
            switch (this.animId) {
                case 0:
                    if (this.overlapsAlt(Globals.actorsBuffer[Globals.playerIndex], 0)) {
                        this.setAnim(1, true);
                        return;
                    }
                    break;
                case 1: {
                    if (this.animDone) {
                        this.setAnim(2, true);
                        for (int i = 0; i < this.param2; ++i) {
                            final int child;
                            if ((child = this.spawnChild(50, GameData.getItemFrame(this.param), this.flags[0], 0, 0, this.spawnLevel + 1)) >= 0) {
                                Globals.actorsBuffer[child].extra[1] = this.param;
                            }
                        }
                        for (int i = 0; i < this.extra[1]; ++i) {
                            final int child;
                            if ((child = this.spawnChild(50, GameData.getItemFrame(this.extra[0]), this.flags[0], 0, 0, this.spawnLevel + 1)) >= 0) {
                                Globals.actorsBuffer[child].extra[1] = this.extra[0];
                            }
                        }
                        GameData.markOpened(this.birthTick);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Opens the same way as a chest, then runs one dropRewards step each time tickTimer(300)
     * fires, which is every fifth call.
     */
    private void updateSummon() {
        if (!Globals.scriptRunning && GameData.getHp(0) > 0) {
            switch (this.animId) {
                case 0:
                    if (this.overlapsAlt(Globals.actorsBuffer[Globals.playerIndex], 0)) {
                        this.setAnim(1, true);
                        return;
                    }
                    break;
                case 1:
                    if (this.tickTimer(300)) {
                        this.dropRewards();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Like a summon, but opened from a confirm prompt; confirm shows text 168 and stays shut
     * unless GameData.noItems is true or meridians are open with level 0, 0 above 1.
     */
    private void updateSpawnWave() {
        if (!Globals.scriptRunning && GameData.getHp(0) > 0) {
            switch (this.animId) {
                case 0:
                    if (!this.touches(Globals.actorsBuffer[Globals.playerIndex], 0)) {
                        if (this.subState == 1) {
                            GameScreen.menu.openPopup(-1, -1);
                            this.subState = 0;
                        }
                        return;
                    }
                    if (this.subState == 0 && !GameScreen.menu.showCursor) {
                        GameScreen.menu.openPopup(5, -1);
                        this.subState = 1;
                    }
                    if (this.subState == 1 && GameScreen.tryConfirm(true)) {
                        if (!GameData.noItems && (!GameData.meridiansOpen || GameData.getMeridianLevel(0, 0) <= 1)) {
                            GameScreen.menu.showMessage(StringTable.texts[168]);
                        } else {
                            this.setAnim(1, true);
                            GameScreen.menu.openPopup(-1, -1);
                        }
                        GameScreen.resetTimers(0);
                        return;
                    }
                    break;
                case 1:
                    if (this.tickTimer(300)) {
                        this.dropRewards();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // drops the stored items one per tick, then the coins split by value
    private void dropRewards() {
        switch (this.phase) {
            case 0: {
                // Items param, param2 and extra[0] are dropped in order, with subState as the next
                // index. Negative ids are skipped, and a failed spawn because the pool is full
                // also moves on past that item.
                final int[] items = {this.param, this.param2, this.extra[0]};
                while (this.subState < items.length) {
                    final int child;
                    if (items[this.subState] >= 0 && (child = this.spawnChild(50, GameData.getItemFrame(items[this.subState]), false, 0, 0, this.spawnLevel + 1)) >= 0) {
                        Globals.actorsBuffer[child].extra[1] = items[this.subState];
                        ++this.subState;
                        break;
                    }
                    ++this.subState;
                }
                if (this.subState >= items.length) {
                    this.phase = 1;
                    this.subState = 0;
                    return;
                }
                break;
            }
            case 1: {
                final int money = this.extra[1];
                // Money in extra[1] is split by digit: 2357 gives 2, 3, 5 and 7 / 2 = 3 coins of
                // anims 3, 2, 1 and 0. subState is the digit and subCounter the coins already
                // spawned, one coin per call.
                final int[] counts = {money / 1000, money % 1000 / 100, money % 100 / 10, money % 10 / 2};
                final int[] coinAnims = {3, 2, 1, 0};
                while (this.subState < counts.length) {
                    if (counts[this.subState] > 0) {
                        while (this.subCounter < counts[this.subState]) {
                            final int child;
                            if ((child = this.spawnChild(32, coinAnims[this.subState], false, 0, 0, this.spawnLevel + 1)) >= 0) {
                                // Each coin starts rising at 8 pixels per tick with a random
                                // sideways speed, under gravity of 2 pixels per tick per tick.
                                Globals.actorsBuffer[child].velX = RandomUtil.randomSigned(5) << 8;
                                Globals.actorsBuffer[child].velY = -2048;
                                Globals.actorsBuffer[child].accY = 512;
                                ++this.subCounter;
                                return;
                            }
                            ++this.subCounter;
                        }
                        if (this.subCounter >= counts[this.subState]) {
                            this.subCounter = 0;
                        }
                    }
                    ++this.subState;
                }
                // When every digit is done, the actor shows anim 2, records the opening and resets
                // phase and counters.
                if (this.subState >= counts.length) {
                    this.phase = 0;
                    this.subState = 0;
                    this.subCounter = 0;
                    this.setAnim(2, true);
                    GameData.markOpened(this.birthTick);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * While a script runs, living actors settle once. In the air they switch to anim 15 with no
     * horizontal motion and retry each tick; on ground they go to anim 0 and recovered latches. It
     * returns true while a script runs, so callers skip their behaviour.
     */
    final boolean checkPause() {
        if (Globals.scriptRunning) {
            if (!this.recovered && this.hp > 0) {
                if (!this.hasTarget()) {
                    this.setAnim(15, true);
                    this.turnedAround = true;
                    this.velX = 0;
                    this.accX = 0;
                    return true;
                }
                this.setAnim(0, true);
                this.recovered = true;
            }
            return true;
        }
        this.recovered = false;
        return false;
    }

    /**
     * Shared reaction layer for fighting types; returns true when it used the tick for a running
     * script, a received hit, lost footing on a ground-only animation, or a reaction animation.
     * Anims 2 and 3 return to 0; 4, 5 and 7 lead to 6; 6 and 8 land into 9 and 9 lands into 10. 10
     * goes to 16 when alive or to a death anim 29 to 31; 11 and 12 lead to 10; 14 to 15; 15 to 16
     * once unstunned and grounded; 16 to 0.
     */
    private boolean handleCombat() {
        if (this.checkPause()) {
            return true;
        }
        // isWater frames of this actor push the player aside before the hit check.
        if (this.sprite.isWater(this.animId)) {
            this.pushPlayer();
        }
        if (this.receiveHit()) {
            return true;
        }
        if (this.sprite.needsGround(this.animId) && !this.hasTarget()) {
            this.setAnim(15, true);
            this.turnedAround = true;
            this.velX = 0;
            return true;
        }
        switch (this.animId) {
            case 2: {
                // Anim 2 also stops early at a wall, an arena limit or a ledge.
                if (this.animDone || this.isStuckBlocked() || this.isLedgeAhead()) {
                    this.setAnim(0, true);
                }
                return true;
            }
            case 3: {
                if (this.animDone) {
                    this.setAnim(0, true);
                }
                return true;
            }
            case 4: {
                if (this.animDone) {
                    this.setAnim(6, true);
                }
                return true;
            }
            case 5: {
                if (this.animDone) {
                    this.setAnim(6, true);
                }
                return true;
            }
            case 6: {
                if (this.hasTarget()) {
                    this.setAnim(9, true);
                }
                return true;
            }
            case 7: {
                if (this.animDone) {
                    this.setAnim(6, true);
                }
                return true;
            }
            case 8: {
                if (this.hasTarget()) {
                    this.setAnim(9, true);
                }
                return true;
            }
            case 9: {
                if (this.hasTarget()) {
                    this.setAnim(10, true);
                }
                return true;
            }
            case 10: {
                if (this.animDone) {
                    if (this.hp > 0) {
                        this.setAnim(16, true);
                    } else {
                        // The death animation is chosen at random among 29, 30 and 31.
                        this.setAnim((new int[]{29, 30, 31})[RandomUtil.nextAbsInt(3)], true);
                    }
                }
                return true;
            }
            case 11: {
                if (this.animDone) {
                    this.setAnim(10, true);
                }
                return true;
            }
            case 12: {
                if (this.animDone) {
                    this.setAnim(10, true);
                }
                return true;
            }
            case 13: {
                // Anim 13 slides until it reaches a screen edge or a type 0 wall, then shakes the
                // screen and either recovers into anim 6 or dies.
                if (this.isAtEdge() || this.isWallAhead(this.velX < 0)) {
                    if (this.hp > 0) {
                        this.setAnim(6, true);
                    } else {
                        this.dropItem();
                    }
                    Screen.shake(6, 8);
                }
                return true;
            }
            case 14: {
                if (this.animDone) {
                    this.setAnim(15, true);
                }
                return true;
            }
            case 15: {
                if (this.stun <= 0 && this.hasTarget()) {
                    this.setAnim(16, true);
                }
                return true;
            }
            case 16: {
                if (this.animDone) {
                    this.setAnim(0, true);
                }
                return true;
            }
            case 29:
            case 30:
            case 31: {
                if (this.animDone) {
                    this.dropItem();
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Death: removes the actor, reports the kill, and spawns a sprite-29 effect with a random
     * animation at the middle height of its box. When param2 names a death story, that story is
     * queued first and removal happens only once scriptRunner reports it pending; otherwise the
     * actor stays, and its finished animation can call this again on the next tick.
     */
    private void dropItem() {
        if (GameData.getDeathStory(this.param2) >= 0) {
            GameScreen.scriptRunner.setPending(GameData.getDeathStory(this.param2));
            if (GameScreen.scriptRunner.hasPending) {
                this.flags[3] = false;
                GameData.onEnemyKilled(this);
                // The vertical middle of the body box, (top + bottom) / 2 pixels, is shifted to
                // fixed point and added to posY.
                GameScreen.scriptRunner.spawnActor(29, RandomUtil.nextAbsInt(4), false, this.posX, this.posY + ((this.getBounds(false)[1] + this.getBounds(false)[3]) / 2 << 8), this.spawnLevel + 1);
            }
            return;
        }
        this.flags[3] = false;
        GameData.onEnemyKilled(this);
        GameScreen.scriptRunner.spawnActor(29, RandomUtil.nextAbsInt(4), false, this.posX, this.posY + ((this.getBounds(false)[1] + this.getBounds(false)[3]) / 2 << 8), this.spawnLevel + 1);
    }

    /**
     * Damages the player when this actor's second box overlaps the player's body on the first tick
     * of the current frame, unless the player is on cooldown, invulnerable or evades. It returns
     * true when a hit lands, which the projectile branch uses to remove itself.
     */
    private boolean hitPlayer() {
        final Actor player = Globals.actorsBuffer[Globals.playerIndex];
        if (player.cooldown > 0) {
            return false;
        }
        if (player.sprite.isInvulnerable(player.animId)) {
            return false;
        }
        if (player.overlapsAlt(this, 0) && this.frameTime == 0) {
            if (GameData.rollEvade(0, GameData.getEnemyAccuracy(this.param, this.isBoss))) {
                return false;
            }
            // Hit-stop on the attacker: the frame runs its full length and stuckTime comes from
            // the frame's mid nibble.
            this.pushing = true;
            this.wasHit = true;
            this.stuckTime = (byte) this.sprite.getMidNibble(this.animId, this.frameIndex);
            this.checkNearby();
            if (this.sprite.triggersShake(this.animId, this.frameIndex)) {
                GameScreen.menu.shake();
            }
            player.cooldown = 0;
            player.stun = 0;
            int attack = GameData.calcEnemyAttack(this);
            GameData.log(new StringBuffer("\u654c\u4eba\u653b\u51fb\u529b\uff1a").append(attack).toString());
            // Percent-hit frames replace the attack with 5 percent of the player's max hp, so 400
            // gives 20.
            if (player.sprite.isPercentHit(player.animId, player.frameIndex)) {
                attack = GameData.getMaxHp(player.param) * 5 / 100;
            }
            // Modifiers apply in order, halving first and then times 3 / 2; with both, 50 becomes
            // 25 and then 37.
            if (this.sprite.isHalfDamage(this.animId, this.frameIndex)) {
                attack /= 2;
            }
            if (this.sprite.isBoostedDamage(this.animId, this.frameIndex)) {
                attack = attack * 3 / 2;
            }
            GameData.log(new StringBuffer("\u4e3b\u89d2\u9632\u5fa1\u529b\uff1a").append(GameData.getDefense(player.param)).toString());
            int damage;
            // Defense is subtracted and at least 1 damage always gets through, so 25 against 30
            // deals 1.
            if ((damage = attack - GameData.getDefense(player.param)) <= 0) {
                damage = 1;
            }
            GameData.damagePlayer(player.param, damage);
            player.script.addDamage(player, damage, false);
            // A surviving player with super armor, frenzy, or meridian level 0, 4 above 1 keeps
            // the current animation.
            if (GameData.getHp(player.param) > 0 && (player.sprite.isSuperArmor(player.animId) || GameScreen.menu.inFrenzy() || GameData.meridiansOpen && GameData.getMeridianLevel(0, 4) > 1)) {
                return true;
            }
            // The player is turned toward the attacker before the reaction.
            if (!player.faces(this)) {
                player.setFacing(!player.flags[0]);
            }
            int hitType;
            // Hit kind 3 always gives anim 13; forcesLightHit turns any other kind into 1.
            if ((hitType = this.getHitType()) == 3) {
                player.setAnim(13, true);
                return true;
            }
            if (player.sprite.forcesLightHit(player.animId)) {
                hitType = 1;
            }
            // The reaction depends on the player's current animation; hit kind 2 picks anim 8 or
            // 12 where those are offered. The default gives anim 3 for kinds other than 1 and 2
            // while the attacker is alive, and anim 4 otherwise.
            switch (player.animId) {
                case 4:
                    if (hitType == 2) {
                        player.setAnim(8, true);
                    }
                    break;
                case 5:
                    player.setAnim(5, true);
                    break;
                case 6:
                    if (hitType == 2) {
                        player.setAnim(8, true);
                        break;
                    }
                    player.setAnim(7, true);
                    break;
                case 7:
                    if (hitType == 2) {
                        player.setAnim(8, true);
                        break;
                    }
                    player.setAnim(7, true);
                    break;
                case 10:
                    if (hitType == 2) {
                        player.setAnim(12, true);
                        break;
                    }
                    player.setAnim(11, true);
                    break;
                case 11:
                    player.setAnim(11, true);
                    break;
                case 14:
                case 15:
                case 21:
                case 22:
                    player.setAnim(4, true);
                    break;
                default:
                    if (hitType != 1 && hitType != 2 && this.hp > 0) {
                        player.setAnim(3, true);
                        break;
                    }
                    player.setAnim(4, true);
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Applies one hit from the attacker to this actor's hp, updates the menu combo and the
     * attacker's experience and rage, and spawns an extra effect for special attackers. A hit is
     * critical when the attacker's current attack exceeds its base attack.
     */
    private void applyDamage(final Actor attacker, final boolean showNumber) {
        int attack = GameData.getAttack(attacker.param);
        GameData.log(new StringBuffer("\u4e3b\u89d2\u653b\u51fb\u529b\uff1a").append(attack).toString());
        final boolean critical = attack > GameData.getBaseAttack(attacker.param);
        GameData.log(new StringBuffer("\u4e3b\u89d2\u53cc\u500d\u653b\u51fb\u529b\uff1a").append(critical).toString());
        if (attacker.sprite.isPercentHit(attacker.animId, attacker.frameIndex)) {
            // Percent-hit frames deal 5 percent of this enemy's max hp.
            attack = GameData.getEnemyMaxHp(this.param, this.isBoss) * 5 / 100;
        }
        if (attacker.sprite.isHalfDamage(attacker.animId, attacker.frameIndex)) {
            attack /= 2;
        }
        if (attacker.sprite.isBoostedDamage(attacker.animId, attacker.frameIndex)) {
            attack = attack * 3 / 2;
        }
        GameData.log(new StringBuffer("\u4e3b\u89d2\u52a8\u753b\u5e27\u5c5e\u6027\u4fee\u6b63\u540e\u653b\u51fb\u529b\uff1a").append(attack).toString());
        GameData.log(new StringBuffer("\u654c\u4eba\u9632\u5fa1\u529b\uff1a").append(GameData.getEnemyDefense(this.param, this.isBoss)).toString());
        int damage;
        // The same floor of 1 damage as in hitPlayer.
        if ((damage = attack - GameData.getEnemyDefense(this.param, this.isBoss)) <= 0) {
            damage = 1;
        }
        GameData.log(new StringBuffer("\u4e3b\u89d2\u654c\u4eba\u9632\u5fa1\u4fee\u6b63\u540e\u653b\u51fb\u529b\uff1a").append(damage).toString());
        this.hp -= damage;
        GameData.log(new StringBuffer("\u654c\u4eba\u751f\u547d\u5269\u4f59\uff1a").append(this.hp).toString());
        if (showNumber) {
            // The shown number adds nextAbsInt(10) on top of the real damage; hp loses only the
            // real amount.
            this.script.addDamage(this, damage + RandomUtil.nextAbsInt(10), critical);
        }
        final Screen menu = GameScreen.menu;
        menu.comboTime = System.currentTimeMillis();
        // Each hit adds 1 to the combo value, or 10 when meridians are open with level 0, 12 above
        // 1.
        menu.displayValue++;
        if (GameData.meridiansOpen && GameData.getMeridianLevel(0, 12) > 1) {
            menu.displayValue += 9;
        }
        menu.animIndex = 0;
        menu.comboCritical = critical;
        // Experience and rage gain per hit is 1, or 2 with meridian level 0, 5 above 1.
        int gain = 1;
        if (GameData.meridiansOpen && GameData.getMeridianLevel(0, 5) > 1) {
            gain = 2;
        }
        GameData.addExpAndRage(attacker.param, gain);
        if (attacker.special) {
            if (critical) {
                // The effect goes at the horizontal middle of the box and two thirds of the top
                // offset, so a top of -60 gives -40; critical hits pick from animations 8 and 9,
                // others from nextAbsInt(8).
                this.spawnEffect(11, RandomUtil.randomInRange(8, 9), attacker.flags[0], (this.getBounds(false)[0] + this.getBounds(false)[2]) / 2, (this.getBounds(false)[1] << 1) / 3,
                        this.spawnLevel + 1);
            } else {
                this.spawnEffect(11, RandomUtil.nextAbsInt(8), attacker.flags[0], (this.getBounds(false)[0] + this.getBounds(false)[2]) / 2, (this.getBounds(false)[1] << 1) / 3,
                        this.spawnLevel + 1);
            }
        }
        if (critical) {
            GameScreen.menu.showCritical();
            // Critical hits also add 10 mp with meridian level 0, 7 above 1.
            if (GameData.meridiansOpen && GameData.getMeridianLevel(0, 7) > 1) {
                GameData.addMp(0, 10);
            }
        }
    }

    /**
     * True when the player is within rangeX by rangeY pixels, in front, not invulnerable and
     * alive.
     */
    private boolean isPlayerInRange(final int rangeX, final int rangeY) {
        final Actor player = Globals.actorsBuffer[Globals.playerIndex];
        if (this.isNearX(rangeX, Globals.playerIndex) && this.isNearY(rangeY, Globals.playerIndex) && this.faces(player)) {
            if (!player.sprite.isInvulnerable(player.animId) && GameData.getHp(player.param) > 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Resolves a hit on this actor by the player or by a special actor. It first checks for a
     * clash, then needs an attack box meeting this body on the attacker's first frame tick and a
     * failed evasion roll; it then applies hit-stop to the player and finally applies damage by
     * type. It returns true when the hit gets past cooldown and counter, even for types with no
     * damage branch, and false on a clash, miss, evasion, cooldown or counter.
     */
    private boolean receiveHit() {
        final Actor player = Globals.actorsBuffer[Globals.playerIndex];
        // two facing attack boxes meeting start a struggle instead of a hit
        boolean clashed;
        // A clash is possible only for isBoss actors, when both current animations allow it, this
        // actor faces the player, and the two face opposite ways.
        if (this.isBoss && this.sprite.canClash(this.animId) && player.sprite.canClash(player.animId) && this.faces(player) && player.flags[0] != this.flags[0]) {
            final int[] playerBox = player.getBoundsAlt();
            final int[] ownBox;
            boolean overlap;
            if ((playerBox[0] != 0 || playerBox[1] != 0 || playerBox[2] != 0 || playerBox[3] != 0)
                    && ((ownBox = this.getBoundsAlt())[0] != 0 || ownBox[1] != 0 || ownBox[2] != 0 || ownBox[3] != 0)) {
                final int dx = player.posX - this.posX >> 8;
                final int dy = player.posY - this.posY >> 8;
                // The two second boxes must overlap, inclusive on every edge.
                if (dx + playerBox[0] > ownBox[2] || dy + playerBox[1] > ownBox[3]) {
                    overlap = false;
                } else if (dx + playerBox[2] >= ownBox[0] && dy + playerBox[3] >= ownBox[1]) {
                    overlap = true;
                } else {
                    overlap = false;
                }
            } else {
                overlap = false;
            }
            if (overlap) {
                // Both go to anim 34, the player is placed on this actor's position, the struggle
                // count starts at 5, and bossActive is cleared until updateCharge or anim 35 sets
                // it again.
                player.posX = this.posX;
                player.posY = this.posY;
                player.setAnim(34, true);
                this.setAnim(34, true);
                this.chargeCount = 5;
                Globals.bossActive = false;
                clashed = true;
            } else {
                clashed = false;
            }
        } else {
            clashed = false;
        }
        if (clashed) {
            return false;
        }
        if (this.sprite.isInvulnerable(this.animId)) {
            return false;
        }
        // The player counts as striking when its second box overlaps this body on the first tick
        // of its frame; otherwise the loop looks for a live special actor doing the same.
        if (!this.overlapsAlt(player, 0) || player.frameTime != 0) {
            int index = GameScreen.scriptRunner.beginId;
            boolean struck;
            while (true) {
                if (index >= GameScreen.scriptRunner.actorLimit) {
                    struck = false;
                    break;
                }
                if (Globals.actorsBuffer[index].flags[3] && Globals.actorsBuffer[index].special) {
                    if (this.overlapsAlt(Globals.actorsBuffer[index], 0) && Globals.actorsBuffer[index].frameTime == 0) {
                        struck = true;
                        break;
                    }
                }
                index++;
            }
            if (!struck) {
                return false;
            }
        }
        // Evasion chance is the enemy's evasion minus the player's hit rate, so 25 - 10 gives 15
        // percent.
        if (RandomUtil.rollPercent(GameData.getEnemyEvasion(this.param, this.isBoss) - GameData.getHitRate(player.param))) {
            return false;
        }
        // Records the struck actor in GameData and applies hit-stop to the player, even when the
        // hit came from a special actor and even if cooldown stops the damage below.
        GameData.bossSpawnIndex = this.spawnIndex;
        player.pushing = true;
        player.wasHit = true;
        player.stuckTime = (byte) player.sprite.getMidNibble(player.animId, player.frameIndex);
        player.checkNearby();
        if (player.sprite.triggersShake(player.animId, player.frameIndex)) {
            GameScreen.menu.shake();
        }
        if (this.cooldown > 0) {
            return false;
        }
        // Second-stage actors standing on ground may counter: on a counterChance percent roll they
        // switch straight to anim 17 and take no damage.
        if (this.hasAttacked && this.hasTarget() && RandomUtil.rollPercent(this.counterChance)) {
            this.setAnim(17, true);
            return false;
        }
        // The next updateActions counts cooldown 1 back to 0, calling markActive, before runState
        // runs; stun is cleared so the reaction animation can end.
        this.cooldown = 1;
        this.stun = 0;
        switch (this.type) {
            case 3:
            case 11:
                this.onHitBy(player);
                break;
            // Type 4 actors take damage only in the four patterns with actionId 4, 7, 8 or 9.
            case 4:
                switch (this.actionId) {
                    case 4:
                        this.onHitBy(player);
                        break;
                    case 7:
                        this.onHitBy(player);
                        break;
                    case 8:
                        this.onHitBy(player);
                        break;
                    case 9:
                        this.onHitBy(player);
                        break;
                    default:
                        break;
                }
                break;
            case 15: {
                this.applyDamage(player, false);
                // Type 15 shows no damage number and plays anim 4 at 0 hp unless its current
                // animation has super armor.
                if (!this.sprite.isSuperArmor(this.animId) && this.hp <= 0) {
                    this.setAnim(4, true);
                }
                break;
            }
            case 20: {
                this.applyDamage(player, true);
                if (this.hp <= 0) {
                    this.setAnim(2, true);
                    break;
                }
                // Type 20 turns round when struck by an attacker facing the same way.
                if (player.flags[0] == this.flags[0]) {
                    this.setFacing(!this.flags[0]);
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Damage and reaction for fighting enemies. At 0 hp it dies into a random anim 29 to 31.
     * Otherwise it turns toward an attacker facing the same way and, unless in super armor, picks
     * a reaction anim from the hit kind and its current anim, using hitPlayer's table except that
     * anim 4 goes to 5 on a non-heavy hit.
     */
    private void onHitBy(final Actor attacker) {
        this.applyDamage(attacker, true);
        if (this.hp <= 0) {
            this.setAnim((new int[]{29, 30, 31})[RandomUtil.nextAbsInt(3)], true);
            return;
        }
        if (attacker.flags[0] == this.flags[0]) {
            this.setFacing(!this.flags[0]);
        }
        if (this.sprite.isSuperArmor(this.animId)) {
            return;
        }
        GameScreen.menu.markActive(this.birthTick);
        int hitType;
        if ((hitType = attacker.getHitType()) == 3) {
            this.setAnim(13, true);
            return;
        }
        if (this.sprite.forcesLightHit(this.animId)) {
            hitType = 1;
        }
        switch (this.animId) {
            case 4:
                if (hitType == 2) {
                    this.setAnim(8, true);
                    return;
                }
                this.setAnim(5, true);
                return;
            case 5:
                this.setAnim(5, true);
                return;
            case 6:
                if (hitType == 2) {
                    this.setAnim(8, true);
                    return;
                }
                this.setAnim(7, true);
                return;
            case 7:
                if (hitType == 2) {
                    this.setAnim(8, true);
                    return;
                }
                this.setAnim(7, true);
                return;
            case 10:
                if (hitType == 2) {
                    this.setAnim(12, true);
                    return;
                }
                this.setAnim(11, true);
                return;
            case 11:
                this.setAnim(11, true);
                return;
            case 14:
            case 15:
                this.setAnim(4, true);
                return;
            default:
                if (hitType != 1 && hitType != 2 && this.hp > 0) {
                    this.setAnim(3, true);
                    return;
                }
                this.setAnim(4, true);
                return;
        }
    }
}
