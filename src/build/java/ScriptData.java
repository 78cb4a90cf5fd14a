import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The script part: /bin/script.bin (QuestTable.init/loadForMap): the vars, switches and quests, and per map
 * its texts and scripts. Commands: see QuestTable.
 */
public class ScriptData {

	static final int END = 0, DIALOG = 1, CHOICE = 2, IF_ANSWER = 3, IF_VAR = 4, GOTO = 5, CAMERA = 6, ACTION = 7,
			MOVE = 8, WAIT = 9, AWAIT = 10, VAR = 11, SWITCH = 12, QUEST = 13, GOLD = 14, ITEM = 15, SHOP = 16, MAP = 17,
			BILLING = 18;
	static final int VARS = 64, SWITCHES = 64;
	// var 5 (type 2, cleared on each map load): the player said no on this visit; 6 the quest taken; 7 back
	// from the well
	static final int REFUSED = 5, TAKEN = 6, BACK = 7, FULL_GAME = 37;
	static final String[] QUESTS = { "深井的怪物", "村民说深井里有怪物作乱，去深井看看。" };

	/** A map's texts and code; jumps name labels, fixed when the map is written. */
	static class MapScripts {
		final List<String> texts = new ArrayList<>();
		final List<Integer> starts = new ArrayList<>();
		final ByteArrayOutputStream code = new ByteArrayOutputStream();
		final Map<String, Integer> labels = new HashMap<>();
		final Map<Integer, String> fixups = new HashMap<>();

		int text(String markup) {
			texts.add(markup);
			return QUESTS.length + texts.size() - 1;
		}

		void script() {
			starts.add(code.size());
		}

		void label(String name) {
			labels.put(name, code.size());
		}

		void op(int op, int... args) {
			code.write(op);
			for (int a : args) {
				code.write(a >> 8);
				code.write(a);
			}
		}

		/** A jump command: its arguments, then the label's offset. */
		void jump(int op, String label, int... args) {
			op(op, args);
			fixups.put(code.size(), label);
			code.write(0);
			code.write(0);
		}

		void say(int kind, int speaker, int mode, int portrait, String markup) {
			op(DIALOG, kind, speaker, mode, portrait, text(markup));
		}

		byte[] bytes() {
			byte[] b = code.toByteArray();
			for (Map.Entry<Integer, String> f : fixups.entrySet()) {
				int to = labels.get(f.getValue());
				b[f.getKey()] = (byte) (to >> 8);
				b[f.getKey() + 1] = (byte) to;
			}
			return b;
		}
	}

	/** Writes markup as text and signs: | new line, {fN} speaker frame N-1, {sN} style N, {p} plain. */
	static void text(DataOutputStream d, String markup) throws IOException {
		StringBuilder t = new StringBuilder();
		List<Integer> signs = new ArrayList<>();
		for (int i = 0; i < markup.length(); i++) {
			char c = markup.charAt(i);
			if (c == '|') {
				signs.add(t.length());
				signs.add(0);
				signs.add(0);
			} else if (c == '{') {
				int e = markup.indexOf('}', i);
				char k = markup.charAt(i + 1);
				signs.add(t.length());
				signs.add(k == 'f' ? 1 : k == 's' ? 2 : 3);
				signs.add(k == 'p' ? 0 : Integer.parseInt(markup.substring(i + 2, e)));
				i = e;
			} else {
				t.append(c);
			}
		}
		d.writeUTF(t.toString());
		d.writeShort(signs.size());
		for (int s : signs) {
			d.writeShort(s);
		}
	}

	static void write(File out) throws IOException {
		MapScripts[] maps = { map0(), map1() };
		DataOutputStream d = DataBuilder.data(out, "bin/script.bin");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream c = new DataOutputStream(b);
		c.writeShort(VARS);
		byte[] types = new byte[VARS];
		types[REFUSED] = 2;
		c.write(types);
		c.writeShort(SWITCHES);
		c.writeShort(QUESTS.length / 2);
		for (String q : QUESTS) {
			text(c, q);
		}
		d.writeInt(b.size());
		d.write(b.toByteArray());
		d.writeByte(maps.length);
		for (MapScripts m : maps) {
			b.reset();
			c.writeShort(m.texts.size());
			for (String t : m.texts) {
				text(c, t);
			}
			c.writeShort(m.starts.size());
			for (int s : m.starts) {
				c.writeShort(s);
			}
			byte[] code = m.bytes();
			c.writeShort(code.length);
			c.write(code);
			d.writeInt(b.size());
			d.write(b.toByteArray());
		}
		d.close();
	}

	/**
	 * Map 0. Script 0, the Npc's: a talk with portraits and a choice; yes starts the quest, no gives another
	 * line (asked again on the same visit, it skips the greeting). Once the quest is taken: the camera shows
	 * the way, the Npc walks and nods, and the hero goes to map 1. Back from there: the shop, then a line.
	 * Script 1: back from map 1, gold and an item. Script 2, the gatekeeper's: shut until the full game is
	 * bought.
	 */
	static MapScripts map0() {
		MapScripts m = new MapScripts();
		int npc = WorldData.npcActor, gate = WorldData.gateActor, hero = 0;
		m.script();
		m.jump(IF_VAR, "shop", BACK, 1);
		m.jump(IF_VAR, "go", TAKEN, 1);
		m.jump(IF_VAR, "ask", REFUSED, 1);
		m.say(0, npc, 1, 1, "{f2}勇士，请留步！|深井里有{s2}怪物{p}作乱。");
		m.op(ACTION, npc, 0, -1);
		m.say(0, hero, 0, 0, "出什么事了？要我帮忙吗？");
		m.label("ask");
		m.op(CHOICE, 0);
		m.jump(IF_ANSWER, "no", 0, 1);
		m.op(QUEST, 0, 1);
		m.op(VAR, TAKEN, 1);
		m.say(0, npc, 1, 1, "太好了！准备好了就来找我，|我带你去深井。");
		m.op(END);
		m.label("no");
		m.op(VAR, REFUSED, 1);
		m.say(0, npc, 1, 1, "唉，那我再去找别人吧。");
		m.op(END);
		m.label("go");
		m.say(0, npc, 1, 1, "深井就在那边，|沿着木板往上走。");
		m.op(CAMERA, 360, 224);
		m.say(1, -1, 0, -1, "木板一层一层通向高处。");
		m.op(CAMERA, 136, 224);
		m.op(MOVE, npc, 1, 0);
		m.op(AWAIT);
		m.op(WAIT, npc, 2, -1);
		m.op(AWAIT);
		m.say(0, npc, 1, 1, "跟我来，我带你去井底。");
		m.op(MAP, 1, 80, 719, 0, 0);
		m.op(END);
		m.label("shop");
		m.say(0, npc, 1, 1, "要买些补给吗？");
		m.op(SHOP, 0);
		m.say(0, npc, 1, 1, "祝你好运！");
		m.op(END);

		m.script();
		m.say(0, npc, 1, 1, "你回来了！|这些拿去用吧。");
		m.op(VAR, BACK, 1);
		m.op(GOLD, 100);
		m.op(ITEM, 1, 0);
		m.op(ITEM, 0, 2);
		m.op(ITEM, 1, 8);
		m.op(END);

		m.script();
		m.jump(IF_VAR, "open", FULL_GAME, 1);
		m.say(0, gate, 1, 1, "前面的路只对{s1}正版{p}玩家开放。");
		m.op(BILLING, 0);
		m.op(END);
		m.label("open");
		m.say(0, gate, 1, 1, "请通行。");
		m.op(END);
		return m;
	}

	/** Map 1. Script 0, on arrival from map 0: a line, then back to map 0 and its script 1. */
	static MapScripts map1() {
		MapScripts m = new MapScripts();
		m.script();
		m.say(1, -1, 0, -1, "深井底部。|四下一片寂静。");
		m.say(0, 0, 0, 0, "先回去告诉他吧。");
		m.op(MAP, 0, 120, 335, 0, 1);
		m.op(END);
		return m;
	}
}
