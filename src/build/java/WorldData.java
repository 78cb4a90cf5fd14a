import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The world part: /bin/common.bin and /bin/config.bin (ResourceHub.loadCommon/loadConfig), /bin/res.bin (the
 * main-menu animation), /bin/animation.bin (every actor's animation), /bin/map.bin (MapLoader.loadLevel),
 * /bin/scenes.bin (ResourceHub.loadScenes: actors and scenes per map), the tile sheet and the placeholder
 * sheets (plain filled shapes, one sheet per animation).
 */
public class WorldData {

	// class ids by sprite type: a type's id is its class id, and its animation has the same id
	static final int TYPES = 58, HERO = 0, NPC = 2, TRIGGER = 3, PLATFORM = 4, SWITCH = 5, BOSS = 7, TELEPORTER = 8,
			SOLDIER = 9, SHOT = 10, FLYER = 11, GUNNER = 12, ITEM = 18, COIN = 19, SIGN = 23, CRATE = 36, BLOCK = 39, WALL = 40,
			FIRE = 48, LEVER = 50, GATE = 51, PAD = 52, DOOR = 53, LAUNCHER = 54, JET = 55;
	static final int EFFECT_WEAPON = 45, EFFECT_HIT = 46, PORTRAIT = 56, ICONS = 57;
	static final int[] CLASSES = { NPC, TRIGGER, PLATFORM, SWITCH, BOSS, TELEPORTER, SOLDIER, SHOT, FLYER, ITEM, COIN,
			SIGN, CRATE, BLOCK, WALL, FIRE, LEVER, GATE, PAD, DOOR, LAUNCHER, JET };
	/** Map 0's actor ids of the Npc and the gatekeeper (ScriptData's speakers). */
	static int npcActor, gateActor, villagerActor;
	static final int[] RESIDENT = { HERO, EFFECT_WEAPON, EFFECT_HIT, PORTRAIT, ICONS };

	static void write(File out) throws IOException {
		common(out);
		config(out);
		menu(out);
		animations(out);
		maps(out);
		tiles(out);
	}

	static void common(File out) throws IOException {
		DataOutputStream d = DataBuilder.data(out, "bin/common.bin");
		d.writeShort(TYPES);
		byte[] kinds = new byte[TYPES];
		byte[] flags = new byte[TYPES];
		for (int i = 0; i < TYPES; i++) {
			kinds[i] = -1;
		}
		kinds[HERO] = 1;
		for (int c : CLASSES) {
			kinds[c] = (byte) c;
		}
		kinds[GUNNER] = SOLDIER; // a soldier that shoots: its shots are SHOT actors
		flags[BOSS] = flags[TELEPORTER] = flags[SOLDIER] = flags[FLYER] = flags[GUNNER] = 1;
		d.write(kinds);
		d.write(flags);
		d.writeShort(TYPES); // animations
		d.writeShort(TYPES); // sheets
		d.writeShort(1); // menu animations
		d.writeShort(1); // menu sheets
		d.writeShort(0); // global sprites (MapLoader.sprites)
		d.writeShort(PORTRAIT);
		d.writeShort(ICONS);
		d.close();
	}

	static void config(File out) throws IOException {
		DataOutputStream d = DataBuilder.data(out, "bin/config.bin");
		// text styles: colour index (0 white), font
		int[][] styles = { { 0, 0 }, { 1, 1 }, { 2, 0 }, { 3, 2 } };
		d.writeShort(styles.length);
		for (int[] s : styles) {
			d.writeShort(s[0]);
			d.writeShort(s[1]);
		}
		d.writeShort(1);
		d.writeUTF("\u4f60\u613f\u610f\u5e2e\u52a9\u6211\u5417\uff1f");
		d.writeShort(0);
		String[] options = { "\u613f\u610f", "\u4e0d\u613f\u610f" };
		d.writeByte(options.length);
		for (String o : options) {
			d.writeUTF(o);
			d.writeShort(0);
		}
		d.close();
	}

	// ------------------------------------------------------------------ animations

	/** One animation and its sheet: frames side by side, each a plain filled shape. */
	static class Anim {
		final String sheet;
		final List<int[]> frames = new ArrayList<>(); // w, h, colour, look, ox, oy, body 4, attack 4
		final List<short[]> actions = new ArrayList<>();

		Anim(String sheet) {
			this.sheet = sheet;
		}

		/** A frame drawn from (ox, oy) off the anchor; body and attack boxes relative to the anchor (null: none). */
		int frame(int w, int h, int colour, int look, int ox, int oy, int[] body, int[] attack) {
			int[] f = new int[14];
			f[0] = w;
			f[1] = h;
			f[2] = colour;
			f[3] = look;
			f[4] = ox;
			f[5] = oy;
			if (body != null) {
				System.arraycopy(body, 0, f, 6, 4);
			}
			if (attack != null) {
				System.arraycopy(attack, 0, f, 10, 4);
			}
			frames.add(f);
			return frames.size() - 1;
		}

		/** A figure standing on the anchor: w x h, body box its own rectangle. */
		int stand(int w, int h, int colour, int look, int[] attack) {
			return frame(w, h, colour, look, -w / 2, -h + 1, new int[] { -w / 2, -h + 1, w - w / 2 - 1, 1 }, attack);
		}

		/** Steps of 5: frame, ticks, dx, dy, vy (px a frame, set when the step starts). */
		void action(boolean loop, int... steps) {
			short[] a = new short[1 + steps.length];
			a[0] = (short) (loop ? 1 : 0);
			for (int i = 0; i < steps.length; i++) {
				a[i + 1] = (short) steps[i];
			}
			actions.add(a);
		}

		void still(int frame) {
			action(true, frame, 4, 0, 0, 0);
		}

		byte[] bytes(int sheetId) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeShort(frames.size());
			int sx = 0;
			for (int[] f : frames) {
				d.writeByte(1);
				d.writeShort(sheetId);
				d.writeShort(sx);
				d.writeShort(0);
				d.writeShort(f[0]);
				d.writeShort(f[1]);
				d.writeShort(f[4]);
				d.writeShort(f[5]);
				for (int i = 6; i < 14; i++) {
					d.writeShort(f[i]);
				}
				sx += f[0];
			}
			d.writeShort(actions.size());
			for (short[] a : actions) {
				d.writeByte(a[0]);
				d.writeByte((a.length - 1) / 5);
				for (int i = 1; i < a.length; i++) {
					d.writeShort(a[i]);
				}
			}
			return b.toByteArray();
		}

		void image(File out) throws IOException {
			int w = 0, h = 1;
			for (int[] f : frames) {
				w += f[0];
				h = Math.max(h, f[1]);
			}
			BufferedImage img = new BufferedImage(Math.max(w, 1), h, BufferedImage.TYPE_INT_ARGB);
			int x = 0;
			for (int[] f : frames) {
				paint(img, x, f[0], f[1], f[2], f[3]);
				x += f[0];
			}
			out.mkdirs();
			ImageIO.write(img, "png", new File(out, sheet + ".png"));
		}
	}

	// looks
	static final int PLAIN = 0, EYED = 1, SWORD = 2, ROUND = 3, SPIKES = 4, BLANK = 5;

	static void paint(BufferedImage img, int x0, int w, int h, int colour, int look) {
		if (look == BLANK) {
			return;
		}
		int dark = 0xff000000 | (colour >> 1 & 0x7f7f7f);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = 0xff000000 | colour;
				boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
				if (look == SWORD) {
					// body on the left 14 pixels, a blade on the right at chest height
					if (x >= 14) {
						c = y >= h / 3 && y < h / 3 + 3 ? 0xffe0e0e0 : 0;
						edge = false;
					} else {
						edge = x == 0 || y == 0 || x == 13 || y == h - 1;
					}
				} else if (look == ROUND) {
					int dx = 2 * x - w + 1, dy = 2 * y - h + 1;
					if (dx * dx * h * h + dy * dy * w * w > w * w * h * h) {
						c = 0;
					}
				} else if (look == SPIKES) {
					int period = 8, p = x % period;
					if (y < h - 4 && Math.abs(p - period / 2) * 2 * h < (h - y) * period / 2 * 2 - h) {
						c = 0;
					}
				}
				if (c != 0 && edge) {
					c = dark;
				}
				img.setRGB(x0 + x, y, c);
			}
		}
		if (look == EYED || look == SWORD) {
			int ex = x0 + Math.min(w, 14) - 5;
			for (int y = 3; y < 6 && y < h; y++) {
				for (int x = ex; x < ex + 3; x++) {
					img.setRGB(x, y, 0xffffffff);
				}
			}
		}
	}

	static Anim hero() {
		Anim a = new Anim("anim0");
		int c = 0x3070e0, hurt = 0xe04040;
		int stand = a.stand(14, 28, c, EYED, null);
		int walkA = a.frame(14, 27, c, EYED, -7, -26, new int[] { -7, -26, 6, 1 }, null);
		int walkB = a.frame(14, 28, 0x2860c8, EYED, -7, -27, new int[] { -7, -27, 6, 1 }, null);
		int crouch = a.stand(14, 18, c, EYED, null);
		int jump = a.stand(14, 26, 0x4090f0, EYED, null);
		int strike = a.frame(34, 28, c, SWORD, -7, -27, new int[] { -7, -27, 6, 1 }, new int[] { 6, -22, 27, -12 });
		int hit = a.stand(14, 28, hurt, EYED, null);
		int fly = a.stand(14, 24, 0x80c0ff, EYED, null);
		int low = a.frame(34, 18, c, SWORD, -7, -17, new int[] { -7, -17, 6, 1 }, new int[] { 6, -14, 27, -6 });
		int big = a.frame(34, 28, 0xffd040, SWORD, -7, -27, new int[] { -7, -27, 6, 1 }, new int[] { -20, -40, 40, 1 });
		// the same looks without the attack box: a strike hits on its first game frame only (a step of 0 ticks)
		int swing = a.frame(34, 28, c, SWORD, -7, -27, new int[] { -7, -27, 6, 1 }, null);
		int lowSwing = a.frame(34, 18, c, SWORD, -7, -17, new int[] { -7, -17, 6, 1 }, null);
		int bigSwing = a.frame(34, 28, 0xffd040, SWORD, -7, -27, new int[] { -7, -27, 6, 1 }, null);
		a.still(stand); // 0 idle
		a.action(false, hit, 3, -3, 0, 0, hit, 3, -1, 0, 0); // 1 knocked back
		a.action(true, walkA, 2, 4, 0, 0, walkB, 2, 4, 0, 0); // 2 walk
		a.action(false, stand, 2, 1, 0, 0); // 3 stop
		a.action(false, fly, 6, 0, 0, 0); // 4 leave
		a.action(false, hit, 4, 0, 0, 0); // 5 hurt
		a.action(false, jump, 2, 0, 0, 0); // 6
		a.action(false, jump, 2, 0, 0, -10, jump, 30, 0, 0, 0); // 7 jump up
		a.action(true, jump, 2, 0, 0, 0); // 8 fall
		a.action(false, jump, 2, 3, 0, -9, jump, 30, 3, 0, 0); // 9 jump forward
		a.action(true, jump, 2, 2, 0, 0); // 10 fall forward
		a.action(false, jump, 2, 3, 0, -8, jump, 30, 3, 0, 0); // 11 second jump forward
		a.action(false, jump, 2, 0, 0, -8, jump, 30, 0, 0, 0); // 12 second jump up
		a.action(false, jump, 2, 0, 0, 0); // 13
		a.action(false, jump, 2, 0, 0, 0); // 14
		a.action(false, hit, 3, -2, 0, 0); // 15 hurt in the air
		a.still(crouch); // 16 crouching
		a.action(false, stand, 1, 0, 0, 0); // 17 stand up
		for (int i = 18; i <= 26; i++) { // skills: combo steps of three weapons
			int lunge = i % 3 == 2 ? 2 : 1;
			a.action(false, stand, 1, 0, 0, 0, strike, 0, lunge, 0, 0, swing, 2, lunge, 0, 0, stand, 1, 0, 0, 0);
		}
		a.action(false, crouch, 1, 0, 0, 0); // 27 crouch down
		a.action(false, crouch, 2, 3, 0, 0); // 28 crawl
		a.action(false, hit, 3, 0, 0, 0); // 29 hurt crouching
		for (int i = 30; i <= 32; i++) { // low strikes
			a.action(false, crouch, 1, 0, 0, 0, low, 0, 0, 0, 0, lowSwing, 2, 0, 0, 0);
		}
		a.action(false, crouch, 1, 0, 0, 0); // 33 land
		a.action(false, fly, 3, 0, 0, 0); // 34 take off
		a.action(true, fly, 2, 0, 0, 0); // 35 fly
		a.action(false, stand, 2, 0, 0, 0, big, 4, 2, 0, 0); // 36 charge
		a.action(false, fly, 2, 0, 0, 0, big, 0, 0, 0, 0, bigSwing, 4, 0, 0, 0); // 37 magic
		for (int i = 38; i <= 40; i++) { // strikes in the air
			a.action(false, jump, 1, 0, 0, 0, strike, 0, 0, 0, 0, swing, 2, 0, 0, 0);
		}
		return a;
	}

	/** The actions Guard plays, by number (see Guard). */
	static Anim enemy(int id, int w, int h, int colour, int walk, boolean flying) {
		Anim a = new Anim("anim" + id);
		int stand = a.stand(w, h, colour, EYED, null);
		int stepA = a.stand(w, h - 1, colour, EYED, null);
		int strike = a.frame(w + 20, h, colour, SWORD, -w / 2, -h + 1, new int[] { -w / 2, -h + 1, w - w / 2 - 1, 1 },
				new int[] { w / 2 - 1, -h + 4, w / 2 + 18, -h / 2 });
		int hurt = a.stand(w, h, 0xffffff, EYED, null);
		int down = a.frame(h, w, colour, PLAIN, -h / 2, -w + 1, new int[] { -h / 2, -w + 1, h / 2, 1 }, null);
		int dead = a.stand(w, h, 0x606060, PLAIN, null);
		int dive = flying ? 6 : 0;
		a.action(false, hurt, 3, -1, 0, 0); // 0 hurt
		a.action(false, hurt, 3, -2, 0, 0); // 1 hurt
		a.action(false, hurt, 2, -4, 0, 0, down, 3, 0, 0, 0); // 2 knocked down
		a.action(true, stand, 4, flying ? walk : 0, 0, 0); // 3 idle
		a.action(false, stand, 2, 0, 0, 0); // 4 get up
		a.action(true, stepA, 3, walk, 0, dive, stand, 3, walk, 0, 0); // 5 walk (a flyer dives)
		a.action(true, stepA, 2, walk + 1, 0, dive, stand, 2, walk + 1, 0, 0); // 6 step in (a flyer dives)
		a.action(false, stand, 2, 0, 0, 0); // 7 turn
		a.action(false, stand, 3, 0, 0, 0, strike, 2, 0, 0, 0, stand, 2, 0, 0, 0); // 8 attack
		a.action(false, stand, 2, 0, 0, 0, strike, 3, 1, 0, 0, stand, 2, 0, 0, 0); // 9 attack
		a.action(false, down, 4, 0, 0, 0); // 10 lying / guard
		a.action(false, hurt, 2, 0, 0, 0, dead, 8, 0, 0, 0); // 11 death (7: strike)
		a.action(false, down, 3, 0, 0, 0); // 12
		a.action(false, hurt, 2, 0, 0, 0, dead, 8, 0, 0, 0); // 13 death
		a.action(false, stand, 2, 0, 0, 0); // 14
		a.action(false, hurt, 2, 0, 0, 0, dead, 8, 0, 0, 0); // 15 death
		a.action(false, dead, 3, 0, 0, 0); // 16 vanish
		return a;
	}

	/** An object: its looks per action, each action a still unless given steps. */
	static Anim object(int id, int w, int h, int colour, int look, int... actionColours) {
		Anim a = new Anim("anim" + id);
		int base = a.frame(w, h, colour, look, -w / 2, -h + 1, new int[] { -w / 2, -h + 1, w - w / 2 - 1, 1 }, null);
		a.still(base);
		for (int c : actionColours) {
			a.still(a.frame(w, h, c, look, -w / 2, -h + 1, new int[] { -w / 2, -h + 1, w - w / 2 - 1, 1 }, null));
		}
		return a;
	}

	static Anim[] animationSet() {
		Anim[] all = new Anim[TYPES];
		all[HERO] = hero();
		all[NPC] = object(NPC, 14, 28, 0x30a040, EYED);
		int talk = all[NPC].stand(14, 28, 0x70e080, EYED, null); // frame 1: talking (a text's sign shows it)
		all[NPC].action(false, 0, 8, 2, 0, 0); // 1 walk 32 px (a script's move)
		all[NPC].action(false, talk, 4, 0, 0, 0, 0, 4, 0, 0, 0); // 2 nod (a script's wait)
		all[TRIGGER] = new Anim("anim3");
		all[TRIGGER].frame(1, 1, 0, BLANK, 0, 0, null, null);
		all[TRIGGER].still(0);
		Anim plat = new Anim("anim4");
		plat.still(plat.frame(48, 10, 0xa06030, PLAIN, -24, 0, new int[] { -24, 0, 23, 9 }, null));
		all[PLATFORM] = plat;
		Anim sw = new Anim("anim5"); // 0 off, 1 rising, 2 spikes out, 3 going down
		int off = sw.frame(32, 4, 0x808080, PLAIN, -16, -3, new int[] { -16, -3, 15, 1 }, null);
		int on = sw.frame(32, 14, 0xd03030, SPIKES, -16, -13, new int[] { -16, -13, 15, 1 }, null);
		sw.still(off);
		sw.action(false, off, 4, 0, 0, 0, on, 2, 0, 0, 0);
		sw.still(on);
		sw.action(false, on, 2, 0, 0, 0, off, 4, 0, 0, 0);
		all[SWITCH] = sw;
		all[BOSS] = enemy(BOSS, 24, 40, 0x8030a0, 2, false);
		all[TELEPORTER] = enemy(TELEPORTER, 18, 34, 0x20a0a0, 2, false);
		all[SOLDIER] = enemy(SOLDIER, 16, 28, 0xc06020, 2, false);
		all[FLYER] = enemy(FLYER, 18, 12, 0xa0a020, 2, true);
		all[GUNNER] = enemy(GUNNER, 16, 28, 0x708030, 1, false);
		for (int i = 8; i <= 9; i++) { // its attacks show the strike (the shot's start) for one game frame
			all[GUNNER].actions.set(i, new short[] { 0, 0, 3, 0, 0, 0, 2, 0, 0, 0, 0, 0, 3, 0, 0, 0 });
		}
		Anim shot = new Anim("anim10");
		shot.action(true, shot.frame(8, 8, 0xff8000, ROUND, -4, -7, new int[] { -4, -7, 3, 1 }, null), 1, 6, 0, 0);
		all[SHOT] = shot;
		all[ITEM] = object(ITEM, 12, 12, 0x40e0e0, ROUND, 0x40e0e0);
		Anim coin = new Anim("anim19");
		int c1 = coin.frame(10, 10, 0xffd700, ROUND, -5, -9, new int[] { -5, -9, 4, 1 }, null);
		int c2 = coin.frame(4, 10, 0xffd700, PLAIN, -2, -9, new int[] { -5, -9, 4, 1 }, null);
		coin.action(true, c1, 3, 0, 0, 0, c2, 2, 0, 0, 0);
		all[COIN] = coin;
		all[SIGN] = object(SIGN, 6, 16, 0xffff00, PLAIN);
		Anim crate = new Anim("anim36"); // even actions whole, odd breaking
		int whole = crate.frame(20, 20, 0xb08040, PLAIN, -10, -19, new int[] { -10, -19, 9, 1 }, null);
		int broken = crate.frame(20, 8, 0x705020, PLAIN, -10, -7, new int[] { -10, -7, 9, 1 }, null);
		for (int i = 0; i < 5; i++) {
			crate.still(whole);
			crate.action(false, broken, 4, 0, 0, 0);
		}
		all[CRATE] = crate;
		all[BLOCK] = object(BLOCK, 24, 24, 0x707090, PLAIN);
		Anim wall = new Anim("anim40"); // 0 and 2 whole, 1 and 3 crumbling
		int stone = wall.frame(16, 48, 0x909090, PLAIN, -8, -47, new int[] { -8, -47, 7, 1 }, null);
		int rubble = wall.frame(16, 10, 0x505050, PLAIN, -8, -9, new int[] { -8, -9, 7, 1 }, null);
		wall.still(stone);
		wall.action(false, rubble, 4, 0, 0, 0);
		wall.still(stone);
		wall.action(false, rubble, 4, 0, 0, 0);
		all[WALL] = wall;
		Anim fire = new Anim("anim48");
		int f1 = fire.frame(16, 20, 0xff5000, SPIKES, -8, -19, new int[] { -8, -19, 7, 1 }, new int[] { -8, -19, 7, 1 });
		int f2 = fire.frame(16, 16, 0xffa000, SPIKES, -8, -15, new int[] { -8, -15, 7, 1 }, new int[] { -8, -15, 7, 1 });
		fire.action(true, f1, 2, 0, 0, 0, f2, 2, 0, 0, 0);
		all[FIRE] = fire;
		all[LEVER] = object(LEVER, 8, 20, 0xc0c0c0, PLAIN, 0x40c040);
		Anim gate = new Anim("anim51"); // 0 and 2 closed, 1 and 3 open
		int shut = gate.frame(12, 48, 0x603000, PLAIN, -6, -47, new int[] { -6, -47, 5, 1 }, null);
		int open = gate.frame(12, 6, 0x603000, PLAIN, -6, -5, new int[] { -6, -5, 5, 1 }, null);
		gate.still(shut);
		gate.still(open);
		gate.still(shut);
		gate.still(open);
		all[GATE] = gate;
		all[PAD] = object(PAD, 24, 6, 0x20e020, PLAIN);
		Anim door = new Anim("anim53"); // 0 shut, 1 opening, 2 open, 3 fading, 4 broken
		int dShut = door.frame(20, 40, 0x804000, PLAIN, -10, -39, new int[] { -10, -39, 9, 1 }, null);
		int dOpen = door.frame(6, 40, 0x804000, PLAIN, -10, -39, new int[] { -10, -39, -4, 1 }, null);
		door.still(dShut);
		door.action(false, dShut, 2, 0, 0, 0, dOpen, 2, 0, 0, 0);
		door.action(false, dOpen, 4, 0, 0, 0);
		door.action(false, dOpen, 4, 0, 0, 0);
		door.action(false, dOpen, 3, 0, 0, 0);
		all[DOOR] = door;
		Anim launcher = new Anim("anim54");
		int l0 = launcher.frame(32, 10, 0xe02080, PLAIN, -16, -9, new int[] { -16, -9, 15, 1 }, null);
		int l1 = launcher.frame(32, 6, 0xff60c0, PLAIN, -16, -5, new int[] { -16, -9, 15, 1 }, null);
		launcher.still(l0);
		launcher.action(false, l1, 6, 0, 0, 0);
		all[LAUNCHER] = launcher;
		Anim jet = new Anim("anim55"); // 0 off, 1 warming, 2 burning
		int j0 = jet.frame(16, 6, 0x804020, PLAIN, -8, -5, new int[] { -8, -5, 7, 1 }, null);
		int j1 = jet.frame(16, 12, 0xff8040, PLAIN, -8, -11, new int[] { -8, -11, 7, 1 }, null);
		int j2 = jet.frame(16, 48, 0xff3000, SPIKES, -8, -47, new int[] { -8, -47, 7, 1 }, new int[] { -8, -47, 7, 1 });
		jet.still(j0);
		jet.action(false, j1, 6, 0, 0, 0);
		jet.action(true, j2, 2, 0, 0, 0);
		all[JET] = jet;
		Anim weapon = new Anim("anim45"); // weapon change flashes, one action each
		int[] flash = { 0xff4040, 0x40ff40, 0x4040ff, 0xffff40, 0xffffff };
		for (int i = 0; i < 5; i++) {
			int f = weapon.frame(24, 32, flash[i], ROUND, -12, -31, null, null);
			weapon.action(false, f, 3, 0, 0, 0);
		}
		all[EFFECT_WEAPON] = weapon;
		Anim spark = new Anim("anim46");
		spark.action(false, spark.frame(20, 20, 0xffffff, ROUND, -10, -30, null, null), 2, 0, 0, 0);
		all[EFFECT_HIT] = spark;
		Anim face = new Anim("anim56"); // portraits, one action each
		face.still(face.frame(40, 48, 0x3070e0, EYED, -20, -47, null, null));
		face.still(face.frame(40, 48, 0x30a040, EYED, -20, -47, null, null));
		all[PORTRAIT] = face;
		Anim icons = new Anim("anim57"); // item icons, one action each
		for (int i = 0; i < 32; i++) {
			icons.still(icons.frame(16, 16, 0x404040 + i * 0x060402, PLAIN, -8, -8, null, null));
		}
		all[ICONS] = icons;
		return all;
	}

	/** Format: see Animation.loadPack. */
	static void pack(File out, String path, Anim[] anims, int[][] mapIds) throws IOException {
		DataOutputStream d = DataBuilder.data(out, path);
		d.writeShort(anims.length);
		for (Anim a : anims) {
			d.writeUTF(a == null ? "" : a.sheet);
		}
		d.writeByte(mapIds.length / 2);
		for (int[] ids : mapIds) {
			d.writeByte(ids.length);
			for (int id : ids) {
				d.writeShort(id);
			}
		}
		d.writeShort(anims.length);
		for (int i = 0; i < anims.length; i++) {
			byte[] b = anims[i] == null ? new byte[0] : anims[i].bytes(i);
			d.writeInt(b.length);
			d.write(b);
			if (anims[i] != null) {
				anims[i].image(out);
			}
		}
		d.close();
	}

	static void animations(File out) throws IOException {
		Anim[] all = animationSet();
		int[] map0 = new int[CLASSES.length + RESIDENT.length + 1];
		map0[map0.length - 1] = GUNNER;
		System.arraycopy(RESIDENT, 0, map0, 0, RESIDENT.length);
		System.arraycopy(CLASSES, 0, map0, RESIDENT.length, CLASSES.length);
		int[] map1 = { HERO, EFFECT_WEAPON, EFFECT_HIT, PORTRAIT, ICONS, COIN, PLATFORM };
		pack(out, "bin/animation.bin", all, new int[][] { map0, RESIDENT, map1, RESIDENT });
	}

	/** The main-menu animation: action 0 (the title growing) plays once, action 1 (blinking) loops. */
	static void menu(File out) throws IOException {
		Anim a = new Anim("title");
		int s = a.frame(60, 20, 0x802020, PLAIN, -30, -60, null, null);
		int m = a.frame(120, 40, 0xa02020, PLAIN, -60, -70, null, null);
		int l = a.frame(200, 60, 0xc02020, PLAIN, -100, -80, null, null);
		int l2 = a.frame(200, 60, 0xe04040, PLAIN, -100, -80, null, null);
		a.action(false, s, 3, 0, 0, 0, m, 3, 0, 0, 0, l, 3, 0, 0, 0);
		a.action(true, l, 6, 0, 0, 0, l2, 6, 0, 0, 0);
		pack(out, "bin/res.bin", new Anim[] { a }, new int[0][]);
	}

	// ------------------------------------------------------------------ maps

	// raw terrain ids (MapLoader.remapTileIds): 12 becomes 10, solid; 14 becomes 17, a floor from above only
	static final int SOLID = 12, ONE_WAY = 14;
	// tile sheet cells (id n is cell n-1): 1 earth, 2 grass, 3 stone, 4 boards, 5 bush
	static final int EARTH = 1, GRASS = 2, STONE = 3, BOARDS = 4, BUSH = 5;

	static class Map {
		final int cols, rows;
		final byte[] ground, object, terrain;
		final List<short[]> actors = new ArrayList<>();
		final List<short[]> scenes = new ArrayList<>();

		Map(int cols, int rows) {
			this.cols = cols;
			this.rows = rows;
			ground = new byte[cols * rows];
			object = new byte[cols * rows];
			terrain = new byte[cols * rows];
		}

		void fill(int c0, int r0, int c1, int r1, int tile, int raw) {
			for (int r = r0; r <= r1; r++) {
				for (int c = c0; c <= c1; c++) {
					ground[r * cols + c] = (byte) tile;
					terrain[r * cols + c] = (byte) raw;
				}
			}
		}

		/** Solid ground from row r down, grass on top. */
		void floor(int c0, int c1, int r) {
			fill(c0, r + 1, c1, rows - 1, EARTH, SOLID);
			fill(c0, r, c1, r, GRASS, SOLID);
		}

		void clear(int c0, int r0, int c1, int r1) {
			fill(c0, r0, c1, r1, 0, 0);
		}

		void deco(int c, int r, int tile) {
			object[r * cols + c] = (byte) tile;
		}

		/**
		 * An actor record of 48 entries: 0 type, 2 flags, 3 action, 4 z, 7 direction, 8 x, 9 y (the feet),
		 * 10-13 its shape (x0, y0, x1, y1), 15 on its parameters. Returns its id.
		 */
		int actor(int type, int x, int y, int flags, int action, int dir, int[] shape, int... params) {
			short[] r = new short[48];
			r[0] = (short) type;
			r[2] = (short) flags;
			r[3] = (short) action;
			r[4] = (short) (type == HERO ? 10 : 5);
			r[7] = (short) dir;
			r[8] = (short) x;
			r[9] = (short) y;
			int[] s = shape != null ? shape : new int[] { x - 24, y - 48, x + 24, y + 8 };
			for (int i = 0; i < 4; i++) {
				r[10 + i] = (short) s[i];
			}
			for (int i = 0; i < params.length; i++) {
				r[15 + i] = (short) params[i];
			}
			actors.add(r);
			return actors.size() - 1;
		}

		/** Stands an actor on the top of row r, at column c. */
		int at(int type, int c, int r, int flags, int action, int... params) {
			return actor(type, c * 16 + 8, r * 16 - 1, flags, action, 1, null, params);
		}

		/** A scene: length in steps, its actors, records of 5 (step, order, action, x, y). */
		void scene(int length, int[] actorIds, int... records) {
			short[] s = new short[2 + actorIds.length + records.length];
			s[0] = (short) length;
			s[1] = (short) actorIds.length;
			for (int i = 0; i < actorIds.length; i++) {
				s[2 + i] = (short) actorIds[i];
			}
			for (int i = 0; i < records.length; i++) {
				s[2 + actorIds.length + i] = (short) records[i];
			}
			scenes.add(s);
		}
	}

	/** Guard parameters start at entry 29 (parameter 14). */
	static int[] guard(int... fromEntry29) {
		int[] p = new int[14 + fromEntry29.length];
		System.arraycopy(fromEntry29, 0, p, 14, fromEntry29.length);
		return p;
	}

	/**
	 * Map 0, 100 x 24: the hero's start on the ground, a ledge, a column of one-way boards to climb and drop
	 * through, a pit with a moving platform, low walls, and one actor of every class (class 10, the shot, is fired
	 * by the gunner).
	 */
	static Map map0() {
		Map m = new Map(100, 24);
		m.floor(0, 99, 21);
		m.fill(0, 0, 0, 23, STONE, SOLID);
		m.fill(99, 0, 99, 23, STONE, SOLID);
		m.fill(16, 18, 19, 20, STONE, SOLID); // ledge, three tiles high
		for (int r = 17; r >= 9; r -= 4) { // one-way boards to climb and drop through
			m.fill(25, r, 28, r, BOARDS, ONE_WAY);
		}
		m.fill(47, 19, 47, 20, STONE, SOLID); // low wall
		m.clear(50, 21, 56, 22); // pit
		m.fill(50, 23, 56, 23, EARTH, SOLID);
		for (int c = 5; c < 95; c += 9) {
			m.deco(c, 20, BUSH);
		}
		int g = 21;
		m.actor(HERO, 48, g * 16 - 1, 0x14, 0, 1, null);
		int npc = m.at(NPC, 8, g, 0x50, 0, 1, 0); // kept across maps; script 0 (ScriptData)
		npcActor = npc;
		m.at(COIN, 11, g - 1, 0, 0, 50);
		m.at(COIN, 12, g - 1, 0, 0, 50);
		m.at(COIN, 13, g - 1, 0, 0, 50);
		m.at(SIGN, 14, g, 0, 0);
		m.at(ITEM, 18, 18, 0, 0, 1, 0);
		m.at(CRATE, 22, g, 0, 0);
		m.at(COIN, 26, 9, 0, 0, 200);
		m.at(SOLDIER, 33, g, 0, 5, guard(30, 6, 3, 1, 80, 120, 30, 500, 0, -1, 0, 0, 0, 20, 10));
		m.at(SWITCH, 37, g, 0, 2, 0, 10);
		int leverA = m.at(LEVER, 40, g, 0, 0);
		int leverB = m.at(LEVER, 42, g, 0, 1);
		m.at(GATE, 44, g, 0, 0, 0, leverA, leverB);
		// platform over the pit: moves by itself 1 px a frame, 96 px to the left and back, waits 20 frames
		m.actor(PLATFORM, 57 * 16 + 8, 19 * 16, 0, 0, 1, new int[] { 50 * 16, 17 * 16, 59 * 16, 21 * 16 }, 1, 1, 96, 0, 20);
		m.at(PAD, 59, g, 0, 0, -18);
		m.at(BLOCK, 63, g, 0, 0);
		m.at(WALL, 66, g, 0, 0);
		m.at(FIRE, 69, g, 0, 0, 5);
		m.at(JET, 72, g, 0, 0, 30, 8, 20);
		m.at(DOOR, 75, g, 0, 0, 0);
		// a soldier that shoots at the hero from up to 120 px (its shots are class 10 actors)
		m.actor(GUNNER, 77 * 16 + 8, g * 16 - 1, 0, 5, -1, null,
				guard(30, 6, 3, 1, 48, 150, 120, 500, 1, SHOT, 0, 0, 0, 20, 10));
		m.actor(FLYER, 80 * 16, 18 * 16, 0, 3, -1, new int[] { 78 * 16, 8 * 16, 84 * 16, 21 * 16 },
				guard(20, 5, 3, 0, 80, 0, 0, 0, 0, 15));
		m.at(LAUNCHER, 84, g, 0, 0);
		m.at(TELEPORTER, 88, g, 0, 3, guard(80, 8, 3, 1, 40, 100, 0, 10, 0, 0, 0, 0, 0, 0, 0, 60));
		// the boss area: locked camera until the boss is down
		int boss = m.actors.size() + 1;
		m.actor(TRIGGER, 93 * 16, g * 16 - 1, 0, 0, 1, new int[] { 92 * 16, 10 * 16, 94 * 16, g * 16 }, 0, 0, 0, 0, 1, 1,
				boss, -1, -1, -1);
		// in the world while its area (which holds the trigger's) is in view
		m.actor(BOSS, 95 * 16 + 8, g * 16 - 1, 0, 3, 1, new int[] { 88 * 16, 10 * 16, 99 * 16, g * 16 },
				guard(120, 10, 4, 2, 40, 200, 0, -1, -1, -1, -1, 0, 0, 0, 100, 50));
		m.scene(12, new int[] { npc }, 0, 0, 0, -1, 0);
		gateActor = m.actor(NPC, 20, g * 16 - 1, 0x40, 0, 1, null, 1, 2); // the gatekeeper by the start: script 2
		// a villager with no script: fire by him plays his scene (skippable: camera mode 0), walking then nodding
		villagerActor = m.at(NPC, 24, g, 0x40, 0, 0, -1);
		m.scene(40, new int[] { villagerActor }, 0, 0, 1, -1, 0, 20, 0, 2, -1, 0);
		return m;
	}

	/** Map 1, 40 x 48: a deep shaft with boards and ledges; the return scroll lands at (80, 704). */
	static Map map1() {
		Map m = new Map(40, 48);
		m.floor(0, 39, 45);
		m.fill(0, 0, 0, 47, STONE, SOLID);
		m.fill(39, 0, 39, 47, STONE, SOLID);
		for (int r = 41; r > 4; r -= 4) {
			m.fill(r % 8 == 1 ? 4 : 14, r, r % 8 == 1 ? 12 : 22, r, BOARDS, ONE_WAY);
		}
		m.fill(28, 36, 38, 44, STONE, SOLID);
		m.actor(HERO, 80, 45 * 16 - 1, 0x14, 0, 1, null);
		m.at(COIN, 8, 41, 0, 0, 100);
		m.at(COIN, 33, 36, 0, 0, 100);
		return m;
	}

	static void maps(File out) throws IOException {
		Map[] maps = { map0(), map1() };
		// map.bin as MapLoader.loadLevel reads it
		DataOutputStream d = DataBuilder.data(out, "bin/map.bin");
		d.writeByte(0);
		d.writeInt(0);
		d.writeByte(maps.length);
		int off = 0;
		for (Map m : maps) {
			d.writeInt(off);
			off += 6 + 3 * m.cols * m.rows;
		}
		d.writeInt(off);
		for (Map m : maps) {
			d.writeByte(m.cols);
			d.writeByte(m.rows);
			d.writeByte(16);
			d.writeByte(16);
			d.writeByte(0); // index of the first id list block
			d.writeByte(0); // index of the second
			d.write(m.ground);
			d.write(m.object);
			d.write(m.terrain);
		}
		for (int block = 0; block < 2; block++) {
			d.writeByte(1); // one block of empty lists: no ids, no data
			d.writeInt(0);
			d.writeInt(3);
			d.writeByte(0);
			d.writeByte(0);
			d.writeByte(0);
		}
		d.writeInt(0); // offsets of the global sprites: none
		d.close();

		// scenes.bin as ResourceHub.loadScenes reads it
		d = DataBuilder.data(out, "bin/scenes.bin");
		d.writeByte(maps.length);
		for (Map m : maps) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream e = new DataOutputStream(b);
			e.writeShort(m.actors.size());
			for (short[] r : m.actors) {
				e.writeShort(r.length);
				for (short v : r) {
					e.writeShort(v);
				}
			}
			e.writeShort(m.scenes.size());
			for (short[] s : m.scenes) {
				e.writeShort(s[0]);
				e.writeByte(s[1]);
				for (int i = 0; i < s[1]; i++) {
					e.writeShort(s[2 + i]);
				}
				int recs = s.length - 2 - s[1];
				e.writeShort(recs / 5);
				for (int i = 2 + s[1]; i < s.length; i++) {
					e.writeShort(s[i]);
				}
			}
			d.writeInt(b.size());
			d.write(b.toByteArray());
		}
		d.close();
	}

	/** tiles.png: 16x16 cells, 8 a row. */
	static void tiles(File out) throws IOException {
		int[] colours = { 0x8b5a2b, 0x3c9a3c, 0x808890, 0xc08a40, 0x2e6e2e };
		BufferedImage img = new BufferedImage(128, 16, BufferedImage.TYPE_INT_ARGB);
		for (int t = 0; t < colours.length; t++) {
			for (int y = 0; y < 16; y++) {
				for (int x = 0; x < 16; x++) {
					int c = 0xff000000 | colours[t];
					if (t + 1 == BOARDS && y > 5) {
						c = 0;
					} else if (t + 1 == BUSH && (x - 8) * (x - 8) + (y - 12) * (y - 12) > 64) {
						c = 0;
					} else if ((x == 0 || y == 0) && t + 1 != BUSH) {
						c = 0xff000000 | (colours[t] >> 1 & 0x7f7f7f);
					}
					img.setRGB(t * 16 + x, y, c);
				}
			}
		}
		ImageIO.write(img, "png", new File(out, "tiles.png"));
	}
}
