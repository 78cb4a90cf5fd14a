package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The script engine: the variables, switches and quest states of a game, the current map's scripts and
 * texts, and the running script (current). A command is a byte, its arguments shorts:
 * 0 end; 1 dialog kind, speaker actor, portrait mode, portrait, text; 2 choice n; 3 jump if choice n's
 * answer is a, to; 4 jump if var n is v, to; 5 jump to; 6 camera move to x, y; 7 action actor, action,
 * direction; 8 the same as a move and 9 as a wait; 10 await the moves and waits; 11 var n = v;
 * 12 switch n = v; 13 quest n state = v; 14 gold n; 15 item type, id; 16 shop level; 17 map change map,
 * x, y, direction, script to run there (-1 none); 18 billing item. Jumps are offsets in scriptData.
 */
public class QuestTable {

	/** Var 37 carries the full-game purchase. Types: 2 cleared on each map load. */
	public static short[] vars;
	public static byte[] varTypes;
	public static short[] switches;
	/** Per quest: 0 not taken, 1-98 running, 99 done but not handed in, 100 handed in. */
	public static short[] states;
	/** The quests' names and descriptions (2 a quest), then the map's texts. */
	public static String[] texts;
	public static short[][] textSigns;
	public static byte[] scriptData;
	/** [0]: where each script of the map starts in scriptData. */
	public static short[][] scriptTables;
	/** Set on each entry into state 16. */
	public static boolean scriptActive;
	public static QuestTable current;
	/** The script handed over until the moves and waits it started have ended. */
	public boolean finished;
	public static int waitCount;
	public static int moveCount;

	private static String[] questTexts;
	private static short[][] questSigns;
	/** The script to run on the map being loaded. */
	private static int next = -1;
	private int pc;

	/**
	 * /bin/script.bin: int length of the common part: short varCount, byte types[varCount], short
	 * switchCount, short questCount, questCount * 2 texts; byte mapCount, per map: int length, short
	 * textCount, texts, short scriptCount, short starts[scriptCount], short codeLength, the code bytes.
	 * A text: UTF, short n, n shorts (3 a sign: position, kind 0 new line / 1 speaker frame + 1 /
	 * 2 text style / 3 plain style, value).
	 */
	public static void init() {
		try {
			DataInputStream in = new DataInputStream(ResourceHub.stream("/bin/script.bin"));
			// The common part's length is not needed here, since it is read field by field.
			in.readInt();
			vars = new short[in.readShort()];
			varTypes = new byte[vars.length];
			in.readFully(varTypes);
			switches = new short[in.readShort()];
			states = new short[in.readShort()];
			questTexts = new String[states.length * 2];
			questSigns = new short[questTexts.length][];
			readTexts(in, questTexts, questSigns, 0);
			// Only the quest texts until a map loads.
			texts = questTexts;
			textSigns = questSigns;
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void readTexts(DataInputStream in, String[] t, short[][] s, int from) throws IOException {
		for (int i = from; i < t.length; i++) {
			t[i] = in.readUTF();
			s[i] = new short[in.readShort()];
			for (int j = 0; j < s[i].length; j++) {
				s[i][j] = in.readShort();
			}
		}
	}

	public static void loadForMap(int map) {
		try {
			DataInputStream in = new DataInputStream(ResourceHub.stream("/bin/script.bin"));
			// Skips the common part, then the map-count byte, then each earlier map by its length.
			in.skipBytes(in.readInt());
			in.readByte();
			for (int m = 0; m < map; m++) {
				in.skipBytes(in.readInt());
			}
			in.readInt();
			int q = questTexts.length;
			// Map texts follow the quest texts, so map text i is texts[q + i].
			texts = new String[q + in.readShort()];
			textSigns = new short[texts.length][];
			System.arraycopy(questTexts, 0, texts, 0, q);
			System.arraycopy(questSigns, 0, textSigns, 0, q);
			readTexts(in, texts, textSigns, q);
			short[] starts = new short[in.readShort()];
			for (int i = 0; i < starts.length; i++) {
				starts[i] = in.readShort();
			}
			scriptTables = new short[][] { starts };
			scriptData = new byte[in.readShort()];
			in.readFully(scriptData);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (GameCanvas.stateFlag == 0) { // a new game starts with no quests
			for (int i = 0; i < states.length; i++) {
				states[i] = 0;
			}
		}
		// next is consumed once: the script set by command 17 starts on the map it leads to.
		current = next >= 0 ? begin(next) : null;
		next = -1;
	}

	private static QuestTable begin(int script) {
		QuestTable s = new QuestTable();
		s.pc = scriptTables[0][script];
		// Refreshed each time any script begins.
		vars[37] = (short) (GameBilling.purchased[0] ? 1 : 0);
		return s;
	}

	/** Runs script n of the map (an actor's, on fire). */
	public static void start(int script) {
		current = begin(script);
		GameCanvas.changeState(16);
	}

	/** State 16: the current script's commands until one hands over to a screen or waits; none left, play. */
	public static void run() {
		// Only the first entry of a run clears finished.
		if (current != null && !scriptActive) {
			scriptActive = true;
			current.finished = false;
		}
		// Commands run until one switches state (a screen or a wait) or the script ends.
		while (GameCanvas.state == 16 && current != null) {
			current.step();
		}
		if (GameCanvas.state == 16) {
			GameCanvas.changeState(4);
		}
	}

	private short arg() {
		pc += 2;
		// Big-endian signed: 0x01 0x2C gives 300 and 0xFF 0xFF gives -1. The mask keeps the low
		// byte from sign-extending.
		return (short) (scriptData[pc - 2] << 8 | scriptData[pc - 1] & 0xff);
	}

	private void step() {
		// An unknown code takes no arguments, so the next byte is read as a command.
		int op = scriptData[pc++];
		switch (op) {
			case 0:
				current = null;
				break;
			case 1:
				GameCanvas.dialogKind = arg();
				GameCanvas.speakerId = arg();
				GameCanvas.portraitMode = arg();
				GameCanvas.portraitIndex = arg();
				GameCanvas.textIndex = arg();
				GameCanvas.changeState(15);
				break;
			case 2:
				GameCanvas.choiceIndex = (byte) arg();
				GameCanvas.changeState(18);
				break;
			case 3:
			case 4: {
				// All three arguments are read before the test, so pc is past the command when
				// there is no jump.
				int n = arg();
				int v = arg();
				int to = arg();
				if ((op == 3 ? ResourceHub.choiceResults[n] : vars[n]) == v) {
					pc = to;
				}
				break;
			}
			case 5:
				pc = arg();
				break;
			case 6:
				// Script coordinates are shifted left 8: 10 becomes 2560.
				GameCanvas.targetX = arg() << 8;
				GameCanvas.targetY = arg() << 8;
				GameCanvas.changeState(17);
				break;
			case 7:
			case 8:
			case 9: {
				// The arguments are read even without an actor, to keep pc aligned.
				Sprite s = spriteFor(arg());
				int action = arg();
				int dir = arg();
				if (s != null) {
					s.setFacing(s.facingFor(dir));
					s.setAnimation(action);
					if (op == 8) {
						s.moving = true;
						moveCount++;
					} else if (op == 9) {
						s.waiting = true;
						waitCount++;
					}
				}
				break;
			}
			case 10:
				// The non-short-circuit | makes sure both counts are refreshed. pc is already past
				// this command, so the script resumes after it. With nothing pending it goes
				// straight on.
				if (movesPending() | waitsPending()) {
					finished = true;
					GameCanvas.changeState(4);
				}
				break;
			case 11: {
				int n = arg();
				vars[n] = arg();
				break;
			}
			case 12: {
				int n = arg();
				switches[n] = arg();
				break;
			}
			case 13: {
				int n = arg();
				states[n] = arg();
				break;
			}
			case 14:
				GameCanvas.player.addGold(arg());
				break;
			case 15: {
				short type = arg();
				// Java evaluates left to right, so the type is read before the id.
				Equipment e = Equipment.create(type, arg());
				if (type == 1) {
					GameCanvas.player.addItem(e);
				} else {
					// Types 0 and 2 both go to equipment.
					GameCanvas.player.addEquipment(e);
				}
				break;
			}
			case 16:
				CraftScreen.setLevel((byte) arg());
				GameCanvas.changeState(20);
				CraftScreen.enterPage(11);
				break;
			case 17: {
				int map = arg();
				int x = arg();
				int y = arg();
				int dir = arg();
				// Must be set before the map changes: loadForMap starts it and resets it to -1.
				next = arg();
				current = null;
				GameCanvas.changeMap(map, x, y, dir, next >= 0);
				break;
			}
			case 18:
				// The script ends before billing takes over.
				current = null;
				GameBilling.onItemSelected((byte) arg(), true);
				break;
			default:
				break;
		}
	}

	/** Recounts the scripted waits; true while any is still going. */
	public static boolean waitsPending() {
		waitCount = 0;
		// The active actors form a list linked through actorNext and ended by -1.
		for (int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.actorNext[i]) {
			if (GameCanvas.actors[i].waiting) {
				waitCount++;
			}
		}
		return waitCount > 0;
	}

	/** Recounts the scripted moves; true while any is still going. */
	public static boolean movesPending() {
		moveCount = 0;
		for (int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.actorNext[i]) {
			if (GameCanvas.actors[i].moving) {
				moveCount++;
			}
		}
		return moveCount > 0;
	}

	/** The map's actor with this id (activated if need be), or null for -1. */
	public static Sprite spriteFor(int index) {
		return index < 0 ? null : Sprite.findActor(index, true);
	}

	/** The quests taken and not handed in. */
	public static int[] activeQuests() {
		int n = 0;
		for (int i = 0; i < states.length; i++) {
			// 99 (done, not handed in) still counts as active.
			if (states[i] > 0 && states[i] < 100) {
				n++;
			}
		}
		int[] q = new int[n];
		n = 0;
		for (int i = 0; i < states.length; i++) {
			if (states[i] > 0 && states[i] < 100) {
				q[n++] = i;
			}
		}
		return q;
	}
}
