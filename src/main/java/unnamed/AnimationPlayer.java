package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one action of an Animation. Flags: 4 finished (the last step ran out; for a looping action, raised
 * on the frame it wraps), 8 loop.
 */
public class AnimationPlayer {

	/** Game frames a step of one tick lasts at normal speed. */
	private static final int TICKS = 2;

	public Animation anim;
	public Animation[] imageSet;
	public int actionId;
	public int frameIndex;
	public int frameTick;
	public int frame;
	public int flags;
	public int speed = 8;
	public int direction = 1;
	public int effect = -1;
	/** Free per-player offsets: [1] is the x offset of a rider on a moving platform. */
	public int[] offsets = new int[2];
	/** Set by update when it entered a new step. */
	public boolean advanced;

	public AnimationPlayer(Animation anim) {
		this.anim = anim;
	}

	public static int getFrameCount() {
		return TICKS;
	}

	/** Plays action from step frame with the given flags. */
	public void play(int action, int frame, int flags) {
		setAction(action);
		frameIndex = frame;
		this.flags = flags;
		// The flags are replaced wholesale, so the loop bit comes from the caller, not from the
		// action.
		this.frame = stepValue(0);
	}

	public void setAction(int action) {
		actionId = action;
		frameIndex = 0;
		frameTick = 0;
		advanced = true;
		flags &= ~4;
		// An action that does not exist leaves the loop bit as it was.
		if (anim != null && anim.actions != null && action >= 0 && action < anim.actions.length) {
			if (anim.actions[action][0] != 0) {
				flags |= 8;
			} else {
				flags &= ~8;
			}
		}
		frame = stepValue(0);
	}

	/** Switches to another animation, keeping the action number. */
	public void startAnim(int animId) {
		anim = ResourceHub.animations[animId];
		// The action number is kept, but playback restarts at step 0.
		setAction(actionId);
	}

	/** Shows frame n of the animation as a still (an icon, a portrait). */
	public void setFrame(int n) {
		// With id -1 there are no steps, so update does nothing and stepValue(0) returns n.
		actionId = -1;
		frame = n;
		flags |= 4;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public int getFacing() {
		return direction;
	}

	public void setEffect(int effect) {
		this.effect = effect;
	}

	public boolean isPressed(int mask) {
		return (flags & mask) != 0;
	}

	public void set(int mask) {
		flags |= mask;
	}

	public void clear(int mask) {
		flags &= ~mask;
	}

	private short[] steps() {
		if (anim == null || anim.actions == null || actionId < 0 || actionId >= anim.actions.length) {
			return null;
		}
		return anim.actions[actionId];
	}

	/** Value n (0 frame, 1 ticks, 2 dx, 3 dy, 4 vy) of the current step. */
	public int stepValue(int n) {
		short[] s = steps();
		if (s == null) {
			return n == 0 ? frame : 0;
		}
		int i = 1 + frameIndex * 5;
		// A step index past the end yields 0.
		return i < s.length ? s[i + n] : 0;
	}

	public void update() {
		advanced = false;
		short[] s = steps();
		if (s == null) {
			return;
		}
		if ((flags & 8) != 0) {
			// A looping action is marked finished only on the frame it wraps.
			flags &= ~4;
		}
		int count = (s.length - 1) / 5;
		// The index is clamped after a play call or animation switch that starts past the last
		// step. An action needs at least one step.
		if (frameIndex >= count) {
			frameIndex = count - 1;
		}
		frameTick += speed;
		// Length is ticks * 2 * 8. At the normal speed of 8, a 3-tick step lasts 48 / 8 = 6
		// frames, and speed 16 halves that.
		int length = s[2 + frameIndex * 5] * TICKS * 8;
		if (frameTick >= length) {
			if (frameIndex + 1 < count) {
				// The overshoot is carried over so that step timing does not drift.
				frameTick -= length;
				frameIndex++;
				advanced = true;
			} else if ((flags & 8) != 0) {
				frameTick -= length;
				frameIndex = 0;
				advanced = true;
				flags |= 4;
			} else {
				// A finished non-looping action holds its last step.
				frameTick = length;
				flags |= 4;
			}
		}
		frame = s[1 + frameIndex * 5];
	}

	public void paint(Graphics g) {
		paintSprite(g);
	}

	/** Draws at the player's own position; PositionedSprite holds one. */
	public void paintSprite(Graphics g) {
		drawAt(g, imageSet, frame, 0, 0, direction == -1, null);
	}

	public void paintClipped(Graphics g, short[] clip) {
		if (clip != null) {
			g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
		}
		paintSprite(g);
		// Restores the full-screen clip for later drawing.
		g.setClip(0, 0, 240, 320);
	}

	public void drawAt(Graphics g, Animation[] images, int frame, int x, int y, boolean flip, short[] slope) {
		if (anim != null) {
			// With no images given, this falls back to the bound set. An effect of -1 leaves the
			// mirroring to the flip flag.
			anim.drawFrame(g, images != null ? images : Animation.bound, frame, x, y, flip, effect);
		}
	}

	public void release() {
		anim = null;
	}

	public void dispose() {
		anim = null;
		imageSet = null;
	}
}
