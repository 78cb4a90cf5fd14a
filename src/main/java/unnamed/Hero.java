/*
 * Drives the player character: each frame a state machine turns key input into actions, jump and
 * flight physics, combo chains and hits on nearby actors, and it also keeps equipment and item
 * tables. updateState first ticks the combo window, then dispatches on state to a handler. Each
 * handler polls try* helpers in priority order, and the first that succeeds calls switchAction or
 * setAnimation and ends the frame's handling. Combos run through startCombo, then advanceCombo,
 * then playCombo, sharing static keyStep, selectedKey and pendingKeys. Equipping adds an item's
 * bonuses into stats and records its id in stats[20..24]; unequipping subtracts them.
 */
package unnamed;

import game.CMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Hero extends Sprite implements ActionTable {

	/**
	 * Set once a double jump is spent and cleared only by tryLand, so each airborne spell allows
	 * one. Being static, it is shared by every Hero instance.
	 */
	private static boolean airActionUsed;
	/**
	 * Accumulated horizontal flight speed. handleFlying moves it in steps of 256, within about
	 * ±2304, and it persists between frames.
	 */
	private static int flyVelocityX;
	public static int flyVelocityY;

    /**
     * One row per combo branch and one column per step. Every entry is the same mask that
     * tryAttack tests.
     */
    public static final int[][] keyMasks = { { 16384, 16384, 16384 }, { 16384, 16384, 16384 }, { 16384, 16384, 16384 } };
    /**
     * Animation played by playCombo for row selectedKey at step keyStep. The last column (20, 23,
     * 26) holds the only actions that tryWeaponEffect accepts.
     */
    public static final int[][] skillIds = { { 18, 19, 20 }, { 21, 22, 23 }, { 24, 25, 26 } };
    /**
     * Current step within the chosen combo row. startCombo resets it and playCombo advances it.
     */
    public static byte keyStep;

    /**
     * Row picked by advanceCombo, or -1 when no row has been picked since the last startCombo or
     * playCombo.
     */
    public static int selectedKey;
    /**
     * Bitmask of combo rows still eligible, where bit i stands for row i. -1 enables every row.
     */
    public static int pendingKeys;

    public static final int keyMaskCount = keyMasks.length;

    /**
     * Canvas that handleTouch feeds with synthetic key codes. It is read from CMIDlet.canvas at
     * construction, so the canvas must exist before a Hero is built.
     */
    public GameCanvas keyHandler;

	/**
	 * Owned equipment keyed by the decimal string of getId(). The stack count lives in attrs[2].
	 */
	public Hashtable equipment;
	/**
	 * Consumable bag with the same key and count scheme as equipment. Keys carry bit 12, as
	 * getItemCount and getConsumableCount show.
	 */
	public Hashtable items;
	/**
	 * Three ability entries whose attrs[4] > 0 unlocks a move. Entry 1 gates the double jump
	 * (canDoubleJump) and entry 2 gates the crouch advance (hasSpecialTwo).
	 */
	public Equipment[] skillSlots;

	public Hero() {
		equipment = new Hashtable();
		items = new Hashtable();
		skillSlots = new Equipment[3];
		keyHandler = CMIDlet.canvas;
	}

	public void activate() {
		super.activate();
		// Sets bits 0 and 24 of flags before the state is cleared and the idle action entered.
		flags |= 0x1000001;
		clearState();
		switchAction(0, -1, true);
	}

	/**
	 * Resets stats and grants the starting weapon and ability entries. stats[20] is set to -1
	 * before equip because a zeroed slot would make equipById call unequipItem(0) and subtract
	 * bonuses never added. addEquipment must run first because equipById looks the item up in the
	 * table. stats[33] = 1 matches neither case in trySwitchWeapon, so weapon switching starts
	 * disabled.
	 */
	public void initStats() {
		for (int i = 0; i < stats.length; i++)
			stats[i] = 0;
		stats[20] = -1;
		Equipment equipment = Equipment.create((short) 0, (short) 0);
		addEquipment(equipment);
		equip(equipment);
		equipment = Equipment.create((short) 2, (short) 0);
		equipment.attrs[4] = 1;
		skillSlots[0] = equipment;
		equipment = Equipment.create((short) 2, (short) 1);
		skillSlots[1] = equipment;
		equipment = Equipment.create((short) 2, (short) 2);
		skillSlots[2] = equipment;
		stats[21] = -1;
		stats[22] = -1;
		stats[23] = -1;
		stats[24] = -1;
		applyLevel(1);
		stats[33] = 1;
		stats[34] = 0;
	}

	/**
	 * Copies position, stats and inventories from another hero. The tables are rebuilt with keys
	 * re-derived from getId, but they hold the same Equipment objects, so counts stay shared.
	 * skillSlots is assigned by reference, so both heroes share one array.
	 */
	public void copyFrom(Hero player) {
		if (player == null)
			return;
		px = player.px;
		py = player.py;
		System.arraycopy(player.stats, 0, stats, 0, stats.length);
		equipment = new Hashtable();
		for (Enumeration enumeration = player.equipment.keys(); enumeration
				.hasMoreElements();) {
			String s = (String) enumeration.nextElement();
			Equipment equipment1 = (Equipment) player.equipment.get(s);
			this.equipment.put(new StringBuffer()
					.append(equipment1.getId()).append("").toString(), equipment1);
		}

		items = new Hashtable();
		for (Enumeration enumeration1 = player.items.keys(); enumeration1
				.hasMoreElements();) {
			Equipment equipment1 = (Equipment) player.items
					.get(enumeration1.nextElement());
			items.put(new StringBuffer()
					.append(equipment1.getId()).append("").toString(),
					equipment1);
		}
		skillSlots = player.skillSlots;
	}

	public boolean checkState(int mode) {
        super.checkState(mode);
		// Bit 0 of flags stays set only for modes 0, 1 and 2 with nothing grabbed; every other
		// mode, or a held grab, clears it.
		if ((mode != 1 && mode != 0 && mode != 2) || grabTarget != null)
			flags &= -2;
		else
			flags |= 1;
		animId = 1548;
		return true;
	}

	/**
	 * Enters the state through checkState and clears comboActive, so only tryFall and handleJump
	 * mark the hero airborne. With doAction set, it picks the entry animation for that state from
	 * its ActionTable row. Jump uses column 1 and crouch uses column 2 (the crouch entry, which
	 * handleCrouch later turns into the loop). States without a case, such as 3 or 4, get no
	 * animation here. It always returns true.
	 */
	public boolean switchAction(int actionType, int animId, boolean doAction) {
		checkState(actionType);
		comboActive = false;
		if (doAction) {
			if (animId != -1)
				input.startAnim(animId);
			switch (actionType) {
			case 0: // '\0'
				setAnimation(ActionTable.codes[0][0]);
				break;

			case 2: // '\002'
				setAnimation(ActionTable.codes[2][0]);
				break;

			case 5: // '\005'
				setAnimation(ActionTable.codes[5][0]);
				break;

			case 6: // '\006'
				setAnimation(ActionTable.codes[6][1]);
				break;

			case 9: // '\t'
				setAnimation(ActionTable.codes[9][2]);
				break;

			case 12: // '\f'
				setAnimation(ActionTable.codes[12][0]);
				break;

			case 13: // '\r'
				setAnimation(ActionTable.codes[13][0]);
				break;

			case 11: // '\013'
				setAnimation(ActionTable.codes[11][0]);
				break;

			case 10: // '\n'
				setAnimation(ActionTable.codes[10][0]);
				break;
			}
		}
		return true;
	}

	/**
	 * Returns the key mask for the facing direction, or for the opposite one. For example, facing
	 * left with forward true gives 4, and handleFlying treats 4 as left and 8 as right.
	 */
	public int getFacingMask(boolean forward) {
		boolean faceLeft = testFlag(-2147483647);
		return faceLeft != forward ? 8 : 4;
	}

	/**
	 * Same idea as getFacingMask for the two diagonal jump masks: forward while facing left gives
	 * 32, otherwise 64.
	 */
	public int getDiagonalMask(boolean forward) {
		boolean faceLeft = testFlag(-2147483647);
		return faceLeft == forward ? 32 : 64;
	}

	public boolean takeDamage(int damage) {
		if (super.takeDamage(damage)) {
			// hitNearby skips targets whose hurt is positive, so 12 here blocks immediate repeat
			// hits on the hero.
			hurt = 12;
			return true;
		} else {
			return false;
		}
	}

	public void updateState() {
		// Runs before the dispatch so the 12-frame combo window counts down in every state, not
		// only during attacks.
		advanceCombo();
		switch (state) {
		case 0: // '\0'
			handleIdle();
			return;

		case 9: // '\t'
			handleCrouch();
			return;

		case 5: // '\005'
			handleHitReaction();
			return;

		case 11: // '\013'
			handleFlying();
			return;

		case 12: // '\f'
			// Rewritten every frame of the charge so hurt stays positive for the whole move.
			hurt = 2;
			handleCharge();
			return;

		case 13: // '\r'
			handleMagic();
			return;

		case 3: // '\003'
			handleAttack();
			return;

		case 2: // '\002'
			handleWalk();
			return;

		case 6: // '\006'
			handleJump();
			return;

		case 10: // '\n'
			handleLanding();
			return;

		case 4: // '\004'
			handleLeave();
			return;

		case 1: // '\001'
			handleDead();
			return;
		}
	}

	private void handleLeave() {
		// input.isPressed(4) is the check this class uses everywhere to move on once the current
		// animation has run. Here it ends the exit animation and leaves the map; KeyInput.clear
		// stops the last press from leaking into canvas state 23.
		if (action == ActionTable.codes[4][0]
				&& input.isPressed(4)) {
			GameCanvas.releaseResources(true);
			GameCanvas.changeState(23);
			KeyInput.clear();
		}
	}

	/**
	 * Forward key held or just pressed starts walking; the back key is left to tryTurn.
	 */
	private boolean tryWalk() {
		boolean pressed = KeyInput.isHeld(getFacingMask(true)) ||
			             KeyInput.isPressed(getFacingMask(true));
		if (pressed) {
			switchAction(2, -1, true);
			return true;
		} else {
			return false;
		}
	}

	private boolean tryTurn() {
		boolean pressed = KeyInput.isHeld(getFacingMask(false)) ||
		                 KeyInput.isPressed(getFacingMask(false));
		if (pressed) {
			turnAround();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A straight jump takes priority. A forward diagonal enters state 6 without the default
	 * animation and then sets the diagonal one. A backward diagonal turns first, so the jump
	 * leaves in the new facing.
	 */
	private void tryJump() {
		if (KeyInput.isPressed(1) ||
			KeyInput.isHeld(1)) {
			switchAction(6, -1, true);
			return;
		}
		
		if (KeyInput.isPressed(getDiagonalMask(true)) ||
			KeyInput.isHeld(getDiagonalMask(true))) {
			switchAction(6, -1, false);
			setAnimation(ActionTable.codes[6][3]);
			return;
		}

		if (KeyInput.isPressed(getDiagonalMask(false)) ||
			KeyInput.isHeld(getDiagonalMask(false))) {
			turnAround();
			switchAction(6, -1, false);
			setAnimation(ActionTable.codes[6][3]);
		}
	}

	private boolean tryCrouch() {
		boolean pressed = KeyInput.isPressed(2) ||
		                 KeyInput.isHeld(2);
		if (pressed) {
			switchAction(9, -1, true);
			return true;
		} else {
			return false;
		}
	}

	 /**
	  * Airborne: sets comboActive so updateAirborne takes over, and enters state 6 through
	  * checkState so comboActive is not reset. On the ground, positions are 8.8 fixed point with
	  * 16-pixel tiles, sampled one pixel below the feet. For example, px = 0x5000 gives 80 px,
	  * which is tile column 5. Crouching on tile 17 with down pressed again drops the hero 4096
	  * units (16 px, one tile) and starts a fall.
	  */
	 private boolean tryFall() {
		if (!onGround) {
			comboActive = true;
			checkState(6);
			setAnimation(ActionTable.codes[6][2]);
			return true;
		}
		
		int x = (px >> 8) / 16;
		int y = ((py >> 8) + 1) / 16;
		if (state == 9 &&
			GameCanvas.mapData.layer.getTile(x, y) == 17 &&
			KeyInput.isPressed(2)) {
			dirLocked = false;
			py += 4096;
			comboActive = true;
			checkState(6);
			setAnimation(ActionTable.codes[6][2]);
			return true;
		}
		return false;
	}

	private void createEffect(int type, int imageIndex) {
		if (type == -1)
			return;
		int x = px >> 8;
		int z = py >> 8;
		// Only one effect plays at a time; a request made while one is running is dropped.
		if (effect == null)
			effect = new PositionedSprite(ResourceHub.animations[imageIndex], x, z, type);
	}

	private void drawEffect(Graphics graphics) {
		// Follows the hero each frame and releases the effect once its animation has run, which
		// frees the slot for createEffect.
		if (effect != null) {
			effect.setPosition(px >> 8, py >> 8);
			effect.setDirection(1);
			effect.paintScrolled(graphics, null);
			effect.update();
			if (effect.isPressed(4)) {
				effect.release();
				effect = null;
			}
		}
	}

	private boolean trySwitchWeapon() {
		// Key 512 cycles the weapon form in stats[34]. With stats[33] == 2 it toggles 0 and 1,
		// equipping ids 0 and 2. With 3 it cycles 0, 1, 2, 0, equipping ids 2, 1, 0. Each
		// transition has its own effect type, and equipById then rewrites stats[34] from the
		// weapon kind.
		if (stats[33] == 2) {
			if (KeyInput.isPressed(512))
				if (stats[34] == 0) {
					stats[34] = 1;
					createEffect(3, 45);
					equipById(2);
					return true;
				} else {
					stats[34] = 0;
					createEffect(4, 45);
					equipById(0);
					return true;
				}
		} else if (stats[33] == 3 && KeyInput.isPressed(512)) {
			if (stats[34] == 0) {
				stats[34] = 1;
				createEffect(0, 45);
				equipById(2);
				return true;
			}
			if (stats[34] == 1) {
				stats[34] = 2;
				createEffect(1, 45);
				equipById(1);
				return true;
			} else {
				stats[34] = 0;
				createEffect(2, 45);
				equipById(0);
				return true;
			}
		}
		return false;
	}

	private boolean tryChargeAttack() {
		if (KeyInput.isPressed(256)) {
			switchAction(12, -1, true);
			return true;
		}
		return false;
	}

	private boolean tryCastMagic() {
		if (KeyInput.isPressed(16)) {
			// Costs 50 of stats[2], deducted before the action starts; 70 becomes 20. When short,
			// it only shows text and returns false, so the caller's lower-priority checks still
			// run this frame.
			if (stats[2] >= 50) {
				stats[2] -= 50;
				switchAction(13, -1, true);
				return true;
			}
			showFloatText(0, "魔法不足", (byte) 1);
		}
		return false;
	}

	private void handleIdle() {
		// Priority is fall, magic, weapon switch, attack, then charge. Turning, crouching, jumping
		// and walking apply only while the idle animation itself is current.
		int i = ActionTable.codes[0][0];
		if (tryFall())
			return;
		if (tryCastMagic())
			return;
		if (trySwitchWeapon())
			return;
		if (tryAttack())
			return;
		if (tryChargeAttack())
			return;
		if (action == i
			&& !tryTurn() && !tryCrouch()) {
			tryJump();
			tryWalk();
		}
	}

	private void handleDead() {
	}

	/**
	 * frameCount measures walk length. Releasing forward after more than 8 frames plays the stop
	 * animation j and resets the count, while a shorter walk, for example 5 frames, snaps straight
	 * to idle.
	 */
	private void handleWalk() {
		frameCount++;
		int i = ActionTable.codes[2][0];
		int j = ActionTable.codes[2][1];
		if (tryFall())
			return;
		if (tryCastMagic())
			return;
		if (tryAttack())
			return;
		if (tryCrouch())
			return;
		if (tryChargeAttack())
			return;
		if (action == i) {
			if (!KeyInput.isHeld(getFacingMask(true))) {
				if (frameCount > 8) {
					frameCount = 0;
					setAnimation(j);
				} else {
					switchAction(0, -1, true);
				}
			} else {
				tryJump();
			}
		} else if (action == j
				&& input.isPressed(4))
			switchAction(0, -1, true);
	}

	/**
	 * Clearing keys keeps the same jump press from also being read as a jump after standing.
	 */
	private boolean tryStandUp() {
		if (KeyInput.isPressed(1)) {
			resetToIdle();
			KeyInput.clear();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Columns of row 9: i is the crouch loop, j leads back to idle, k is the entry, l is the
	 * forward advance, m is the crouched hit reaction (also used by reactToHit), and n to n+2 are
	 * crouch attacks. The attack played is n + stats[34], so weapon form 2 plays n+2; this relies
	 * on the three ids being consecutive.
	 */
	private void handleCrouch()
    {
        int i = codes[9][0];
        int j = codes[9][1];
        int k = codes[9][2];
        int l = codes[9][3];
        int m = codes[9][4];
        int n = codes[9][5];
        if (tryFall())
            return;
        if (action == k)
        {
            if (input.isPressed(4))
                setAnimation(i);
            return;
        }
        if (action == j)
        {
            if (input.isPressed(4))
                switchAction(0, -1, true);
            return;
        }
        if (action == i)
        {
            if (tryStandUp())
                return;
            if (KeyInput.isPressed(16384))
            {
                setAnimation(n + stats[34]);
                return;
            }
            if (KeyInput.isPressed(getFacingMask(false)))
                turnAround();
            else if (hasSpecialTwo() && (KeyInput.isPressed(getFacingMask(true))
                    || KeyInput.isHeld(getFacingMask(true))))
                setAnimation(l);
            return;
        }
        if (action == l)
        {
            if (input.isPressed(4))
                setAnimation(i);
            // The advance deals damage every frame it plays.
            hitNearby();
            return;
        }
        if (action == m)
        {
            if (input.isPressed(4))
                setAnimation(i);
            return;
        }
        if (action == n || action == n + 1 || action == n + 2)
        {
            if (input.isPressed(4))
                setAnimation(i);
            hitNearby();
        }
    }

	public boolean hasSpecialTwo() {
		return skillSlots[2].attrs[4] > 0;
	}

	/**
	 * Attack held or pressed enters state 3 and opens a combo limited to the weapon form's row:
	 * form 0 sets bit 1, form 1 bit 2, form 2 bit 4, that is rows 0, 1 and 2. advanceCombo runs at
	 * once so this same press selects the row, and playCombo starts step 0. For another form no
	 * bit is set and nothing plays, yet true is still returned.
	 */
	private boolean tryAttack() {
		if (!KeyInput.isPressed(16384) &&
			!KeyInput.isHeld(16384)) {
			return false;
		}
		
		checkState(3);
		if (stats[34] == 0)
			startCombo(1);
		else if (stats[34] == 1) {
			startCombo(2);
		} else if (stats[34] == 2) {
			startCombo(4);
		}
		advanceCombo();
		playCombo();
		return true;
	}


	private void handleAttack() {
		if (tryFall())
			return;
		// When the swing ends, the next combo step chains if playCombo accepts it; otherwise the
		// hero returns to idle. The hit flag set by hitNearby is cleared so each step needs a
		// fresh hit.
		if (input.isPressed(4)) {
			if (!playCombo()) {
				switchAction(0, -1, true);
			}
			clearFlag(0x40010000);
		}
		hitNearby();
	}

	private void handleMagic() {
		if (tryFall())
			return;
		if (input.isPressed(4))
			switchAction(0, -1, true);
		hitNearby();
	}

	private void handleHitReaction() {
		if (input.isPressed(4)) {
			switchAction(0, -1, true);
		}
	}

	public void reactToHit() {
		// Acts only on flag 0x40100000, which other actors' hits raise. Zero or less stats[0]
		// moves the canvas to state 72. In jump and crouch only the animation changes, while other
		// states switch to state 5. The flag and cancelPending are cleared afterwards so one hit
		// is handled once.
		if (!testFlag(0x40100000))
			return;
		if (stats[0] <= 0) {
			GameCanvas.changeState(72);
		} else if(state == 6) {
                setAnimation(ActionTable.codes[6][9]);
        } else if(state == 9) {
                setAnimation(ActionTable.codes[9][4]);
        } else {
			checkState(5);
			if (!cancelPending)
				setAnimation(ActionTable.codes[5][0]);
		}
		clearFlag(0x40100000);
		cancelPending = false;
	}

	/**
	 * Velocities are 8.8 fixed point, with negative vy upward. While falling, accelY grows by 256
	 * per frame up to 768. While rising, and only for the first four animation loops, holding jump
	 * lifts vy by 256 per frame, and releasing adds accelY/2 (256 when accelY is 512) to cut the
	 * jump short. In the diagonal test && binds first: a held diagonal, or forward and jump held
	 * together.
	 */
	private void updateJumpHeight() {
		if (vy > 0) {
			accelY = accelY == 768 ? 768 : accelY + 256;
		}
		if (vy <= 0 && frameCount < 4 * AnimationPlayer.getFrameCount()) {
			if (action == ActionTable.codes[6][1]) {
				if (KeyInput.isHeld(1)) {
					vy -= 256;
				} else {
					vy += accelY >> 1;
				}
			} else if (action == ActionTable.codes[6][3]) {
				if (KeyInput.isHeld(getDiagonalMask(true)) ||
					KeyInput.isHeld(getFacingMask(true)) &&
					KeyInput.isHeld(1)) {
					vy -= 256;
				} else {
					vy += accelY >> 1;
				}
			}
		}
	}

	private void tryDoubleJump() {
		// A straight double jump needs the key press, the ability and an unused air action. The
		// diagonal versions also need comboActive, and the backward one turns after setting the
		// animation.
		if (KeyInput.isPressed(1) &&
			canDoubleJump() && !airActionUsed) {
			airActionUsed = true;
			switchAction(6, -1, false);
			setAnimation(ActionTable.codes[6][6]);
		} else if (!airActionUsed && comboActive) {
			if (KeyInput.isPressed(getDiagonalMask(true))
				&& canDoubleJump()) {
				airActionUsed = true;
				switchAction(6, -1, false);
				setAnimation(ActionTable.codes[6][5]);
			} else if (KeyInput.isPressed(getDiagonalMask(false))
					&& canDoubleJump()) {
				airActionUsed = true;
				switchAction(6, -1, false);
				setAnimation(ActionTable.codes[6][5]);
				turnAround();
			}
		}
	}

	public boolean canDoubleJump() {
		return skillSlots[1].attrs[4] > 0;
	}

	private boolean tryAirAttack() {
		int i = ActionTable.codes[3][3];
		int j = ActionTable.codes[3][7];
		int k = ActionTable.codes[3][11];
        // The attack is chosen by weapon form from columns 3, 7 and 11 of row 3. Only column 3 is
        // blocked from re-triggering while it plays. Returning true makes updateAirborne skip
        // steering and jump physics this frame.
        if (action != i && KeyInput.isPressed(16384)) {
                clearFlag(0x40400000);
                if(stats[34] == 0) {
                        setAnimation(i);
                } else if(stats[34] == 1) {
                        setAnimation(j);
                } else if(stats[34] == 2) {
                        setAnimation(k);
                }
                return true;
        }
		return false;
	}

	/**
	 * Turning is refused during the first air attack. Forward held sets vx to 2048 times facing(),
	 * 8 pixels per frame in 8.8 fixed point.
	 */
	private void steerInAir() {
		int i = ActionTable.codes[3][3];
		if (KeyInput.isPressed(getFacingMask(false)) &&
			action != i) {
			turnAround();
		}
		if (KeyInput.isPressed(getFacingMask(true)) ||
			KeyInput.isHeld(getFacingMask(true))) {
			vx = 2048 * facing();
		}
	}

	/**
	 * updateAirborne runs first and ends handling on landing. At the apex (vy >= 0) the straight
	 * jump changes to fall k, while the diagonal and double jumps change to i2 with animation
	 * speed 8. Air attacks l to l+2 hit each frame and then fall. After the airborne hit reaction
	 * j1 ends, tryFall resumes the fall.
	 */
	private void handleJump() {
		int j = ActionTable.codes[6][1];
		int k = ActionTable.codes[6][2];
		int l = ActionTable.codes[3][3];
		int m = ActionTable.codes[6][3];
		int n = ActionTable.codes[6][6];
		int i2 = ActionTable.codes[6][4];
		int i1 = ActionTable.codes[6][5];
		int j1 = ActionTable.codes[6][9];
		if (updateAirborne())
			return;
		if (action == j) {
			if (action != ActionTable.codes[6][0])
				comboActive = true;
			if (vy >= 0) {
				clearFlag(0x40400000);
				setAnimation(k);
			}
			return;
		} else if (action == m || action == n || action == i1) {
			if (action != ActionTable.codes[6][0])
				comboActive = true;
			if (vy >= 0) {
				clearFlag(0x40400000);
				input.setSpeed(8);
				setAnimation(i2);
			}
			return;
		} else if (action == l || action == l + 1 || action == l + 2) {
			hitNearby();
			if (input.isPressed(4))
				setAnimation(k);
			return;
		}
		if (action == j1)
			if (input.isPressed(4))
				tryFall();
	}

	private boolean tryLand() {
		// Landing resets both airborne flags, so another double jump becomes available.
		if (onGround) {
			airActionUsed = false;
			comboActive = false;
			switchAction(10, -1, true);
			return true;
		} else {
			return false;
		}
	}

	private boolean updateAirborne() {
		// Applies only while comboActive marks the hero airborne. An upward velocity against a
		// ceiling is zeroed. The method returns true only when the hero lands.
		if (comboActive) {
			if (tryLand())
				return true;
			if (!tryAirAttack()) {
				tryDoubleJump();
				steerInAir();
				updateJumpHeight();
			}
			if (vy <= 0 && hitCeiling)
				vy = 0;
			return false;
		} else {
			return false;
		} 
	}


	private void handleLanding() {
		if (input.isPressed(4))
			switchAction(0, -1, true);
	}

	/**
	 * Action i is the take-off and j is free flight. Each held direction adds 512 plus an
	 * accumulated speed. For example, holding right for 3 frames raises flyVelocityX from 0 to
	 * 768, giving vx = 1280. vy is clamped to ±2048 and vx only in the facing direction. Without
	 * the forward key vx is zeroed, and without up or down keys vy is zeroed. Key 16 leaves
	 * flight: a fall if airborne, otherwise idle.
	 */
	private void handleFlying() {
		int i = ActionTable.codes[11][0];
		int j = ActionTable.codes[11][1];
		if (action == i) {
			if (input.isPressed(4)) {
				setAnimation(j);
			}
		} else if (action == j) {
			if (KeyInput.isPressed(getFacingMask(false)))
				turnAround();
			boolean left = KeyInput.isHeld(4);
			boolean right = KeyInput.isHeld(8);
			boolean up = KeyInput.isHeld(1);
			boolean down = KeyInput.isHeld(2);
			int dx = 0;
			int dy = 0;
			if (left) {
				dx = -512;
				if (flyVelocityX > -2304)
					flyVelocityX -= 256;
			}
			if (right) {
				dx = 512;
				if (flyVelocityX < 2304)
					flyVelocityX += 256;
			}
			if (up) {
				dy = -512;
				if (flyVelocityY > -2304)
					flyVelocityY -= 256;
			}
			if (down) {
				dy = 512;
				if (flyVelocityY < 2304)
					flyVelocityY += 256;
			}
			vx = dx + flyVelocityX;
			vy = dy + flyVelocityY;
			if (vy >= 2048)
				vy = 2048;
			else if (vy <= -2048)
				vy = -2048;
			if (vx * facing() > 2048)
				vx = 2048 * facing();
			if (!KeyInput.isHeld(getFacingMask(true)) &&
				!KeyInput.isPressed(getFacingMask(true))) {
				vx = 0;
			}
			if (!KeyInput.isHeld(1) && !KeyInput.isPressed(1)
				&& !KeyInput.isHeld(2)
			&& !KeyInput.isPressed(2)) {
				vy = 0;
			}
			if (KeyInput.isPressed(16)) {
				if (!tryFall()) {
					switchAction(0, -1, true);
				}
			}
		}
	}

	private void handleCharge() {
		if (input.isPressed(4))
			switchAction(0, -1, true);
	}

	/**
	 * Opens a 12-frame input window, restarts at step 0 and sets the eligible rows; -1 enables all
	 * of them.
	 */
	public void startCombo(int flag) {
		comboTimer = 12;
		selectedKey = -1;
		pendingKeys = 0;
		if (flag == -1)
			pendingKeys = -1;
		else
			pendingKeys |= flag;
		keyStep = 0;
	}

	/**
	 * Each frame of the window, rows are scanned in order and the first eligible row whose mask at
	 * keyStep is pressed wins. Other rows stay only if also pressed and not at their last step.
	 * For example, pendingKeys = 2 with the attack key pressed gives selectedKey = 1. comboTimer =
	 * -1 stops scanning until playCombo reopens the window.
	 */
	public void advanceCombo() {
		if (comboTimer <= 0)
			return;
		comboTimer--;
		for (int i = 0; i < keyMaskCount; i++)
			if ((pendingKeys & 1 << i) != 0 && KeyInput.isPressed(keyMasks[i][keyStep])) {
				selectedKey = i;
				System.out.println(new StringBuffer().append("index = ").append(i).toString());
				for (int j = 0; j < keyMaskCount; j++)
					if (i != j && (pendingKeys & 1 << j) != 0
							&& (!KeyInput.isPressed(keyMasks[j][keyStep]) || keyStep >= keyMasks[j].length - 1))
						pendingKeys &= ~(1 << j);

				comboTimer = -1;
				return;
			}
	}

	/**
	 * Steps after the first require flag 0x40010000, which hitNearby raises on a landed hit, so a
	 * chain continues only after connecting. Row 1 plays 21, 22 and 23 in turn. After the last
	 * step the row's bit is cleared so it cannot repeat.
	 */
	public boolean playCombo() {
		if (selectedKey < 0)
			return false;
		if (!testFlag(0x40010000) && keyStep != 0)
			return false;
		setAnimation(skillIds[selectedKey][keyStep]);
		comboTimer = 12;
		keyStep++;
		if (keyStep >= skillIds[selectedKey].length)
			pendingKeys &= ~(1 << selectedKey);
		selectedKey = -1;
		return true;
	}

	/**
	 * Builds the attack box with fillBox(2, ...) and skips the pass when it is empty. It then
	 * walks the active-actor list through actorNext. Some actor kinds get event 0x40100000 on
	 * contact; kind 40 gets it only while idle or walking, with weapon form 2 and the hero's
	 * action not 34. Any living enemy with bit 0 of enemyFlags and no hurt time takes the hit: the
	 * hero raises its combo-continue flag, shakes, notifies the target and may roll a weapon
	 * effect.
	 */
	private void hitNearby() {
		fillBox(2, bounds);
		if (bounds[0] == bounds[2] || bounds[1] == bounds[3])
			return;
		if (!canAttack()) {
			return;
		}
		for (int i = GameCanvas.firstActive; i != -1; i = GameCanvas.actorNext[i]) {
			Sprite other = GameCanvas.actors[i];

			if (ResourceHub.kinds[other.kind] == 40) {
				if ((other.action == 0 || other.action == 2) &&
					canHit(other) &&
					stats[34] == 2 && action != 34) {
						other.triggerEvent(0x40100000);
				}
			} else if (ResourceHub.kinds[other.kind] == 36) {
				if (canHit(other)) {
					other.triggerEvent(0x40100000);
				}
			} else if (ResourceHub.kinds[other.kind] == 5) {
				if (canHit(other)) {
					other.triggerEvent(0x40100000);
				}
			} else if (ResourceHub.kinds[other.kind] == 50) {
				if (canHit(other)) {
					other.triggerEvent(0x40100000);
				}
			} else if (ResourceHub.kinds[other.kind] == 53) {
				if (canHit(other)) {
					other.triggerEvent(0x40100000);
				}
			}


			if ((ResourceHub.enemyFlags[other.kind] & 1) != 0 && other.stats[0] > 0 &&
				other.hurt <= 0 && other.testFlag(-2147483640) &&
				canHit(other)) {
				triggerEvent(0x40010000);
				startShake();
				other.triggerEvent(0x40800000);
				other.onHitBy(this);
				tryWeaponEffect(other);
			}
		}
	}

	/**
	 * For each active actor with flag 32, moveDelta is added to vx before the contact test and
	 * taken back after applyPush.
	 */
	public void processEnemyContacts() {
		for (int i = GameCanvas.firstActive; i != -1; i = GameCanvas.actorNext[i]) {
			Sprite other = GameCanvas.actors[i];
			if (other.testFlag(32)) {
				if (moveDelta != 0)
					vx += moveDelta;
				if (other != this && tryGrab(other)) {
					applyPush();
					if (moveDelta != 0)
						vx -= moveDelta;
				}
			}
		}
	}

	/**
	 * Kinds 40 and 39 are grabbed with mask 12, kinds 54 and 4 with mask 2. An existing grab of
	 * the same actor is rechecked by overlapping both fillBox(1, ...) boxes and is released,
	 * returning false, once they separate. Every other outcome, including unhandled kinds, returns
	 * true.
	 */
	public boolean tryGrab(Sprite other) {
		switch (ResourceHub.kinds[other.kind]) {
		default:
			break;

		case 40: // '('
		case 39: // '\''
			if (grabTarget == other &&
				grabTarget != null) {
				grabTarget.fillBox(1, bounds);
				fillBox(1, hitBox);
				if (grabTarget == other &&
					!DialogBox.rectsOverlap(bounds, hitBox)) {
					grabMask = 0;
					grabTarget = null;
					return false;
				}
			} else {
				int mask = checkGrab(other, 12);
				if ((mask & 12) != 0) {
					grabMask = mask;
					grabTarget = other;
				}
			}
			break;

		case 54: // '6'
		case 4: // '\004'
			if (grabTarget == other &&
				grabTarget != null) {
				grabTarget.fillBox(1, bounds);
				fillBox(1, hitBox);
				if (grabTarget == other &&
					!DialogBox.rectsOverlap(bounds, hitBox)) {
					grabMask = 0;
					grabTarget = null;
					return false;
				}
			} else {
				int mask = checkGrab(other, 2);
				if ((mask & 2) != 0) {
					grabMask = mask;
					grabTarget = other;
				}
			}
			break;
		}
		return true;
	}

	public boolean isBusy() {
		return false;
	}

	/**
	 * Hit reaction runs before physics. If that reaction moves the canvas to state 2 or 23, the
	 * method returns false and skips physics and camera shake.
	 */
	public boolean update() {
		if (isBusy())
			return true;
		if (super.update()) {
			if (isHitStunned())
				createEffect(0, 46);
			reactToHit();
			if (GameCanvas.state == 2 ||
				GameCanvas.state == 23)
				return false;
			applyPhysics();
			if (Camera.shakeOn) {
				shakeCamera(Camera.shakeAmount);
			}
		}
		return true;
	}

	public void paint(Graphics graphics) {
		if (input == null)
			return;
		// World positions in 8.8 fixed point are shifted to pixels and offset by the camera. The
		// body is drawn first, then overlay, animation and effect, and the bars last so they sit
		// on top.
		drawAt(graphics, (px >> 8) - Camera.x,
				(py >> 8) - Camera.y);
		drawOverlay(graphics);
		input.setPosition(px >> 8, py >> 8);
		input.paintScrolled(graphics, null);
		drawEffect(graphics);
		drawBars(graphics);
	}

	public byte[][] saveTable() {
		return (new byte[][] { Sprite.saveTemplate, new byte[0] });
	}

	/**
	 * Restores the standing box before choosing a state; with no head room (hitCeiling) the hero
	 * stays crouched.
	 */
	private void resetToIdle() {
		setAnimation(ActionTable.codes[0][0]);
		fillBox(1, bounds);
		applyBox(bounds, facing(), 0);
		if (hitCeiling) {
			switchAction(9, -1, true);
		} else {
			switchAction(0, -1, true);
		}
	}

	public boolean addGold(int i) {
		short gold = stats[14];
		// The sum is done in int, so short stats[14] cannot wrap. It clamps to 0..30000, and
		// hitting the cap starts a 120-frame message: 29990 + 20 gives 30000 plus the message. It
		// always returns true.
		if (i + gold > 30000) {
			stats[14] = 30000;
			GameCanvas.setMessageTimer(120);
		} else if (i + gold < 0) {
			stats[14] = 0;
		} else {
			stats[14] += i;
		}
		return true;
	}

	public boolean tryWeaponEffect(Sprite target) {
		// Only the final combo steps (actions 20, 23 and 26) can apply a weapon effect. The first
		// positive of stats[6], [8] and [10] is a chance out of 1000, so 150 means a roll from
		// randomRange(1, 1000) of 150 or less succeeds. With all three zero any roll of 1 or more
		// fails.
		if (action != 20 && action != 23 && action != 26)
			return false;
		if (!canAttack())
			return false;
		short damageValue = 0;
		int hitType = 0;
		int chance = 0;
		short targetStat = 0;
		if (stats[6] > 0) {
			damageValue = stats[6];
			targetStat = stats[7];
			hitType = 0;
			chance = 10000;
		} else if (stats[8] > 0) {
			damageValue = stats[8];
			targetStat = 0;
			hitType = 1;
			chance = 5000;
		} else if (stats[10] > 0) {
			damageValue = stats[10];
			targetStat = stats[11];
			hitType = 2;
			chance = 5000;
		}
		int roll = DialogBox.randomRange(1, 1000);
		if (roll > damageValue)
			return false;
		return target.tryEffect(hitType, chance, targetStat);
	}

	public boolean addEquipment(Equipment equipment) {
		// A matching piece only increments its stack count; a new piece gets its own count raised
		// and is stored under its decimal id.
		for (Enumeration enumeration = this.equipment.keys(); enumeration
				.hasMoreElements();) {
			String s = (String) enumeration.nextElement();
			Equipment equipment1 = (Equipment) this.equipment.get(s);
			if (Equipment.isSame(equipment1, equipment)) {
				equipment1.attrs[2]++;
				return true;
			}
		}
		equipment.attrs[2]++;
		this.equipment.put(String.valueOf(equipment.getId()), equipment);
		System.out.println(new StringBuffer().append("增加装备： ")
				.append(equipment.getName()).toString());
		return true;
	}

	/**
	 * Linear scan that parses each key, so it finds the same entry a direct get with
	 * String.valueOf(id) would.
	 */
	public Equipment findEquipment(int id) {
		for (Enumeration enumeration = equipment.keys(); enumeration
				.hasMoreElements();) {
			String s = (String) enumeration.nextElement();
			if (Integer.parseInt(s) == id)
				return (Equipment) equipment.get(s);
		}
		return null;
	}

	public boolean removeEquipment(int id, int count) {
		if (id < 0) {
			System.out.println("error: 丢弃物品不存在");
			return false;
		}
		Equipment equipment = (Equipment) this.equipment.get(String.valueOf(id));
		if (equipment != null) {
			// A count at or below zero removes the entry; removing 5 from 3 deletes it. The
			// equipped slot in stats is left untouched.
			int value = equipment.attrs[2] - count;
			if (value > 0)
				equipment.attrs[2] = (short) value;
			else
				this.equipment.remove(String.valueOf(id));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The piece must be in the equipment table and hero level stats[19] must reach its param 2.
	 * Slots 0 to 4 map to stats[20..24]. For weapons, kind 0, 1 and 2 set forms 0, 2 and 1. Any
	 * previous piece in the slot is unequipped first so its bonuses are subtracted before the new
	 * ones are added index by index.
	 */
	public boolean equipById(int equipmentId) {
		Equipment equipment = (Equipment) this.equipment.get(String
				.valueOf(equipmentId));
		if (stats[19] < equipment.getParam(2)) {
			System.out.println(new StringBuffer().append(
					"putOnEquip()->equipID=").append(equipmentId).append(
					", heroLevel=").append(stats[19]).append(", equipLevel=")
					.append(equipment.getParam(2)).append(",等级不够！无法穿").toString());
			return false;
		}
		int id = -1;
		switch (equipment.getSlot()) {
		case 0: // '\0'
			id = 20;
			short variant = equipment.getKind();
			if (variant == 0) {
				stats[34] = 0;
			} else if (variant == 1) {
				stats[34] = 2;
			} else if (variant == 2) {
				stats[34] = 1;
			}
			break;

		case 1: // '\001'
			id = 21;
			break;

		case 2: // '\002'
			id = 22;
			break;

		case 3: // '\003'
			id = 23;
			break;

		case 4: // '\004'
			id = 24;
			break;
		}
		if (stats[id] != -1)
			unequipItem(stats[id]);
		stats[id] = (short) equipmentId;
		short[] bonuses = equipment.getBonuses();
		for (int i = 0; i < bonuses.length; i++)
			if (bonuses[i] != 0)
				stats[i] += bonuses[i];

		recalcStats();
		return true;
	}

	public boolean equip(Equipment equipment) {
		return equipById(equipment.getId());
	}

	/**
	 * Mirror of equipById: clears the slot to -1 and subtracts the same bonuses. It assumes the
	 * piece is still in the table and was equipped.
	 */
	public boolean unequipItem(int equipmentId) {
		Equipment equipment = (Equipment) this.equipment.get(String
				.valueOf(equipmentId));
		int id = -1;
		switch (equipment.getSlot()) {
		case 0: // '\0'
			id = 20;
			break;

		case 1: // '\001'
			id = 21;
			break;

		case 2: // '\002'
			id = 22;
			break;

		case 3: // '\003'
			id = 23;
			break;

		case 4: // '\004'
			id = 24;
			break;
		}
		stats[id] = -1;
		short[] bonuses = equipment.getBonuses();
		for (int i = 0; i < bonuses.length; i++)
			if (bonuses[i] != 0)
				stats[i] -= bonuses[i];

		recalcStats();
		return true;
	}

	public int getItemCount(int id) {
		int i = 0;
		boolean bag = false;
		int j = 0;
		// Ids past the equipment name table address the bag. With a table of 30, id 32 becomes bag
		// id 2 and key 4098.
		if (id >= Tables.equipmentNames.length) {
			bag = true;
			id -= Tables.equipmentNames.length;
		}
		// ids past the equipment table address the item bag, flagged in bit 12
		i = (short) ((bag ? 1 : 0) << 12 | id);
		Equipment equipment1;
		if (!bag)
			equipment1 = (Equipment) this.equipment.get(new StringBuffer().append(i)
					.append("").toString());
		else
			equipment1 = (Equipment) items.get(new StringBuffer().append(i)
					.append("").toString());
		if (equipment1 == null)
			j = 0;
		else
			j = equipment1.attrs[2];
		return j;
	}

	/**
	 * Returns only slot-0 pieces, or null when there are none.
	 */
	public Equipment[] listEquipment() {
		Vector vector = new Vector();
		Equipment[] list = null;
		for (Enumeration enumeration = equipment.keys(); enumeration
				.hasMoreElements();) {
			Object obj1 = enumeration.nextElement();
			Equipment equipment1 = (Equipment) equipment.get(obj1);
			if (equipment1.getSlot() == 0)
				vector.addElement(equipment1);
		}

		if (vector.size() > 0) {
			list = new Equipment[vector.size()];
			for (int i = 0; i < list.length; i++)
				list[i] = (Equipment) vector.elementAt(i);

		}
		return list;
	}

	/**
	 * Slot 0 reads bag key 4096, slot 1 reads 4098 and slot 2 reads 4097. Any other slot reads key
	 * 0.
	 */
	public int getConsumableCount(int slot) {
		int id = 0;
		if (slot == 0)
			id = 4096;
		else if (slot == 1)
			id = 4098;
		else if (slot == 2)
			id = 4097;
		Equipment equipment = (Equipment) items.get(new StringBuffer().append(
				id).append("").toString());
		if (equipment == null) {
			return 0;
		} else {
			return equipment.attrs[2];
		}
	}

	public boolean addItem(Equipment equipment) {
		for (Enumeration enumeration = items.keys(); enumeration
				.hasMoreElements();) {
			String s = (String) enumeration.nextElement();
			Equipment equipment1 = (Equipment) items.get(s);
			// Stacks are capped at 999.
			if (Equipment.isSame(equipment1, equipment)) {
				equipment1.attrs[2]++;
				if (equipment1.attrs[2] > 999)
					equipment1.attrs[2] = 999;
				return true;
			}
		}

		equipment.attrs[2]++;
		items.put(String.valueOf(equipment.getId()), equipment);
		System.out.println(new StringBuffer().append("增加物品： ")
				.append(equipment.getName()).toString());
		return true;
	}

	/**
	 * The item must be present. Its bonuses are added to stats once and never reversed, unlike
	 * equipment, and the entry is removed when its count reaches zero.
	 */
	public boolean useItem(int itemId) {
		Equipment equipment = (Equipment) items.get(String.valueOf(itemId));
		if (equipment.attrs[2] > 0) {
			equipment.attrs[2]--;
			short bonuses[] = equipment.getBonuses();
			for (int j = 0; j < bonuses.length; j++)
				if (bonuses[j] != 0)
					stats[j] += bonuses[j];

			recalcStats();
			if (equipment.attrs[2] <= 0)
				items.remove(String.valueOf(itemId));
			return true;
		} else {
			return false;
		}
	}

	public boolean consumeItem(Equipment equipment) {
		return useItem(equipment.getId());
	}

	public boolean discardItem(int itemId, int count) {
		Equipment equipment = (Equipment) items.get(String.valueOf(itemId));
		if (equipment == null) {
			System.out.println(new StringBuffer().append("丢弃的物品不存在，id =  ")
					.append(itemId & 0xfff).toString());
			return false;
		}
		int value = equipment.attrs[2] - count;
		if (value > 0)
			equipment.attrs[2] = (short) value;
		else {
			equipment.attrs[2] = (short) value;
			items.remove(String.valueOf(itemId));
		}
		return true;
	}

	/**
	 * Only in canvas state 4 are screen areas mapped to keys. The corner and top-bar rectangles
	 * send 6, 7, 48, 57 and 35. Any other touch is converted to world coordinates and compared
	 * with the hero's box: inside sends 5, the same row sends 4 or 3 by side, within 10 px
	 * horizontally sends 50 or 56 by height, and the upper diagonals send 51 or 49. The test
	 * touchX > 20 ignores the left edge. In other states except 18 any touch sends 5.
	 */
	public void handleTouch(int x, int y) {
            if(GameCanvas.state == 4) {
                    // soft keys and top bar buttons
                    if(DialogBox.pointInRect(x, y, new short[]{
                                    0, 300, 25, 320
                    })) {
                            this.keyHandler.keyPressed(6);
                            return;
                    }

                    if(DialogBox.pointInRect(x, y, new short[]{
                                    210, 300, 240, 320
                    })) {
                            this.keyHandler.keyPressed(7);
                            return;
                    }

                    if(DialogBox.pointInRect(x, y, new short[]{
                                    202, 0, 240, 18
                    })) {
                            this.keyHandler.keyPressed(48);
                            return;
                    }

                    if(DialogBox.pointInRect(x, y, new short[]{
                                    140, 0, 200, 18
                    })) {
                            this.keyHandler.keyPressed(57);
                            return;
                    }

                    if(x < 70 && x > 3 && y > 37 && y < 60) {
                            this.keyHandler.keyPressed(35);
                            return;
                    }

                    // map the touch to world coordinates and steer relative to the hero
                    int touchX = x + Camera.x;
                    int touchY = y + Camera.y;
                    this.fillBox(1, bounds);
                    int centerX = (bounds[0] + bounds[2]) / 2;
                    int centerY = (bounds[1] + bounds[3]) / 2;
                    if(DialogBox.pointInRect(touchX, touchY, bounds)) {
                            this.keyHandler.keyPressed(5);
                    } else if(touchY > bounds[1] && touchY < bounds[3] && touchX > 20) {
                            this.keyHandler.keyPressed(touchX > centerX ? 4 : 3);
                    } else if(touchX > bounds[0] - 10 && touchX < bounds[2] + 10 && touchX > 20) {
                            this.keyHandler.keyPressed(touchY < centerY ? 50 : 56);
                    } else if(touchX > centerX && touchX > 20 && touchY < centerY) {
                            this.keyHandler.keyPressed(51);
                    } else if(touchX < centerX && touchX > 20 && touchY < centerY) {
                            this.keyHandler.keyPressed(49);
                    }
            }
            else {
                    if(GameCanvas.state != 18) {
                                    this.keyHandler.keyPressed(5);
                    }
            }
	}

	/**
	 * A single effect slot shared by all Hero instances, filled by createEffect and freed by
	 * drawEffect.
	 */
	private static PositionedSprite effect;
	/**
	 * Frames left in the combo input window: 12 when opened, -1 after a row is selected.
	 */
	public int comboTimer;
}
