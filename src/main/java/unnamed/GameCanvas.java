/*
 * Runs the game as one full-screen canvas driven by a numbered state machine. run() repaints every
 * 80 ms, and paint() calls the current state's update and then, only if the state did not change,
 * its painter. changeState() runs the old state's leave hook and then the new state's enter hook.
 * Menus, shop, help, talks, choice dialogs, camera pans and script scenes share static cursor,
 * timer and text-page fields. A loader thread steps through level loading while the paint thread
 * fills the bar. In play, an 80-slot actor pool kept as linked lists is activated by camera view,
 * drawn in zOrder order and saved into a Hashtable on each map change.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import game.CMIDlet;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * The hero object, kept across level loads; resetActorPool puts it into pool slot 0.
	 */
	public static Hero player;

	// ---------主/游戏状态---------
	public static int state;
	/**
	 * Last two states before the current one, shifted by changeState; back actions such as
	 * changeState(prevState) return to prevState.
	 */
	public static int prevState;
	public static int lastState;

	// ---------画图变量---------
	public static Graphics graphics;
	public static DirectGraphics directGraphics;

	public static boolean lockBack;
	public static boolean pauseFlag = false;
	/**
	 * Frame counter zeroed by every changeState; the logo screen uses it to pick the image and to
	 * leave after 30 frames, and the about screen uses it as its scroll offset.
	 */
	public static int logoTimer;
	public static Settings gameConfig = SettingsStore.load();
	public static ResourceHub gameData = ResourceHub.getInstance();
	public static TileMap mapData; // 地图

	// ---------帮助/关于文字---------
	public static String[] helpLines;
	public static String[] aboutLines;
	public static String helpAboutPath = "/bin/help_about.bin";
	/**
	 * Set by the constructor; handlePointer sends synthetic key presses through it.
	 */
	public static GameCanvas current;
	private static Image loadingImage;
	private static Image logo1;
	private static Image logo2;
	private static Image logo3;

	// ---------主菜单---------
	public static PositionedSprite menu;
	public static int menuY = 263;
	public static String[] mainMenuItems = { "新游戏", "继续游戏", "QQ游戏中心", "帮助", "关于", "退出" };
	public static final String[] creditItems = { "购买金钱", "购买商店VIP卡", "继续游戏",
			"游戏帮助", "返回主菜单" };
	public static int menuIndex;
	public static boolean errorShown; // 无存档提示
	public static String noSaveText = "没 有 存 档。";
	/**
	 * While set, the main menu shows the delete warning and handleMenuInput accepts only confirm
	 * or cancel.
	 */
	public static boolean confirmDelete;
	public static String deleteWarningText = "新游戏将删除存档!&您发短信购买的金钱&将全部丢失!";

	// ---------加载---------
	private static int loadStep;
	/**
	 * Bar value raised by one per paint up to 100, while loadStep is raised by the loading thread;
	 * finishLoading runs only once both have reached 100.
	 */
	private static int loadProgress;
	/**
	 * Camera pan speed in 8.8 fixed point: 1280 >> 8 gives 5 pixels per frame; startCameraPan sets
	 * it back to 1280 if it is zero or negative.
	 */
	public static int viewScale = 1280;
	/**
	 * Per-frame pan step and pan target, in the same 8.8 fixed point as cameraX/cameraY (pixel
	 * value shifted left by 8).
	 */
	public static int moveDX;
	public static int moveDY;
	public static int targetX;
	public static int targetY;
	/**
	 * Screen-centre position of the camera during a pan, as pixel value << 8, so fractional steps
	 * add up from frame to frame.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Frames left in the current camera pan; state 17 switches to state 16 when it reaches zero.
	 */
	public static int moveSteps;

	/**
	 * Tells finishLoading how to set up the level: 0 new game, 1 restore from SaveStore, 2 map
	 * change using sceneArgA/B/C.
	 */
	public static byte stateFlag;
	/**
	 * Level actor id activated for the hero in initGame.
	 */
	private static int heroActorId = 0;
	public static Image uiImage, uiImageAlt;
	/**
	 * Filled once by updateGame by cutting uiImage and uiImageAlt into seven 25x26 pieces.
	 */
	public static Image[] iconImages = new Image[7];
	public static Image[] iconImagesAlt = new Image[7];
	public static final String[] mapNames = { "研究所", "男爵森林", "厄运森林", "后廊", "末路前厅", "风", "火", "雷" };

	/**
	 * Top-left of the loading image, centred on the 240x320 screen, and its size; set by
	 * initLoading.
	 */
	public static int loadBarX, loadBarY;
	public static int loadBarWidth, loadBarHeight;
	public static String[] pageLines; /* 帮助的每一章节 */
	/**
	 * Number of 10-line pages in pageLines, recomputed on every paintTextPage.
	 */
	private static int pageCount;
	public static int pageIndex = 0;
	/**
	 * Shop notices: each one shows a message in paintShop and makes updateShop wait for confirm or
	 * back before the menu takes input again.
	 */
	public static boolean shopBuyDone;
	public static boolean shopConfirm;
	public static Image musicImage;
	private static final int[] colors = { 0xff, 0xff, 0xff00, 0xff0000, 0xffffff };
	private static final Font[] fonts = { FontHub.plain, FontHub.bold, FontHub.large };
	private static final int[] sizeIndexes = { 0, 1, 2 };
	private static final int[] styleIndexes = { 0, 1, 2 };
	private static final int[] fontIndexes = { 0, 1, 2 };

	// ---------对话框---------
	public static short dialogKind, speakerId, portraitMode, portraitIndex, textIndex;
	/**
	 * Sprite of the speaker looked up by initTalk; mark kind 1 in the talk text changes its shown
	 * frame.
	 */
	public static Sprite hintSprite;
	private static String dialogString;
	private static int dialogLength;
	/**
	 * Style marks for dialogString as triples {character index, kind, argument}; dialogLength
	 * holds the number of triples.
	 */
	private static short[] dialogSigns;
	/**
	 * textStart and textPos bound the page now shown: painting draws characters
	 * textStart..textPos-1 and cuts textPos back to where the box fills up, so textPos equals the
	 * text length only on the last page. savedColor keeps the colour in force at the end of a
	 * page.
	 */
	private static int textColor, savedColor, textStart, textPos, dialogPrevPos;
	private static int[][] choiceRects;
	/**
	 * Box rectangles stored as {0, x, y, width, height}; the painters read indexes 1 to 4.
	 */
	private static int[] dialogRect, inputRect;
	private static int dialogTimer;
	public static int stageNo;
	private static int[] dialogCache;
	/**
	 * Highlighted option in the choice dialog, 0-based over dialogLines.
	 */
	private static int dialogCursor;
	private static String[] dialogLines;
	private static short[][] dialogColors;
	private static String dialogText;
	/**
	 * Which choice dialog state 18 shows, and the slot of ResourceHub.choiceResults its answer is
	 * written to.
	 */
	public static byte choiceIndex;
	private static short[] choiceSigns;
	/**
	 * dialogRows is how many options fit in the choice box, dialogRowsMax is the option count and
	 * dialogScroll is the first option shown.
	 */
	private static byte dialogRows, dialogRowsMax, dialogScroll;
	public static PositionedSprite dialogBox;
	/**
	 * While true, key presses and releases are ignored.
	 */
	public static boolean inputLocked;
	public static int lastKey;
	private static long lastFrameTime;
	/**
	 * Cleared to end the run loop, which then calls quitGame.
	 */
	public static boolean running = true;
	/**
	 * Animation ids for the map being loaded, filled at load step 25 and read at step 59.
	 */
	private static int[] mapIndexData;
	private static int[] resourceIds;
	/**
	 * Read by load step 1 to pick which animations stay loaded.
	 */
	public static int previousMap = -1; /* 上一张地图，初始为 -1 */
	public static int mapIndex = 0;

	// ---------actor池---------
	public static int[] actorNext; // 下一个Sprite（用作链表）
	public static int[] actorPrev; // 上一个Sprite（用作链表）
	public static int firstActive; // 活跃的actor
	public static int freeActor; // 闲置的actor
	/**
	 * Links of the per-frame draw list that paintActors builds in zOrder order.
	 */
	public static int[] sortNext;
	/**
	 * Shared loop cursor: updateActors and updateActorsInView read the next slot into it before
	 * updating the current actor, so an actor that leaves the active list during its update does
	 * not break the walk; paintActors also walks its draw list with it.
	 */
	public static int nextActive;
	/**
	 * Maps a level actor id to the pool slot it occupies, or -1 when it is not active.
	 */
	public static short[] actorSlot;
	/**
	 * Per level actor, the cellMask of its shape rectangle, computed in initGame for the coarse
	 * visibility test.
	 */
	public static long[] actorMasks;
	public static Sprite[] actors = new Sprite[80];
	/**
	 * Class id createActor uses for an actor with a negative id; set by setSpriteFor and reset to
	 * -1 after one use.
	 */
	public static int pendingClass;
	public static int lastKeyCode;
	/**
	 * Passed to mapData.update and cleared afterwards, so the map gets a full refresh on the first
	 * update after initGame.
	 */
	public static boolean needsRedraw;

	// ---------脚本---------
	public static int activeScene;
	/**
	 * activeScene is the running script scene or -1; sceneStep counts its steps, with -1 meaning
	 * not started (advanceScene then calls startScene first); sceneTimer drives slow-motion
	 * stepping.
	 */
	public static int sceneStep;
	public static int sceneTimer;
	/**
	 * Level actor id that started the scene; endScene sets it back to idle.
	 */
	public static int sceneActor;
	public static Sprite activeActor;
	/**
	 * Entry point and facing for the next map, plus whether to enter the script state after
	 * loading; set by changeMap and read by finishLoading when stateFlag is 2.
	 */
	private static int sceneArgA, sceneArgB, sceneArgC;
	private static boolean sceneFlag;
	public static Hashtable savedData; // 保存的数据

	/**
	 * HUD pictures in loadImages order: face, money, hp, level, shop, menu.
	 */
	public static Image[] hudImages;
	/**
	 * The border image plus three rotated copies made in loadImages.
	 */
	public static Image[] borderImages;
	/**
	 * Digit strips for paintHud; each holds ten digits of equal width.
	 */
	public static Image[] numImages;
	public static Image bgImage;
	public static int clearFlag;
	public static final int[] buttonRect;
	public static boolean saveDone;
	public static boolean debugFlag;
	public static boolean lowMemory;
	public static boolean pauseAll;
	public static int pointerX;
	public static int pointerY;
	/**
	 * Touch rectangles as {left, top, right, bottom, value}; hitTestActor uses the first four, and
	 * the music screen uses value as the menu index the area selects.
	 */
	private static final short[][] hitAreas;
	/**
	 * Frames left for the scrolling money-cap line drawn by paintMessage.
	 */
	public static int messageTimer;

	static {
		// Pool links sized to match the 80 entries of actors.
		actorNext = new int[80];
		actorPrev = new int[80];
		sortNext = new int[80];
		TileMap.init();
		pendingClass = -1;
		needsRedraw = true;
		savedData = new Hashtable();
		clearFlag = 0;
		buttonRect = new int[] { 29, 213, 176, 76 };
		// Areas 0 and 1 act as left and right soft keys (codes 6 and 7) on text and prompt
		// screens, 2 to 4 step the main menu, 5 and 6 pick music options, 7 and 8 turn help pages,
		// and 9 and 10 are used while a notice box is open.
		hitAreas = new short[][] {
				{ 0, 295, 40, 320, 0 },
				{ 200, 295, 240, 320, 0 },
				{ 35, 248, 80, 285, 0 },
				{ 80, 252, 160, 300, 0 },
				{ 161, 248, 197, 285, 0 },
				{ 100, 106, 139, 123, 0 },
				{ 98, 130, 142, 143, 1 },
				{ 85, 296, 120, 311, 0 },
				{ 123, 297, 150, 314, 1 },
				{ 11, 94, 42, 210, 0 },
				{ 196, 94, 230, 210, 0 } };
	}

	/**
	 * Reads the help and about texts, each as an int count followed by that many UTF strings. A
	 * read error is printed, and the arrays keep whatever had been read before it.
	 */
	public void loadHelpText() {
		DataInputStream p = new DataInputStream(getClass().getResourceAsStream(
				helpAboutPath));
		try {
			int n = p.readInt();
			helpLines = new String[n];

			System.out.println("helps len =" + n);
			for (int i = 0; i < n; i++) {
				helpLines[i] = p.readUTF();
				System.out.println("helps[" + i + "]=" + helpLines[i]);
			}

			n = p.readInt();
			aboutLines = new String[n];
			System.out.println("strAbout len =" + n);
			for (int i = 0; i < n; i++) {
				aboutLines[i] = p.readUTF();
				System.out.println("strAbout[" + i + "]=" + aboutLines[i]);
			}

			p.close();
			p = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The logo images load first through changeState(0), and the run thread starts last, after
	 * current is set, so the loop only begins once all setup above is done.
	 */
	public GameCanvas() {
		gameData.reset();
		changeState(0);
		QuestTable.init();
		gameData.loadCommon();
		gameData.loadConfig();

		new UiDraw();
		Tables.init();
		new GameBilling();
		loadHelpText();
		ShopMenu.enabled = false;
		ShopMenu.load("/bin/s.bin", (byte) 4);
		GameCanvas.current = this;
		new Thread(this).start();
	}

	/**
	 * Leaves the old state first, so its release hook runs while state still holds the old number,
	 * and then enters the new one; states without hooks just switch. logoTimer is zeroed on every
	 * switch because several screens reuse it as their timer.
	 */
	public static void changeState(int newState) {
		// Keeps a two-step history so screens can go back to prevState.
		lastState = prevState;
		prevState = state;
		logoTimer = 0;
		switch (prevState) {
			case 0:
				unloadLogoImages();
				break;
			case 2:
				clearLoadingImage();
				break;
			case 3:
				exitLoading();
				break;
			case 4:
				exitGame();
				break;
			case 7:
				resetMenuIndex();
				break;
			case 8:
				exitQuitConfirm();
				break;
			case 9:
				clearText();
				break;
			case 10:
				clearTextList();
				break;
			case 15:
				clearTalk();
				break;
			case 16:
				exitEndScene();
				break;
			case 17:
				exitCameraPan();
				break;
			case 18:
				resetDialog();
				break;
			case 20:
				freeBgImage();
				break;
			case 25:
				GameListScreen.releaseImages();
				break;
			default:
				break;
		}

		state = newState;

		switch (newState) {
			case 0:
				loadLogoImages();
				break;
			case 2:
				initMenu();
				break;
			case 3:
				initLoading();
				break;
			case 4:
				enterGame();
				break;
			case 7:
				enterShop();
				break;
			case 8:
				enterQuitConfirm();
				break;
			case 9:
				ensureMenuText();
				break;
			case 10:
				loadAboutText();
				break;
			case 15:
				initTalk();
				break;
			case 16:
				enterEndScene();
				break;
			case 17:
				startCameraPan();
				break;
			case 18:
				prepareDialog();
				break;
			case 20:
				enterBuilding();
				break;
			case 21:
				syncMusicIndex();
				break;
			case 25:
				GameListScreen.init();
				break;
			default:
				break;
		}
	}

	private static void loadLogoImages() {
		logo1 = DialogBox.loadImage("logo_1");
		logo2 = DialogBox.loadImage("logo_2");
		logo3 = DialogBox.loadImage("logo_3");
	}

	private static void unloadLogoImages() {
		loadingImage = null;
		logo1 = null;
		logo2 = null;
		logo3 = null;
	}

	/**
	 * Advances one step per frame; at 30 frames, about 2.4 s with the 80 ms loop, the logo ends
	 * and the main menu opens with ShopMenu.enabled cleared.
	 */
	private static void tickLogo() {
		logoTimer++;

		if (logoTimer >= 30) {
			ShopMenu.enabled = false;
			changeState(2);
		}
	}

	/**
	 * Shows logo1 for timer 0-9, logo2 for 10-19 and logo3 from 20 on. A missing image adds 10 to
	 * the timer in the frame it would be shown, so its stage is skipped: with logo2 null, timer 10
	 * jumps straight to 20.
	 */
	private static void paintLogo(Graphics g) {
		fillScreen(g, 0xffffff);
		if (logoTimer >= 20 && logo3 != null) {
			g.drawImage(logo3, 120, 160, 3);
		} else if (logoTimer >= 10 && logo2 != null) {
			g.drawImage(logo2, 120, 160, 3);
		} else if (logoTimer >= 0 && logo1 != null) {
			g.drawImage(logo1, 120, 160, 3);
		}
		// 缺失的图片直接跳过
		if (logo1 == null && logoTimer >= 0) {
			logoTimer += 10;
		}
		if (logo2 == null && logoTimer >= 10) {
			logoTimer += 10;
		}
		if (logo3 == null && logoTimer >= 20) {
			logoTimer += 10;
		}
	}

	/**
	 * Loads the menu animation pack only when menu is null (initLoading clears it) and restarts
	 * the intro action. Animation.bind switches the shared images back to the menu set, since
	 * enterGame and drawWidgetFrame bind the level images.
	 */
	private static void initMenu() {
		KeyInput.clear();
		if (menu == null) {
			Animation.loadPack("/bin/res.bin", new int[] { 0 },
					ResourceHub.menuAnimations, ResourceHub.menuImages);
			menu = new PositionedSprite(ResourceHub.menuAnimations[0]);
		}
		menu.play(0, 0, 8);
		menu.frameIndex = 0;
		menu.frameTick = 0;
		menu.setX(120);
		menu.setY(160);
		Animation.bind(ResourceHub.menuImages);
		menuIndex = 0;
		ShopMenu.play(0, -1);
		// Dropping the icon strips lets the next initGame load them again; updateGame slices them
		// only when both are non-null.
		uiImage = null;
		uiImageAlt = null;
	}

	private static void clearLoadingImage() {
		loadingImage = null;
	}

	private static void updateMainMenu() {
		moveMenuSelection(mainMenuItems.length);

		handleMenuInput(menuIndex);
	}

	/**
	 * Runs the intro animation: while action 0 plays, the sprite's isPressed(4) switches it to
	 * action 1, and nothing else is drawn until then. Only the highlighted item is drawn, centred
	 * at menuY.
	 */
	private static void paintMainMenu(Graphics g) {
		fillScreen(g, 0);
		menu.update();
		if (menu.actionId == 0 && menu.isPressed(4)) {
			menu.setAction(1);
			menu.set(8);
		}

		menu.paint(g);

		// 开场动画未播完时不画菜单
		if (menu.actionId == 0) {
			return;
		}
		g.setFont(Font.getFont(0, 0, 8));
		DialogBox.drawText(g, mainMenuItems[menuIndex], 120, menuY, 17,
				0xe6002f, 0xffffff);
		if (errorShown) {
			DialogBox.drawMessage(g, noSaveText, null, null, 0xffcc77, 0);
		}
		if (confirmDelete) {
			DialogBox.drawMessage(g, deleteWarningText, "确定", "取消", 0xffcc77, 0);
		}
	}

	/**
	 * 上下移动菜单光标，向上移动时返回 true
	 */
	public static boolean moveMenuSelection(int count) {
		// Key mask 5 moves up and mask 10 moves down, both wrapping: with count 6, up from 0 gives
		// 5 and down from 5 gives 0.
		if (KeyInput.isPressed(5)) {
			menuIndex = (menuIndex == 0) ? count - 1 : menuIndex - 1;
			return true;
		}
		if (KeyInput.isPressed(10)) {
			menuIndex = (menuIndex == count - 1) ? 0 : menuIndex + 1;
		}
		return false;
	}

	/**
	 * 清除所有游戏记录
	 */
	public static void deleteAllRecords() {
		// Deletes the four record stores; deleteRecord already catches and prints its own errors.
		try {
			deleteRecord("EVIL_HUNTER2_GAME");
			deleteRecord("EVIL_HUNTER2_CONFIG");
			deleteRecord("EVIL_HUNTER2_CLEAR_GAME");
			deleteRecord("EVIL_HUNTER2_JOIN");
		} catch (Exception ex) {
		}
	}

	/**
	 * 根据记录集名称、清除记录集
	 */
	public static void deleteRecord(String dbName) {
		// RecordStore.deleteRecordStore throws when the store does not exist or is still open;
		// here that is only printed.
		try {
			RecordStore.deleteRecordStore(dbName);
		} catch (Exception e1) {
			System.out.println(">>deleteRMS()-> 删除记录集出错 或 没有找到记录dbName=" + dbName);
		}
	}

	/**
	 * An open no-save notice or delete warning takes the input first and returns, so the menu
	 * ignores keys while either is shown. Mask 20480 acts on the highlighted item; new game with
	 * an existing save only raises the warning, and the wipe runs on the next confirm.
	 */
	public static void handleMenuInput(int index) {
		if (errorShown) {
			if (KeyInput.anyKeyPressed()) {
				errorShown = false;
			}
			return;
		}

		if (confirmDelete) {
			// Confirmed wipe: clears quest variables and saved actor data, deletes the stores,
			// empties the hero's items and equipment if a hero exists, then loads map 0 as a new
			// game.
			if (KeyInput.isPressed(20480)) {
				clearSaveData();
				deleteAllRecords();
				if (player != null) {
					player.items.clear();
				}

				if (player != null) {
					player.equipment.clear();
				}

				Analytics.cleared = false;
				stateFlag = 0;
				enterMap(0);
				confirmDelete = false;
			} else if (KeyInput.isPressed(8192)) {
				confirmDelete = false;
			}
			return;
		}
		if (KeyInput.isPressed(20480)) {
			switch (index) {
				case -1:
					changeState(21);
					break;
				case 0: // 新游戏
					if (SaveStore.hasSave()) {
						confirmDelete = true;
					} else {
						clearSaveData();
						stateFlag = 0;
						enterMap(0);
					}
					return;
				case 1: // 载入
					// On success the map in mapIndex is entered with stateFlag 1, so finishLoading
					// copies SaveStore.data into the hero; on failure the no-save notice stays
					// until any key.
					if (SaveStore.load("EVIL_HUNTER2_GAME", 1)) {
						stateFlag = 1;
						enterMap(mapIndex);
						break;
					}
					// 没数据
					errorShown = true;
					return;
				case 2:
					GameBilling.openPurchaseUrl();
					break;
				case 3: // 帮助
					changeState(9);
					break;
				case 4: // 关于
					changeState(10);
					break;
				case 5: // 退出
					// Opens the game list screen instead of the quit prompt when it has
					// recommendations.
					if (GameListScreen.hasRecommended) {
						GameListScreen.hasDownloadLink = false;
						changeState(25);
						break;
					}
					changeState(8);
					break;
				default:
					break;
			}
		}
	}

	private static void enterQuitConfirm() {
	}

	private static void exitQuitConfirm() {
	}

	/**
	 * Confirm stops the run loop, which then calls quitGame; when the prompt came from the shop
	 * (state 7) all level resources are released first. Back returns to whichever state opened the
	 * prompt.
	 */
	private static void updateQuitConfirm() {
		if (KeyInput.isPressed(20480)) {
			if (prevState == 7) {
				releaseResources(true);
			}
			running = false;
		} else if (KeyInput.isPressed(8192)) {
			changeState(prevState);
		}
	}

	private static void paintQuitConfirm(Graphics g) {
		fillScreen(g, 0);
		DialogBox.drawText(g, "是否退出游戏?", 120, 160, 33, 0xffcc77, -1);
		drawFrame(g, 20);
		drawDialogButtons(g, "确定", "返回", 0xffcc77, 0);
	}

	/**
	 * Soft-key labels on the bottom line: the left one anchored 20 (TOP|LEFT) at x 0, the right
	 * one anchored 24 (TOP|RIGHT) at x 240; a null label is skipped. The clip is reset to the full
	 * screen first.
	 */
	public static void drawDialogButtons(Graphics g, String leftLabel, String rightLabel, int colorA, int colorB) {
		g.setClip(0, 0, 240, 320);
		if (leftLabel != null) {
			DialogBox.drawText(g, leftLabel, 0, 320 - FontHub.lineHeight, 20, colorA, colorB);
		}
		if (rightLabel != null) {
			DialogBox.drawText(g, rightLabel, 240, 320 - FontHub.lineHeight, 24, colorA,
					colorB);
		}
	}

	/**
	 * Restores the full-screen clip afterwards, so callers can keep drawing anywhere.
	 */
	public static void fillBand(Graphics g, int color, int y, int h) {
		g.setClip(0, y, 240, h);
		g.setColor(color);
		g.fillRect(0, y, 240, h);
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Black bars topHeight tall at the top and bottom, each edged by three one-pixel lines in
	 * three grey-blue shades.
	 */
	public static void drawFrame(Graphics g, int topHeight) {
		fillBand(g, 0, 0, topHeight);
		g.setColor(0xadc1c7);
		g.drawLine(0, topHeight + 2, 240, topHeight + 2);
		g.setColor(0xc4ccce);
		g.drawLine(0, topHeight + 1, 240, topHeight + 1);
		g.setColor(0xd9e2e5);
		g.drawLine(0, topHeight, 240, topHeight);
		fillBand(g, 0, 320 - topHeight, topHeight);
		g.setColor(0xadc1c7);
		g.drawLine(0, 320 - topHeight, 240, 320 - topHeight);
		g.setColor(0xc4ccce);
		g.drawLine(0, 320 - topHeight - 1, 240, 320 - topHeight - 1);
		g.setColor(0xd9e2e5);
		g.drawLine(0, 320 - topHeight - 2, 240, 320 - topHeight - 2);
	}

	/**
	 * 启动加载线程
	 */
	private static void startLoadingThread() {
		// Runs stepLoad on its own thread until loadStep reaches 100, so the heavy loads in
		// loadStepTask do not block the paint thread that animates the bar. An exception is
		// printed and ends the thread.
		new Thread() {
			public void run() {
				try {
					while (GameCanvas.getLoadProgress() < 100) {
						GameCanvas.stepLoad();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	// 镜头向目标点移动的准备
	private static void startCameraPan() {
		// cameraX/Y start at the screen centre over Camera.x/Camera.y (adding half of 240x320), in
		// 8.8 fixed point. The step vector points at the target with viewScale length, and the
		// step count is the pixel distance divided by viewScale >> 8: at 1280, or 5 px per frame,
		// a distance of 100 from DialogBox.distance gives 20 frames.
		cameraX = Camera.x + 120 << 8;
		cameraY = Camera.y + 160 << 8;
		int angle = DialogBox.angleOf(targetX - cameraX, targetY - cameraY);
		moveDX = DialogBox.componentX(viewScale, angle);
		moveDY = DialogBox.componentY(viewScale, angle);
		if (viewScale <= 0) {
			viewScale = 1280;
		}
		moveSteps = DialogBox.distance(Math.abs(cameraX - targetX) >> 8,
				Math.abs(cameraY - targetY) >> 8) / (viewScale >> 8);
	}

	private static void exitCameraPan() {
	}

	/**
	 * One pan frame: moves the camera by one step, then steps actors, scene and map, and hands
	 * over to script state 16 once the steps run out.
	 */
	private void updateCameraPan() {
		if (moveSteps == 0) {
			changeState(16);
			return;
		}

		moveSteps--;
		cameraX += moveDX;
		cameraY += moveDY;
		Camera.moveTo(cameraX >> 8, cameraY >> 8);

		updateSceneStep();
	}

	private void paintCameraPan(Graphics g) {
		paintWorld(g);
	}

	/**
	 * Sets up a freshly loaded level. mapData must already exist (load step 15) because cellMask
	 * reads its layer size. The pool is rebuilt with player in slot 0, and because linkActorPool
	 * leaves freeActor at 0, activating heroActorId uses that slot.
	 */
	public static void initGame() {
		resetActorPool();
		linkActorPool();
		for (int i = 0; i < ResourceHub.actorCount; i++) {
			actorSlot[i] = -1;
			// Each actor's cell mask is taken once from its shape rectangle here and reused by
			// updateActorsInView every frame.
			actorShape(i, Sprite.shapeBuffer);
			actorMasks[i] = cellMask(Sprite.shapeBuffer);
		}
		Analytics.reset();
		activateActor(heroActorId, true);
		player.activate();
		Sprite.frameCounter = 0;
		QuestTable.scriptActive = false;
		player.followCamera();
		Camera.follow(false);
		QuestTable.waitCount = 0;
		QuestTable.moveCount = 0;
		needsRedraw = true;
		Analytics.offsetX = 0;
		Analytics.offsetY = 0;
		KeyInput.clear();
		mapData.update(Camera.x, Camera.y, needsRedraw);
		System.gc();
		CraftScreen.gameData = player;
		// Quest variable 37 mirrors whether purchase 0 has been made.
		QuestTable.vars[37] = (short) (GameBilling.purchased[0] ? 1 : 0);
		uiImage = DialogBox.loadImage("uitubiao");
		uiImageAlt = DialogBox.loadImage("uitubiao2");
	}

	/**
	 * Called on the paint thread once both load counters reach 100. stateFlag picks a new game
	 * (stats set up and saved at once), a loaded save, or a map change: the hero is placed at the
	 * entry point and nearby actors are activated before restoreSaved, which skips actors without
	 * a pool slot; then the script state runs if it was requested.
	 */
	public static void finishLoading() {
		switch (stateFlag) {
			case 0:
				initGame();
				player.initStats();
				changeState(4);
				SaveStore.save("EVIL_HUNTER2_GAME", 1);
				break;
			case 1:
				initGame();
				player.copyFrom(SaveStore.data);
				player.followCamera();
				Camera.follow(false);
				changeState(4);
				break;
			case 2:
				initGame();
				player.placeAt(sceneArgA, sceneArgB);
				player.setFacing(player.facingFor(sceneArgC));
				player.switchAction(0, -1, true);
				updateActorsInView();
				restoreSaved(mapIndex);
				player.followCamera();
				Camera.follow(false);
				if (sceneFlag) {
					changeState(16);
					break;
				}
				changeState(4);
				break;
			default:
				break;
		}
		// Variables of type 2 are reset on every level load.
		for (int i = 0; i < QuestTable.vars.length; i++) {
			if (QuestTable.varTypes[i] == 2) {
				QuestTable.vars[i] = 0;
			}
		}
		KeyInput.clear();
		Camera.follow(false);
		// Track choice: map 1 plays track 2, map 7 track 3, every other map track 1.
		if (mapIndex == 1) {
			ShopMenu.play(2, -1);
		} else if (mapIndex == 7) {
			ShopMenu.play(3, -1);
		} else {
			ShopMenu.play(1, -1);
		}
	}

	/**
	 * Stops playback, loads the HUD images, zeroes both counters, drops the menu sprite so
	 * initMenu reloads it, centres the loading image and starts the loader thread. The loading
	 * image's size is read right after loading it.
	 */
	private static void initLoading() {
		ShopMenu.stop();

		loadImages();
		loadStep = 0;
		loadProgress = 0;
		menu = null;
		loadingImage = DialogBox.loadImage("loading");
		loadBarWidth = loadingImage.getWidth();
		loadBarHeight = loadingImage.getHeight();
		loadBarX = (240 - loadBarWidth) / 2;
		loadBarY = (320 - loadBarHeight) / 2;
		startLoadingThread();
	}

	private static void exitLoading() {
		Analytics.close();
		loadingImage = null;
	}

	/**
	 * The bar moves one percent per frame, so loading lasts at least 100 frames (about 8 s) even
	 * when the thread is faster; finishLoading also waits for loadStep.
	 */
	private static void updateLoading() {
		loadProgress++;
		loadProgress = Math.min(100, loadProgress);

		if ((loadProgress >= 100) && (loadStep >= 100)) {
			loadProgress = 0;
			finishLoading();
		}
	}

	/**
	 * Draws the full loading image, then darkens it from fillHeight downwards with a
	 * half-transparent black rectangle, so the bright part grows from the top: height 40 and
	 * progress 25 give fillHeight 10, leaving the top 10 rows bright.
	 */
	private static void paintLoadingBar(Graphics g) {
		fillScreen(g, 0);

		int fillHeight = loadProgress * loadBarHeight / 100;
		g.drawImage(loadingImage, loadBarX, loadBarY, 0);

		DialogBox.fillAlpha(g, loadBarX, loadBarY + fillHeight, loadBarWidth,
				loadBarHeight, 0x80000000);
	}

	/**
	 * The map name is shown only while Analytics.opened is true.
	 */
	private static void paintLoading(Graphics g) {
		fillScreen(g, 0);

		if (Analytics.opened) {
			DialogBox.drawText(g, mapNames[mapIndex], 120, 160 + FontHub.lineHeight / 2, 33, 0xff0c,
					0x808080);
		}

		paintLoadingBar(g);
	}

	// ============================================================================
	// -------------------------------菜单文字界面-----------------------------------
	// ============================================================================

	public static void ensureMenuText() {
		// Wraps the first help string to 210-pixel lines when none are wrapped yet; leaving state
		// 9 clears them and the page index.
		if (pageLines == null) {
			pageLines = DialogBox.wrapText(helpLines[0], FontHub.plain, 210);
		}
	}

	public static void clearText() {
		pageLines = null;
		pageIndex = 0;
	}

	/**
	 * Back returns to the opener; masks 8 and 4 turn the page forward and back within
	 * 0..pageCount-1.
	 */
	public static void updateTextScroll() {
		if (KeyInput.isPressed(8192)) {
			changeState(prevState);
		}

		if (KeyInput.isPressed(8)) {
			if (pageIndex < pageCount - 1) {
				pageIndex++;
			}
		} else if (KeyInput.isPressed(4) && pageIndex > 0) {
			pageIndex--;
		}
	}

	public static void paintTextList(Graphics g) {
		fillScreen(g, 0);
		paintTextPage(g);
		drawDialogButtons(g, "", FontHub.softLabels[1], 0xffcc77, 0);
	}

	private static void paintTextPage(Graphics g) {
		pageCount = (pageLines.length - 1) / 10 + 1;

		if (pageIndex >= pageCount || pageIndex < 0) {
			pageIndex = (pageIndex + pageCount) % pageCount;
		}

		int i = pageIndex * 10;

		for (int j = 0; (j < 10) && (i + j < pageLines.length); j++) {
			DialogBox.drawText(g, pageLines[i + j], 120, 60 + (FontHub.lineHeight + 3)
					* j, 33, 0xffcc77, -1);
		}

		if (pageIndex != 0) {
			DialogBox.drawText(g, "<<", 105, 295, 17, 0x808080, 0xffffff);
		}

		if (pageIndex != pageCount - 1) {
			DialogBox.drawText(g, ">>", 135, 295, 17, 0x808080, 0xffffff);
		}
	}

	public static void loadAboutText() {
		pageLines = DialogBox.wrapText(aboutLines[0], FontHub.plain, 230);
	}

	public static void clearTextList() {
		pageLines = null;
	}

	/**
	 * logoTimer, zeroed on entry by changeState, grows by 2 per frame and paintCredits draws at y
	 * = 320 - 2 * logoTimer, so the text scrolls up 4 pixels per frame.
	 */
	public static void updateCredits() {
		logoTimer += 2;
		if (KeyInput.isPressed(8192)) {
			changeState(prevState);
		}
	}

	/**
	 * The scroll restarts once the text has passed the top by 20 pixels per line: 10 lines restart
	 * when 2 * logoTimer - 320 reaches 200, that is at logoTimer 260.
	 */
	public static void paintCredits(Graphics g) {
		fillScreen(g, 0);
		if (pageLines != null) {
			DialogBox.drawLines(pageLines, 120, 320 - logoTimer * 2, 0xffcc77,
					-1, 33);
		}
		if (logoTimer * 2 - 320 >= pageLines.length * 20) {
			logoTimer = 0;
		}
		drawDialogButtons(g, "", FontHub.softLabels[1], 0xffcc77, 0);
	}

	// ============================================================================
	// -------------------------------商店界面-------------------------------------
	// ============================================================================
	public static void enterShop() {
		// Opens the shop and pause menu with the cursor on item 2 and stops playback; leaving it
		// zeroes menuIndex.
		KeyInput.clear();
		menuIndex = 2;
		ShopMenu.stop();
	}

	public static void resetMenuIndex() {
		menuIndex = 0;
	}

	/**
	 * The two notices block the menu until confirm or back closes them. Item 0 refuses once
	 * stats[14] is 30000 or more, item 1 shows a notice if purchase 4 is owned, item 2 and back
	 * return to play and restart the current track, and item 4 releases all level resources before
	 * the main menu.
	 */
	public static void updateShop() {
		if (shopBuyDone) {
			if (KeyInput.isPressed(20480) || KeyInput.isPressed(8192)) {
				shopBuyDone = false;
			}
			return;
		}
		if (shopConfirm) {
			if (KeyInput.isPressed(20480) || KeyInput.isPressed(8192)) {
				shopConfirm = false;
			}
			return;
		}
		moveMenuSelection(creditItems.length);

		if (KeyInput.isPressed(20480)) {
			switch (menuIndex) {
				case -1:
					changeState(21);
					break;

				case 0:
					// 金钱上限 3 万
					if (player.stats[14] >= 30000) {
						shopConfirm = true;
						break;
					}
					GameBilling.onItemSelected((byte) 2, false);
					break;

				case 1:
					if (GameBilling.purchased[4]) {
						shopBuyDone = true;
						break;
					}
					GameBilling.onItemSelected((byte) 4, true);
					break;

				case 2:
					changeState(4);
					ShopMenu.play(ShopMenu.currentTrack(), -1);
					break;

				case 3:
					changeState(9);
					break;

				case 4:
					releaseResources(true);
					changeState(2);
					break;

				default:
					break;
			}

		} else if (KeyInput.isPressed(8192)) {
			changeState(4);
			ShopMenu.play(ShopMenu.currentTrack(), -1);
		}
	}

	/**
	 * Draws the frozen scene under a translucent grey veil, the two purchase items with second
	 * colour 0xff0000 and the rest with 0x808080, then redraws the selected row with 0xff00.
	 */
	public static void paintShop(Graphics g) {
		paintScene(g);
		DialogBox.fillAlpha(g, 0, 0, 240, 320, 0x60404040);

		for (int i = 0; i < 2; i++) {
			DialogBox.drawText(g, creditItems[i], 120, 106 + (FontHub.lineHeight + 5) * i, 17, 0xffffff, 0xff0000);
		}

		for (int i = 2; i < creditItems.length; i++) {
			DialogBox.drawText(g, creditItems[i], 120, 106 + (FontHub.lineHeight + 5) * i, 17, 0xffffff, 0x808080);
		}

		DialogBox.drawText(g, creditItems[menuIndex], 120, 106 + (FontHub.lineHeight + 5) * menuIndex, 17, 0xffffff, 0xff00);

		if (shopBuyDone) {
			DialogBox.drawMessage(g, "您已购买了商店VIP卡！", "确定", "取消", 0xffcc77, 0);
		}

		if (shopConfirm) {
			DialogBox.drawMessage(g, "您已达金钱上限3万！&无法再获得金钱！", "确定", "取消", 0xffcc77, 0);
		}

	}

	// ============================================================================
	// -------------------------------死亡界面-------------------------------------
	// ============================================================================
	private static void updateDead() {
		// Any key returns to the main menu.
		if (KeyInput.anyKeyPressed()) {
			changeState(2);
		}
	}

	private static void paintDeadMessage(Graphics g) {
		fillScreen(g, 0);
		DialogBox.drawText(g, "你已经死亡。", 120, 160, 33, 0xffffff,
				0x808080);
	}

	// ============================================================================
	// -------------------------------音乐界面-------------------------------------
	// ============================================================================
	private static void syncMusicIndex() {
		// Puts the cursor on the current setting: 0 when ShopMenu.enabled is set, else 1.
		if (ShopMenu.enabled) {
			menuIndex = 0;
		} else {
			menuIndex = 1;
		}
	}

	/**
	 * Item 0 sets ShopMenu.enabled, any other item clears it and stops playback; confirm and back
	 * both return to the opener.
	 */
	private static void updateMusicConfirm() {
		moveMenuSelection(Texts.musicOptions.length);

		if (KeyInput.isPressed(20480)) {
			if (menuIndex == 0) {
				ShopMenu.enabled = true;
			} else {
				ShopMenu.enabled = false;
				ShopMenu.stop();
			}
			changeState(prevState);
		} else if (KeyInput.isPressed(8192)) {
			changeState(prevState);
		}
	}

	private static void paintMusicConfirm(Graphics g) {
		fillScreen(g, 0);
		for (int i = 0; i < Texts.musicOptions.length; i++) {
			DialogBox.drawText(g, Texts.musicOptions[i], 120, 106 + (FontHub.lineHeight + 5) * i, 17, 0xffcc77, -1);
		}

		DialogBox.drawText(g, Texts.musicOptions[menuIndex], 120, 106 + (FontHub.lineHeight + 5) * menuIndex, 17, 0xff00, 0xffffff);
		drawDialogButtons(g, "确定", "取消", 0xffcc77, -1);
	}

	/**
	 * Confirm and back both go to the main menu, with ShopMenu.enabled set or cleared.
	 */
	private static void updateMusicPrompt() {
		if (KeyInput.isPressed(20480)) {
			ShopMenu.enabled = true;
			changeState(2);
			if (!SaveStore.hasSave()) {
				menuIndex = 0;
			}
		} else if (KeyInput.isPressed(8192)) {
			ShopMenu.enabled = false;
			changeState(2);
			if (!SaveStore.hasSave()) {
				menuIndex = 0;
			}
		}
	}

	/**
	 * The image is loaded in the first frame and drawn from the next one on.
	 */
	private static void paintMusicPrompt(Graphics g) {
		fillScreen(g, 0);

		if (musicImage == null) {
			musicImage = DialogBox.loadImage("music");
		} else {
			g.drawImage(musicImage, 120, 120, 3);
		}

		DialogBox.drawText(g, "是否开启音乐?", 120, 210, 33, 0xffcc77, 0);
		DialogBox.drawText(g, "(关闭声音更流畅)", 120, 230, 33, 0xffcc77,
				0);
		drawDialogButtons(g, Texts.softKeys[0], Texts.softKeys[1], 0xffcc77,
				0);
	}

	// ============================================================================
	// -------------------------------游戏界面-------------------------------------
	// ============================================================================

	public static void enterGame() {
		// Binds the level animation images, which the menu may have replaced.
		KeyInput.clear();
		Animation.bind(ResourceHub.animationImages);
	}

	private static void exitGame() {
	}

	/**
	 * started records whether a scene was running before this frame's step, so checkScene only
	 * fast-forwards a scene that existed when the frame began.
	 */
	private static void updateSceneFrame() {
		boolean started = activeScene >= 0;
		updateSceneStep();
		checkScene(started);
	}

	/**
	 * Back opens the shop menu, and mask 4096 opens craft page 0, only while stats[0] is above
	 * zero; mask 2048 opens page 11 in any case. Keys are cleared after the switch so the new
	 * screen does not see the same press.
	 */
	private static void updateGame() {
		if (KeyInput.isPressed(8192) && player.stats[0] > 0) {
			changeState(7);
			return;
		}

		if (KeyInput.isPressed(2048)) {
			changeState(20);
			CraftScreen.enterPage(11);
			KeyInput.clear();
		} else if (KeyInput.isPressed(4096) && player.stats[0] > 0) {
			changeState(20);
			CraftScreen.enterPage(0);
			CraftScreen.menuIndex = 0;
			KeyInput.clear();
		}

		updateSceneFrame();

		// 切分界面图标
		if (uiImage != null && uiImageAlt != null) {
			// Each icon is 25x26 from x = i * 25, so icon 3 starts at x 75; the strips are dropped
			// afterwards, so slicing happens once per load.
			for (int i = 0; i < 7; i++) {
				iconImages[i] = Image.createImage(uiImage, i * 25, 0, 25, 26, 0);
				iconImagesAlt[i] = Image.createImage(uiImageAlt, i * 25, 0, 25, 26, 0);
			}

			uiImage = null;
			uiImageAlt = null;
		}
	}

	private static void paintGame(Graphics g) {
		paintWorld(g);

		DialogBox.drawText(g, "按#键进入商店", 3, 37, 20, 0xffffff, 0xff0000);
	}

	// 绘制游戏世界
	public static final void paintWorld(Graphics g) {
		fillScreen(g, 0);

		Analytics.update();
		paintScene(g);
		Analytics.paintPanels(g);
		Analytics.paintEffects(g);
	}

	/**
	 * Script frame for state 19: updates actors, steps the scene unconditionally, then refreshes
	 * the map.
	 */
	private void updateScriptFrame() {
		updateActorsInView();
		advanceScene();
		mapData.update(Camera.x, Camera.y, needsRedraw);
		needsRedraw = false;
	}

	private void paintScriptFrame(Graphics g) {
		paintWorld(g);
	}

	// ============================================================================
	// -------------------------------选择对话界面-------------------------------------
	// ============================================================================
	private static void prepareDialog() {
		// Copies the dialog's question, marks, options and colours, shows the whole question as
		// one page, and sizes the option window to 3 rows for three or more options, otherwise 2.
		dialogText = ResourceHub.choiceTexts[choiceIndex];
		choiceSigns = ResourceHub.choiceSigns[choiceIndex];
		dialogLines = ResourceHub.choiceOptions[choiceIndex];
		dialogColors = ResourceHub.choiceColors[choiceIndex];
		textStart = 0;
		textPos = dialogText.length();

		if (dialogLines.length >= 3) {
			setDialogCounts((byte) 3, (byte) dialogLines.length);
		} else {
			setDialogCounts((byte) 2, (byte) dialogLines.length);
		}

		// Question box: 220x80 at (10, 230), 10 pixels above the bottom edge.
		int dw = 220;
		int dh = 80;
		int dx = 10;
		int dy = 320 - dh - 10;
		Analytics.dialogPanel = Analytics.createPanel(dx, dy, dw, dh, 6,
				Analytics.panelStyle, 3);
		// dx, dy, dw, dh
		dialogRect = new int[] { 0, dx, dy, dw, dh };

		// Option box: 140 wide, as tall as three font lines plus 8 but at least 64, centred on y
		// 160.
		dw = 140;
		dh = Math.max(graphics.getFont().getHeight() * 3 + 8, 64);
		dx = 50;
		dy = 160 - dh / 2;
		Analytics.choicePanel = Analytics.createPanel(dx, dy, dw, dh, 6,
				Analytics.panelStyle, 3);
		// dx, dy, dw, dh
		inputRect = new int[] { 0, dx, dy, dw, dh };
		KeyInput.clear();
	}

	private static void resetDialog() {
		KeyInput.clear();
		Analytics.removePanel(Analytics.dialogPanel);
		Analytics.removePanel(Analytics.choicePanel);
	}

	private static void setDialogCounts(byte lines, byte maxLines) {
		dialogRows = lines;
		dialogRowsMax = maxLines;
		dialogCursor = 0;
		dialogScroll = 0;
	}

	/**
	 * Masks 1 and 2 move the option cursor with wrap-around and scroll the window to keep it in
	 * view. With 5 options and 3 rows, going down from 2 to 3 sets scroll 1, to 4 sets scroll 2,
	 * and down again wraps to option 0 with scroll 0; up from 0 goes to option 4 with scroll 2.
	 */
	private static void updateDialog() {
		updateActors();

		if (!Analytics.opened) {
			return;
		}

		if (KeyInput.isPressed(1)) {
			dialogCursor--;
			if (dialogCursor < dialogRowsMax - dialogRows) {
				if (dialogScroll > dialogCursor) {
					dialogScroll--;
				}
			}
			if (dialogCursor == -1) {
				dialogCursor = dialogLines.length - 1;
				dialogScroll = (byte) (dialogRowsMax - dialogRows);
			}
			KeyInput.clear();
		} else if (KeyInput.isPressed(2)) {
			dialogCursor++;
			if (dialogCursor >= dialogRows) {
				if (dialogCursor <= dialogRowsMax) {
					if ((dialogScroll + dialogRows) < dialogRowsMax) {
						dialogScroll++;
					}
				}
			}
			if (dialogCursor == dialogLines.length) {
				dialogCursor = 0;
				dialogScroll = 0;
			}
			KeyInput.clear();
		}

		// Mask 8 pages the question: from the last page it starts again at 0, otherwise the next
		// page starts where the last paint stopped.
		if (KeyInput.isPressed(8)) {
			if (textPos == dialogText.length()) {
				textStart = 0;
				textPos = dialogText.length();
			} else {
				dialogPrevPos = textStart;
				textStart = textPos;
				textPos = dialogText.length();
			}
			KeyInput.clear();
		}

		// Mask 16384 stores the chosen option for the script and returns to the script state.
		if (KeyInput.isPressed(16384)) {
			ResourceHub.choiceResults[choiceIndex] = dialogCursor;
			changeState(16);
			KeyInput.clear();
		}
	}

	private static void paintDialog(Graphics g) {
		paintWorld(g);

		if (Analytics.opened) {
			paintDialogText(g, dialogText, choiceSigns, 4, dialogRect, 0xffff);
			paintDialogLines(g, inputRect, 0xffff, 0xa80000);
		}
	}

	/**
	 * Draws only dialogRows options from dialogScroll, one line apart, with 126 in place of
	 * normalColor for the cursor row.
	 */
	private static void paintDialogLines(Graphics g, int rect[], int normalColor, int selectedColor) {
		int x = rect[1];
		int y = rect[2] + 3;
		int w = rect[3];
		int h = rect[4];
		int fontHeight = FontHub.lineHeight;

		for (int i = dialogScroll; i < dialogRows + dialogScroll; i++) {
			if (dialogCursor == i) {
				DialogBox.drawTextInBox(g, dialogLines[i], x, y
						+ fontHeight * (i - dialogScroll), w,
						FontHub.lineHeight, 126, selectedColor);
			} else {
				DialogBox.drawTextInBox(g, dialogLines[i], x, y
						+ fontHeight * (i - dialogScroll), w,
						FontHub.lineHeight, normalColor, selectedColor);
			}
		}
	}

	/**
	 * Draws text from textStart to textPos with marks given as triples {index, kind, arg}: kind 0
	 * breaks the line, 2 sets colour and font from style arg, and 3 restores style 0. A line also
	 * breaks when the next character would pass the right edge. At the maxLines-th break textPos
	 * is set to that character, which ends the loop and makes it the start of the next page. A
	 * shadowColor of 0 or more adds four one-pixel shadow copies.
	 */
	private static void paintDialogText(Graphics g, String text, short[] fontDesc, int maxLines, int rect[], int shadowColor) {
		int x = rect[1];
		int y = rect[2] + 3;
		int linesDrawn = 0;
		g.setColor(textColor);
		g.setFont(FontHub.plain);

		for (int i = textStart; i < textPos; i++) {
			boolean forceNewLine = false;
			int j = 0;
			int m = 0;
			while (m < (fontDesc.length / 3)) {
				if (i == fontDesc[j + 0]) {
					switch (fontDesc[j + 1]) {
						case 0: // 换行
							forceNewLine = true;
							break;
						case 1:
							break;
						case 2: // 设置字体
							g.setColor(colorForSign(fontDesc[j + 2]));
							g.setFont(fontForSign(fontDesc[j + 2]));
							break;
						case 3: // 恢复字体
							g.setColor(colorForSign(0));
							g.setFont(fontForSign(0));
							break;
						default:
							System.out.println("matchDialogSign():no match"
									+ " the dialog text sign = "
									+ fontDesc[m + 1]);
							break;
					}
					break;
				}

				j += 3;
				m++;
			}

			char str = text.charAt(i);
			if (forceNewLine
					|| (x + g.getFont().charWidth(str) > (rect[1] + rect[3]))) {

				linesDrawn++;
				x = rect[1];
				y += FontHub.lineHeight;
				if (linesDrawn >= maxLines) {
					textPos = i;
					continue;
				}
			}
			savedColor = g.getColor();
			if (shadowColor >= 0) {
				g.setColor(shadowColor);
				g.drawChar(str, x + 1, y, 20);
				g.drawChar(str, x - 1, y, 20);
				g.drawChar(str, x, y + 1, 20);
				g.drawChar(str, x, y - 1, 20);
			}
			g.setColor(savedColor);
			g.drawChar(str, x, y, 20);
			x += g.getFont().charWidth(str);
			// Reaching the last character marks the whole text as shown.
			if (i == text.length() - 1) {
				textPos = text.length();
			}
		}
	}

	/**
	 * Creates the portrait sprite once per talk, at (30, 242), or at (200, 242) when portraitMode
	 * is 1; index -1 or a negative portrait animation means no portrait.
	 */
	public static void showDialogBox(int index) {
		if (index == -1 || ResourceHub.portraitAnimation < 0) {
			return;
		}

		short animID = ResourceHub.portraitAnimation;
		int posX = 30;
		int posY = 242;
		if (portraitMode == 1) {
			posX = 200;
		}

		if (dialogBox == null) {
			dialogBox = new PositionedSprite(ResourceHub.animations[animID], posX, posY, index);
		}
	}

	// ============================================================================
	// -------------------------------文字对话界面-----------------------------------
	// ============================================================================
	private static void initTalk() {
		// Loads the talk line and marks by textIndex, shows the whole line as the first page in
		// white, and builds the box: kinds 0, 2 and 3 use 220x64 at (10, 242), kind 1 uses 200x53
		// at (20, 134), centred on y 160.
		hintSprite = QuestTable.spriteFor(speakerId);
		dialogString = QuestTable.texts[textIndex];
		dialogSigns = QuestTable.textSigns[textIndex];
		dialogLength = dialogSigns.length / 3;
		showDialogBox(portraitIndex);
		textStart = 0;
		textPos = dialogString.length();
		textColor = 0xffffff;

		switch (dialogKind) {
			case 0:
			case 2:
			case 3: {
				int dw = 220;
				int dh = 64;
				int dx = 10;
				int dy = 320 - dh - 10 - 4;
				Analytics.dialogPanel = Analytics.createPanel(dx, dy, dw, dh, 6,
						Analytics.panelStyle, 3);
				// dx, dy, dw, dh
				dialogRect = new int[] { 0, dx, dy, dw, dh };
				break;
			}
			case 1: {
				int dw = 200;
				int dh = 53;
				int dx = 20;
				int dy = 160 - dh / 2;
				Analytics.dialogPanel = Analytics.createPanel(dx, dy, dw, dh, 6,
						Analytics.panelStyle, 3);
				// dx, dy, dw, dh
				dialogRect = new int[] { 0, dx, dy, dw, dh };
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Drops the talk data and disposes the portrait sprite, so the next talk creates a new one.
	 */
	private static void clearTalk() {
		if (hintSprite != null) {
			hintSprite = null;
		}

		dialogString = null;
		dialogLength = 0;
		dialogSigns = null;
		choiceRects = null;
		dialogRect = null;
		dialogCache = null;

		if (dialogBox != null) {
			dialogBox.dispose();
			dialogBox = null;
		}
	}

	/**
	 * The next slot is read before update, so an actor that leaves the active list during its own
	 * update does not end the walk.
	 */
	public static void updateActors() {
		for (int i = firstActive; i >= 0; i = nextActive) {
			nextActive = actorNext[i];
			actors[i].update();
		}
	}

	/**
	 * Kind 2 pages by itself: on the 19th frame without a confirm press it ORs 0x4000, the same
	 * value as the 16384 mask tested below, into KeyInput.keyBits. Confirm on the last page closes
	 * the panel and returns to the script state; otherwise the next page starts at textPos in the
	 * colour the last page ended with.
	 */
	private static void updateTalk() {
		updateActors();
		if (!Analytics.opened) {
			return;
		}

		switch (dialogKind) {
			case 2: // 自动翻页
				if (KeyInput.isPressed(16384)) {
					dialogTimer = 0;
					break;
				}
				dialogTimer++;
				if (dialogTimer > 18) {
					dialogTimer = 0;
					KeyInput.keyBits |= 0x4000;
				}
				break;
			default:
				break;
		}

		if (KeyInput.isPressed(16384)) {
			if (textPos == dialogString.length()) {
				Analytics.closePanel(Analytics.dialogPanel);
				changeState(16);
			} else {
				textStart = textPos;
				textPos = dialogString.length();
				textColor = savedColor;
			}
			KeyInput.clear();
		}
	}

	/**
	 * Kinds 0 and 3 draw the portrait sprite when it exists (a non-zero portraitMode first calls
	 * setEffect(-1)) and two text lines; kind 1 draws only the text; kind 2 adds nothing to the
	 * world view.
	 */
	private static void paintTalk(Graphics g) {
		paintWorld(g);

		switch (dialogKind) {
			case 0:
			case 3:
				if (portraitMode == 0) { // 不画头像
					if (Analytics.opened) {
						if (dialogBox != null) {
							drawWidgetFrame(g, dialogBox);
						}
						paintTalkText(g, 2, -1, dialogRect, 0x808080);
					}
					break;
				}
				if (Analytics.opened) { // 画头像
					if (dialogBox != null) {
						dialogBox.setEffect(-1);
						drawWidgetFrame(g, dialogBox);
					}
					paintTalkText(g, 2, -1, dialogRect, 0x808080);
				}
				break;
			case 1:
				if (Analytics.opened) {
					paintTalkText(g, 2, -1, dialogRect, 0x808080);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Uses the same paging as paintDialogText over dialogString and dialogSigns, with a 4-pixel
	 * inset, and mark kind 1 sets the speaker sprite's frame to arg - 1. A selectedRow above 0 is
	 * filled red first. The colour in force at the end is kept in savedColor, so the next page
	 * continues in it.
	 */
	public static void paintTalkText(Graphics g, int maxLines,
			int selectedRow, int rect[], int shadowColor) {
		int x = rect[1] + 4;
		int y = rect[2] + 4;
		int linesDrawn = 0;

		if (selectedRow > 0) {
			g.setColor(0xff0000);
			g.fillRect(x, y + selectedRow * FontHub.lineHeight, rect[3],
					FontHub.lineHeight);
		}

		g.setColor(textColor);
		g.setFont(FontHub.plain);

		for (int i = textStart; i < textPos; i++) {
			boolean forceNewLine = false;
			int j = 0;
			int m = 0;
			while (m < dialogSigns.length / 3) {
				if (i == dialogSigns[j + 0]) {
					switch (dialogSigns[j + 1]) {
						case 0: // 换行
							forceNewLine = true;
							break;
						case 1:
							if (hintSprite != null) {
								hintSprite.showFrame(dialogSigns[j + 2] - 1);
							}
							break;
						case 2: // 设置字体
							g.setColor(colorForSign(dialogSigns[j + 2]));
							g.setFont(fontForSign(dialogSigns[j + 2]));
							break;
						case 3: // 恢复字体
							g.setColor(colorForSign(0));
							g.setFont(fontForSign(0));
							break;
						default:
							System.out.println("matchDialogSign():no match"
									+ " the dialog text sign = "
									+ dialogSigns[m + 1]);
							break;
					}
					break;
				}
				j += 3;
				m++;
			}

			char str = dialogString.charAt(i);
			if (forceNewLine
					|| (x + g.getFont().charWidth(str) > (rect[1] + rect[3]))) {
				linesDrawn++;
				x = rect[1] + 4;
				y += FontHub.lineHeight;
				if (linesDrawn >= maxLines) {
					textPos = i;
					continue;
				}
			}
			savedColor = g.getColor();
			if (shadowColor >= 0) {
				g.setColor(shadowColor);
				g.drawChar(str, x + 1, y, 20);
				g.drawChar(str, x - 1, y, 20);
				g.drawChar(str, x, y + 1, 20);
				g.drawChar(str, x, y - 1, 20);
			}
			g.setColor(savedColor);
			g.drawChar(str, x, y, 20);
			x += g.getFont().charWidth(str);
			if (i == dialogString.length() - 1) {
				textPos = dialogString.length();
			}
		}
		savedColor = g.getColor();
	}

	/**
	 * Font from column 1 of the style table: 1 bold, 2 large, anything else plain.
	 */
	public static Font fontForSign(int signID) {
		switch (ResourceHub.textStyles[signID][1]) {
			case 0:
				return FontHub.plain;
			case 1:
				return FontHub.bold;
			case 2:
				return FontHub.large;
			default:
				return FontHub.plain;
		}
	}

	/**
	 * Colour from column 0: 0 is white, any other value indexes FontHub.colors.
	 */
	public static int colorForSign(int signID) {
		short c = ResourceHub.textStyles[signID][0];
		switch (c) {
			case 0:
				return 0xffffff;
			default:
				return FontHub.colors[c];
		}
	}

	public static int heightForSign(int signID) {
		switch (signID) {
			case 0:
				return 20;
			default:
				return FontHub.heights[signID];
		}
	}

	/**
	 * Updates and paints the sprite and returns its isPressed(4), or false for null.
	 */
	public static boolean drawWidget(Graphics g, PositionedSprite sprite) {
		if (sprite == null) {
			return false;
		}

		sprite.update();
		sprite.paintClipped(g, null);

		if (sprite.isPressed(4)) {
			return true;
		}

		return false;
	}

	/**
	 * Binds the level images first, even for a null sprite, and paints before updating, the
	 * reverse of drawWidget.
	 */
	public static void drawWidgetFrame(Graphics g, PositionedSprite sprite) {
		Animation.bind(ResourceHub.animationImages);

		if (sprite == null) {
			return;
		}

		sprite.paint(g);
		sprite.update();
	}

	// ============================================================================
	// -------------------------------脚本场景-----------------------------------
	// ============================================================================
	private static void enterEndScene() {
	}

	private static void exitEndScene() {
		QuestTable.scriptActive = false;
		KeyInput.clear();
	}

	private static void updateEndScene() {
		QuestTable.run();
	}

	private static void paintEndScene(Graphics g) {
		paintWorld(g);
	}

	/**
	 * One frame: the state's update runs first, and its painter only if the update left the state
	 * unchanged, so a screen is never painted after it has been left; the new state's painter
	 * first runs in the next frame. The money-cap line is drawn last, over every state. graphics
	 * is stored for code that needs the font, such as prepareDialog.
	 */
	public void paint(Graphics g) {
		if (!running) {
			return;
		}

		GameCanvas.graphics = g;
		GameCanvas.directGraphics = DirectUtils.getDirectGraphics(g);
		Analytics.frameTime = Analytics.timestamp();
		g.setFont(FontHub.plain);

		switch (state) {
			case 0: // Logo
				tickLogo();
				if (state == 0) {
					paintLogo(g);
				}
				break;

			case 2: // 主菜单
				updateMainMenu();
				if (state == 2) {
					paintMainMenu(g);
				}
				break;

			case 3: // 加载
				updateLoading();
				if (state == 3) {
					paintLoading(g);
				}
				break;

			case 4: // 游戏
				updateGame();
				if (state == 4) {
					paintGame(g);
				}
				break;

			case 7: // 商店
				updateShop();
				if (state == 7) {
					paintShop(g);
				}
				break;

			case 8: // 退出确认
				updateQuitConfirm();
				if (state == 8) {
					paintQuitConfirm(g);
				}
				break;

			case 9: // 帮助
				updateTextScroll();
				if (state == 9) {
					paintTextList(g);
				}
				break;

			case 10: // 关于
				updateCredits();
				if (state == 10) {
					paintCredits(g);
				}
				break;

			case 15:
				updateTalk();
				if (state == 15) {
					paintTalk(g);
				}
				break;

			case 16:
				updateEndScene();
				if (state == 16) {
					paintEndScene(g);
				}
				break;

			case 17:
				updateCameraPan();
				if (state == 17) {
					paintCameraPan(g);
				}
				break;

			case 18:
				updateDialog();
				if (state == 18) {
					paintDialog(g);
				}
				break;

			case 19:
				updateScriptFrame();
				if (state == 19) {
					paintScriptFrame(g);
				}
				break;

			case 20:
				updateBuilding();
				if (state == 20) {
					paintBuilding(g);
				}
				break;

			case 21: // 音乐设置
				updateMusicConfirm();
				if (state == 21) {
					paintMusicConfirm(g);
				}
				break;

			case 22:
				updateMusicPrompt();
				if (state == 22) {
					paintMusicPrompt(g);
				}
				break;

			case 23: // 死亡
				updateDead();
				if (state == 23) {
					paintDeadMessage(g);
				}
				break;

			// The purchase screen has no separate update; keyPressed sends its keys to
			// GameBilling.
			case 24: // 购买
				GameBilling.paint(g, 240, 320);
				break;

			case 25:
				GameListScreen.tick();
				if (25 == state) {
					GameListScreen.paint(g);
				}
				break;

			case 72:
				updateDeadKey();
				if (state == 72) {
					paintDeadText(g);
				}
				break;

			default:
				break;
		}

		paintMessage(g);
	}

	/**
	 * Input is kept as a bit set: each key code is turned into a mask and ORed into
	 * KeyInput.keyBits, and keyReleased clears it again. On the purchase screen raw codes go to
	 * GameBilling instead.
	 */
	public void keyPressed(int code) {
		if (inputLocked) {
			return;
		}

		if (state == 24) { // 购买界面
			KeyInput.tick();
			GameBilling.onKeyPressed(code);
		} else {
			int key = KeyInput.keyToMask(code);
			lastKey = code;
			lastKeyCode = code;
			KeyInput.keyBits |= key;

			if (Debug.printKeys) {
				System.out.print("press -----> ");
			}

			KeyInput.update(KeyInput.keyBits);
		}
	}

	public void keyReleased(int code) {
		if (inputLocked) {
			return;
		}

		int key = KeyInput.keyToMask(code);
		lastKey = 0;
		KeyInput.keyBits &= ~key;
		if (Debug.printKeys) {
			System.out.print("release <----- ");
		}
		KeyInput.update(KeyInput.keyBits);
	}

	/**
	 * 游戏主循环，每帧 80 毫秒
	 */
	public void run() {
		// repaint plus serviceRepaints runs paint synchronously, then the thread yields until 80
		// ms after the frame began. When running turns false the loop ends and the MIDlet is
		// destroyed.
		while (running) {
			long frameEnd = System.currentTimeMillis() + 80L;
			lastFrameTime = System.currentTimeMillis();
			KeyInput.tick();
			this.repaint();
			this.serviceRepaints();
			while (frameEnd > System.currentTimeMillis()) {
				Thread.yield();
			}
		}

		if (!running) {
			quitGame();
		}
	}

	public static void quitGame() {
		CMIDlet.instance.destroyApp(true);
	}

	/**
	 * 用指定颜色填充整个屏幕
	 */
	public static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
	}

	// 分步加载关卡，由加载线程反复调用
	private static int loadStepTask() {
		// Called by the loading thread for loadStep 0 to 99; only steps 1, 15, 25, 59 and 80 do
		// work, and the others just count. Step 1 frees the old level but keeps the animations
		// listed for previousMap, 15 loads the map and its quests, 25 picks the map's animation
		// ids, which 59 then loads and binds, and 80 loads scenes and scripts. Memory used by each
		// stage is printed.
		if (loadStep == 1) {
			if (loadStep == 1) {
				releaseResources(false);
				if (previousMap != -1) {
					resourceIds = Animation.residentIdsForMap(previousMap);
					Animation.keepOnly(resourceIds, ResourceHub.animations, ResourceHub.animationImages);
				}
				System.gc();
			}
		} else if (loadStep == 15) {
			long freeMem = Runtime.getRuntime().freeMemory();
			MapLoader loader = MapLoader.getInstance();
			loader.loadLevel(mapIndex, "/bin/map.bin");
			mapData = new TileMap(loader);
			System.out.println("Map Mem  :"
					+ ((freeMem - Runtime.getRuntime().freeMemory()) / 1023L)
					+ "k");
			QuestTable.loadForMap(mapIndex);
		} else if (loadStep == 25) {
			mapIndexData = Animation.animIdsForMap(mapIndex);
		} else if (loadStep == 59) { // 加载动画
			long freeMem = Runtime.getRuntime().freeMemory();
			Animation.loadPack("/bin/animation.bin", mapIndexData,
					ResourceHub.animations, ResourceHub.animationImages);
			Animation.bind(ResourceHub.animationImages);
			System.out.println("Animation Mem  :"
					+ ((freeMem - Runtime.getRuntime().freeMemory()) / 1023L)
					+ "k");
		} else if (loadStep == 80) { // 加载场景，脚本
			long freeMem = Runtime.getRuntime().freeMemory();
			gameData.loadScenes(mapIndex);
			System.out.println("Scenes+Script Mem  :"
					+ ((freeMem - Runtime.getRuntime().freeMemory()) / 1023L)
					+ "k");
		}

		loadStep++;
		return loadStep;
	}

	// ================================================================
	// 方法：释放分配的内存
	// ================================================================
	public static void releaseResources(boolean releaseAll) {
		// Frees per-level data and resets the scene indexes to -1; with releaseAll the tile layer,
		// all animations, all animation images and the tile sheet are freed too.
		ResourceHub.actorData = null;
		ResourceHub.actorOffsets = null;
		actorSlot = null;
		actorMasks = null;

		if (mapData != null) {
			mapData.layer.release(releaseAll);
		}

		releaseAnimations(releaseAll);

		ResourceHub.sceneLengths = null;
		ResourceHub.sceneActorCounts = null;
		ResourceHub.sceneActors = null;
		ResourceHub.sceneData = null;

		activeScene = -1;
		sceneStep = -1;
		sceneActor = -1;

		QuestTable.scriptData = null;
		QuestTable.scriptTables = null;
		QuestTable.texts = null;

		if (CraftScreen.floatEffect != null) {
			CraftScreen.floatEffect.dispose();
			CraftScreen.floatEffect = null;
		}

		System.gc();
	}

	/**
	 * Without releaseAll nothing is freed here.
	 */
	public static void releaseAnimations(boolean releaseAll) {
		if (releaseAll) {
			for (int i = 0; i < ResourceHub.animationCount; i++) {
				if (ResourceHub.animations[i] != null) {
					ResourceHub.animations[i].release();
					ResourceHub.animations[i] = null;

					System.out.println("DEBUG >>\u3000realse animation[" + i + "].");
				}
			}

			for (int i = 0; i < ResourceHub.animationImages.length; i++) {
				if (ResourceHub.animationImages[i] != null) {
					ResourceHub.animationImages[i].release();
					ResourceHub.animationImages[i] = null;
				}
			}
			MapLoader.tileSheet = null;
		}
	}

	/**
	 * Word 0 of an actor's record in actorData is its sprite id; a negative actor gives -1.
	 */
	public static short spriteOf(int actor) {
		if (actor < 0) {
			return -1;
		}
		return ResourceHub.actorData[0 + ResourceHub.actorOffsets[actor]];
	}

	/**
	 * Sets pendingClass from the actor's sprite kind, for the next createActor with a negative id.
	 */
	public static void setSpriteFor(int actor) {
		pendingClass = ResourceHub.kinds[spriteOf(actor)];
	}

	/**
	 * 激活一个actor
	 */
	public static Sprite activateActor(int actorID, boolean extra) {
		// Takes the head of the free list, builds the object there and calls init. Only if init
		// succeeds is the slot recorded in actorSlot, unlinked from the free list and pushed to
		// the front of the active list; a failed init leaves the slot free and returns null.
		// Debug.check states the preconditions: a free slot exists and the actor is not active
		// yet.
		Debug.check(freeActor >= 0, "No available actor shells!");
		Debug.check(actorID < 0 || actorSlot[actorID] < 0, "actor #" + actorID + " has been already activated.");

		short slot = (short) freeActor;
		createActor(actorID, slot, extra);

		if (slot < 0) {
			return null;
		}

		if (actors[slot].init(slot, actorID, extra)) {
			if (actorID >= 0) {
				actorSlot[actorID] = slot;
			}

			// pop from the freeActor list.
			freeActor = actorNext[slot];
			if (freeActor >= 0) {
				actorPrev[freeActor] = -1;
			}

			// insert into the active list.
			actorNext[slot] = firstActive;
			if (firstActive >= 0) {
				actorPrev[firstActive] = slot;
			}

			firstActive = slot;
			Debug.countActivation();

			return actors[slot];
		}

		return null;
	}

	// 按 ClassID 为槽位创建对应类型的 actor
	public static final void createActor(int actorID, int slot, boolean extra) {
		// Picks the Sprite subclass from the class id: the kind of the actor's sprite for a level
		// actor, the one-shot pendingClass for a negative id. Nothing is built when a negative id
		// comes without extra, or when the actor's flag word has bit 2 set and extra is false; the
		// slot then keeps its previous object. The default branch keeps the hero object if the
		// slot already holds it.
		if (actorID < 0 && !extra) {
			return;
		}

		int cid;
		if (actorID >= 0) {
			if ((ResourceHub.actorData[2 + ResourceHub.actorOffsets[actorID]] & 2) != 0 && !extra) {
				return;
			}

			short spriteID = ResourceHub.actorData[0 + ResourceHub.actorOffsets[actorID]];
			cid = ResourceHub.kinds[spriteID];
		} else {
			cid = pendingClass;
		}

		if (cid < 0) {
			Debug.log("ClassID 不存在 ");
			return;
		}

		switch (cid) {
			case 2:
				actors[slot] = new Npc();
				break;

			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				actors[slot] = new Guard();
				break;

			case 3:
			case 4:
			case 5:
			case 18:
			case 19:
			case 23:
			case 36:
			case 39:
			case 40:
			case 48:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
				actors[slot] = new Patroller();
				break;

			default:
				if (actors[slot] != player) {
					actors[slot] = new Sprite();
				}
				break;
		}

		actors[slot].poolIndex = -1;

		if (pendingClass >= 0) {
			pendingClass = -1;
		}
	}

	/**
	 * 注销一个actor
	 */
	public static Sprite deactivateActor(int actorSlot2) {
		// Reverse of activateActor: if deactivate() agrees, clears the actorSlot entry, unlinks
		// the slot from the active list (moving firstActive when it was the head) and pushes it
		// onto the free list.
		int m_involvedActor = actors[actorSlot2].actorId;
		Debug.check(m_involvedActor < 0 || actorSlot[m_involvedActor] >= 0,
				"actor " + m_involvedActor + " has not been activated yet.");

		if (actors[actorSlot2].deactivate()) {
			if (m_involvedActor >= 0) {
				actorSlot[m_involvedActor] = -1;
			}
			// remove from the active list.
			if (actorPrev[actorSlot2] >= 0) {
				actorNext[actorPrev[actorSlot2]] = actorNext[actorSlot2];
			} else {
				firstActive = actorNext[actorSlot2];
			}
			if (actorNext[actorSlot2] >= 0) {
				actorPrev[actorNext[actorSlot2]] = actorPrev[actorSlot2];
			}

			// insert into the freeActor list.
			actorPrev[actorSlot2] = -1;
			actorNext[actorSlot2] = freeActor;
			if (freeActor >= 0) {
				actorPrev[freeActor] = actorSlot2;
			}
			freeActor = actorSlot2;

			Debug.activeActors--;

			if (Debug.enabled) {
				Debug.log(" -- _active_actors_count " + Debug.activeActors);
			}

			return actors[actorSlot2];
		}
		return null;
	}

	/**
	 * Returns the actor's object, first activating it with extra set when it is not in the pool;
	 * startScene reaches scene actors outside the view this way.
	 */
	public static Sprite getActor(int actor) {
		if (actorSlot[actor] < 0) {
			activateActor(actor, true).activate();
		}

		return actors[actorSlot[actor]];
	}

	/**
	 * Map first, then sorted actors, then the HUD on top.
	 */
	public static void paintScene(Graphics g) {
		mapData.paint(g, Camera.x, Camera.y);
		paintActors(g);
		paintHud(g);
	}

	// 按 zOrder 排序后绘制可见的 actor
	public static void paintActors(Graphics g) {
		// Builds a list through sortNext in ascending zOrder by insertion, for actors with zOrder
		// of 0 or more that pass testFlag(0x80000008), and paints it in that order, so higher
		// zOrder draws over lower. A new actor goes before others of equal zOrder: active order
		// A(5), B(2), C(5) paints B, C, A.
		int firstPainting = -1;

		for (int i = firstActive; i >= 0; i = actorNext[i]) {
			int zOrder = actors[i].zOrder;
			if (zOrder >= 0 && actors[i].testFlag(0x80000008)) {
				int j = firstPainting;
				int pre = -1;
				for (; j >= 0 && actors[j].zOrder < zOrder; j = sortNext[j]) {
					pre = j;
				}
				if (pre < 0) {
					firstPainting = i;
				} else {
					sortNext[pre] = i;
				}
				sortNext[i] = j;
			}
		}

		nextActive = firstPainting;
		while (nextActive >= 0) {
			actors[nextActive].paint(g);
			nextActive = sortNext[nextActive];
		}
	}

	/**
	 * Per-frame world step: activates and updates actors, then either advances the running scene
	 * or sets Camera.follow (false during the camera pan, state 17), then refreshes the map.
	 */
	public static void updateSceneStep() {
		updateActorsInView();

		if (activeScene >= 0) { // 活跃的场景
			advanceScene();
		} else if (state == 17) {
			Camera.follow(false);
		} else {
			Camera.follow(true);
		}

		mapData.update(Camera.x, Camera.y, needsRedraw);
		needsRedraw = false;
	}

	/**
	 * Fills every slot with a new Sprite, keeps a single Hero across loads and places it in slot
	 * 0.
	 */
	private static void resetActorPool() {
		for (int i = 0; i < actors.length; i++) {
			actors[i] = new Sprite();
			if (actors[i].attachment != null) {
				actors[i].attachment.dispose();
				actors[i].attachment = null;
			}
		}

		// 主角
		if (player == null) {
			player = new Hero();
		}

		player.attachment = null;
		actors[0] = player;
	}

	/**
	 * 链接池
	 */
	private static void linkActorPool() {
		// Links all 80 slots into one free list 0 to 79, with an empty active list.
		if (Debug.enabled) {
			Debug.activeActors = 0;
		}

		for (int i = 0; i < 80; i++) {
			actorNext[i] = i + 1;
			actorPrev[i] = i - 1;
			actors[i].poolIndex = -1;
		}
		actorPrev[0] = -1;
		actorNext[79] = -1;
		firstActive = -1;
		freeActor = 0;
	}

	// 根据镜头范围激活/注销 actor，并更新所有活跃 actor
	private static void updateActorsInView() {
		// First pass over all level actors: one should be active if its flag word has bit 4, or if
		// its cell mask meets the view's mask and its rectangle overlaps the view; missing ones
		// are activated and ones outside are deactivated. An inactive actor whose flags hold both
		// 0x40 and 0x02 gets bit 2 cleared in its stored flags. The second pass updates each
		// active actor as a scene member, a scripted move, a scripted wait or by normal AI.
		long viewMask = cellMask(Camera.viewRect);
		for (int i = ResourceHub.actorCount - 1; i >= 0; i--) {
			short flags = ResourceHub.actorData[2 + ResourceHub.actorOffsets[i]];
			boolean alwaysActive = (flags & 4) == 4;
			boolean inMask = (actorMasks[i] & viewMask) != 0L;
			boolean inView = DialogBox.rectsOverlap(Camera.viewRect, actorShape(i, Sprite.shapeBuffer));
			boolean active = alwaysActive || (inMask && inView);
			short slot = actorSlot[i];
			if (active) {
				Sprite actor;
				if (slot < 0 && (actor = activateActor(i, false)) != null) {
					try {
						actor.activate();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				Sprite actor;
				if (slot >= 0 && (actor = deactivateActor(slot)) != null) {
					actor.onDeactivated();
				}
				if ((flags & 0x42) == 66) {
					Sprite.setProperty(i, (short) 2, flags & ~2);
				}
			}
		}

		boolean inScene = sceneStep >= 0 && activeScene >= 0;
		for (int i = firstActive; i >= 0; i = nextActive) {
			nextActive = actorNext[i];
			Sprite actor = actors[i];
			if (inScene && actor.sceneOrder >= 0) {
				actor.update();
				actor.updateScene();
			} else if (QuestTable.moveCount > 0 && actor.moving && state != 19) {
				actor.update();
				actor.updateMove();
				if (!QuestTable.movesPending() && QuestTable.current != null && QuestTable.current.finished) {
					changeState(16);
					return;
				}
			} else if (QuestTable.waitCount > 0 && actor.waiting && state != 19) {
				actor.updateWait();
				if (!QuestTable.waitsPending() && QuestTable.current != null && QuestTable.current.finished) {
					changeState(16);
					return;
				}
			} else {
				actor.update();
				// During the camera pan only non-hero actors run AI; otherwise the pass stops at
				// the hero while a wait or move is pending, and ends early if an update switched
				// to state 16.
				if (state == 17) {
					if (actor != player) {
						actor.updateAi();
						actor.updateState();
					}
				} else {
					if ((QuestTable.waitCount > 0 || QuestTable.moveCount > 0) && actor == player) {
						return;
					}
					actor.updateAi();
					actor.updateState();
					if (state == 16) {
						return;
					}
					// The camera keeps following its explicit target when one is set, otherwise
					// the hero.
					if (Camera.target != null) {
						Camera.target.followCamera();
					} else if (player == actor) {
						player.followCamera();
					}
				}
			}
		}
	}

	// 计算矩形覆盖的地图格子位掩码
	public static long cellMask(short[] r) {
		// Cells are 256 map units and each cell gets bit row * columns + column; the rectangle is
		// clamped to the map first. Example: a 768x512 layer gives mapW 2, mapH 1 and 3 columns,
		// and rectangle {300, 100, 600, 400} covers columns 1 and 2 of rows 0 and 1, setting bits
		// 1, 2, 4 and 5 for a mask of 54.
		long mask = 0L;
		int mapW = mapData.layer.width - 1 >> 8;
		int mapH = mapData.layer.height - 1 >> 8;
		int r_r = r[2] >> 8;
		if (r_r > mapW) {
			r_r = mapW;
		}
		int r_b = r[3] >> 8;
		if (r_b > mapH) {
			r_b = mapH;
		}
		int r_t = r[1] >> 8;
		if (r_t < 0) {
			r_t = 0;
		}
		int r_l = r[0] >> 8;
		if (r_l < 0) {
			r_l = 0;
		}
		int columns = mapW + 1;
		long rowBit = 1L << r_t * columns;
		for (; r_t <= r_b; r_t++) {
			for (int i = r_l; i <= r_r; i++) {
				mask |= rowBit << i;
			}
			rowBit <<= columns;
		}
		return mask;
	}

	/**
	 * Copies the four-word rectangle {left, top, right, bottom} stored from word 10 of the actor's
	 * record into r and returns r; callers pass the shared Sprite.shapeBuffer, so the next call
	 * overwrites it.
	 */
	public static short[] actorShape(int actorID, short[] r) {
		System.arraycopy(ResourceHub.actorData, ResourceHub.actorOffsets[actorID] + 10, r, 0, 4);
		return r;
	}

	// *************************************************************************
	// * 方法：寻找 lookForID 所在的脚本编号，找不到返回 -1
	// *************************************************************************
	public static int findSceneOf(int lookForID) {
		// Returns the first scene whose actor list contains the id.
		for (int i = 0; i < ResourceHub.sceneCount; i++) {
			for (int j = 0; j < ResourceHub.sceneActorCounts[i]; j++) {
				if (ResourceHub.sceneActors[i][j] == lookForID) {
					return i;
				}
			}
		}
		return -1;
	}

	// *************************************************************************
	// * 方法：进入“脚本活动”
	// *************************************************************************
	public static void startScene() {
		// Clears sceneOrder on all active actors, then gives each scene actor its position in the
		// scene list, activating it if needed, resets its cameraMode and runs its first scene
		// update. Stat 16399 of activeActor with value 0 or 1 sets Analytics mode 0.
		for (int i = firstActive; i >= 0; i = actorNext[i]) {
			actors[i].sceneOrder = -1;
		}

		sceneStep = 0;
		sceneTimer = 0;
		for (int i = 0; i < ResourceHub.sceneActorCounts[activeScene]; i++) {
			Sprite actor = getActor(ResourceHub.sceneActors[activeScene][i]);
			actor.sceneOrder = i;
			actor.cameraMode = 0;
			actor.updateScene();
		}
		if (activeActor.lookupStat(16399) == 0
				|| activeActor.lookupStat(16399) == 1) {
			Analytics.setMode(0);
		}
	}

	/**
	 * Resets the scene indexes, sets the starting actor idle if it is still in the pool and sets
	 * Analytics mode 3. If the hero took part, it resets its scene state and action, keeps only
	 * the flag bits in 0x300000ff and fires event 0x40400000.
	 */
	public static void endScene() {
		activeScene = -1;
		sceneStep = -1;
		sceneTimer = -1;
		short activeActorSlot = actorSlot[sceneActor];

		if (activeActorSlot >= 0) {
			actors[activeActorSlot].setIdle(false);
		}
		sceneActor = -1;
		activeActor = null;
		Analytics.setMode(3);
		if (player.sceneOrder >= 0) {
			player.resetScene();
			player.switchAction(0, -1, true);
			player.flags &= 0x300000ff;
			player.triggerEvent(0x40400000);
		}
	}

	/**
	 * Steps the scene until it ends, all within one call.
	 */
	public static void runScene() {
		while (activeScene >= 0 && sceneStep >= 0) {
			updateSceneStep();
		}
	}

	/**
	 * Fast-forward happens only when activeActor's stat 16399 is 0, the scene was running when the
	 * frame began and mask 4096 is pressed.
	 */
	public static void checkScene(boolean started) {
		if (activeActor != null
				&& activeActor.lookupStat(16399) == 0
				&& started
				&& KeyInput.isPressed(4096)) {
			runScene();
		}
	}

	/**
	 * Normal speed takes one step per call with sceneTimer += 3; slow motion adds 1 and steps
	 * every third call, so either way sceneTimer grows by three per step. At sceneLengths the
	 * scene ends and state 19 returns to its opener. With stat 16399 at 1 or 2 Camera.follow(true)
	 * is set (1 also recentres on the hero); other values aim at the actor, with follow true only
	 * when its cameraMode is 0.
	 */
	public static void advanceScene() {
		if (sceneStep < 0) {
			startScene();
		} else {
			if (Analytics.slowMotion) {
				sceneTimer++;
				if (sceneTimer % 3 == 0) {
					sceneStep++;
				}
			} else {
				sceneTimer += 3;
				sceneStep++;
			}
			if (sceneStep >= ResourceHub.sceneLengths[activeScene]) { // 结束
				endScene();
				if (state == 19) {
					changeState(prevState);
				}
			} else {
				if (activeActor.lookupStat(16399) == 2
						|| activeActor.lookupStat(16399) == 1) {
					Camera.follow(true);
					if (activeActor.lookupStat(16399) == 1) {
						player.followCamera();
					}
				} else {
					Camera.targetX = activeActor.px >> 8;
					Camera.targetY = activeActor.py >> 8;
					if (activeActor.cameraMode == 0) {
						Camera.follow(true);
					} else {
						Camera.follow(false);
					}
				}
			}
		}
	}

	// //////////////////////////////////////////////////////////////////
	// 方法：保存当前地图的 actor 状态并切换到另一张地图
	// //////////////////////////////////////////////////////////////////
	public static void changeMap(int nextMap, int x, int y,
			int direction, boolean runScript) {
		// Keeps the entry point and saves every saveable actor on the current map before loading
		// nextMap with stateFlag 2.
		GameCanvas.sceneArgA = x;
		GameCanvas.sceneArgB = y;
		GameCanvas.sceneArgC = direction;
		GameCanvas.sceneFlag = runScript;
		saveActors();
		saveActorData(mapIndex);

		stateFlag = 2;

		enterMap(nextMap);
	}

	private static void enterMap(int nextMapIdx) {
		previousMap = mapIndex;
		mapIndex = nextMapIdx;
		changeState(3);
	}

	/**
	 * Writes flags (2), pixel position (8, 9), direction (7) and action (3) of each active actor
	 * passing testFlag(0x80000014) back into its level properties; restoreSaved uses the same ids.
	 */
	private static final void saveActors() {
		for (int i = firstActive; i >= 0; i = actorNext[i]) {
			Sprite actor = actors[i];
			if (actor != null && actor.testFlag(0x80000014)) {
				Sprite.setProperty(actor.actorId, (short) 2, actor.flags);
				Sprite.setProperty(actor.actorId, (short) 8, actor.px >> 8);
				Sprite.setProperty(actor.actorId, (short) 9, actor.py >> 8);
				Sprite.setProperty(actor.actorId, (short) 7, actor.direction);
				Sprite.setProperty(actor.actorId, (short) 3, actor.action);
			}
		}
	}

	/**
	 * Packs each such actor's saveTable into one short array: first the values of the property ids
	 * in row 0 through lookupStat, then the stats indexed by row 1. restoreSaved reads them back
	 * in the same order, so the two must stay aligned. A table that does not have two rows is
	 * reported and skipped.
	 */
	private static final void saveActorData(int idKey) {
		byte[][] sTable;
		Sprite actor;
		for (int i = firstActive; i >= 0; i = actorNext[i]) {
			actor = actors[i];
			if (actor == null || !actor.testFlag(0x80000014)) {
				continue;
			}

			sTable = actor.saveTable();

			if (sTable != null) {
				if (sTable.length != 2) {
					System.out.println("ERROR: " + actor + ", 获得保存信息出错！约定返回为2维数组");
					continue;
				}

				int m1 = sTable[0] == null ? 0 : sTable[0].length;
				int m2 = sTable[1] == null ? 0 : sTable[1].length;
				short data[] = new short[m1 + m2];
				int p = 0;
				if (sTable[0] != null) {
					for (int j = 0; j < m1; j++) {
						data[p++] = actor.lookupStat(sTable[0][j]);
					}
				}
				if (sTable[1] != null) {
					for (int j = 0; j < m2; j++) {
						data[p++] = actor.stats[sTable[1][j]];
					}
				}
				putSaved(0, idKey, actor.actorId, data);
			}
		}
	}

	// 保存键：2 位类型、6 位地图、24 位编号
	public static final int packKey(int mode, int mapKey, int id) {
		// Example: mode 0, map 3, id 17 gives 3 << 24 | 17 = 50331665, stored under the key
		// "50331665". Map keys above 63 and ids above 0xffffff are cut down by the masks.
		return (mode & 3) << 30 | (mapKey & 0x3f) << 24 | id & 0xffffff;
	}

	public static final void putSaved(int mode, int mapKey, int id,
			short[] data) {
		savedData.put(String.valueOf(packKey(mode, mapKey, id)), data);
	}

	/**
	 * Applies saved entries whose map field equals mapID. Mode 0 entries go to actors now in the
	 * pool and are skipped otherwise; property ids 2, 3, 7, 8 and 9 also update the live object,
	 * and stats are skipped when testFlag(0x80000080) holds. Mode 1 entries set a tile, with id
	 * split into two 12-bit fields and data[0], data[1] as the other arguments.
	 */
	private static final void restoreSaved(int mapID) {
		Enumeration keys = savedData.keys();
		while (keys.hasMoreElements()) {
			String keyName = (String) keys.nextElement();
			int key = Integer.parseInt(keyName);
			if (mapID != (key >> 24 & 0x3f)) {
				continue;
			}
			int mode = key >> 30 & 3;
			int id = key & 0xffffff;
			short data[] = (short[]) savedData.get(keyName);
			switch (mode) {
				case 0: { // actor 数据
					if (actorSlot[id] < 0) {
						continue;
					}

					Sprite actor = actors[actorSlot[id]];
					if (actor != null && actor.testFlag(0x80000014)) {
						byte[][] sTable = actor.saveTable();
						if (sTable != null) {
							int p = 0;
							if (sTable[0] != null) {
								int m1 = sTable[0].length;
								for (int j = 0; j < m1; j++) {
									short v = data[p++];
									Sprite.setProperty(actor.actorId, sTable[0][j], v);
									if (sTable[0][j] == 2) {
										actor.flags = v;
									} else if (sTable[0][j] == 8) {
										actor.px = v << 8;
									} else if (sTable[0][j] == 9) {
										actor.py = v << 8;
									} else if (sTable[0][j] == 7) {
										actor.direction = v;
										actor.setDirection(actor.direction);
									} else if (sTable[0][j] == 3) {
										actor.action = v;
										actor.setAnimation(actor.action);
									}
								}
							}
							if (actor.testFlag(0x80000080) || sTable[1] == null) {
								continue;
							}
							int m2 = sTable[1].length;
							for (int j = 0; j < m2; j++) {
								actor.stats[sTable[1][j]] = data[p++];
							}
						}
					}
					break;
				}
				case 1: // 地图数据
					mapData.layer.setTile(data[0], id >> 12 & 0xfff, id & 0xfff, data[1]);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Loads each HUD, border and digit image only when it is still missing, so repeated loads keep
	 * the images already made. The border is copied with MIDP transforms 6, 5 and 7 (TRANS_ROT270,
	 * TRANS_ROT90, TRANS_MIRROR_ROT90).
	 */
	public static void loadImages() {
		if (hudImages == null) {
			hudImages = new Image[6];
		}

		if (hudImages[0] == null) {
			hudImages[0] = DialogBox.loadImage("face");
		}

		if (hudImages[1] == null) {
			hudImages[1] = DialogBox.loadImage("money");
		}

		if (hudImages[2] == null) {
			hudImages[2] = DialogBox.loadImage("hp");
		}

		if (hudImages[3] == null) {
			hudImages[3] = DialogBox.loadImage("level");
		}

		if (hudImages[4] == null) {
			hudImages[4] = DialogBox.loadImage("shop");
		}

		if (hudImages[5] == null) {
			hudImages[5] = DialogBox.loadImage("menu");
		}

		if (borderImages == null) {
			borderImages = new Image[4];
		}

		if (borderImages[0] == null) {
			borderImages[0] = DialogBox.loadImage("border");

			int w = borderImages[0].getWidth();
			int h = borderImages[0].getHeight();
			borderImages[1] = Image.createImage(borderImages[0], 0, 0, w, h, 6);
			borderImages[2] = Image.createImage(borderImages[0], 0, 0, w, h, 5);
			borderImages[3] = Image.createImage(borderImages[0], 0, 0, w, h, 7);
		}

		if (numImages == null) {
			numImages = new Image[2];
		}

		if (numImages[0] == null) {
			numImages[0] = DialogBox.loadImage("num1");
		}

		if (numImages[1] == null) {
			numImages[1] = DialogBox.loadImage("num2");
		}
	}

	/**
	 * Three bars at x 34 scale stat ratios to fixed widths: stats[0]/stats[1] over 66,
	 * stats[2]/stats[3] over 59, stats[35]/stats[15] over 52 and capped at 52; 30 of 120 gives 16
	 * px. The number from stats[19] is drawn from the digit strip in a box as wide as its digits:
	 * three digits 7 wide give px 10 and width 20.
	 */
	public static void paintHud(Graphics g) {
		Sprite hero = player;
		int x = 34;
		int h = 2;

		// 头像
		if (hudImages[0] != null) {
			int faceH = hudImages[0].getHeight();
			int n1 = 4;
			int n2 = 10;
			int n3 = 16;
			int w = 66;
			int w1 = 59;
			int w2 = 52;

			g.drawImage(hudImages[0], 0, 0, 20);
			g.drawImage(hudImages[3], 0, faceH, 20);

			g.setColor(0xff0c);
			g.fillRect(x, n1, w * hero.stats[0] / hero.stats[1], h);
			g.setColor(0xff81e6);
			g.fillRect(x, n2, w1 * hero.stats[2] / hero.stats[3], h);

			g.setColor(0xfff600);
			g.fillRect(x, n3, Math.min(w2, w2 * hero.stats[35] / hero.stats[15]), h);

			int uw = numImages[0].getWidth() / 10;
			int uh = numImages[0].getHeight();

			int px = String.valueOf(hero.stats[19]).length() * uw >> 1;
			DialogBox.drawNumber(g, numImages[0], String.valueOf(hero.stats[19]),
					new int[] { 0, 26, 20, px << 1, uh });
		}

		// 商店
		if (hudImages[4] != null) {
			int w = hudImages[4].getWidth();
			int sh = hudImages[4].getHeight();
			g.drawImage(hudImages[4], 240 - w, 320 - sh, 20);
		}

		// 菜单
		if (hudImages[5] != null) {
			int mh = hudImages[5].getHeight();
			g.drawImage(hudImages[5], 0, 320 - mh, 20);
		}
	}

	/**
	 * Zeroes all quest variables and switches and forgets all saved actor and tile data, for a new
	 * game.
	 */
	public static void clearSaveData() {
		for (int i = 0; i < QuestTable.vars.length; i++) {
			QuestTable.vars[i] = 0;
		}

		for (int i = 0; i < QuestTable.switches.length; i++) {
			QuestTable.switches[i] = 0;
		}

		savedData.clear();
	}

	private static void freeBgImage() {
		bgImage = null;
		System.gc();
	}

	private static void updateBuilding() {
		CraftScreen.refreshPage();
	}

	private static void paintBuilding(Graphics g) {
		CraftScreen.paint(g);
	}

	private static void enterBuilding() {
	}

	/**
	 * Restarts the current track on return unless the shop menu is open.
	 */
	public void showNotify() {
		if (state != 7) {
			ShopMenu.play(ShopMenu.currentTrack(), -1);
		}
	}

	/**
	 * When hidden during play the game moves to the shop menu, whose enterShop also stops
	 * playback.
	 */
	public void hideNotify() {
		if (ShopMenu.enabled) {
			ShopMenu.stop();
		}
		if (state == 4) {
			changeState(7);
		}
	}

	/**
	 * Routes touches by state: the purchase screen's bottom corners send codes 6 and 7, the craft
	 * screen and the play states 4, 15, 16 and 18 use their own handlers, and all other screens go
	 * through handlePointer.
	 */
	public void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;

		if (state == 24) {
			if (x > 0 && x < 40 && y > 290 && y < 320) {
				GameBilling.onKeyPressed(6);
			}

			if (x > 200 && x < 240 && y > 290 && y < 320) {
				GameBilling.onKeyPressed(7);
			}
		} else if (state == 20) {
			CraftScreen.handleTouch(x, y);
		} else if (state != 4 && state != 16 && state != 15 && state != 18) {
			handlePointer(x, y);
		} else {
			player.handleTouch(x, y);
		}
	}

	/**
	 * Every release clears the key state, so presses made from touches do not stay held.
	 */
	public void pointerReleased(int x, int y) {
		pointerX = x;
		pointerY = y;
		KeyInput.clear();
	}

	/**
	 * (x,y) 是否落在 actor_hit_area 内
	 */
	public static boolean hitTestActor(int x, int y, short[] actor_hit_area) {
		// Builds a four-value array from the area on each call and tests the point with
		// DialogBox.pointInRect.
		return DialogBox.pointInRect(x, y, new short[] { actor_hit_area[0], actor_hit_area[1],
				actor_hit_area[2], actor_hit_area[3] });
	}

	// 触屏操作转换为按键
	public static void handlePointer(int x, int y) {
		// Turns taps into keyPressed codes. In the shop each 22-pixel row from y 105, with x 81 to
		// 159, selects its item on the first tap and sends code 6 when tapped while selected; tap
		// (120, 130) picks item 1. Text and prompt screens map hitAreas 0 and 1 to codes 6 and 7.
		// While a delete or shop notice is open only hitAreas 9 and 10 count, and a no-save notice
		// takes any tap as code 5.
		if (errorShown) {
			current.keyPressed(5);
			return;
		}

		if (!confirmDelete && !shopBuyDone && !shopConfirm) {
			int leftSoftKey = 6;
			if (state == 7) { // 商店菜单
				if (x > 80 && x < 160 && y > 105 && y < 127) {
					if (menuIndex != 0) {
						menuIndex = 0;
					} else {
						current.keyPressed(leftSoftKey);
					}
				} else if (x > 80 && x < 160 && y > 127 && y < 149) {
					if (menuIndex != 1) {
						menuIndex = 1;
					} else {
						current.keyPressed(leftSoftKey);
					}
				} else if (x > 80 && x < 160 && y > 149 && y < 171) {
					if (menuIndex != 2) {
						menuIndex = 2;
					} else {
						current.keyPressed(leftSoftKey);
					}
				} else if (x > 80 && x < 160 && y > 171 && y < 193) {
					if (menuIndex != 3) {
						menuIndex = 3;
					} else {
						current.keyPressed(leftSoftKey);
					}
				} else if (x > 80 && x < 160 && y > 193 && y < 215) {
					if (menuIndex != 4) {
						menuIndex = 4;
					} else {
						current.keyPressed(leftSoftKey);
					}
				}
			}

			if (state == 22 || state == 10 || state == 9 || state == 21 || state == 8) {
				if (hitTestActor(x, y, hitAreas[0])) {
					current.keyPressed(6);
				} else if (hitTestActor(x, y, hitAreas[1])) {
					current.keyPressed(7);
				}
			}

			if (state == 2) { // 主菜单
				if (hitTestActor(x, y, hitAreas[2])) {
					current.keyPressed(1);
				} else if (hitTestActor(x, y, hitAreas[3])) {
					current.keyPressed(5);
				} else if (hitTestActor(x, y, hitAreas[4])) {
					current.keyPressed(2);
				}
			}

			if (state == 21) { // 音乐设置
				if (hitTestActor(x, y, hitAreas[5])) {
					if (menuIndex == hitAreas[5][4]) {
						current.keyPressed(5);
					} else {
						menuIndex = hitAreas[5][4];
					}
				} else if (hitTestActor(x, y, hitAreas[6])) {
					if (menuIndex == hitAreas[6][4]) {
						current.keyPressed(5);
					} else {
						menuIndex = hitAreas[6][4];
					}
				}
			}

			if (state == 9) { // 帮助翻页
				if (hitTestActor(x, y, hitAreas[7])) {
					current.keyPressed(3);
				} else if (hitTestActor(x, y, hitAreas[8])) {
					current.keyPressed(4);
				}
			}
			return;
		}

		if (hitTestActor(x, y, hitAreas[9])) {
			current.keyPressed(6);
		} else if (hitTestActor(x, y, hitAreas[10])) {
			current.keyPressed(7);
		}
	}

	public static void setMessageTimer(int value) {
		messageTimer = value;
	}

	/**
	 * Slides the line left by 2 pixels per frame from x = 2 * messageTimer towards 0, anchored
	 * bottom-left at y 318.
	 */
	public static void paintMessage(Graphics g) {
		if (messageTimer > 0) {
			g.setColor(0xff0000);
			g.drawString("您已达金钱上限3万！无法再获得金钱！", messageTimer * 2,
					318, Graphics.BOTTOM | Graphics.LEFT);
			messageTimer--;
		}
	}

	/**
	 * Dead screen 72: confirm opens purchase item 1, back releases everything and goes to the main
	 * menu.
	 */
	public static void updateDeadKey() {
		if (KeyInput.isPressed(20480)) {
			GameBilling.onItemSelected((byte) 1, false);
		} else if (KeyInput.isPressed(8192)) {
			releaseResources(true);
			changeState(2);
		}
	}

	public static void paintDeadText(Graphics g) {
		fillScreen(g, 0);
		DialogBox.drawMessage(g, "您已经死亡。", null, null, 0xffcc77, 0);
	}

	/**
	 * 获取加载进度
	 */
	public static int getLoadProgress() {
		// Reports the loader thread's step count; both the thread loop and updateLoading treat 100
		// as done.
		return loadStep;
	}

	public static int stepLoad() {
		return loadStepTask();
	}
}
