/*
 * Sprite whose per-frame update picks one of sixteen behaviours from ResourceHub.kinds[kind]:
 * patrolling platform, camera or collision trigger, coin, item pickup, switch, lever, paired
 * check, door, launcher and others. Most handlers follow one pattern: while flag 0x40080000 is set
 * they read their settings from lookupStat into params or stats[4] and clear the flag, so loading
 * happens once per setting; later updates step a small state machine kept in state or action. They
 * act on the shared GameCanvas.player, the static Camera fields and the static scratch rectangles
 * Sprite.box and Sprite.hitBox.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Patroller extends Sprite {

    /**
     * Per-instance settings whose meaning depends on the behaviour; handlers fill them from
     * consecutive lookupStat keys starting at 0x400F, and patrol also keeps derived turning points
     * and direction in slots 5 to 7.
     */
    public int[] params = new int[10];

    /**
     * When flag 8 is set, clears the reset flag and ORs 16777217 into flags before the superclass
     * runs, so the base update sees the new bits in the same frame.
     */
    public void onUpdate() {
        if (testFlag(8)) {
            clearResetFlag();
            flags |= 16777217;
        }
        super.onUpdate();
    }

    /**
     * Returns false without running any behaviour when the superclass update fails; a kind value
     * with no matching case does nothing but still returns true.
     */
    public boolean update() {
        if (super.update() == false) {
            return false;
        }
        switch (ResourceHub.kinds[kind]) {
        case 3: // '\003'
            handleTrigger();
            break;

        case 4: // '\004'
            patrol();
            break;

        case 5: // '\005'
            handleSwitch();
            break;

        case 23: // '\027'
            handleSign();
            break;

        case 18: // '\022'
            handleItem();
            break;

        case 19: // '\023'
            collectCoin();
            break;

        case 40: // '('
            handleWall();
            break;

        case 39: // '\''
            GameCanvas.player.tryGrab(this);
            break;

        case 36: // '$'
            handleCrate();
            break;

        case 48: // '0'
            handleHit();
            break;

        case 50: // '2'
            toggleLever();
            break;

        case 51: // '3'
            checkPair();
            break;

        case 52: // '4'
            applyForce();
            break;

        case 53: // '5'
            handleDoor();
            break;

        case 54: // '6'
            handleLaunch();
            break;

        case 55: // '7'
            handleCycle();
            break;
        }
        return true;
    }

    /**
     * Moves back and forth along one axis between params[5] and params[6], with params[7] as the
     * direction sign. Example: homeX = 25600, params[3] = 0, params[2] = 50 gives params[7] = -1,
     * params[5] = 100, params[6] = 50; the platform first runs down to 50 << 8, flips to +1, runs
     * back to 100 << 8 and flips again.
     */
    private void patrol() {
        if (testFlag(0x40080000)) {
            clearFlag(0x40080000);
            params[0] = lookupStat(0x400F);
            params[1] = lookupStat(0x4010);
            params[2] = lookupStat(0x4011);
            params[3] = lookupStat(0x4012);
            params[4] = lookupStat(0x4013);
            // params[3]: 0/1 horizontal, 2/3 vertical; params[5]/params[6] are the turning points
            if (params[3] == 0) {
                params[7] = -1;
                params[5] = homeX >> 8;
                params[6] = (homeX >> 8) + params[2] * params[7];
            } else if (params[3] == 1) {
                params[7] = 1;
                params[6] = homeX >> 8;
                params[5] = (homeX >> 8) + params[2] * params[7];
            } else if (params[3] == 2) {
                params[7] = -1;
                params[5] = homeY >> 8;
                params[6] = (homeY >> 8) + params[2] * params[7];
            } else if (params[3] == 3) {
                params[7] = 1;
                params[6] = homeY >> 8;
                params[5] = (homeY >> 8) + params[2] * params[7];
            }
            // State 0 is the waiting state; the else branch below only runs on later updates.
            checkState(0);
        } else {
            GameCanvas.player.tryGrab(this);
            // elapsed grows by getSpeed() each update and is compared to params[4] * getSpeed(),
            // so params[4] counts updates of waiting; checkState is assumed to reset it for each
            // wait.
            elapsed += getSpeed();
            switch (state) {
            case 0: // '\0'
                // Mode 1 starts on a timer; mode 0 starts only when the player has grabbed this
                // sprite or it is away from home.
                if (params[0] == 1) {
                    if (elapsed > params[4] * getSpeed()) {
                        checkState(1);
                        if (params[3] == 1 || params[3] == 0) {
                            // Multiplication binds tighter than the shift, so params[1] = -3 with
                            // direction -1 gives (3 * -1) << 8 = -768; the sign always comes from
                            // params[7], never from params[1].
                            vx = Math.abs(params[1]) * params[7] << 8;
                        } else {
                            vy = Math.abs(params[1]) * params[7] << 8;
                        }
                    }
                } else if (params[0] == 0
                        && (GameCanvas.player.grabTarget == this || homeX != px || homeY != py)) {
                    checkState(1);
                    if (params[3] == 1 || params[3] == 0) {
                        vx = Math.abs(params[1]) * params[7] << 8;
                    } else {
                        vy = Math.abs(params[1]) * params[7] << 8;
                    }
                }
                break;

            case 1: // '\001'
                stepMotion();
                if (params[7] == 1) {
                    if (params[3] == 1 || params[3] == 0) {
                        // Snaps onto the turning point before reversing so an overshoot from
                        // stepMotion is not carried into the next leg.
                        if (px >= params[5] << 8) {
                            px = params[5] << 8;
                            params[7] *= -1;
                            checkState(0);
                        }
                    } else if (py >= params[5] << 8) {
                        py = params[5] << 8;
                        params[7] *= -1;
                        checkState(0);
                    }
                } else if (params[3] == 1 || params[3] == 0) {
                    if (px <= params[6] << 8) {
                        px = params[6] << 8;
                        params[7] *= -1;
                        checkState(0);
                    }
                } else if (py <= params[6] << 8) {
                    py = params[6] << 8;
                    params[7] *= -1;
                    checkState(0);
                }
                break;
            }
            // A grabbed player is carried along: its px follows this sprite plus the horizontal
            // offset in input.offsets[1], it takes on vy when the path is vertical, and its vy is
            // zeroed while the platform waits.
            if (GameCanvas.player.grabTarget == this) {
                GameCanvas.player.px = px + (input.offsets[1] << 8);
                if (params[3] == 2 || params[3] == 3) {
                    GameCanvas.player.vy = vy;
                }
                if (state == 0) {
                    GameCanvas.player.vy = 0;
                }
            }
        }
    }

    /**
     * Loads ten settings once, then acts as a guarded region: params[5] makes it release when its
     * watched actors are gone, params[4] makes it a camera lock, otherwise it adds collision flags
     * to the player while their boxes overlap.
     */
    public void handleTrigger() {
        boolean triggered;

        if (testFlag(0x40080000)) {
            params[0] = lookupStat(0x400F);
            params[1] = lookupStat(0x4010);
            params[2] = lookupStat(0x4011);
            params[3] = lookupStat(0x4012);
            params[4] = lookupStat(0x4013);
            params[5] = lookupStat(0x4014);
            params[6] = lookupStat(0x4015);
            params[7] = lookupStat(0x4016);
            params[8] = lookupStat(0x4017);
            params[9] = lookupStat(0x4018);
            clearFlag(0x40080000);
        }
        // Up to four actor ids in params[6..9] are watched; negative ids are skipped. The trigger
        // fires only if none of the found actors still has stats[0] > 0, so ids that are not found
        // count as cleared.
        if (params[5] != 0) {
            triggered = true;
            for (int i = 0; i < 4; i++) {
                if (params[6 + i] < 0) {
                    continue;
                }
                Sprite sprite = Sprite.findActor(params[6 + i], false);
                if (sprite != null && sprite.stats[0] > 0) {
                    triggered = false;
                    break;
                }
            }

            if (triggered) {
                Camera.locked = false;
                setIdle(false);
                GameCanvas.player.collisionFlags = 0;
                // Zeroing params[0] and params[1] means later non-overlap checks below no longer
                // clear the player's collision flags.
                params[0] = 0;
                params[1] = 0;
                return;
            }
        }
        if (params[4] != 0) {
            // actorShape writes into Sprite.box, which is then read directly, so the box is shared
            // scratch data and must be used before another call overwrites it.
            short bounds[] = GameCanvas.actorShape(actorId, Sprite.box);
            if (DialogBox.rectsOverlap(Camera.viewRect, bounds)) {
                // lock the camera to this area, widened by 240 on each side
                if (!Camera.locked) {
                    System.arraycopy(Sprite.box, 0, Camera.lockArea, 0, 4);
                    Camera.lockArea[0] -= 240;
                    Camera.lockArea[2] += 240;
                }
                Camera.locked = true;
                // Returning here skips the action bits at the end; when the view does not overlap,
                // control falls through and still ORs action << 24 into the player's flags.
                return;
            }
        } else {
            // The returned value is ignored; the result is read back from Sprite.box.
            GameCanvas.actorShape(actorId, Sprite.box);
            GameCanvas.player.fillBox(1, Sprite.hitBox);
            if (!DialogBox.rectsOverlap(Sprite.box, Sprite.hitBox)) {
                // Leaving the region clears the player's flags only for barrier triggers not tied
                // to watched actors.
                if (params[5] == 0 && (params[0] != 0 || params[1] != 0)) {
                    GameCanvas.player.collisionFlags = 0;
                }
                return;
            }
            if (params[0] == 0 && params[1] == 0) {
                // With no barrier axes, params[2] and params[3] are packed as 4-bit fields; for
                // example 3 and 5 add 0x305.
                GameCanvas.player.collisionFlags |= (params[2] & 0xf) << 8;
                GameCanvas.player.collisionFlags |= params[3] & 0xf;
            } else if (params[0] != 0 && params[1] != 0) {
                GameCanvas.player.barrierY = py >> 8;
                GameCanvas.player.barrierX = px >> 8;
                GameCanvas.player.collisionFlags |= 0x8000000;
            } else if (params[0] != 0) {
                GameCanvas.player.collisionFlags |= 0x2000000;
                GameCanvas.player.barrierY = py >> 8;
            } else if (params[1] != 0) {
                GameCanvas.player.collisionFlags |= 0x4000000;
                GameCanvas.player.barrierX = px >> 8;
            }
        }
        GameCanvas.player.collisionFlags |= action << 24;
    }

    /**
     * Pays out params[0] gold on contact; a dropped coin keeps falling through moveDropped until
     * its animation ends, then its motion values are zeroed.
     */
    public void collectCoin() {
        if (testFlag(0x40080000)) {
            clearFlag(0x40080000);
            checkState(0);
            params[0] = lookupStat(0x400F);
            return;
        }
        Hero sprite = GameCanvas.player;
        moveDropped();
        if (animEnded) {
            argC = 0;
            vx = 0;
            bonusTimer = 0;
            vy = 0;
        }
        if (touches(sprite)) {
            // The floating text is a fixed label followed by the amount, and gold is added before
            // the coin goes idle.
            GameCanvas.player.showFloatText(params[0], "\u91D1\u94B1+"
                    + params[0], (byte) 1);
            GameCanvas.player.addGold(params[0]);
            setIdle(false);
            triggerEvent(0x80000080);
        }
    }

    /**
     * The configuration update only clears its flag and returns, so the switch does nothing else
     * that frame.
     */
    public void handleSwitch() {
        boolean handled;

        if (testFlag(0x40080000)) {
            clearFlag(0x40080000);
            return;
        }
        if (testFlag(0x40100000)) {
            if (action == 2 || action == 1) {
                setAnimation(3);
            }
            clearFlag(0x40100000);
        }
        Hero sprite = GameCanvas.player;
        switch (action) {
        case 1: // '\001'
            if (input.isPressed(4)) {
                setAnimation(2);
            }
            break;

        case 2: // '\002'
            // Short-circuit order means takeDamage is only called while the player touches the
            // switch; hurt is set only when that damage call returns true.
            handled = touches(sprite) && sprite.takeDamage(lookupStat(0x4010));
            if (handled) {
                sprite.hurt = 12;
            }
            break;

        case 3: // '\003'
            if (input.isPressed(4)) {
                setAnimation(0);
            }
            break;
        }
    }

    public void handleHit() {
        if (testFlag(0x40080000)) {
            stats[4] = lookupStat(0x400F);
            clearFlag(0x40080000);
        }
        applyMove();
    }

    /**
     * Pre-increments action and passes its parity, so the lever alternates animations 1 and 0 on
     * each flagged update.
     */
    public void toggleLever() {
        if (testFlag(0x40100000)) {
            setAnimation(++action % 2);
            clearFlag(0x40100000);
        }
    }

    public void checkPair() {
        Sprite targetA;
        Sprite targetB;
        boolean mismatch;

        if (testFlag(0x40080000)) {
            stats[4] = lookupStat(0x400F);
            params[0] = lookupStat(0x4010);
            params[1] = lookupStat(0x4011);
            clearFlag(0x40080000);
        }
        // A negative target id disables the check, and a missing target skips applyMove for that
        // frame as well.
        if (params[0] < 0 || params[1] < 0) {
            return;
        }
        targetA = findActor(params[0], true);
        targetB = findActor(params[1], true);
        if (targetA == null || targetB == null) {
            return;
        }
        // Actions 0 and 2 step up to 1 and 3 once both targets share an action; 1 and 3 step back
        // down as soon as they differ.
        mismatch = targetA.action != targetB.action;
        if (action == 0 || action == 2) {
            if (!mismatch) {
                setAnimation(action + 1);
            }
        } else if (action == 1 || action == 3) {
            if (mismatch) {
                setAnimation(action - 1);
            }
        }
        applyMove();
    }

    private void applyForce() {
        if (testFlag(0x40080000)) {
            clearFlag(0x40080000);
            params[0] = lookupStat(0x400F);
            return;
        }
        Sprite sprite = GameCanvas.player;
        if (canReach(sprite)) {
            // Sets the player's vy, not adds to it; params[0] = -5 gives -1280 every frame the
            // player is in reach.
            sprite.vy = params[0] << 8;
        }
    }

    /**
     * Runs through actions 0 to 4: reach the player, wait for input bit 4, fall until the
     * animation ends, then go idle on input bit 4. A flagged update sends actions 0 and 1 straight
     * to 4.
     */
    public void handleDoor() {
        Hero sprite;
        boolean reached;

        if (testFlag(0x40080000)) {
            stats[4] = lookupStat(0x400F);
            clearFlag(0x40080000);
            return;
        }
        if (testFlag(0x40100000)) {
            if (action == 0 || action == 1) {
                setAnimation(4);
                if (inRange(GameCanvas.player)) {
                    resetPatrol();
                }
            }
            clearFlag(0x40100000);
        }
        sprite = GameCanvas.player;
        // applyMove runs before the action switch on every non-loading update, whatever the
        // action.
        applyMove();
        switch (action) {
        case 0: // '\0'
            reached = canReach(sprite);
            if (reached) {
                setAnimation(1);
            }
            break;

        case 1: // '\001'
            if (input.isPressed(4)) {
                setAnimation(2);
            }
            break;

        case 2: // '\002'
            moveDropped();
            if (animEnded) {
                setAnimation(3);
            }
            break;

        case 3: // '\003'
        case 4: // '\004'
            if (input.isPressed(4)) {
                setIdle(false);
            }
            break;
        }
    }

    private void handleLaunch() {
        Hero sprite;
        boolean reached;
        if (testFlag(0x40080000)) {
            clearFlag(0x40080000);
            return;
        }
        sprite = GameCanvas.player;
        GameCanvas.player.tryGrab(this);
        switch (state) {
        case 0: // '\0'
            reached = canReach(sprite);
            if (reached && sprite.grabTarget == this) {
                checkState(1);
                setAnimation(1);
                // Forces the player into action 6 with the animation code from
                // ActionTable.codes[6][3] and a fixed vx of -7936, which is -31 << 8.
                sprite.switchAction(6, -1, false);
                sprite.setAnimation(ActionTable.codes[6][3]);
                sprite.input.set(8);
                sprite.vx = -7936;
            }
            break;

        case 1: // '\001'
            if (input.isPressed(4)) {
                checkState(0);
                setAnimation(0);
            }
            break;
        }
    }

    /**
     * Cycles through states 9, 10 and 11, advancing action at each step and winding it back by
     * two, so from 0 it runs 0, 1, 2 and back to 0.
     */
    private void handleCycle() {
        if (testFlag(0x40080000)) {
            clearFlag(0x40080000);
            checkState(9);
            params[0] = lookupStat(0x400F);
            stats[4] = lookupStat(0x4010);
            params[2] = lookupStat(0x4011);
            return;
        }
        switch (state) {
        case 9: // '\t'
            params[0]--;
            if (params[0] <= 0) {
                params[0] = lookupStat(0x400F);
                checkState(10);
                setAnimation(++action);
            }
            break;

        case 10: // '\n'
            if (input.isPressed(4)) {
                input.set(8);
                checkState(11);
                setAnimation(++action);
                // Returns px to homeX before the moving phase so each cycle starts from the same
                // place.
                px = homeX;
            }
            break;

        case 11: // '\013'
            applyMove();
            // params[2] keeps counting down below zero while waiting for input bit 4; it is only
            // reloaded when the cycle restarts.
            params[2]--;
            if (input.isPressed(4) && params[2] <= 0) {
                params[2] = lookupStat(0x4011);
                checkState(9);
                action -= 2;
                setAnimation(action);
                input.clear(8);
            }
            break;
        }
    }

    private void handleItem() {
        Equipment equipment;
        if (testFlag(0x40080000)) {
            clearFlag(0x40080000);
            params[0] = lookupStat(0x400F);
            params[1] = lookupStat(0x4010);
            if (params[2] == 1) {
                checkState(2);
            } else {
                checkState(0);
            }
            return;
        }
        // moveDropped runs in every state, including while the item rests or waits to vanish.
        moveDropped();
        switch (state) {
        case 2: // '\002'
            // After landing, state 2 falls into the state 0 contact check within the same update.
            if (animEnded) {
                vy = 0;
                checkState(0);
                setAnimation(action + 1);
            }
            // fall through

        case 0: // '\0'
            if (touches(GameCanvas.player)) {
                // The type stored in params[0] picks equipment (0) or a plain item (1); the name
                // is shown only when the add succeeds, but the pickup below proceeds either way.
                if (params[0] == 0) {
                    equipment = Equipment.create((short) params[0], (short) params[1]);
                    if (GameCanvas.player.addEquipment(equipment)) {
                        GameCanvas.player.showFloatText(0, equipment.getName(), (byte) 0);
                    }
                } else if (params[0] == 1) {
                    equipment = Equipment.create((short) params[0], (short) params[1]);
                    if (GameCanvas.player.addItem(equipment)) {
                        GameCanvas.player.showFloatText(0, equipment.getName(), (byte) 0);
                    }
                }
                if (params[3] == 1) {
                    checkState(1);
                    setAnimation(action + 1);
                } else {
                    setIdle(false);
                }
            }
            break;

        case 1: // '\001'
            if (input.isPressed(4)) {
                setIdle(false);
            }
            break;
        }
    }

    /**
     * Even actions 0 to 8 wait for flag 0x40100000 and then move to the following odd action; odd
     * actions go idle on input bit 4.
     */
    private void handleCrate() {
        if (action == 0 || action == 2 || action == 4 || action == 6
                || action == 8) {
            if (testFlag(0x40100000)) {
                checkState(4);
                setAnimation(action + 1);
            }
        } else if (input.isPressed(4)) {
            setIdle(false);
        }
    }

    private void handleWall() {
        // The player may grab the wall in any action; actions 0 and 2 advance on the flag, 1 and 3
        // go idle on input bit 4.
        GameCanvas.player.tryGrab(this);
        switch (action) {
        case 0: // '\0'
        case 2: // '\002'
            if (testFlag(0x40100000)) {
                setAnimation(action + 1);
            }
            break;

        case 1: // '\001'
        case 3: // '\003'
            if (input.isPressed(4)) {
                setIdle(false);
            }
            break;
        }
    }

    /**
     * The event bit follows reach every frame: raised while the player can be reached and cleared
     * otherwise.
     */
    private void handleSign() {
        Sprite sprite;
        boolean reached;

        sprite = GameCanvas.player;
        reached = canReach(sprite);
        if (reached) {
            triggerEvent(0x80000008);
        } else {
            clearFlag(0x80000008);
        }
    }

    public void paint(Graphics g) {
        super.paint(g);
    }

    /**
     * The first row is the shared Sprite.saveTemplate and the second is empty, so no params values
     * appear in the table.
     */
    public byte[][] saveTable() {
        return new byte[][] { Sprite.saveTemplate, new byte[0] };
    }

}
