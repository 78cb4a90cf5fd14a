import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/** What the start and the menus read: billing items, help and about, the more-games list, music, HUD art. */
public class MenuData {

	static void write(File out) throws IOException {
		billing(out);
		helpAbout(out);
		gameList(out);
		music(out);
		// images the code draws without a null check (logos and the music picture are skipped when missing)
		DataBuilder.png(out, "loading", 160, 16, 0xff3060c0);
		DataBuilder.png(out, "border", 8, 8, 0xffd9e2e5);
		DataBuilder.png(out, "face", 32, 24, 0xffc08040);
		DataBuilder.png(out, "level", 32, 12, 0xff404080);
		DataBuilder.png(out, "num1", 60, 8, 0xffffffff);
		DataBuilder.png(out, "shop", 30, 20, 0xff20a020);
		DataBuilder.png(out, "menu", 30, 20, 0xff2020a0);
	}

	/** Plain text stored as GameBilling decodes it: each byte xor every byte of the password. */
	private static String xor(String plain, String key) {
		// Every byte is xored with each key char in turn, the same as one xor by all key chars
		// xored together. Running it again gives back the input.
		byte[] b = plain.getBytes();
		for (int i = 0; i < b.length; i++) {
			for (int j = 0; j < key.length(); j++) {
				// The compound assignment keeps only the low 8 bits of the char.
				b[i] ^= key.charAt(j);
			}
		}
		return new String(b);
	}

	/** /bin/l1.bin, the SMS billing items, read by GameBilling.loadData. */
	private static void billing(File out) throws IOException {
		DataOutputStream d = DataBuilder.data(out, "bin/l1.bin");
		String[] numbers = { "sms://10660001", "sms://10660002", "sms://10660003", "sms://10660004", "sms://10660005" };
		String password = "ab";
		// Every list is preceded by its length as an int.
		d.writeInt(numbers.length);
		for (int i = 0; i < numbers.length; i++) {
			d.writeUTF(xor(numbers[i], password));
		}
		// The password is repeated once per number.
		d.writeInt(numbers.length);
		for (int i = 0; i < numbers.length; i++) {
			d.writeUTF(password);
		}
		String[] contents = { "EH2A", "EH2B", "EH2C", "EH2D", "EH2E" };
		d.writeInt(contents.length);
		for (int i = 0; i < contents.length; i++) {
			d.writeUTF(contents[i]);
		}
		// per item: messages to send, yuan per message
		int[][] prices = { { 2, 2 }, { 1, 2 }, { 1, 2 }, { 1, 1 }, { 1, 2 } };
		d.writeInt(prices.length);
		for (int i = 0; i < prices.length; i++) {
			d.writeInt(prices[i][0]);
			d.writeInt(prices[i][1]);
		}
		d.writeInt(5);
		for (int i = 0; i < 5; i++) {
			d.writeBoolean(true);
		}
		// per item: {kind, amount}; item 2 gives 10000 gold
		int[] amounts = { 0, 1, 10000, 1, 1 };
		d.writeInt(amounts.length);
		for (int i = 0; i < amounts.length; i++) {
			// Each entry is three ints: a constant 1, the item's own index, then its amount.
			d.writeInt(1);
			d.writeInt(i);
			d.writeInt(amounts[i]);
		}
		String[] texts = {
				"激活正版游戏#继续您的冒险之旅，#发送2条短信，每条2元。",
				"原地复活#生命和魔法全满，#发送1条短信，2元。",
				"购买10000金钱#发送1条短信，2元。",
				"打造保级#打造失败武器不降级，#发送1条短信，1元。",
				"商店VIP卡#所有商品3折优惠，#发送1条短信，2元。" };
		d.writeInt(texts.length);
		for (int i = 0; i < texts.length; i++) {
			d.writeUTF(texts[i]);
		}
		// The count of 2 must match the two strings that follow.
		d.writeInt(2);
		d.writeUTF("QQ游戏中心");
		d.writeUTF("http://localhost/games");
		d.writeBoolean(false);
		d.writeBoolean(false);
		d.writeBoolean(false);
		d.close();
	}

	/** /bin/help_about.bin: the help texts, then the about texts. */
	private static void helpAbout(File out) throws IOException {
		DataOutputStream d = DataBuilder.data(out, "bin/help_about.bin");
		// The count must match the number of UTF strings written after it.
		d.writeInt(1);
		d.writeUTF("【操作说明】|方向键或2、4、6、8：移动|上键或2：跳跃|1、3：向左上、右上跳|下键或8：下蹲，在平台上落下|"
				+ "5键或中键：攻击，连按出连招|9键：魔法攻击，消耗50魔法|*键：蓄力攻击|0键：切换武器|"
				+ "#键：进入商店|左软键：角色菜单|右软键：暂停菜单||【角色菜单】|状态：查看等级、生命、魔法、攻击和防御|"
				+ "装备：更换武器、护甲和饰品|物品：使用药品和回城卷轴，出售物品|打造：用宝石提升武器等级|技能：花费金币学习技能|"
				+ "任务：查看接到的任务||【提示】|打败敌人获得经验和金钱|拾取金币和宝箱|和村民对话接受任务");
		d.writeInt(1);
		d.writeUTF("恶魔猎人2|动作角色扮演游戏||策划、程序、美术|恶魔猎人制作组||感谢您的游玩！");
		d.close();
	}

	/** /bin/gamelist.bin: the more-games list, "false" (text list, no banners), then name, text, link per game. */
	private static void gameList(File out) throws IOException {
		DataOutputStream d = DataBuilder.data(out, "bin/gamelist.bin");
		String[] list = { "false",
				"恶魔猎人1", "恶魔猎人的第一部：深入研究所，打败恶魔，解开身世之谜。", "http://localhost/games/1",
				"英雄之路", "横版动作冒险，穿越森林与城堡，收集宝物，挑战巨龙。", "http://localhost/games/2" };
		// The length counts the leading flag string too: 1 + 2 games * 3 = 7.
		d.writeInt(list.length);
		for (int i = 0; i < list.length; i++) {
			d.writeUTF(list[i]);
		}
		d.writeBoolean(false);
		d.close();
	}

	/** /bin/s.bin: four short MIDI tracks (menu, maps, the forest, the last map), each an int length and the file. */
	private static void music(File out) throws IOException {
		DataOutputStream d = DataBuilder.data(out, "bin/s.bin");
		int[][] tunes = { { 60, 64, 67, 72 }, { 57, 60, 64, 60 }, { 62, 65, 69, 65 }, { 55, 58, 62, 58 } };
		for (int t = 0; t < tunes.length; t++) {
			byte[] midi = midi(tunes[t]);
			// The length prefix lets the reader split the concatenated files apart.
			d.writeInt(midi.length);
			d.write(midi);
		}
		d.close();
	}

	private static byte[] midi(int[] notes) throws IOException {
		try {
			// Resolution is 4 ticks per quarter note. Each note starts on a beat and ends a tick
			// early, leaving a short gap.
			Sequence seq = new Sequence(Sequence.PPQ, 4);
			Track track = seq.createTrack();
			for (int i = 0; i < notes.length; i++) {
				track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * 4));
				track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 4 + 3));
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Type 0 is a single-track file, which is valid because the sequence has one track.
			MidiSystem.write(seq, 0, bytes);
			return bytes.toByteArray();
		} catch (Exception e) {
			// Any MIDI failure reaches the caller as an IOException that carries only the cause's
			// text.
			throw new IOException(e.toString());
		}
	}
}
