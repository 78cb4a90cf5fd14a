/*
 * Runs the per-frame behaviour of five enemy kinds (a soldier, a boss, a teleporter, a flying
 * diver and a projectile) on top of Sprite. updateAi picks one handler through
 * ResourceHub.kinds[kind]. Each handler first checks flag 1074266112: if set, it loads stats and
 * vars from lookupStat, clears the flag and returns. It then handles a hit through flag
 * 1074790400, applies movement and contact damage to GameCanvas.player, and steps a switch on
 * state whose moves mostly wait for input.isPressed(4). The vars array is per-instance scratch
 * whose slots mean different things in each handler.
 */
package unnamed;

public class Guard extends Sprite
{
    /**
     * Eleven slots because handleBoss writes indices up to 10 (vars[7] to vars[10]). The other
     * handlers reuse low slots with their own meanings, so a slot's meaning depends on which
     * handler runs.
     */
    public int[] vars = new int[11];

    @Override
    public byte[][] saveTable ()
    {
        // The table holds the shared Sprite.saveTemplate and an empty second array, so Guard adds
        // nothing of its own to it.
        return new byte[][] { Sprite.saveTemplate, new byte[0], };
    }

    @Override
    public void onUpdate ()
    {
        // The path is cleared, the sprite reset and bits 0x1000001 set before super.onUpdate(), so
        // the superclass update already sees the new flags on this frame.
        if (testFlag(8))
        {
            clearPath();
            reset();
            flags |= 0x1000001;
        }
        super.onUpdate();
    }

    @Override
    public boolean checkState (final int event)
    {
        // The superclass still handles the event, but its result is dropped and Guard always
        // reports false.
        super.checkState(event);
        return false;
    }

    @Override
    public boolean updateAi ()
    {
        // A false result from the superclass skips every handler and is passed straight back.
        if (!super.updateAi())
            return false;
        // A kind value outside 7 to 11 runs no handler, but dirty is still cleared and true is
        // still returned.
        switch (ResourceHub.kinds[kind])
        {
            case 7:
                handleBoss();
                break;
            case 8:
                handleTeleporter();
                break;
            case 9:
                handleSoldier();
                break;
            case 10:
                handleShot();
                break;
            case 11:
                handleFlyer();
                break;
        }
        dirty = false;
        return true;
    }

    public void handleSoldier ()
    {
        // Setup frame: it fires the event, resets state, fills stats and vars from lookupStat and
        // returns. No movement, damage or state logic runs on this frame.
        if (testFlag(1074266112))
        {
            triggerEvent(-2147483392);
            clearFlag(1074266112);
            checkState(0);
            clearState();
            // stats[0] and stats[1] start equal. Later code treats stats[0] as the value that ends
            // the guard at 0 or below.
            stats[0] = stats[1] = lookupStat(16413);
            stats[4] = lookupStat(16414);
            stats[5] = lookupStat(16416);
            stats[36] = lookupStat(16426);
            stats[37] = lookupStat(16427);
            stats[38] = lookupStat(16425);
            stats[39] = lookupStat(16423);
            stats[40] = lookupStat(16424);

            // Soldier slots: vars[3] is contact damage, vars[0] is the attack distance in whole
            // units, vars[1] is the sight distance passed to isTargetInRange, vars[2] is the
            // patrol limit for shouldTurnBack, and vars[4] == 1 makes state 3 spawn projectiles.
            vars[3] = lookupStat(16415);
            vars[0] = lookupStat(16419);
            vars[1] = lookupStat(16418);
            vars[2] = lookupStat(16417);
            vars[4] = lookupStat(16421);
            return;
        }
        // vars[7] becomes 1 only when the death animation in state 4 ends. From then on, each
        // update only clears flag -2147483392 and returns.
        if (vars[7] == 1)
        {
            clearFlag(-2147483392);
            return;
        }
        final Hero player = GameCanvas.player;
        // Hit reaction runs once per raise of the flag. With stats[0] at 0 or below it requests
        // state 4 with animation 11, otherwise state 5. Input bit 4 is cleared, bit 8 is set, and
        // the guard turns to face the player if it cannot see them.
        if (testFlag(1074790400))
        {
            if (stats[0] <= 0)
            {
                checkState(4);
                setAnimation(11);
            }
            else
            {
                checkState(5);
            }
            clearFlag(1074790400);
            input.clear(4);
            input.set(8);
            if (!canSee(player))
                turnAround();
        }
        // Box 1 is filled and applied for the current facing before gravity moves the sprite.
        fillBox(1, box);
        applyBox(box, facing(), 0);
        // A sprite that is off the ground with zero vy and zero accelY gets vy and accelY of 768
        // each (3 whole units after >> 8), so it does not hang in the air.
        if (!onGround && vy == 0 && accelY == 0)
        {
            vy = 768;
            accelY = 768;
        }
        applyGravity();
        // Player counts as in range when within vars[1] whole units horizontally, less than 50
        // apart vertically, and in line of sight.
        final boolean inRange = isTargetInRange(facing(), vars[1], 50);
        final boolean near = isNear(player);

        // timer counts frames since the last forced turn. It limits turns to one per 15 frames
        // while patrolling and one per 30 frames in state 9.
        timer++;
        // Damage is vars[3] minus the player's stats[5], but never below 1. For example vars[3] =
        // 6 and stats[5] = 8 gives max(1, -2) = 1. hurt is set only when takeDamage returns true.
        if (near && vars[3] > 0 && stats[0] > 0)
        {
            if (player.takeDamage(Math.max(1, vars[3] - player.stats[5])))
                player.hurt = 15;
        }
        switch (state)
        {
            case 0:
            case 1:
            case 2:
                // Patrol cycle. Walking (action 5) switches to animation 3 when shouldTurnBack
                // fires, and vars[5] = 1 records a pending turn. Action 3 with vars[5] == 1 plays
                // animation 7 and clears the mark. When action 7 signals bit 4, the guard turns
                // and walks again.
                if (action == 5)
                {
                    if (shouldTurnBack(vars[2]))
                    {
                        setAnimation(3);
                        vars[5] = 1;
                    }
                }
                else if (action == 7)
                {
                    if (input.isPressed(4))
                    {
                        turnAround();
                        setAnimation(5);
                    }
                }
                else if (action == 3)
                {
                    if (input.isPressed(4) && vars[5] == 1)
                    {
                        setAnimation(7);
                        vars[5] = 0;
                    }
                }
                // Touching the player or seeing them in range moves the guard to state 9. First it
                // turns if the player is behind it and more than 15 frames have passed.
                if (near || inRange)
                {
                    if (!canSee(player) && timer > 15)
                    {
                        turnAround();
                        timer = 0;
                    }
                    checkState(9);
                }
                break;
            case 3:
                // With vars[4] == 1, a projectile of kind lookupStat(16422) spawns on every frame
                // of this state while box 2 has non-zero width and height. A negative kind
                // disables it. Any other vars[4] value just stops the guard.
                if (vars[4] == 1)
                {
                    final short proj = lookupStat(16422);
                    if (proj >= 0)
                    {
                        fillBox(2, box);
                        if (box[0] != box[2] && box[1] != box[3])
                        {
                            // Box corners are shifted back into position units (<< 8). The last
                            // argument is true when facing left (-1). The projectile inherits
                            // stats[4], which handleShot uses as its damage.
                            final Sprite p = Sprite.spawn(proj, box[0] << 8, box[1] << 8, facing() == -1);
                            if (p != null)
                                p.stats[4] = stats[4];
                        }
                    }
                }
                else
                {
                    stopMoving();
                }
                if (input.isPressed(4))
                {
                    // If the guard can act and is not stunned, a roll above 40 on randomRange(0,
                    // 100) sends it to state 10 and zeroes vars[6], its repeat counter. Otherwise
                    // it goes back to state 9 with animation 3.
                    if (canAct && !stunned && DialogBox.randomRange(0, 100) > 40)
                    {
                        checkState(10);
                        setAnimation(6);
                        vars[6] = 0;
                    }
                    else
                    {
                        checkState(9);
                        setAnimation(3);
                    }
                }
                break;
            case 4:
                // Setting vars[7] here makes the early return near the top of this method take
                // over on later frames.
                if (input.isPressed(4))
                {
                    vars[7] = 1;
                    clearFlag(-2147483640);
                }
                break;
            case 5:
                // Recoil chain: action 2 leads to 10, and 10 leads to 4. Action 0, action 1, or
                // the end of 4 returns the guard to state 9 with animation 3 and clears input bit
                // 8.
                if (input.isPressed(4))
                {
                    if (action == 0 || action == 1)
                    {
                        checkState(9);
                        setAnimation(3);
                        input.clear(8);
                    }
                    else
                    {
                        if (action == 2)
                        {
                            setAnimation(10);
                        }
                        else if (action == 10)
                        {
                            setAnimation(4);
                        }
                        else if (action == 4)
                        {
                            checkState(9);
                            setAnimation(3);
                            input.clear(8);
                        }
                    }
                }
                break;
            case 9:
                // Turning here waits for both bit 4 and more than 30 frames since the last turn,
                // which is slower than in patrol.
                if (!canSee(player) && input.isPressed(4) && timer > 30)
                {
                    turnAround();
                    timer = 0;
                }
                // If the player leaves range, the guard goes back to patrol (state 0) walking.
                if (!inRange)
                {
                    checkState(0);
                    setAnimation(5);
                }
                else
                {
                    // The gap in position units is compared with vars[0] << 8. For example vars[0]
                    // = 40 gives 10240. Beyond that gap the guard starts walking if it is not
                    // already walking and not blocked. Within it, the attack starts on bit 4 or
                    // when subAction is 5.
                    if (Math.abs(player.px - px) > vars[0] << 8)
                    {
                        if (action != 5 && !blocked)
                        {
                            if (input.isPressed(4))
                                setAnimation(5);
                        }
                    }
                    else if (input.isPressed(4) || subAction == 5)
                    {
                        checkState(3);
                        // lookupStat(16420) works as a chance out of 1000 of choosing animation 9
                        // instead of 8.
                        if (DialogBox.randomRange(0, 1000) < lookupStat(16420))
                            setAnimation(9);
                        else
                            setAnimation(8);
                    }
                }
                break;
            case 10:
                if (input.isPressed(4))
                {
                    // vars[6] counts repeats of animation 6. The limit of 1 or 2 is drawn again on
                    // every check. Reaching it, or losing canAct, or being stunned, returns the
                    // guard to state 9. Otherwise, losing range sends it to state 0.
                    vars[6]++;
                    setAnimation(6);
                    if (vars[6] >= DialogBox.randomRange(1, 2) || !canAct || stunned)
                    {
                        checkState(9);
                        if (DialogBox.randomRange(0, 100) > 40)
                            setAnimation(5);
                        else
                            setAnimation(3);
                    }
                    else if (!inRange)
                    {
                        checkState(0);
                        setAnimation(5);
                    }
                }
                break;
        }
    }
    /**
     * Diving flyer that patrols within vars[1] whole units of homeX. vars[0] is its contact
     * damage. It swoops at the player in states 10 to 12 and climbs back to minY. Setup requests
     * state 9 with animation 3 and resets the sprite.
     */
    private void handleFlyer ()
    {
        if (testFlag(1074266112))
        {
            clearFlag(1074266112);
            stats[0] = stats[1] = lookupStat(16413);
            stats[4] = lookupStat(16414);
            stats[5] = lookupStat(16416);
            stats[36] = lookupStat(16422);
            stats[37] = lookupStat(16423);
            stats[38] = lookupStat(16421);
            stats[39] = lookupStat(16419);
            stats[40] = lookupStat(16420);

            vars[0] = lookupStat(16415);
            vars[1] = lookupStat(16417);
            checkState(9);
            setAnimation(3);
            reset();
            return;
        }
        // When hit, health at 0 or below leads to state 4 with animation 8. Otherwise the flyer
        // enters state 13, which waits there before climbing.
        if (testFlag(1074790400))
        {
            if (stats[0] <= 0)
            {
                checkState(4);
                setAnimation(8);
            }
            else
            {
                checkState(13);
            }
            input.clear(4);
            if (!canSee(GameCanvas.player))
                turnAround();
            clearFlag(1074790400);
        }
        // Movement is stopped every frame. The states below then move px and py directly instead.
        stopMoving();
        final Hero player = GameCanvas.player;
        // Unlike the soldier, the player's stats[5] is not subtracted, so the damage is vars[0] as
        // it stands.
        if (isNear(player) && vars[0] > 0 && stats[0] > 0)
        {
            if (player.takeDamage(vars[0]))
                player.hurt = 10;
        }
        switch (state)
        {
            case 4:
                // While dying, the flyer keeps drifting by vy until bit 4 makes it go idle.
                py += vy;
                if (input.isPressed(4))
                    setIdle(false);
                break;
            case 6:
                // vars[2], chosen in state 9, selects the dive: 0 leads to state 10 with animation
                // 5, 1 to state 11 with animation 6.
                if (input.isPressed(4))
                {
                    if (vars[2] == 0)
                    {
                        checkState(10);
                        setAnimation(5);
                    }
                    else
                    {
                        checkState(11);
                        setAnimation(6);
                    }
                }
                break;
            case 9:
                // Patrol moves only horizontally. shouldTurnBack(vars[1]) turns it at the zone
                // edge.
                px += vx;
                if (shouldTurnBack(vars[1]))
                    turnAround();
                // Dives are only considered while the player's x lies within homeX ± vars[1] << 8.
                if (player.px >= homeX - (vars[1] << 8) && player.px <= homeX + (vars[1] << 8))
                {
                    // Near window: the player is 0 to 50 whole units below (12800 >> 8 = 50) and
                    // 30 to 45 units away horizontally (7680 and 11520), which gives vars[2] = 0.
                    // Far window: 50 to 120 units below (30720) and 50 to 70 units away (12800 and
                    // 17920), which gives vars[2] = 1.
                    if (canSee(player) && player.py - py <= 12800 && player.py - py > 0 && Math.abs(player.px-px) <= 11520 && Math.abs(player.px-px) >= 7680)
                    {
                        checkState(6);
                        vars[2] = 0;
                        input.clear(4);
                    }
                    else if (canSee(player) && player.py - py <= 30720 && player.py - py > 12800 && Math.abs(player.px-px) <= 17920 && Math.abs(player.px-px) >= 12800)
                    {
                        checkState(6);
                        vars[2] = 1;
                        input.clear(4);
                    }
                }
                break;
            case 10:
            case 11:
                // During a dive, acceleration is added to velocity and velocity to position. x is
                // then clamped to the patrol zone, and y is kept at or above player.py - 10 so the
                // dive stops just short of the player's y.
                vx += scaleForce(accelX);
                px += vx;
                vy += scaleForce(accelY);
                py += vy;
                if (px <= homeX - (vars[1] << 8))
                    px = homeX - (vars[1] << 8);
                if (px >= homeX + (vars[1] << 8))
                    px = homeX + (vars[1] << 8);
                if (py >= player.py - 10)
                    py = player.py - 10;
                if (input.isPressed(4))
                {
                    checkState(12);
                    setAnimation(7);
                }
                break;
            case 12:
                // The climb subtracts the growing vy from py. Reaching minY snaps py there and
                // returns the flyer to patrol.
                px += vx;
                vy += scaleForce(accelY);
                py -= vy;
                if (px <= homeX - (vars[1] << 8))
                    px = homeX - (vars[1] << 8);
                if (px >= homeX + (vars[1] << 8))
                    px = homeX + (vars[1] << 8);
                if (py <= minY)
                {
                    py = minY;
                    checkState(9);
                    setAnimation(3);
                }
                break;
            case 13:
                // Both checks run on the same frame, and the health check runs second. A flyer
                // with no health ends in state 4 even if bit 4 also fired.
                if (input.isPressed(4))
                {
                    checkState(12);
                    setAnimation(7);
                }
                if (stats[0] <= 0)
                {
                    checkState(4);
                    setAnimation(8);
                }
                break;
        }
    }
    /**
     * dir is the facing sign (1 or -1). The player passes when level with or ahead of this sprite
     * ((x1 - x0) * dir >= 0), when the box-1 vertical centres differ by less than maxHeight, and
     * when the horizontal gap is under maxDist. For example x0 = 100, x1 = 130, maxDist = 50
     * passes. A line-of-sight test then decides.
     */
    public boolean isTargetInRange (final int dir, final int maxDist, final int maxHeight)
    {
        final int x0 = px >> 8;
        final int y0 = py >> 8;
        fillBox(1, box);
        final Sprite player = GameCanvas.player;
        final int x1 = player.px >> 8;
        final int y1 = player.py >> 8;
        player.fillBox(1, box2);

        if ((x1 - x0) * dir >= 0 && Math.abs((box[3] + box[1]) / 2 - (box2[3] + box2[1]) / 2) < maxHeight)
        {
            if (Math.abs(x1 - x0) >= maxDist)
                return false;
            // The values restoreBox writes are added to the whole-unit positions. Sight runs from
            // this sprite's box top to the player's box bottom, and then to the player's box top.
            restoreBox(1, box);
            player.restoreBox(1, box2);
            final int y2 = y0 + box[1];
            final int y3 = y1 + box2[3];

            if (DialogBox.lineOfSight(x0, y2, x1, y3) || DialogBox.lineOfSight(x0, y2, x1, y1 + box2[1]))
                return true;
        }
        return false;
    }
    /**
     * A limit of 0 or less never turns. Otherwise it returns true when the sprite is more than
     * limit whole units from home and facing away from it. For example hx = 100, x = 170, facing
     * 1, limit 60 gives 70 > 60 and -70 < 0. With flag 8 set, it also returns true when blocked or
     * when the tile one row below the leading box edge is below 10 and not 2.
     */
    public boolean shouldTurnBack (final int limit)
    {
        if (limit <= 0)
            return false;
        final int x = px >> 8;
        final int hx = homeX >> 8;
        fillBox(1, box);
        final int y = box[3] / 16 + 1;
        final int tx = facing() == -1 ? box[0] : box[2];
        // Box coordinates are divided by 16 to get tile columns and rows. The leading edge is
        // box[0] when facing left and box[2] otherwise.
        final int tile = GameCanvas.mapData.layer.getTile(tx / 16, y);
        final int t = tile < 10 && tile != 2 ? 0 : 1;
        return Math.abs(x - hx) > limit && (hx - x) * facing() < 0 || testFlag(8) && (blocked || t == 0);
    }
    public void handleBoss ()
    {
        // Boss slots: vars[3] is contact damage, vars[0] is the approach distance, vars[1] is the
        // close distance, vars[4] enables the linked attack, and vars[7] to vars[10] are actor ids
        // for findActor. The health bar gets stats[1] as its maximum.
        if (testFlag(1074266112))
        {
            stats[0] = stats[1] = lookupStat(16413);
            stats[5] = lookupStat(16416);
            stats[4] = lookupStat(16414);
            stats[36] = lookupStat(16427);
            stats[37] = lookupStat(16428);
            stats[38] = lookupStat(16426);
            stats[39] = lookupStat(16424);
            stats[40] = lookupStat(16425);

            vars[3] = lookupStat(16415);
            vars[0] = lookupStat(16418);
            vars[1] = lookupStat(16417);
            vars[4] = lookupStat(16419);
            vars[7] = lookupStat(16420);
            vars[8] = lookupStat(16421);
            vars[9] = lookupStat(16422);
            vars[10] = lookupStat(16423);

            clearFlag(1074266112);
            clearState();
            checkState(0);
            healthBar.setMax(stats[1]);
            healthBar.setRange(1, 14);
            return;
        }
        // Which way the health bar is drawn depends on isClear(50, 50), checked every frame.
        if (isClear(50, 50))
            healthBar.flipped = false;
        else
            healthBar.flipped = true;
        final Hero player = GameCanvas.player;
        healthBar.setValue(stats[0]);
        // On death the bar range drops to (0, 14) and the bar is hidden. Maps 3, 4 and 5 each set
        // a different GameCanvas flag.
        if (testFlag(1074790400))
        {
            if (stats[0] <= 0)
            {
                checkState(4);
                healthBar.setRange(0, 14);
                if (GameCanvas.mapIndex == 3)
                    GameCanvas.pauseAll = true;
                if (GameCanvas.mapIndex == 4)
                    GameCanvas.lockBack = true;
                if (GameCanvas.mapIndex == 5)
                    GameCanvas.saveDone = true;
                healthBar.visible = false;
                setAnimation(13);
            }
            else
            {
                checkState(5);
            }
            clearFlag(1074790400);
            input.clear(4);
            input.set(8);
            if (!canSee(player))
                turnAround();
        }
        applyGravity();
        fillBox(1, box);
        applyBox(box, facing(), 0);
        if (!onGround && vy == 0 && accelY == 0)
        {
            vy = 768;
            accelY = 768;
        }
        // Horizontal distance to the player in whole units, compared below with vars[0] and
        // vars[1].
        final int dist = Math.abs(player.px - px) >> 8;
        timer++;
        // Contact damage is skipped while vars[4] is non-zero and action 10 plays. A successful
        // hit also pushes the player into state 5 with animation 1.
        if (isNear(player) && (vars[4] == 0 || action != 10) && vars[3] > 0 && stats[0] > 0)
        {
            if (player.takeDamage(vars[3]))
            {
                player.hurt = 8;
                player.checkState(5);
                player.setAnimation(1);
            }
        }
        // vars[6] is a one-frame marker. It is set when animation 11 reaches its action frame and
        // cleared at the start of the next update.
        if (vars[6] == 1)
            vars[6] = 0;
        switch (state)
        {
            case 0:
            case 1:
            case 2:
                // Beyond vars[0] the boss walks toward a visible player, or turns on bit 4 if the
                // player is behind it. Nearer, a player behind it is ignored while timer < 10, the
                // boss is not blocked and alerted is true; otherwise the boss turns.
                if (dist > vars[0])
                {
                    if (!canSee(player))
                    {
                        if (input.isPressed(4))
                            turnAround();
                    }
                    else if (action != 5)
                    {
                        setAnimation(5);
                    }
                }
                else
                {
                    if (!canSee(player))
                    {
                        if (timer < 10 && !blocked && alerted)
                            break;
                        else
                            turnAround();
                    }
                    // Inside vars[1] it attacks at once, choosing animation 8 or 10 evenly.
                    // Between the two distances it waits for bit 4, then plays 9 on rolls 0 to 29,
                    // 10 on 30 to 59, and otherwise clears bit 4 and keeps walking.
                    if (dist < vars[1])
                    {
                        if (DialogBox.randomRange(0, 100) > 50)
                        {
                            checkState(3);
                            setAnimation(8);
                        }
                        else
                        {
                            checkState(3);
                            setAnimation(10);
                        }
                    }
                    else if (input.isPressed(4))
                    {
                        if (action != 5)
                            setAnimation(5);
                        final int roll = DialogBox.randomRange(0, 100);
                        if (roll < 30)
                        {
                            checkState(3);
                            setAnimation(9);
                        }
                        else if (roll < 60)
                        {
                            checkState(3);
                            setAnimation(10);
                        }
                        else
                        {
                            input.clear(4);
                        }
                    }
                }
                break;
            case 3:
                // During the linked attack, hurt is held at 2 on every frame of this state.
                if (vars[4] != 0 && action == 10)
                    hurt = 2;
                stopMoving();
                // links is a fresh local array each frame. Lookups are repeated rather than kept
                // between frames.
                final Sprite[] links = new Sprite[4];
                if (action == 11 && isActionFrame())
                {
                    vars[6] = 1;
                    for (int i = 0; i < links.length; i++)
                    {
                        links[i] = findActor(vars[7 + i], true);
                        if (links[i] != null)
                            links[i].setAnimation(1);
                    }
                }
                if (input.isPressed(4))
                {
                    // Every linked actor must exist and be at action 0 before animation 11 plays.
                    // A negative id ends the scan early, leaving count below 4. A missing actor
                    // also aborts. In both cases the boss goes to state 9.
                    if (vars[4] == 1 && action == 10)
                    {
                        int count = 0;
                        for (int i = 0; i < links.length; i++)
                        {
                            if (vars[7 + i] < 0)
                                break;
                            links[i] = findActor(vars[7 + i], true);
                            if (links[i] == null)
                            {
                                checkState(9);
                                setAnimation(6);
                                vars[5] = 0;
                                return;
                            }
                            if (links[i].action == 0)
                                count++;
                        }
                        if (count == 4)
                            setAnimation(11);
                        else
                        {
                            checkState(9);
                            setAnimation(6);
                            vars[5] = 0;
                        }
                    }
                    else if (canAct && !stunned && DialogBox.randomRange(0, 100) > 50)
                    {
                        checkState(9);
                        setAnimation(6);
                        vars[5] = 0;
                    }
                    else
                    {
                        checkState(0);
                        setAnimation(3);
                    }
                }
                break;
            case 4:
                // When the death animation ends, the boss goes idle and the bar range is reset.
                if (input.isPressed(4))
                {
                    setIdle(false);
                    healthBar.setRange(0, 14);
                }
                break;
            case 5:
                // Recoil chain: action 2 leads to 12, and 12 leads to 4. Action 0, action 1, or
                // the end of 4 returns to state 0 and clears input bit 8.
                if (input.isPressed(4))
                {
                    if (action == 0 || action == 1)
                    {
                        checkState(0);
                        setAnimation(3);
                        input.clear(8);
                    }
                    else if (action == 2)
                    {
                        setAnimation(12);
                    }
                    else if (action == 12)
                    {
                        setAnimation(4);
                    }
                    else if (action == 4)
                    {
                        checkState(0);
                        setAnimation(3);
                        input.clear(8);
                    }
                }
                break;
            case 9:
                if (input.isPressed(4))
                {
                    // vars[5] counts repeats of animation 6. The limit of 1 or 2 is drawn on every
                    // check. Losing the fixed 150/70 range ends the repeats early.
                    vars[5]++;
                    setAnimation(6);
                    if (vars[5] >= DialogBox.randomRange(1, 2) || !canAct || stunned)
                    {
                        checkState(0);
                        if (DialogBox.randomRange(0, 100) > 40)
                            setAnimation(5);
                        else
                            setAnimation(3);
                    }
                    else if (!isTargetInRange(facing(), 150, 70))
                    {
                        checkState(0);
                        setAnimation(3);
                    }
                }
                break;
        }
    }
    public void handleShot ()
    {
        // The spawn frame only clears the lowest bit of flags and the setup flag.
        if (testFlag(1074266112))
        {
            flags &= ~1;
            clearFlag(1074266112);
            return;
        }
        applyGravity();
        // Damage is stats[4], copied from the spawner. The shot goes idle after one hit, or when
        // expired or blocked.
        if (isNear(GameCanvas.player))
        {
            GameCanvas.player.takeDamage(stats[4]);
            setIdle(false);
        }
        if (expired || blocked)
            setIdle(false);
    }
    public void handleTeleporter ()
    {
        if (testFlag(1074266112))
        {
            stats[0] = stats[1] = lookupStat(16413);
            stats[5] = lookupStat(16416);
            stats[4] = lookupStat(16414);
            stats[36] = lookupStat(16428);
            stats[37] = lookupStat(16429);
            stats[38] = lookupStat(16427);
            stats[39] = lookupStat(16425);
            stats[40] = lookupStat(16426);

            // Teleporter slots: vars[2] is contact damage, vars[0] is the far distance, vars[1] is
            // the near distance, vars[3] is the frames spent hidden, and vars[4] is the teleport
            // mode (0, 1 or 2) chosen before state 10.
            vars[2] = lookupStat(16415);
            vars[0] = lookupStat(16418);
            vars[1] = lookupStat(16417);
            vars[3] = lookupStat(16420);
            clearFlag(1074266112);
            clearState();
            checkState(0);
            healthBar.setMax(stats[1]);
            healthBar.setRange(1, 14);
            return;
        }
        if (isClear(50, 50))
            healthBar.flipped = false;
        else
            healthBar.flipped = true;
        final Hero player = GameCanvas.player;
        // On death, map 7 sets GameCanvas.debugFlag before animation 15 plays.
        if (testFlag(1074790400))
        {
            if (stats[0] <= 0)
            {
                checkState(4);
                if (GameCanvas.mapIndex == 7)
                    GameCanvas.debugFlag = true;
                setAnimation(15);
            }
            else
            {
                checkState(5);
            }
            clearFlag(1074790400);
            input.clear(4);
            if (!canSee(player))
                turnAround();
        }
        healthBar.setValue(stats[0]);
        applyGravity();
        fillBox(1, box);
        applyBox(box, facing(), 0);
        if (!onGround && vy == 0 && accelY == 0)
        {
            vy = 768;
            accelY = 768;
        }
        int dist = Math.abs(player.px - px) >> 8;
        timer++;
        if (isNear(player) && vars[2] > 0 && stats[0] > 0)
        {
            if (player.takeDamage(Math.max(1, vars[2] - player.stats[5])))
                player.hurt = 8;
        }
        // Range is fixed at 240 whole units across and 70 in height, not taken from vars.
        final boolean inRange = isTargetInRange(facing(), 240, 70);
        switch (state)
        {
            case 0:
            case 1:
            case 2:
                if (!canSee(player) && timer >= 10)
                    turnAround();
                if (inRange)
                {
                    final int roll = DialogBox.randomRange(0, 100);
                    // One roll is drawn per frame. Beyond vars[0] the teleporter walks and, on bit
                    // 4, teleports in mode 0 only if a second roll is above 85 and the player is
                    // visible. Within vars[1] the roll splits into thirds: state 3 with animation
                    // 10, state 3 with animation 11, or state 9 with animation 6.
                    if (dist > vars[0])
                    {
                        if (action == 3)
                            setAnimation(5);
                        else if (action == 5)
                        {
                            if (input.isPressed(4))
                                if (DialogBox.randomRange(0, 100) > 85 && canSee(player))
                                {
                                    checkState(10);
                                    setAnimation(9);
                                    vars[4] = 0;
                                }
                                else
                                {
                                    input.clear(4);
                                }
                        }
                    }
                    else if (dist > vars[1])
                    {
                        if (!input.isPressed(4))
                            break;
                        // Integer halving: stats[1] = 25 gives 12, so this branch needs health of
                        // 11 or less. In it, rolls below 33 choose mode 1 and rolls below 66
                        // choose mode 2. Otherwise only rolls below 50 choose mode 1.
                        if (stats[0] < stats[1] / 2)
                        {
                            if (roll < 33)
                            {
                                checkState(10);
                                setAnimation(9);
                                vars[4] = 1;
                            }
                            else if (roll < 66)
                            {
                                checkState(10);
                                setAnimation(9);
                                vars[4] = 2;
                            }
                            else if (action == 3)
                                setAnimation(5);
                        }
                        else
                        {
                            if (roll < 50)
                            {
                                checkState(10);
                                setAnimation(9);
                                vars[4] = 1;
                            }
                            else if (action == 3)
                                setAnimation(5);
                        }
                    }
                    else if (roll < 33)
                    {
                        checkState(3);
                        setAnimation(10);
                    }
                    else if (roll < 66)
                    {
                        checkState(3);
                        setAnimation(11);
                    }
                    else
                    {
                        checkState(9);
                        setAnimation(6);
                    }
                }
                break;
            case 3:
                stopMoving();
                // After a melee animation, the teleporter always vanishes in mode 0.
                if (input.isPressed(4))
                {
                    checkState(10);
                    setAnimation(9);
                    vars[4] = 0;
                }
                break;
            case 4:
                if (input.isPressed(4))
                {
                    setIdle(false);
                    healthBar.setRange(0, 14);
                }
                break;
            case 5:
                if (input.isPressed(4))
                {
                    checkState(0);
                    setAnimation(3);
                }
                break;
            case 9:
                if (input.isPressed(4))
                {
                    checkState(0);
                    setAnimation(3);
                }
                break;
            case 10:
                // Teleport sequence. Action 9 switches to 16 and restarts timer. Action 16 waits
                // more than vars[3] frames, then reappears with animation 8. Any other action ends
                // the sequence.
                if (!input.isPressed(4))
                    break;
                if (action == 9)
                {
                    setAnimation(16);
                    timer = 0;
                }
                else if (action == 16)
                {
                    if (timer > vars[3])
                    {
                        if (vars[4] == 0)
                        {
                            // appear beside the player, on the other side if the tile there is 10 or 15
                            final int n = DialogBox.randomRange(0, 100) > 50 ? 16384 : -16384;
                            // 16384 is 64 whole units, or 4 tiles of 16, to a random side of the
                            // player. Tile 10 or 15 at the new spot mirrors it to the other side.
                            px = player.px + n;
                            final int ty = (py >> 8) / 16;
                            final int tx = (px >> 8) / 16;
                            final int tileType = GameCanvas.mapData.layer.getTile(tx, ty);
                            if (tileType == 10 || tileType == 15)
                                px += -2 * n;
                            setAnimation(8);
                            if (!canSee(player))
                                turnAround();
                        }
                        else if (player.vy == 0 && player.accelY == 0)
                        {
                            px = player.px;
                            setAnimation(8);
                        }
                    }
                }
                else
                {
                    if (vars[4] == 0)
                    {
                        checkState(0);
                        setAnimation(3);
                        if (!canSee(player))
                            turnAround();
                    }
                    else
                    {
                        checkState(3);
                        // Landing from mode 1 plays animation 12 and from mode 2 animation 13.
                        // Mode 0 instead returns the teleporter to state 0 facing the player.
                        setAnimation(12 + vars[4] - 1);
                    }
                }
                break;
        }
    }
}
