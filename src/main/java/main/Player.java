/*
 * Runs an input-driven actor as a per-tick state machine. load unpacks a spawn record, and
 * runState dispatches first on actionId and then on animId to a handler for the current animation.
 * Each handler polls GameScreen input and calls setAnim, usually once animDone is set. Many chains
 * end in isStuckBlocked, which returns to idle animation 0. A confirm press is buffered in
 * attackQueued, so a press during one animation can pick the next move when that animation ends.
 * The can* gates are re-set at the start of every tick, before any handler reads them.
 */
package main;

import unnamed.RandomUtil;
import unnamed.TileMap;

public final class Player extends Actor {
    /**
     * Ability gates. runState re-sets all ten at the start of each unpaused tick for actions 0,
     * 51, 52 and 2; only the two pounce gates and the wall-kick gate depend on the menu's
     * skillsLocked state.
     */
    private boolean canAttackB;
    private boolean canAttackA;
    private boolean canWallKickLeft;
    private boolean canPounceLeft;
    private boolean canPounceRight;
    private boolean canJumpAttack;
    private boolean canClimb;
    private boolean canSlide;
    private boolean canGrab;
    private boolean canGrabAlt;
    /**
     * Starts true in load. It splits animation 19 into two phases: the first completion calls
     * setStage(0), and the next one decides between reviving and the exit prompt.
     */
    private boolean pendingToggle;
    /**
     * Confirm-press buffer. Any handler may set it while an animation plays; tryAttackMove and
     * handleCombat read it and clear it when the animation ends.
     */
    private boolean attackQueued = false;
    /**
     * Counts updateCharge calls since the last meridian award; 0 means a new count starts.
     */
    private int idleCounter;
    /**
     * Counts idle ticks spent turning toward a held direction; updateCharge resets it when walking
     * starts or when the facing side's key is not held.
     */
    private int attackSweepCount;

    /**
     * Reads eleven consecutive shorts from pos, in the order actionId, animId, flag bits, param,
     * param2, two extras, x, y, type and spawnLevel. The caller must provide at least eleven
     * values from pos.
     */
    final void load(short[] data, int pos, int spawnIdx) {
        script = new EffectLayer();
        script.clearEffects();
        spawnIndex = spawnIdx;
        actionId = data[pos++];
        sprite = Globals.frames[actionId];
        animId = data[pos++];
        short flagBits = data[pos++];
        // Flag bits 0–3 map to flags[0..3], bit 5 to blocks and bit 6 to special. flags[0] is the
        // facing bit: the left-input branches elsewhere call setFacing(true).
        flags[0] = (flagBits & 1) != 0;
        flags[1] = (flagBits & 2) != 0;
        flags[2] = (flagBits & 4) != 0;
        flags[3] = (flagBits & 8) != 0;
        blocks = (flagBits & 0x20) != 0;
        this.special = (flagBits & 0x40) != 0;
        // Speed starts negative when flags[0] is set, so a left-facing spawn moves toward smaller
        // x.
        speedMagnitude = flags[0] ? -baseSpeed : baseSpeed;
        param = data[pos++];
        param2 = data[pos++];
        extra[0] = data[pos++];
        extra[1] = data[pos++];
        // Positions are fixed-point with 8 fractional bits: a stored 100 becomes 25600, and the
        // rest of the class reads pixels back with >> 8.
        posX = data[pos++] << 8;
        posY = data[pos++] << 8;
        type = data[pos++];
        spawnLevel = data[pos];
        setAnim(animId, true);
        startY = bounds[1];
        actionIndex = -1;
        wrapEnabled = true;
        pendingToggle = true;
    }

    final void runState() {
        // Actions 0, 51 and 52 share one animation table and action 2 has a near-copy of it.
        // Action 41 is a four-direction walker, and any other actionId does nothing.
        switch (actionId) {
            case 0:
            case 51:
            case 52: {
                // A paused tick returns before the gates are refreshed or the reserved actor is
                // updated.
                if (checkPause()) {
                    return;
                }
                canAttackB = true;
                canAttackA = true;
                canWallKickLeft = !GameScreen.menu.skillsLocked();
                canPounceLeft = !GameScreen.menu.skillsLocked();
                canPounceRight = !GameScreen.menu.skillsLocked();
                canJumpAttack = true;
                canClimb = true;
                canSlide = true;
                canGrab = true;
                canGrabAlt = true;
                // Copies this actor's level minus one and its position into the actor slot at
                // scriptRunner.reserveStart on every tick, so that slot follows this one.
                Globals.actorsBuffer[GameScreen.scriptRunner.reserveStart].spawnLevel = (spawnLevel - 1);
                Globals.actorsBuffer[GameScreen.scriptRunner.reserveStart].posX = posX;
                Globals.actorsBuffer[GameScreen.scriptRunner.reserveStart].posY = posY;
                // The reserved actor's flags[3] is true only in frenzy, and only when the current
                // animation is not in the listed set.
                Globals.actorsBuffer[GameScreen.scriptRunner.reserveStart].flags[3] = (GameData.frenzy && animId != 23 && animId != 47 && animId != 9
                        && animId != 10 && animId != 11 && animId != 12 && animId != 24 && animId != 52 && animId != 53 && animId != 25 && animId != 54
                        && animId != 55 && animId != 19);
                // Meridian level exactly 1 adjusts param here, for every animation. Higher levels
                // adjust only inside resetWait, which is reached just for animations without a
                // case below.
                if (GameData.frenzy && GameData.meridiansOpen && GameData.getMeridianLevel(0, 10) == 1) {
                    GameData.adjust(param, 1);
                }
                // Animation 17 opens the attack chain 17 → 40 → 41. From 41 the chain branches
                // either to 42 → 43 or to one of the finishers 44/46/48/50.
                switch (animId) {
                    case 17: {
                        tryAttackMove(40, true, -1);
                        return;
                    }
                    case 24: {
                        if (animDone) {
                            setAnim(52, true);
                        }
                        return;
                    }
                    case 25: {
                        pushPlayer();
                        if (animDone) {
                            setAnim(54, true);
                        }
                        return;
                    }
                    case 29: {
                        attackPlayer();
                        return;
                    }
                    case 30: {
                        dropItem();
                        return;
                    }
                    case 31: {
                        handleCombat();
                        return;
                    }
                    case 32: {
                        triggerAttackEffect();
                        return;
                    }
                    case 33: {
                        updateSpawns();
                        return;
                    }
                    case 36: {
                        updateTimers();
                        return;
                    }
                    case 37: {
                        updateSpawnWave();
                        return;
                    }
                    case 38: {
                        updateSummon();
                        return;
                    }
                    case 39: {
                        updateShot();
                        return;
                    }
                    case 40: {
                        tryAttackMove(41, true, -1);
                        return;
                    }
                    case 41: {
                        int stat;
                        // Below 95 rage, and outside frenzy, rage picks the band. Under 15 always
                        // continues to 42. Each 20-point band from 15 to 94 has a 20% roll for its
                        // own finisher: rage 40 falls in 35–54 and rolls for 46. A failed roll
                        // falls through to 42.
                        if ((stat = GameData.getRage(param)) < 95 && !GameData.frenzy) {
                            if (stat < 15) {
                                tryAttackMove(42, true, -1);
                                return;
                            }
                            if (stat < 35) {
                                if (RandomUtil.rollPercent(20)) {
                                    if (tryAttackMove(44, true, -1)) {
                                        // spawnChild runs whenever tryAttackMove reports that the
                                        // animation ended, whichever branch that call took.
                                        spawnChild(14, 0, flags[0], 0, 0, spawnLevel + 1);
                                    }
                                    return;
                                }
                            } else if (stat < 55) {
                                if (RandomUtil.rollPercent(20)) {
                                    if (tryAttackMove(46, true, -1)) {
                                        spawnChild(14, 0, flags[0], 0, 0, spawnLevel + 1);
                                    }
                                    return;
                                }
                            } else if (stat < 75) {
                                if (RandomUtil.rollPercent(20)) {
                                    if (tryAttackMove(48, true, -1)) {
                                        spawnChild(14, 0, flags[0], 0, 0, spawnLevel + 1);
                                    }
                                    return;
                                }
                            } else if (stat < 95) {
                                if (RandomUtil.rollPercent(20)) {
                                    if (tryAttackMove(50, true, -1)) {
                                        spawnChild(14, 0, flags[0], 0, 0, spawnLevel + 1);
                                    }
                                    return;
                                }
                            }
                            tryAttackMove(42, true, -1);
                            return;
                        }
                        // At 95 rage or in frenzy, one of the four finishers is chosen uniformly
                        // with no roll.
                        boolean fired = false;
                        switch (RandomUtil.nextAbsInt(4)) {
                            case 0:
                                fired = tryAttackMove(44, true, -1);
                                break;
                            case 1:
                                fired = tryAttackMove(46, true, -1);
                                break;
                            case 2:
                                fired = tryAttackMove(48, true, -1);
                                break;
                            case 3:
                                fired = tryAttackMove(50, true, -1);
                                break;
                        }
                        if (fired) {
                            spawnChild(14, 0, flags[0], 0, 0, spawnLevel + 1);
                        }
                        return;
                    }
                    case 42: {
                        tryAttackMove(43, true, -1);
                        return;
                    }
                    // In action 0, the end animations of each branch only poll abilities and then
                    // go idle. Animation 50 waits for animDone and moves to 51 without needing
                    // input.
                    case 43:
                    case 45:
                    case 47:
                    case 49:
                    case 51:
                        tryAttack();
                        return;
                    case 44: {
                        tryAttackMove(45, true, -1);
                        return;
                    }
                    case 46: {
                        tryAttackMove(47, true, -1);
                        return;
                    }
                    case 48: {
                        tryAttackMove(49, true, -1);
                        return;
                    }
                    case 50: {
                        if (animDone) {
                            setAnim(51, true);
                        }
                        return;
                    }
                    case 52: {
                        if (animDone) {
                            setAnim(53, true);
                        }
                        return;
                    }
                    // Animations 53 and 55 finish the pounce chains 24 → 52 → 53 and 25 → 54 → 55;
                    // pushPlayer lets the facing change while 25, 53 and 54 play.
                    case 53: {
                        pushPlayer();
                        if (animDone) {
                            isStuckBlocked();
                        }
                        return;
                    }
                    case 54: {
                        pushPlayer();
                        if (animDone) {
                            setAnim(55, true);
                        }
                        return;
                    }
                    case 55: {
                        if (animDone) {
                            isStuckBlocked();
                        }
                        return;
                    }
                    case 56:
                        currentAttackPower();
                        return;
                    default: {
                        resetWait();
                        return;
                    }
                }
            }
            // Action 2 differs from the table above in three places. Its frenzy mask for the
            // reserved actor is shorter. Finishers 47 and 51 end in animation 15 instead of idle.
            // Animation 46 chains to 47 without the up check and falls back to 15.
            case 2: {
                if (checkPause()) {
                    return;
                }
                canAttackB = true;
                canAttackA = true;
                canWallKickLeft = !GameScreen.menu.skillsLocked();
                canPounceLeft = !GameScreen.menu.skillsLocked();
                canPounceRight = !GameScreen.menu.skillsLocked();
                canJumpAttack = true;
                canClimb = true;
                canSlide = true;
                canGrab = true;
                canGrabAlt = true;
                Globals.actorsBuffer[GameScreen.scriptRunner.reserveStart].spawnLevel = (spawnLevel - 1);
                Globals.actorsBuffer[GameScreen.scriptRunner.reserveStart].posX = posX;
                Globals.actorsBuffer[GameScreen.scriptRunner.reserveStart].posY = posY;
                Globals.actorsBuffer[GameScreen.scriptRunner.reserveStart].flags[3] = (GameData.frenzy && animId != 23 && animId != 9 && animId != 10
                        && animId != 11 && animId != 12 && animId != 19);
                if (GameData.frenzy && GameData.meridiansOpen && GameData.getMeridianLevel(0, 10) == 1) {
                    GameData.adjust(param, 1);
                }
                switch (animId) {
                    case 17: {
                        tryAttackMove(40, true, -1);
                        return;
                    }
                    case 24: {
                        if (animDone) {
                            setAnim(52, true);
                        }
                        return;
                    }
                    case 25: {
                        pushPlayer();
                        if (animDone) {
                            setAnim(54, true);
                        }
                        return;
                    }
                    case 29: {
                        attackPlayer();
                        return;
                    }
                    case 30: {
                        dropItem();
                        return;
                    }
                    case 31: {
                        handleCombat();
                        return;
                    }
                    case 32: {
                        triggerAttackEffect();
                        return;
                    }
                    case 33: {
                        updateSpawns();
                        return;
                    }
                    case 36: {
                        updateTimers();
                        return;
                    }
                    case 37: {
                        updateSpawnWave();
                        return;
                    }
                    case 38: {
                        updateSummon();
                        return;
                    }
                    case 39: {
                        updateShot();
                        return;
                    }
                    case 40: {
                        tryAttackMove(41, true, -1);
                        return;
                    }
                    case 41: {
                        int stat;
                        if ((stat = GameData.getRage(param)) < 95 && !GameData.frenzy) {
                            if (stat < 15) {
                                tryAttackMove(42, true, -1);
                                return;
                            }
                            if (stat < 35) {
                                if (RandomUtil.rollPercent(20)) {
                                    if (tryAttackMove(44, true, -1)) {
                                        spawnChild(14, 0, flags[0], 0, 0, spawnLevel + 1);
                                    }
                                    return;
                                }
                            } else if (stat < 55) {
                                if (RandomUtil.rollPercent(20)) {
                                    if (tryAttackMove(46, true, -1)) {
                                        spawnChild(14, 0, flags[0], 0, 0, spawnLevel + 1);
                                    }
                                    return;
                                }
                            } else if (stat < 75) {
                                if (RandomUtil.rollPercent(20)) {
                                    if (tryAttackMove(48, true, -1)) {
                                        spawnChild(14, 0, flags[0], 0, 0, spawnLevel + 1);
                                    }
                                    return;
                                }
                            } else if (stat < 95) {
                                if (RandomUtil.rollPercent(20)) {
                                    if (tryAttackMove(50, true, -1)) {
                                        spawnChild(14, 0, flags[0], 0, 0, spawnLevel + 1);
                                    }
                                    return;
                                }
                            }
                            tryAttackMove(42, true, -1);
                            return;
                        }
                        boolean fired = false;
                        switch (RandomUtil.nextAbsInt(4)) {
                            case 0:
                                fired = tryAttackMove(44, true, -1);
                                break;
                            case 1:
                                fired = tryAttackMove(46, true, -1);
                                break;
                            case 2:
                                fired = tryAttackMove(48, true, -1);
                                break;
                            case 3:
                                fired = tryAttackMove(50, true, -1);
                                break;
                        }
                        if (fired) {
                            spawnChild(14, 0, flags[0], 0, 0, spawnLevel + 1);
                        }
                        return;
                    }
                    case 42: {
                        tryAttackMove(43, true, -1);
                        return;
                    }
                    case 43:
                    case 45:
                    case 49:
                        tryAttack();
                        return;
                    case 44: {
                        tryAttackMove(45, true, -1);
                        return;
                    }
                    case 46: {
                        // checkInput false skips the up-button jump to 33, and fallback 15
                        // replaces the usual return to idle.
                        tryAttackMove(47, false, 15);
                        return;
                    }
                    case 47:
                    case 51: {
                        if (animDone) {
                            setAnim(15, true);
                        }
                        return;
                    }
                    case 48: {
                        tryAttackMove(49, true, -1);
                        return;
                    }
                    case 50: {
                        tryAttackMove(51, true, -1);
                        return;
                    }
                    case 52: {
                        if (animDone) {
                            setAnim(53, true);
                        }
                        return;
                    }
                    // In this table pushPlayer runs during 55 instead of 53.
                    case 53: {
                        if (animDone) {
                            isStuckBlocked();
                        }
                        return;
                    }
                    case 54: {
                        pushPlayer();
                        if (animDone) {
                            setAnim(55, true);
                        }
                        return;
                    }
                    case 55: {
                        pushPlayer();
                        if (animDone) {
                            isStuckBlocked();
                        }
                        return;
                    }
                    case 56:
                        currentAttackPower();
                        return;
                    default: {
                        resetWait();
                        return;
                    }
                }
            }
            case 41: {
                // While a script runs, the first tick maps walking animations 4–7 back to the
                // matching idle 0–3 with animId % 4. Later ticks do nothing until the script ends
                // and recovered is cleared.
                if (Globals.scriptRunning) {
                    if (!recovered) {
                        setAnim(animId % 4, true);
                        recovered = true;
                        return;
                    }
                    return;
                }
                recovered = false;
                switch (animId) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        // Checks up, down, left and right in that order, so with several
                        // directions held the first one listed wins.
                        if (GameScreen.tryUp(false)) {
                            setAnim(4, true);
                            return;
                        }
                        if (GameScreen.tryDown(false)) {
                            setAnim(5, true);
                            return;
                        }
                        if (GameScreen.tryLeft(false)) {
                            setAnim(6, true);
                            return;
                        }
                        if (GameScreen.tryRight(false)) {
                            setAnim(7, true);
                            return;
                        }
                        return;
                    }
                    case 4:
                    case 5:
                    case 6:
                    case 7: {
                        // A walk stops once its own direction is no longer reported. For example,
                        // animation 6 (left) with left released goes to idle 2.
                        if ((animId == 4 && !GameScreen.tryUp(false))
                                || (animId == 5 && !GameScreen.tryDown(false))
                                || (animId == 6 && !GameScreen.tryLeft(false))
                                || (animId == 7 && !GameScreen.tryRight(false))) {
                            setAnim(animId - 4, true);
                            return;
                        }
                        return;
                    }
                    default:
                        return;
                }
            }
            default:
                return;
        }
    }

    /**
     * Default handler for the animations that runState does not handle itself. It ticks rageTime
     * down to zero and checks ground support first, then steps the current animation. It returns
     * false only when animId has no case here.
     */
    private boolean resetWait() {
        if (GameData.rageTime > 0) {
            GameData.rageTime--;
        }
        if (GameData.frenzy && GameData.meridiansOpen && GameData.getMeridianLevel(0, 10) > 1) {
            GameData.adjust(param, 1);
        }
        // An animation that needs ground, while hasTarget is false, switches to animation 15 with
        // turnedAround set and both horizontal velocity and acceleration zeroed. updateCharge and
        // the action 2 finishers use the same entry into 15.
        if ((sprite.needsGround(animId)) && !hasTarget()) {
            setAnim(15, true);
            turnedAround = true;
            velX = 0;
            accX = 0;
            return true;
        }
        switch (animId) {
            case 0: {
                updateCharge();
                return true;
            }
            case 1: {
                if (GameData.meridiansOpen && GameData.getMeridianLevel(0, 2) > 1) {
                    // With meridian (0,2) above 1, walking speed is the animation's first motion
                    // value scaled to fixed-point and raised by 40%. For example, motion 3 gives
                    // 768 * 140 / 100 = 1075, negated when facing left.
                    int speed = this.sprite.motions[this.animId << 2] << 8;
                    if (this.flags[0]) {
                        speed = -speed;
                    }
                    this.velX = (speed * (100 + 40)) / 100;
                }
                // Short-circuiting means clampX is consulted only while canGrab is set. A true
                // result from it, or a ledge found by isNearPlayer, ends the tick before the
                // walking checks.
                if (!isNearPlayer() && (!this.canGrab || !clampX(28))) {
                    if (GameScreen.tryConfirm(true)) {
                        setAnim(17, true);
                        attackQueued = false;
                    } else if (this.flags[0] && !GameScreen.tryLeft(false)) {
                        isStuckBlocked();
                    } else if (!this.flags[0] && !GameScreen.tryRight(false)) {
                        isStuckBlocked();
                    }
                }
                return true;
            }
            case 3: {
                int count;
                // && binds tighter than ||, so at zero or negative HP the grab and pounce checks
                // are skipped entirely. Once the animation ends, the actor goes idle if HP remains
                // and to animation 4 otherwise.
                if ((count = GameData.getHp(param)) <= 0 || (!canGrab || !clampX(28)) && !updateAttackSweep()) {
                    if (animDone) {
                        if (count > 0) {
                            isStuckBlocked();
                        } else {
                            setAnim(4, true);
                        }
                    }
                }
                return true;
            }
            case 4: {
                if (animDone) {
                    setAnim(6, true);
                }
                return true;
            }
            case 5: {
                if (animDone) {
                    setAnim(4, true);
                }
                return true;
            }
            case 6: {
                if (hasTarget()) {
                    setAnim(10, true);
                }
                return true;
            }
            case 7: {
                if (animDone) {
                    setAnim(6, true);
                }
                return true;
            }
            case 8: {
                if (hasTarget()) {
                    setAnim(9, true);
                    Screen.shake(6, 8);
                }
                return true;
            }
            case 9: {
                if (hasTarget()) {
                    setAnim(10, true);
                }
                return true;
            }
            case 10: {
                if (animDone) {
                    if (GameData.getHp(param) > 0) {
                        setAnim(16, true);
                    } else {
                        // Arming pendingToggle here makes the first completion of animation 19
                        // call setStage(0).
                        pendingToggle = true;
                        setAnim(19, true);
                        GameScreen.menu.playSound(4);
                    }
                }
                return true;
            }
            case 11: {
                if (animDone) {
                    setAnim(10, true);
                }
                return true;
            }
            case 12: {
                if (animDone) {
                    setAnim(10, true);
                }
                return true;
            }
            case 13: {
                // velX < 0 picks the wall to test on the side the actor is moving toward.
                if (isAtEdge() || isWallAhead(velX < 0)) {
                    setAnim(6, true);
                    Screen.shake(6, 8);
                }
                return true;
            }
            case 14: {
                // Wall climb via getBoundsAlt, ledge grab via isNearPlayer and grab via clampX(21)
                // take priority. Air control and the switch to 15 run only when none of them
                // starts an animation.
                if (!getBoundsAlt() && !isNearPlayer() && (!canGrabAlt || !clampX(21))) {
                    isBelowBlocked();
                    if (animDone) {
                        setAnim(15, true);
                        if (turnedAround) {
                            velX = 0;
                            accX = 0;
                        }
                    }
                }
                return true;
            }
            case 15: {
                // A positive stun, set to 4 when updateCharge drops down, holds off air control
                // and the landing check. Its countdown happens elsewhere.
                if (stun <= 0 && !getBoundsAlt()
                        && !isNearPlayer() && (!canGrabAlt || !clampX(21))) {
                    isBelowBlocked();
                    if (hasTarget()) {
                        stun = 0;
                        setAnim(26, true);
                    }
                }
                return true;
            }
            case 16: {
                if (!canGrab || !clampX(28)) {
                    if (animDone) {
                        isStuckBlocked();
                    }
                }
                return true;
            }
            case 18: {
                if (animDone) {
                    isStuckBlocked();
                } else {
                    updateCharge();
                }
                return true;
            }
            case 19: {
                if (animDone) {
                    // A completion with pendingToggle set calls setStage(0) and clears the flag.
                    // The next completion re-arms it, then revives into 16 with sound 2 if HP
                    // remains, or opens the exit prompt.
                    if (pendingToggle) {
                        GameScreen.navigator.setStage(0);
                        pendingToggle = false;
                    } else {
                        pendingToggle = true;
                        if (GameData.getHp(param) > 0) {
                            setAnim(16, true);
                            GameScreen.menu.playSound(2);
                        } else {
                            GameScreen.beginExitPrompt();
                        }
                    }
                }
                return true;
            }
            case 20: {
                if (animDone) {
                    // With canAttackB, animation 20 leads into the 37 → 38 → 39 chain. Without it,
                    // the actor switches to 22 with velocity cleared.
                    if (canAttackB) {
                        setAnim(37, true);
                    } else {
                        setAnim(22, true);
                        turnedAround = true;
                        velX = 0;
                        accX = 0;
                    }
                }
                return true;
            }
            case 21: {
                if (!getBoundsAlt() && !isNearPlayer()) {
                    isBelowBlocked();
                    if (animDone) {
                        // animId + 1 is 22 here.
                        setAnim(animId + 1, true);
                        if (turnedAround) {
                            velX = 0;
                            accX = 0;
                        }
                    }
                }
                return true;
            }
            case 22: {
                if (!getBoundsAlt() && !isNearPlayer()) {
                    isBelowBlocked();
                    if (hasTarget()) {
                        stun = 0;
                        setAnim(26, true);
                    }
                }
                return true;
            }
            case 23: {
                if (animDone) {
                    isStuckBlocked();
                }
                return true;
            }
            case 26: {
                // Landing (26) turns into a walk if a direction is held. Otherwise it goes idle
                // when the animation ends; a grab started by clampX(28) overrides both.
                if (!canGrab || !clampX(28)) {
                    if (GameScreen.tryLeft(false)) {
                        setFacing(true);
                        setAnim(1, true);
                    } else if (GameScreen.tryRight(false)) {
                        setFacing(false);
                        setAnim(1, true);
                    } else if (animDone) {
                        isStuckBlocked();
                    }
                }
                return true;
            }
            case 27: {
                if (animDone) {
                    // Animation 27, which getBoundsAlt starts against a wall, reverses facing when
                    // it ends and continues as 14.
                    setFacing(!flags[0]);
                    setAnim(14, true);
                }
                return true;
            }
            case 28: {
                if (animDone) {
                    setAnim(14, true);
                    if (turnedAround) {
                        velX = 0;
                        accX = 0;
                    }
                }
                return true;
            }
            case 34: {
                return true;
            }
            case 35: {
                if (animDone) {
                    isStuckBlocked();
                }
                return true;
            }
        }
        return false;
    }

    private boolean tickWait() {
        // Starts animation 29, the chain 29 → 30 → 31 → 32 → 33 → 36, when the direction opposite
        // the current facing is pressed and canWallKickLeft is set.
        if (canWallKickLeft && ((!flags[0] && GameScreen.tryLeft(true)) || (flags[0] && GameScreen.tryRight(true)))) {
            setAnim(29, true);
            return true;
        }
        return false;
    }

    private void isBelowBlocked() {
        // In-air control. Confirm starts 20 and down starts 37, each gated by its ability flag;
        // otherwise the actor faces the held direction.
        if (canJumpAttack && GameScreen.tryConfirm(true)) {
            setAnim(20, true);
            return;
        } else if (canAttackB && GameScreen.tryDown(true)) {
            setAnim(37, true);
            return;
        }
        if (GameScreen.tryLeft(false)) {
            setFacing(true);
        } else if (GameScreen.tryRight(false)) {
            setFacing(false);
        }
        // Only after turnedAround has been set does held input drive velX. 2560 is 10 pixels in
        // the 8-bit fixed-point scale, signed by facing, and releasing the key stops horizontal
        // motion.
        if (turnedAround) {
            if (flags[0]) {
                if (GameScreen.tryLeft(false)) {
                    velX = -2560;
                } else {
                    velX = 0;
                }
            } else if (GameScreen.tryRight(false)) {
                velX = 2560;
            } else {
                velX = 0;
            }
        }
    }

    private void isStuckBlocked() {
        // Common return to idle: animation 0 with turnedAround cleared. tickTimer is called with 0
        // here, while updateCharge polls it with 3000 to enter animation 18.
        setAnim(0, true);
        turnedAround = false;
        tickTimer(0);
    }

    private void updateCharge() {
        // With meridian (0,1) above 1, award(0,5) fires on a fixed count of idle calls. interval /
        // 70L is 28 in integer division, so starting from 0 the counter climbs 1..29 and fires on
        // the call that reaches 29, once every 29 calls.
        if (GameData.meridiansOpen && GameData.getMeridianLevel(0, 1) > 1) {
            boolean fired = false;
            int interval = 2000;
            // fires once every few idle ticks
            if (idleCounter == 0) {
                idleCounter = 1;
            } else {
                idleCounter++;
                if (idleCounter > interval / 70L) {
                    idleCounter = 0;
                    fired = true;
                }
            }
            if (fired) {
                GameData.award(0, 5);
            }
        }
        // Checks run in a fixed order, and the first one that starts an animation ends the tick:
        // the timer first, then ground support, grab, pounce, drop-down, walking and attack.
        if (tickTimer(3000)) {
            setAnim(18, true);
            return;
        }
        collideVertical(1, true);
        snapToSlope(true);
        if (!hasTarget()) {
            setAnim(15, true);
            turnedAround = true;
            velX = 0;
            accX = 0;
            return;
        }
        if (canGrab && clampX(28)) {
            return;
        }
        if (updateAttackSweep()) {
            return;
        }
        // Dropping through sets stun to 4, which delays the landing check in animation 15.
        if (isHeadingDown() && GameScreen.tryDown(true)) {
            stun = 4;
            setAnim(15, true);
            turnedAround = true;
            velX = 0;
            accX = 0;
            return;
        }
        if (GameScreen.tryLeft(false)) {
            // The post-increment compares the old count. When not facing left, the first two ticks
            // holding left only turn, and a third consecutive tick walks regardless. When already
            // facing left, the walk starts at once.
            if (flags[0] || attackSweepCount++ > 1) {
                setAnim(1, true);
                attackSweepCount = 0;
                return;
            }
            setFacing(true);
        } else if (flags[0]) {
            attackSweepCount = 0;
        }
        if (GameScreen.tryRight(false)) {
            if (!flags[0] || attackSweepCount++ > 1) {
                setAnim(1, true);
                attackSweepCount = 0;
                return;
            }
            setFacing(false);
        } else if (!flags[0]) {
            attackSweepCount = 0;
        }
        if (GameScreen.tryConfirm(false)) {
            setAnim(17, true);
            attackQueued = false;
        }
    }

    private boolean updateAttackSweep() {
        // spendMp is only called after the key check succeeds, so MP is charged only on a press.
        // Key7 costs 20 and starts 24 with child variant 1; key9 costs 30 and starts 25 with
        // variant 2.
        if ((canPounceLeft && GameScreen.tryKey7(true)) && GameData.spendMp(0, 20)) {
            setAnim(24, true);
            spawnChild(14, 1, flags[0], 0, 0, spawnLevel + 1);
            GameScreen.menu.playSound(10);
            return true;
        } else if ((canPounceRight && GameScreen.tryKey9(true)) && GameData.spendMp(0, 30)) {
            setAnim(25, true);
            spawnChild(14, 2, flags[0], 0, 0, spawnLevel + 1);
            GameScreen.menu.playSound(10);
            return true;
        }
        return false;
    }

    private boolean clampX(int i) {
        // Up plays the given animation in place, with turnedAround set and velocity zeroed. Key1
        // and key3 turn left or right and keep their current velocity. Callers pass 28 on the
        // ground, which ends in 14, and 21 in the air, which ends in 22.
        if (GameScreen.tryUp(true)) {
            turnedAround = true;
            setAnim(i, true);
            velX = 0;
            accX = 0;
            return true;
        } else if (GameScreen.tryKey1(true)) {
            turnedAround = false;
            setFacing(true);
            setAnim(i, true);
            return true;
        } else if (GameScreen.tryKey3(true)) {
            turnedAround = false;
            setFacing(false);
            setAnim(i, true);
            return true;
        }
        return false;
    }

    private boolean getBoundsAlt() {
        if (!canSlide) {
            return false;
        }
        // Needs contact with a wall on the facing side and the body's edge inside the map's pixel
        // range on that side; the climb to 27 then starts only if up is pressed.
        if (((collideHorizontal(-1, true) && (posX >> 8) + getBounds(false)[0] > 0 && flags[0])
                || (collideHorizontal(1, true) && (posX >> 8) + getBounds(false)[2] < TileMap.getPixelWidth() - 1 && !flags[0]))
                && GameScreen.tryUp(true)) {
            setAnim(27, true);
            turnedAround = false;
            return true;
        }
        return false;
    }

    private boolean isNearPlayer() {
        if (!canClimb) {
            return false;
        }
        boolean found = false;
        // Continues only when the wall counter on the facing side is zero.
        if ((wallLeft == 0 || !flags[0])
                && (wallRight == 0 || flags[0])) {
            // Column just past the body's edge on the facing side, rounded outward. For example,
            // with 16-pixel tiles, x 100 and bounds[2] 8 facing right: (100 + 8 + 15) / 16 = 7,
            // and checkCol is 6.
            int edgeCol = ((posX >> 8)
                    + (flags[0] ? (bounds[0] - (TileMap.getTileWidth() - 1))
                    : (bounds[2] + (TileMap.getTileWidth() - 1))))
                    / TileMap.getTileWidth();
            int checkCol = edgeCol + (flags[0] ? 1 : -1);
            int bottomRow = ((posY >> 8) + bounds[3]) / TileMap.getTileHeight();
            int topRow = ((posY >> 8) + bounds[1]) / TileMap.getTileHeight();
            // look for a free tile above a solid edge to climb onto
            for (int row = topRow - (bottomRow - topRow); row <= bottomRow; row++) {
                // Scans from as far above topRow as the body is tall, down to bottomRow. An empty
                // tile in checkCol stops the scan without a grab.
                if (TileMap.getTileType(checkCol, row) == 0) {
                    break;
                }
                if (TileMap.getTileType(edgeCol, row) == 0) {
                    // A grab counts only when the first empty edge tile lies in the body's own
                    // rows, excluding the bottom row. The actor is then placed beside that column,
                    // one pixel above the row, for example (7 * 16 - 1) << 8 for x in the case
                    // above.
                    if (row < bottomRow && row >= topRow) {
                        if (flags[0]) {
                            posX = (edgeCol + 1) * TileMap.getTileWidth() << 8;
                        } else {
                            posX = ((edgeCol * TileMap.getTileWidth()) - 1) << 8;
                        }
                        posY = ((row * TileMap.getTileHeight()) - 1) << 8;
                        GameScreen.menu.setEventTarget(-1, -1);
                        found = true;
                    }
                    break;
                }
            }
        }
        if (found) {
            setAnim(23, true);
            turnedAround = false;
            return true;
        }
        return false;
    }

    /**
     * Changes only facing, never velocity; when both directions are held, right is applied last
     * and wins.
     */
    private void pushPlayer() {
        if (GameScreen.tryLeft(false)) {
            setFacing(true);
        }
        if (GameScreen.tryRight(false)) {
            setFacing(false);
        }
    }

    /**
     * When the animation ends, the actor goes idle, and then the meridian index of the item under
     * the shop cursor is looked up through shopOrder. The result of pick for that index is passed
     * to menu.select.
     */
    private void currentAttackPower() {
        if (animDone) {
            isStuckBlocked();
            int slotId = GameData.getMeridianIndex(0, GameScreen.menu.shopItems[GameScreen.menu.shopOrder[GameScreen.menu.shopCursor]]);
            GameScreen.menu.select(GameData.pick(0, slotId));
        }
    }

    /**
     * 32 → 33 → 36 keeps buffering confirm, and animation 36 reads the buffer to choose between 20
     * and 22.
     */
    private void triggerAttackEffect() {
        if (GameScreen.tryConfirm(false)) {
            attackQueued = true;
        }
        if (animDone) {
            setAnim(33, true);
        }
    }

    private void updateTimers() {
        if (animDone) {
            if (attackQueued) {
                setAnim(20, true);
            } else {
                setAnim(22, true);
                turnedAround = true;
                velX = 0;
                accX = 0;
            }
        }
    }

    private void updateSpawns() {
        if (GameScreen.tryConfirm(false)) {
            attackQueued = true;
        }
        if (animDone) {
            setAnim(36, true);
        }
    }

    private void updateShot() {
        if (animDone) {
            isStuckBlocked();
        }
    }

    private void updateSummon() {
        if (hasTarget()) {
            setAnim(39, true);
        }
    }

    private void updateSpawnWave() {
        if (animDone) {
            setAnim(38, true);
        }
    }

    private void handleCombat() {
        if (GameScreen.tryConfirm(false)) {
            attackQueued = true;
        }
        if (animDone) {
            // The only exit from the 29–31 chain into 32. It needs a buffered confirm and
            // canAttackA; otherwise the actor goes idle, and the buffer is cleared either way.
            if (attackQueued && canAttackA) {
                setAnim(32, true);
            } else {
                isStuckBlocked();
            }
            attackQueued = false;
        }
    }

    private void dropItem() {
        if (GameScreen.tryConfirm(false)) {
            attackQueued = true;
        }
        if (animDone) {
            setAnim(31, true);
        }
    }

    private void attackPlayer() {
        if (GameScreen.tryConfirm(false)) {
            attackQueued = true;
        }
        if (animDone) {
            setAnim(30, true);
        }
    }

    /**
     * Shared step for the attack chain, with checks in priority order: pounce, wall-kick, then up
     * to 33 when checkInput and canAttackA allow. Each of these returns false. When the animation
     * ends, it chains to move, goes to fallback, or goes idle when fallback is -1, and returns
     * true.
     */
    private boolean tryAttackMove(int move, boolean checkInput, int fallback) {
        if (updateAttackSweep()) {
            return false;
        }
        if (tickWait()) {
            return false;
        }
        if ((canAttackA && checkInput) && GameScreen.tryUp(true)) {
            setAnim(33, true);
            return false;
        }
        if (GameScreen.tryConfirm(false)) {
            attackQueued = true;
        }
        if (animDone) {
            // Chaining needs both the buffered confirm and attacking, which this class only ever
            // clears. Both are reset so the next step starts with no buffered input.
            if (attackQueued && attacking) {
                setAnim(move, true);
            } else if (fallback == -1) {
                isStuckBlocked();
            } else {
                setAnim(fallback, true);
            }
            attackQueued = false;
            attacking = false;
            return true;
        }
        return false;
    }

    /**
     * Final-hit step: the same pounce, wall-kick and up checks as tryAttackMove, but no confirm
     * buffering, and it always goes idle when the animation ends.
     */
    private void tryAttack() {
        if (updateAttackSweep()) {
            return;
        }
        if (tickWait()) {
            return;
        }
        if ((canAttackA) && GameScreen.tryUp(true)) {
            setAnim(33, true);
            return;
        }
        if (animDone) {
            isStuckBlocked();
        }
    }
}
