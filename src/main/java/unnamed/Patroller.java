package unnamed;

import javax.microedition.lcdui.Graphics;

public class Patroller extends Sprite {

    public void onUpdate() {
        if (isEnabled(8)) {
            clearFlags();
            flags |= 16777217;
        }
        super.onUpdate();
    }

    public boolean update() {
        if (super.update() == false) {
            return false;
        }
        switch (ResourceHub.actionTypes[animId]) {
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
            handleStatus();
            break;

        case 18: // '\022'
            handleItem();
            break;

        case 19: // '\023'
            collectCoin();
            break;

        case 40: // '('
            handleWait();
            break;

        case 39: // '\''
            GameCanvas.player.tryGrab(this);
            break;

        case 36: // '$'
            handleJump();
            break;

        case 48: // '0'
            handleHit();
            break;

        case 50: // '2'
            toggleState();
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

    private void patrol() {
        if (testFlag(0x40080000)) {
            clearFlag(0x40080000);
            params[0] = readParam(0x400F);
            params[1] = readParam(0x4010);
            params[2] = readParam(0x4011);
            params[3] = readParam(0x4012);
            params[4] = readParam(0x4013);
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
            setState(0);
        } else {
            GameCanvas.player.tryGrab(this);
            elapsed += getSpeed();
            switch (state) {
            case 0: // '\0'
                if (params[0] == 1) {
                    if (elapsed > params[4] * getSpeed()) {
                        setState(1);
                        if (params[3] == 1 || params[3] == 0) {
                            velX = Math.abs(params[1]) * params[7] << 8;
                        } else {
                            velY = Math.abs(params[1]) * params[7] << 8;
                        }
                    }
                } else if (params[0] == 0
                        && (GameCanvas.player.lockedTarget == this || homeX != x || homeY != y)) {
                    setState(1);
                    if (params[3] == 1 || params[3] == 0) {
                        velX = Math.abs(params[1]) * params[7] << 8;
                    } else {
                        velY = Math.abs(params[1]) * params[7] << 8;
                    }
                }
                break;

            case 1: // '\001'
                stepMotion();
                if (params[7] == 1) {
                    if (params[3] == 1 || params[3] == 0) {
                        if (x >= params[5] << 8) {
                            x = params[5] << 8;
                            params[7] *= -1;
                            setState(0);
                        }
                    } else if (y >= params[5] << 8) {
                        y = params[5] << 8;
                        params[7] *= -1;
                        setState(0);
                    }
                } else if (params[3] == 1 || params[3] == 0) {
                    if (x <= params[6] << 8) {
                        x = params[6] << 8;
                        params[7] *= -1;
                        setState(0);
                    }
                } else if (y <= params[6] << 8) {
                    y = params[6] << 8;
                    params[7] *= -1;
                    setState(0);
                }
                break;
            }
            if (GameCanvas.player.lockedTarget != null
                    && GameCanvas.player.lockedTarget == this) {
                GameCanvas.player.x = x + (input.offsets[1] << 8);
                if (params[3] == 2 || params[3] == 3) {
                    GameCanvas.player.speedY = velY;
                }
                if (state == 0) {
                    GameCanvas.player.speedY = 0;
                }
            }
        }
    }

    public void handleTrigger() {
        boolean triggered;

        if (testFlag(0x40080000)) {
            params[0] = readParam(0x400F);
            params[1] = readParam(0x4010);
            params[2] = readParam(0x4011);
            params[3] = readParam(0x4012);
            params[4] = readParam(0x4013);
            params[5] = readParam(0x4014);
            params[6] = readParam(0x4015);
            params[7] = readParam(0x4016);
            params[8] = readParam(0x4017);
            params[9] = readParam(0x4018);
            clearFlag(0x40080000);
        }
        if (params[5] != 0) {
            triggered = true;
            for (int i = 0; i < 4; i++) {
                if (params[6 + i] < 0) {
                    continue;
                }
                Sprite sprite = Sprite.findActor(params[6 + i], false);
                if (sprite != null && sprite.counters[0] > 0) {
                    triggered = false;
                    break;
                }
            }

            if (triggered) {
                Camera.locked = false;
                setIdle(false);
                GameCanvas.player.collisionFlags = 0;
                params[0] = 0;
                params[1] = 0;
                return;
            }
        }
        if (params[4] != 0) {
            int bounds[] = Sprite.computeBox(frameIndex, Sprite.box);
            if (DialogBox.overlaps(Camera.view, bounds)) {
                // lock the camera to this area, widened by 240 on each side
                if (!Camera.locked) {
                    System.arraycopy(Sprite.box, 0, Camera.offset, 0, 4);
                    Camera.offset[0] -= 240;
                    Camera.offset[2] += 240;
                }
                Camera.locked = true;
                return;
            }
        } else {
            Sprite.computeBox(frameIndex, Sprite.box);
            GameCanvas.player.setHitBox(1, Sprite.hitBox);
            if (!DialogBox.overlaps(Sprite.box, Sprite.hitBox)) {
                if (params[5] == 0 && (params[0] != 0 || params[1] != 0)) {
                    GameCanvas.player.collisionFlags = 0;
                }
                return;
            }
            if (params[0] == 0 && params[1] == 0) {
                GameCanvas.player.collisionFlags |= (params[2] & 0xf) << 8;
                GameCanvas.player.collisionFlags |= params[3] & 0xf;
            } else if (params[0] != 0 && params[1] != 0) {
                GameCanvas.player.hitX = y >> 8;
                GameCanvas.player.hitY = x >> 8;
                GameCanvas.player.collisionFlags |= 0x8000000;
            } else if (params[0] != 0) {
                GameCanvas.player.collisionFlags |= 0x2000000;
                GameCanvas.player.hitX = y >> 8;
            } else if (params[1] != 0) {
                GameCanvas.player.collisionFlags |= 0x4000000;
                GameCanvas.player.hitY = x >> 8;
            }
        }
        GameCanvas.player.collisionFlags |= subState << 24;
    }

    public void collectCoin() {
        if (testFlag(0x40080000)) {
            clearFlag(0x40080000);
            setState(0);
            params[0] = readParam(0x400F);
            return;
        }
        Player sprite = GameCanvas.player;
        int origin = velX;
        advanceAnim();
        if (animEnded) {
            argC = 0;
            velX = 0;
            bonusTimer = 0;
            velY = 0;
        }
        if (touches(sprite)) {
            GameCanvas.player.showFloatText(params[0], "\u91D1\u94B1+"
                    + params[0], (byte) 1);
            GameCanvas.player.addGold(params[0]);
            setIdle(false);
            setFlags(0x80000080);
        }
    }

    public void handleSwitch() {
        boolean handled;

        if (testFlag(0x40080000)) {
            clearFlag(0x40080000);
            return;
        }
        if (testFlag(0x40100000)) {
            if (subState == 2 || subState == 1) {
                setSubState(3);
            }
            clearFlag(0x40100000);
        }
        Player sprite = GameCanvas.player;
        switch (subState) {
        case 1: // '\001'
            if (input.hasKey(4)) {
                setSubState(2);
            }
            break;

        case 2: // '\002'
            handled = touches(sprite) && sprite.onEvent(readParam(0x4010));
            if (handled) {
                sprite.holdTimer = 12;
            }
            break;

        case 3: // '\003'
            if (input.hasKey(4)) {
                setSubState(0);
            }
            break;
        }
    }

    public void handleHit() {
        if (testFlag(0x40080000)) {
            counters[4] = readParam(0x400F);
            clearFlag(0x40080000);
        }
        applyMove();
    }

    public void toggleState() {
        if (testFlag(0x40100000)) {
            setSubState(++subState % 2);
            clearFlag(0x40100000);
        }
    }

    public void checkPair() {
        Sprite targetA;
        Sprite targetB;
        boolean mismatch;

        if (testFlag(0x40080000)) {
            counters[4] = readParam(0x400F);
            params[0] = readParam(0x4010);
            params[1] = readParam(0x4011);
            clearFlag(0x40080000);
        }
        if (params[0] < 0 || params[1] < 0) {
            return;
        }
        targetA = findActor(params[0], true);
        targetB = findActor(params[1], true);
        if (targetA == null || targetB == null) {
            return;
        }
        mismatch = targetA.subState != targetB.subState;
        if (subState == 0 || subState == 2) {
            if (!mismatch) {
                setSubState(subState + 1);
            }
        } else if (subState == 1 || subState == 3) {
            if (mismatch) {
                setSubState(subState - 1);
            }
        }
        applyMove();
    }

    private void applyForce() {
        if (testFlag(0x40080000)) {
            clearFlag(0x40080000);
            params[0] = readParam(0x400F);
            return;
        }
        Sprite sprite = GameCanvas.player;
        if (canReach(sprite)) {
            sprite.speedY = params[0] << 8;
        }
    }

    public void handleDoor() {
        Player sprite;
        boolean reached;

        if (testFlag(0x40080000)) {
            counters[4] = readParam(0x400F);
            clearFlag(0x40080000);
            return;
        }
        if (testFlag(0x40100000)) {
            if (subState == 0 || subState == 1) {
                setSubState(4);
                if (inRange(GameCanvas.player)) {
                    resetPatrol();
                }
            }
            clearFlag(0x40100000);
        }
        sprite = GameCanvas.player;
        applyMove();
        switch (subState) {
        case 0: // '\0'
            reached = canReach(sprite);
            if (reached) {
                setSubState(1);
            }
            break;

        case 1: // '\001'
            if (input.hasKey(4)) {
                setSubState(2);
            }
            break;

        case 2: // '\002'
            advanceAnim();
            if (animEnded) {
                setSubState(3);
            }
            break;

        case 3: // '\003'
        case 4: // '\004'
            if (input.hasKey(4)) {
                setIdle(false);
            }
            break;
        }
    }

    private void handleLaunch() {
        Player sprite;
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
            if (reached && sprite.lockedTarget == this) {
                setState(1);
                setSubState(1);
                sprite.switchAction(6, -1, false);
                sprite.setFrame(ActionTable.frames[6][3]);
                sprite.input.setKey(8);
                sprite.velX = -7936;
            }
            break;

        case 1: // '\001'
            if (input.hasKey(4)) {
                setState(0);
                setSubState(0);
            }
            break;
        }
    }

    private void handleCycle() {
        if (testFlag(0x40080000)) {
            clearFlag(0x40080000);
            setState(9);
            params[0] = readParam(0x400F);
            counters[4] = readParam(0x4010);
            params[2] = readParam(0x4011);
            return;
        }
        switch (state) {
        case 9: // '\t'
            params[0]--;
            if (params[0] <= 0) {
                params[0] = readParam(0x400F);
                setState(10);
                setSubState(++subState);
            }
            break;

        case 10: // '\n'
            if (input.hasKey(4)) {
                input.setKey(8);
                setState(11);
                setSubState(++subState);
                x = homeX;
            }
            break;

        case 11: // '\013'
            applyMove();
            params[2]--;
            if (input.hasKey(4) && params[2] <= 0) {
                params[2] = readParam(0x4011);
                setState(9);
                subState -= 2;
                setSubState(subState);
                input.clearKey(8);
            }
            break;
        }
    }

    private void handleItem() {
        Equipment equipment;
        if (testFlag(0x40080000)) {
            clearFlag(0x40080000);
            params[0] = readParam(0x400F);
            params[1] = readParam(0x4010);
            if (params[2] == 1) {
                setState(2);
            } else {
                setState(0);
            }
            return;
        }
        advanceAnim();
        switch (state) {
        case 2: // '\002'
            if (animEnded) {
                velY = 0;
                setState(0);
                setSubState(subState + 1);
            }
            // fall through

        case 0: // '\0'
            if (touches(GameCanvas.player)) {
                equipment = null;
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
                    setState(1);
                    setSubState(subState + 1);
                } else {
                    setIdle(false);
                }
            }
            break;

        case 1: // '\001'
            if (input.hasKey(4)) {
                setIdle(false);
            }
            break;
        }
    }

    private void handleJump() {
        if (subState == 0 || subState == 2 || subState == 4 || subState == 6
                || subState == 8) {
            if (testFlag(0x40100000)) {
                setState(4);
                setSubState(subState + 1);
            }
        } else if (input.hasKey(4)) {
            setIdle(false);
        }
    }

    private void handleWait() {
        GameCanvas.player.tryGrab(this);
        switch (subState) {
        case 0: // '\0'
        case 2: // '\002'
            if (testFlag(0x40100000)) {
                setSubState(subState + 1);
            }
            break;

        case 1: // '\001'
        case 3: // '\003'
            if (input.hasKey(4)) {
                setIdle(false);
            }
            break;
        }
    }

    private void handleStatus() {
        Sprite sprite;
        boolean reached;

        sprite = GameCanvas.player;
        reached = canReach(sprite);
        if (reached) {
            setFlags(0x80000008);
        } else {
            clearFlag(0x80000008);
        }
    }

    public void paint(Graphics g) {
        super.paint(g);
    }

    public byte[][] getAnimations() {
        return new byte[][] { Sprite.animData, new byte[0] };
    }

}
