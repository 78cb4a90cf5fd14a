/*
 * Loads a list of recommended games from a bundled resource, splits it into per-page arrays of
 * name, description and link, and draws a screen for paging through them. The constructor fills
 * gameList, and init() must run after it because it sizes every page array from that list. Each
 * frame, tick() advances animTick, reads keys and rewraps the selected page's text, which paint()
 * then draws, using animTick to pick arrow and tab frames and to scroll the text. Pressing select
 * stores a flag in a record store, then asks the platform to open the selected link.
 */
package unnamed;

import game.CMIDlet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameListScreen {

	public static int screenWidth = 240, screenHeight = 320;
	public static final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final int fontHeight = plainFont.getHeight();
	public static int pageCount;
	public static String[] pageTexts;
	public static Image[] banners;
	public static  Image[] arrowImages;
	public static  Image[] tabImages;
	public static String[] pageNames;
	public static  String[] pageLinks;
	public static Image[] pageImages;
	public static  String[] currentText;
	public static String enabledFlag;
	public static  int selectedIndex;
	public static int animTick;
	public static final int[] transformIndex = {
		0,6,3,5,2,1,7,4
	};
	public static final int[] transformAngles = {
		0,90,180,270,0x2000,0x4000,0x2000 + 90,0x2000 + 270
	};
	public static Vector sessionItems=new Vector(1);
	public static byte savedState=0x00;
	public static boolean hasDownloadLink=false;
	public static String gameListPath="/bin/gamelist.bin";
	public static String[] gameList;
	public static boolean hasRecommended=false;
	public static boolean sendTimeFlag=false;
	public static boolean debugLog=true;

	public GameListScreen(){

		 //初始化游戏列表

		loadGameList();
	}

	public static void init() {
		// gameList[0] is the mode flag, and later entries come in triples of name, text and link,
		// so a list of 7 strings gives pageCount 2, using entries 1 to 6.
		enabledFlag=gameList[0];
		pageCount = gameList.length/3;

		pageNames = new String[pageCount];
		pageImages = new Image[pageCount];
		pageTexts = new String[pageCount];
		pageLinks = new String[pageCount];
		banners = new Image[5];
		arrowImages = new Image[3];
		tabImages = new Image[3];
		int i, j, k;
		// The three loops step by 3 from offsets 1, 2 and 3, so for a 7-entry list the names come
		// from 1 and 4, the texts from 2 and 5, and the links from 3 and 6.
		for(i=1,j=0;i<gameList.length;j++){
			pageNames[j]=gameList[i];
			i=i+3;
		}
		for(i=2,j=0;i<gameList.length;j++){
			pageTexts[j]=gameList[i];
			i=i+3;
		}
		for(i=3,j=0;i<gameList.length;j++){
			pageLinks[j]=gameList[i];
			i=i+3;
		}
		// Images are loaded only when the flag is "true"; with any other value, paint() draws a
		// plain list of names instead.
		if(enabledFlag.equals("true")) {
			for (k = 0; k < banners.length; k++) {
				banners[k] = DialogBox.loadImage("320-" + (k + 1));
			}
			for (k = 0; k < arrowImages.length; k++) {
				// Arrow frames are cut from banners[3] at x = 0, 12 and 24, each 11 by 19 pixels.
				arrowImages[k] = Image.createImage(banners[3], 12 * k, 0, 11, 19, 0);
			}
			for (k = 0; k < tabImages.length; k++) {
				// Tab frames are stacked vertically in banners[1], at y = 0, 57 and 114, each 125
				// by 56.
				tabImages[k] = Image.createImage(banners[1], 0, 57 * k, 125, 56, 0);
			}
			for (k = 0; k < pageCount; k++) {
				pageImages[k] = DialogBox.loadImage(pageNames[k]);
			}
		}
		selectedIndex = 0;
		// The text is wrapped here only if nothing was wrapped before; tick() rewraps it every
		// frame anyway.
		if (currentText == null) {
			currentText = wrapText(pageTexts[selectedIndex], boldFont, screenWidth - 10);
		}
	}

	/**
	 * Drops the image references, so init() has to run again before paint() is used in image mode.
	 */
	public static void releaseImages() {
		pageImages = null;
		banners = null;
		arrowImages = null;
		tabImages = null;
	}

	public static void paint(Graphics g) {
		int i;
		fillBackground(g, 0x000000, screenWidth, screenHeight);
		GameBilling.paintPanel(g, screenWidth, screenHeight);
		if(enabledFlag.equals("true")) {
			g.drawImage(pageImages[selectedIndex], screenWidth >> 1, 10, Graphics.HCENTER | Graphics.TOP);
			g.drawImage(banners[0], 0, 0, Graphics.LEFT | Graphics.TOP);
			g.drawImage(banners[4], screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawImage(arrowImages[animTick % 3], 7, 71, Graphics.TOP | Graphics.LEFT);
			// Draws the same arrow frame again at the right edge, through the game config's region
			// drawing.
			GameCanvas.gameConfig.drawRegion(g, arrowImages[animTick % 3], 0, 0, 11, 19, 223, 70, Graphics.TOP | Graphics.LEFT, 2);
			g.drawImage(tabImages[animTick % 3], 240, 150, Graphics.RIGHT | Graphics.TOP);
			g.drawImage(banners[2], 0, 150, Graphics.LEFT | Graphics.TOP);
			// Limits text drawing to an 80-pixel window starting at y 228.
			g.setClip(0, 228, 240, 80);
			// Text scrolls only after 15 ticks, and only when its lines, counted at 20 pixels
			// each, overflow the window; at animTick 20 the first line sits at y 280.
			if (animTick > 15 && (currentText.length * 20) > 80) {
				drawLines(g, currentText, 13, screenHeight - animTick * 2, 0xD7CFE5, 0, Graphics.LEFT | Graphics.TOP);
			} else {
				drawLines(g, currentText, 13, 228, 0xD7CFE5, 0, Graphics.LEFT | Graphics.TOP);
			}
			// Restarts the scroll once the text has fully passed the window; for 6 lines,
			// 2*animTick - 80 reaches 120 when animTick is 100.
			if ((animTick * 2) - (80) >= currentText.length * 20 ) {
				animTick = 0;
			}
		}else{
			g.setClip(0, 0, screenWidth, screenHeight);

			// Draws every name, then redraws the selected one on top in red.
			for(i=0;i<pageTexts.length;i++) {
				DialogBox.drawText(g, pageNames[i], 120, 50 + (g.getFont().getHeight() + 5) * i, Graphics.HCENTER | Graphics.TOP, 0xffcc77, 0x000000);
			}
			DialogBox.drawText(g, pageNames[selectedIndex], 120, 50+(g.getFont().getHeight()+5)*selectedIndex, Graphics.HCENTER | Graphics.TOP, 0xff0000, 0x000000);
			drawLines(g, currentText,12,320-(g.getFont().getHeight())*5+10,0xD7CFE5,0,Graphics.LEFT|Graphics.TOP);
		 }
		g.setClip(0, 0, screenWidth, screenHeight);
		GameCanvas.drawDialogButtons(g, "下载", "取消", 0xffcc77, -1);
	}
	public static void tick() {
		animTick++;
		handleInput(pageCount);
		currentText = wrapText(pageTexts[selectedIndex], boldFont, screenWidth - 10);
	}

	public static void handleInput(int numPages) {

		// Keys 5 and 10 move the selection up and down, wrapping at both ends, and reset animTick
		// so the scroll starts over for the new text.
		if (KeyInput.isPressed(5)) {
			animTick = 0;
			selectedIndex = selectedIndex == 0 ? numPages - 1 : --selectedIndex;
		} else if (KeyInput.isPressed(10)) {
			animTick = 0;
			selectedIndex = selectedIndex == numPages - 1 ? 0 : ++selectedIndex;
		}
		// Select saves the record before opening the link, and a failure to open the link is
		// ignored.
		if (KeyInput.isPressed(4096)) {
			saveRecord();
			try {
				CMIDlet.instance.platformRequest(pageLinks[selectedIndex]);
			} catch (ConnectionNotFoundException ex) {
			}
		} else if (KeyInput.isPressed(40960)) {
			// Back returns to the previous canvas state if hasDownloadLink is set, and otherwise
			// clears the running flag.
			if (hasDownloadLink) {
				GameCanvas.changeState(GameCanvas.prevState);
			} else {
				GameCanvas.running = false;
			}
		}
	}

	public static void drawLines(Graphics g, String[] lines, int x, int y, int color, int color2, int anchor) {
		for (int i = 0; i < lines.length; i++) {
			drawOutlinedText(g, lines[i], x, y + i * fontHeight, color, color2, anchor);
		}
	}

	public static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
		// An x of -1 centres the text across the screen, measured with plainFont.
		if (x == -1) {
			x = (screenWidth - plainFont.stringWidth(text)) / 2;
		}
		g.setFont(plainFont);
		// A negative outline colour skips the outline; otherwise the text is drawn offset by one
		// pixel in four directions, then in the main colour on top.
		if (outlineColor >= 0) {
			g.setColor(outlineColor);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x, y + 1, anchor);
			g.drawString(text, x, y - 1, anchor);
		}
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	public static void fillBackground(Graphics g, int color, int width, int height) {
		g.setColor(color);
		// Always fills the full screen size, whatever width and height are passed in.
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Splits text into lines at the characters '|' (124) and '&' (38), or wherever adding the next
	 * character would make the line wider than maxWidth. Empty text returns null, and a leading
	 * separator produces an empty first line.
	 */
	public static String[] wrapText(String text, Font font, int maxWidth) {
		Vector vector = new Vector(10, 5);
		int line = 124;
		StringBuffer buffer = new StringBuffer();
		int length = text.length();
		char ch = 0;
		int lineIndex = 0;
		int textIndex;
		for(textIndex=0;textIndex<length;textIndex++) {
			ch = text.charAt(textIndex);
			if (ch == line || ch == 38) {
				vector.addElement(buffer.toString());
				buffer.delete(0, buffer.length());
			}
			else {
				int b =font.stringWidth(buffer.toString()) +font.charWidth(ch);
				if (b > maxWidth) {
					vector.addElement(buffer.toString());
					buffer.delete(0, buffer.length());
				}
				buffer.append(ch);
			}
		}

		// Adds whatever is left after the last break as the final line.
		if (textIndex == length && buffer.length() > 0) {
			vector.addElement(buffer.toString());
			buffer = null;
		}
		int size = vector.size();
		if (size > 0) {
			String[] result = new String[size];
			for (lineIndex = 0; lineIndex < size; lineIndex++) {
				result[lineIndex] = (String) vector.elementAt(lineIndex);
			}
			return result;
		}
		return null;
	}

	/**
	 * Opens or creates the store "klRMS-moregame". Saving writes a 2-byte record whose first byte
	 * is 1, replacing the first record found or adding a new one; loading copies the first byte of
	 * the first record into savedState. Errors are ignored, and the store is closed in a separate
	 * step.
	 */
	public static void syncRecord(boolean isSave) {
		RecordStore rs = null;
		int len=2;
		try {
			rs = RecordStore.openRecordStore("klRMS-moregame", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if(isSave) {
				int p = 0;
				byte[] data = new byte[len];
				savedState=1;
				data[p++] = savedState;
				if (re.hasNextElement()) {
					int rid = re.nextRecordId();
					rs.setRecord(rid, data, 0, len);
				} else {
					rs.addRecord(data, 0, len);
				}

			}else{
				if (re.hasNextElement()) {
					int rid = re.nextRecordId();
					byte[] data = rs.getRecord(rid);
					int p = 0;
					savedState = data[p++];
				}
			}
			re.destroy();

		} catch (Exception e) {

		}
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {

		}
	}

	public static void saveRecord() {
			syncRecord(true);
	}

	private void loadGameList() {
		int len;
		// The resource holds an int count, then that many UTF strings, then a boolean for
		// sendTimeFlag.
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(gameListPath));
		try {
			len=dis.readInt();
			gameList=new String[len];
			if(debugLog) System.out.println("strGamelist len ="+len);
			for(int i=0;i<len;i++){
				gameList[i]=dis.readUTF();
				if(debugLog) System.out.println("strGamelist["+i+"]="+gameList[i]);
			}
			// A count of zero leaves hasRecommended false.
			if(len>0) hasRecommended=true;
			else {
				hasRecommended = false;
				if(debugLog) System.out.println("游戏中没有推荐链接");
			}

			sendTimeFlag=dis.readBoolean();
			if(debugLog) System.out.println("sendTime="+sendTimeFlag);
			dis.close();

			dis=null;
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
