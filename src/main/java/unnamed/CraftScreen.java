/*
 * Runs the in-game menu as a stack of pages: the main menu, status, equipment, bag and sell,
 * forging, skills, quests, settings and a shop, with one init, update and paint routine per page.
 * Every piece of state is static. A page is entered through enterPage, which pushes the page id
 * onto pageStack, or pops back to it if it is already there, and then runs that page's init
 * method. After that, refreshPage runs the page's update method once per tick, and paint draws the
 * page on top of the dimmed game scene. Bag and shop contents are flattened into String rows with
 * a fixed column layout, and most pages read those rows. Touch input from handleTouch is turned
 * into the same key presses that the update methods already handle, so one input path serves both
 * kinds of input.
 */
package unnamed;

import game.CMIDlet;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class CraftScreen {
    /**
     * The page that was current before the last push, or the page below the top after a pop back;
     * -1 when the stack top is at index 0.
     */
    private static int prevPage;
    /**
     * The page id whose update method refreshPage runs. It always equals pageStack[stackTop] after
     * enterPage.
     */
    private static int curPage;
    /**
     * A navigation stack holding up to 15 page ids. Only enterPage writes to it, and paint draws
     * the entry at stackTop.
     */
    private static int[] pageStack = new int[15];
    /**
     * -1 means no page has been entered yet. paint must not be called until enterPage has run at
     * least once.
     */
    private static int stackTop = -1;
    /**
     * The player object that loadLists, sell and buy read and change. bindData sets it when page 0
     * is initialised.
     */
    public static Hero gameData;
    /**
     * A single sprite that every icon on every page shares. showFloatEffect moves it and changes
     * its frame, and the caller draws it right away.
     */
    public static PositionedSprite floatEffect;
    /**
     * Rows for every bag equipment piece that has at least one copy not equipped. The sell page
     * shows these under tab 1.
     */
    private static String[][] equipNames;
    /**
     * Rows for every consumable in gameData.items, whatever its slot.
     */
    private static String[][] allRows;
    /**
     * Bag equipment rows grouped by slot value 0 to 4. Each row has 11 columns: name, description,
     * info, free count, price, icon, key, category, slot, attrValue(2) and attrs[2].
     */
    private static String[][][] equipRows = new String[5][][];
    /**
     * Rows for gameData.items grouped by slot value 0 to 4, using the same 11-column layout as
     * equipRows. The sell tabs read groups 0, 1 and 4.
     */
    private static String[][][] skillRows = new String[5][][];
    public static GameCanvas canvas;
    /**
     * The selected main-menu icon, from 0 to 6. enterPage(menuIndex + 1) turns it into page ids 1
     * to 7.
     */
    public static int menuIndex = 0;
    /**
     * Quest rows, each holding a title with a status suffix at [0] and a description at [1].
     * initList rebuilds them.
     */
    public static String[][] listRows;
    /**
     * The cursor position inside the four visible quest rows. The selected quest is listCursor +
     * listScroll.
     */
    public static int listCursor;
    public static int listScroll;
    /**
     * The item ids in the three equipment slots shown on page 2, copied from stats[20], stats[21]
     * and stats[24]. A negative value means the slot is empty.
     */
    private static int[] slotItems = new int[3];
    /**
     * Slot captions, indexed by the row of the equipment page. paintEquip stops at
     * slotItems.length, so only the first three are ever drawn.
     */
    private static final String[] slotLabels = new String[]{"\u6b66\u5668", "\u62a4\u7532", "\u9970\u54c1", "\u6212\u6307", "\u9970\u54c1"};
    /**
     * Seven display strings for each shown slot: icon, name, description, info, slot, id and
     * price. For an empty slot only [1], [2] and [3] are filled.
     */
    private static String[][] slotInfo = new String[3][];
    /**
     * True while the equipment page shows the list of candidates for one slot instead of the three
     * slots.
     */
    private static boolean inEquipSub = false;
    private static boolean equipFromSlot = true;
    private static boolean confirmFlag = false;
    /**
     * The slot row chosen when the candidate list was opened. It indexes both equipRows and
     * slotInfo.
     */
    private static int equipSlot = 0;
    /**
     * The id of the piece in the slot being changed, or -1 if the slot is empty. It is the "old"
     * side of getStatDelta.
     */
    public static int selectedItemId = -1;
    /**
     * The candidate under the cursor, or -1 on the back entry. It is the "new" side of
     * getStatDelta.
     */
    public static int targetItemId = -1;
    // one entry per player stat
    public static short[] statDelta = new short[41];
    /**
     * The number of selectable rows on the equipment page: 3 for the slots, or the number of
     * candidates plus one for the back entry.
     */
    private static int subCount = slotItems.length;
    private static int subCursor = 0;
    private static int subScroll = 0;
    /**
     * A modal flag. While it is true, updateEquip only waits for key 20480 or key 8192 to close
     * it, and paintEquip draws levelTooLowMsg.
     */
    public static boolean showPopup;
    public static String levelTooLowMsg = "\u7b49\u7ea7\u4e0d\u591f\uff0c\u65e0\u6cd5\u88c5\u5907\uff01";
    /**
     * Text drawn under the equipment list. It is a single space when nothing has a description, so
     * the draw call always gets a non-empty string.
     */
    public static String selectionDesc = " ";
    /**
     * The pieces offered on the forge page, from player.listEquipment. It can be null, and then
     * the forge page only draws its panel.
     */
    public static Equipment[] forgeItems;
    /**
     * The index into forgeItems of the piece being forged. Left and right keys wrap it.
     */
    public static int forgeCursor;
    public static String forgeTitle;
    public static String forgeInfo;
    public static String forgeDetail;
    public static boolean forgeReady;
    /**
     * Set by updateForgeInfo when the current level attrs[4] equals the maximum attrs[5].
     * Confirming then only shows maxLevelMsg.
     */
    public static boolean forgeMaxed;
    /**
     * Set by updateForgeInfo when the stones needed for the next level exceed the count held.
     * Confirming then opens the shop prompt instead of forging.
     */
    public static boolean forgeShortOfMats;
    public static boolean forgeSuccess;
    public static String successMsg = "\u606d\u559c\uff0c\u6253\u9020\u6210\u529f\uff01";
    public static boolean maxLevelFlag;
    public static String maxLevelMsg = "\u6b66\u5668\u5df2\u8fbe\u6700\u9ad8\u7b49\u7ea7\uff01";
    public static boolean stonesPrompt;
    public static String shortOfStonesMsg = "\u5b9d\u77f3\u4e0d\u591f\uff01\u662f\u5426\u8fdb\u5546\u5e97\u8d2d\u4e70\uff1f";
    public static boolean forgeFailFlag;
    public static String forgeFailMsg = "\u6253\u9020\u5931\u8d25\uff0c\u6b66\u5668\u4f1a\u964d\u56de1\u7ea7,\u662f\u5426\u53d1\u77ed\u4fe1\u4fdd\u7ea7\uff1f";
    /**
     * Despite the forge prefix, forgeCount, forgeRows, forgeSelect, forgeScroll and forgeTab hold
     * the sell page's list state: row count, rows, cursor, top row and tab.
     */
    private static int forgeCount = 0;
    private static String[][] forgeRows;
    private static int forgeSelect = 0;
    private static int forgeScroll = 0;
    private static int forgeTab = 0;
    public static boolean cannotUseFlag;
    private static boolean sellOpen = false;
    private static int sellSubTab = 0;
    private static boolean sellQtyOpen = false;
    private static int sellQty = 1;
    private static boolean cannotSellFlag;
    private static String sellFailMsg = "\u65e0\u6cd5\u51fa\u552e\uff01";
    private static int skillCursor = 0;
    private static int skillScroll = 0;
    /**
     * The player's skill slots. A skill counts as learned when attrs[4] is not 0.
     */
    private static Equipment[] skills;
    public static String[] skillNames;
    private static final String[] skillMessages = new String[]{"\u5df2\u8fbe\u5230\u6700\u9ad8\u7ea7\u522b", "\u662f\u5426\u5b66\u4e60\u8be5\u6280\u80fd", "\u662f\u5426\u5347\u7ea7\u8be5\u6280\u80fd"};
    private static boolean learnConfirm;
    private static String learnCostMsg = "\u82b1\u8d391000\u91d1\u5e01\u5b66\u6280\u80fd";
    private static boolean rechargePrompt;
    private static String needGoldMsg = "\u9700\u89811000\u91d1\u5e01\uff0c\u91d1\u5e01\u4e0d\u8db3\uff01&\u662f\u5426\u5145\u503c\uff1f";
    private static boolean learnedFlag;
    private static String learnedMsg = "\u6280\u80fd\u5df2\u4e60\u5f97";
    public static int settingsCursor;
    /**
     * The number of shop rows visible at one time. It drives buyScroll and the scroll bar.
     */
    private static int pageSize = 5;
    /**
     * The shop level passed to Equipment.shopList and shopPriceRate. Every caller shown sets it to
     * 0 before opening page 11.
     */
    private static byte level = 0;
    /**
     * The shop tab. 0 lists items and buying calls addItem; 1 lists equipment and buying calls
     * addEquipment.
     */
    private static int mode = 0;
    private static int buyCursor = 0;
    private static int buyScroll = 0;
    private static int buyCount = 0;
    /**
     * The price percentage applied to every shop price. Paying customers get 30 in place of the
     * level's rate.
     */
    private static int priceRate = 100;
    private static String[][] buyRows;
    private static Equipment[] buyItems;
    private static boolean buyOpen = false;
    /**
     * The quantity in the buy popup. It starts at 1 when the popup opens, left stops at 1, and
     * right has no upper bound.
     */
    private static int buyQty = 0;
    private static int buyTotal = 0;
    private static String[] buyResultMsgs = new String[]{"\u8d2d\u4e70\u6210\u529f", "\u91d1\u94b1\u4e0d\u8db3"};
    private static boolean buySuccess = false;
    private static boolean goldLackFlag = false;
    /**
     * Set together with returnPage each time a page jumps to the shop. They record which page to
     * come back to; this class writes them but never reads them.
     */
    public static boolean returnPending;
    public static int returnPage;
    public static boolean returnFlag;
    /**
     * When true, backing out of the shop goes to game state 16 even if the previous state would
     * not, and the flag is then cleared.
     */
    public static boolean backFlag = false;
    // per page: {left, top, right, bottom, index}
    private static final short[][][] hitAreas = new short[][][]{{{32, 216, 57, 236, 100}, {57, 216, 82, 236, 101}, {82, 216, 107, 236, 102}, {107, 216, 132, 236, 103}, {132, 216, 157, 236, 104}, {157, 216, 182, 236, 105}, {182, 216, 207, 236, 106}}, new short[0][], {{50, 140, 182, 160, 0}, {50, 160, 182, 180, 1}, {50, 180, 182, 200, 2}}, {{54, 72, 79, 96, 100}, {88, 72, 114, 96, 101}, {124, 72, 150, 96, 102}, {160, 72, 185, 96, 103}, {49, 116, 180, 135, 0}, {49, 134, 180, 154, 1}, {49, 154, 180, 173, 2}, {49, 173, 180, 190, 3}}, {{82, 70, 107, 91, 0}, {133, 70, 153, 91, 0}}, {{48, 70, 179, 153, 0}, {48, 153, 179, 173, 1}, {48, 173, 179, 193, 2}}, {{48, 82, 179, 102, 0}, {48, 102, 179, 122, 1}, {48, 122, 179, 142, 2}, {48, 142, 179, 162, 3}}, {{72, 138, 168, 158, 0}, {72, 178, 168, 198, 1}}, new short[0][], {{102, 122, 140, 141, 0}, {102, 140, 140, 158, 1}}, new short[0][], {{45, 73, 83, 90, 100}, {83, 73, 122, 90, 101}, {50, 96, 180, 116, 0}, {50, 116, 180, 136, 1}, {50, 136, 180, 156, 2}, {50, 156, 180, 176, 3}, {50, 176, 180, 196, 4}}, {{87, 156, 106, 170, 0}, {133, 156, 152, 170, 0}, {67, 191, 94, 204, 0}, {148, 191, 175, 204, 0}}, new short[0][], new short[0][], new short[0][], new short[0][], {{73, 150, 168, 171, 0}}, {{11, 94, 42, 210, 0}, {196, 94, 230, 210, 0}}, {{34, 245, 65, 261, 0}, {174, 245, 208, 261, 0}}};
    /**
     * The page id that handleTouch uses to choose hit areas. It matches the top of the stack
     * except while the sell or buy overlays set it to 9 or 12.
     */
    public static int pageId;

    public CraftScreen() {
        // Only binds gameData. Nothing is pushed, so enterPage must still run before paint.
        CraftScreen.initPage(0);
    }

    // scroll bar: total entries, visible entries, cursor position
    public static void drawBar(Graphics g, int panelId, int widgetId, int total, int visible, int cursor, int color) {
        // Widget bounds are stored in panel coordinates, so the UiDraw offsets are subtracted to
        // get screen coordinates.
        short[] p = UiDraw.getBounds(panelId, widgetId);
        int x = p[0] - UiDraw.offsetX;
        int y = p[1] - UiDraw.offsetY;
        int w = p[2];
        int h = p[3];
        int fillH = h;
        int fillY = y;
        // When everything fits, the thumb fills the whole track. Otherwise the test total >
        // visible ensures total - 1 >= 1, so the division is safe.
        if (total > visible) {
            // The thumb height is in proportion to the visible share. For example, total 10,
            // visible 3 and h 60 give fillH 18, and cursor 9 gives fillY = y + 9*42/9 = y + 42,
            // which puts the thumb at the bottom.
            fillH = visible * h / total;
            fillY = y + cursor * (h - fillH) / (total - 1);
        }
        g.setColor(color);
        g.fillRect(x, fillY, w, fillH);
    }

    /**
     * Returns the stat change per index that swapping oldItem for newItem would cause. Both ids
     * are looked up in gameData.equipment under their decimal string key.
     */
    public static short[] getStatDelta(int oldItem, int newItem) {
        if (newItem < 0) {
            // A negative newItem, the back entry, means no preview. The all-zero array makes
            // paintEquip draw every stat in the neutral colour.
            return new short[41];
        }
        Equipment newEquip = (Equipment)CraftScreen.gameData.equipment.get(String.valueOf(newItem));
        short[] newStats = newEquip.getBonuses();
        // When no piece is equipped, oldItem is negative and these zeros are used, so the delta is
        // the new piece's full bonus.
        short[] oldStats = new short[newStats.length];
        if (oldItem >= 0) {
            oldStats = ((Equipment)CraftScreen.gameData.equipment.get(String.valueOf(oldItem))).getBonuses();
        }
        short[] delta = new short[newStats.length];
        for (int i = 0; i < newStats.length; ++i) {
            // Each difference is narrowed to short, the same type as the stats it is added to.
            delta[i] = (short)(newStats[i] - oldStats[i]);
        }
        return delta;
    }

    /**
     * Centres the shared floatEffect sprite on widget widgetId of panel panelId and shows frame
     * itemId, which callers pass as an icon index. Each caller draws it straight after, so one
     * sprite serves every icon row in a frame.
     */
    public static void showFloatEffect(int panelId, int widgetId, int itemId) {
        // -1 means no icon. The sprite keeps its last position and frame, and the caller still
        // draws it.
        if (itemId == -1) {
            return;
        }
        short[] boundsA = UiDraw.getBounds(panelId, widgetId);
        int cx = boundsA[0] + boundsA[2] / 2 - UiDraw.offsetX;
        int cy = boundsA[1] + boundsA[3] / 2 - UiDraw.offsetY;
        int icon = ResourceHub.iconAnimation;
        // The sprite is created only on first use. Later calls only move it and change its frame.
        if (floatEffect == null) {
            floatEffect = new PositionedSprite(ResourceHub.animations[icon], cx, cy, itemId);
            Animation.bind(ResourceHub.animationImages);
        }
        floatEffect.setX(cx);
        floatEffect.setY(cy);
        floatEffect.setFrame(itemId);
    }

    /**
     * Rebuilds equipRows, equipNames, skillRows and allRows from the player's equipment and items
     * tables, then refreshes selectionDesc. Each caller runs it after the bag changes, and row
     * order follows Hashtable key enumeration.
     */
    private static final void loadLists() {
        Vector weaponList = new Vector();
        Vector armorList = new Vector();
        Vector accessoryList = new Vector();
        Vector ringList = new Vector();
        Vector jewelryList = new Vector();
        Vector allEquipments = new Vector();
        Enumeration bagKeys = CraftScreen.gameData.equipment.keys();
        while (bagKeys.hasMoreElements()) {
            String key = (String)bagKeys.nextElement();
            Equipment item = (Equipment)CraftScreen.gameData.equipment.get(key);
            // attrs[2] is the stack count stored with the piece. It becomes the count column,
            // minus one if a copy is equipped.
            int num = item.attrs[2];
            int itemId = Integer.parseInt(key);
            // an equipped piece is not counted as free in the bag
            if (itemId == CraftScreen.gameData.stats[20] || itemId == CraftScreen.gameData.stats[21] || itemId == CraftScreen.gameData.stats[22] || itemId == CraftScreen.gameData.stats[23] || itemId == CraftScreen.gameData.stats[24]) {
                // One copy is subtracted for the slot that uses it. For example, a piece held
                // twice with one copy equipped lists 1, and a piece held once and equipped does
                // not appear at all.
                --num;
                if (num == 0) continue;
            }
            Vector row = new Vector();
            row.addElement(item.getName());
            row.addElement(item.getDescription());
            row.addElement(item.getInfo());
            row.addElement(String.valueOf(num));
            row.addElement(String.valueOf(item.getPrice()));
            row.addElement(String.valueOf(item.getIcon()));
            // Column 6 holds the table key, the item id as a string. Equip, sell and selection
            // code parse this column to look the item up again.
            row.addElement(key);
            row.addElement(String.valueOf(item.getCategory()));
            row.addElement(String.valueOf(item.getSlot()));
            row.addElement(String.valueOf(item.attrValue(2)));
            row.addElement(String.valueOf(item.attrs[2]));
            // The slot value decides which per-slot list gets the row. A row with a slot outside 0
            // to 4 still goes into the all-equipment list.
            switch (item.getSlot()) {
                case 0: {
                    weaponList.addElement(row);
                    break;
                }
                case 1: {
                    armorList.addElement(row);
                    break;
                }
                case 2: {
                    accessoryList.addElement(row);
                    break;
                }
                case 3: {
                    ringList.addElement(row);
                    break;
                }
                case 4: {
                    accessoryList.addElement(row);
                }
            }
            allEquipments.addElement(row);
        }
        // toStringTable empties each Vector as it converts it. The per-slot lists are rebuilt on
        // each call, not appended to.
        CraftScreen.equipRows[0] = CraftScreen.toStringTable(weaponList);
        CraftScreen.equipRows[1] = CraftScreen.toStringTable(armorList);
        CraftScreen.equipRows[2] = CraftScreen.toStringTable(accessoryList);
        CraftScreen.equipRows[3] = CraftScreen.toStringTable(ringList);
        CraftScreen.equipRows[4] = CraftScreen.toStringTable(jewelryList);
        CraftScreen.equipNames = CraftScreen.toStringTable(allEquipments);
        Vector allSkills = new Vector();
        Vector weaponSkills = new Vector();
        Vector armorSkills = new Vector();
        Vector accessorySkills = new Vector();
        Vector ringSkills = new Vector();
        Vector jewelrySkills = new Vector();
        // The second pass builds the same 11-column rows from gameData.items. Here column 3 is the
        // raw attrs[2], with no equipped copy subtracted.
        Enumeration skillKeys = CraftScreen.gameData.items.keys();
        while (skillKeys.hasMoreElements()) {
            String key = (String)skillKeys.nextElement();
            Equipment item = (Equipment)CraftScreen.gameData.items.get(key);
            Vector row = new Vector();
            row.addElement(item.getName());
            row.addElement(item.getDescription());
            row.addElement(item.getInfo());
            row.addElement(String.valueOf(item.attrs[2]));
            row.addElement(String.valueOf(item.getPrice()));
            row.addElement(String.valueOf(item.getIcon()));
            row.addElement(key);
            row.addElement(String.valueOf(item.getCategory()));
            row.addElement(String.valueOf(item.getSlot()));
            row.addElement(String.valueOf(item.attrValue(2)));
            row.addElement(String.valueOf(item.attrs[2]));
            switch (item.getSlot()) {
                case 0: {
                    weaponSkills.addElement(row);
                    break;
                }
                case 1: {
                    armorSkills.addElement(row);
                    break;
                }
                case 2: {
                    accessorySkills.addElement(row);
                    break;
                }
                case 3: {
                    ringSkills.addElement(row);
                    break;
                }
                case 4: {
                    jewelrySkills.addElement(row);
                }
            }
            allSkills.addElement(row);
        }
        CraftScreen.skillRows[0] = CraftScreen.toStringTable(weaponSkills);
        CraftScreen.skillRows[1] = CraftScreen.toStringTable(armorSkills);
        CraftScreen.skillRows[2] = CraftScreen.toStringTable(accessorySkills);
        CraftScreen.skillRows[3] = CraftScreen.toStringTable(ringSkills);
        CraftScreen.skillRows[4] = CraftScreen.toStringTable(jewelrySkills);
        CraftScreen.allRows = CraftScreen.toStringTable(allSkills);
        // selectionDesc depends on equipRows and the cursor, so it is refreshed after the rows are
        // replaced.
        CraftScreen.updateSelectionText();
    }

    /**
     * Every element must be a String, or the cast throws ClassCastException.
     */
    public static final String[] toStringArray(Vector vec) {
        String[] arr = new String[vec.size()];
        for (int i = 0; i < arr.length; ++i) {
            arr[i] = (String)vec.elementAt(i);
        }
        return arr;
    }

    /**
     * Turns a Vector of row Vectors into a String[][] and then clears the input. Callers must not
     * reuse the Vector's contents afterwards.
     */
    public static final String[][] toStringTable(Vector vec) {
        String[][] arr = new String[vec.size()][];
        for (int i = 0; i < arr.length; ++i) {
            arr[i] = CraftScreen.toStringArray((Vector)vec.elementAt(i));
        }
        vec.removeAllElements();
        return arr;
    }

    /**
     * Runs the per-tick update of the current page. Key handling happens here, and paint only
     * draws.
     */
    public static void refreshPage() {
        CraftScreen.updatePage(curPage);
    }

    /**
     * Draws the game scene, covers the full 240x320 screen with the translucent colour 1610612736
     * (alpha 0x60 over black), then draws the page on top of the stack.
     */
    public static void paint(Graphics g) {
        GameCanvas.fillScreen(g, 0);
        Animation.bind(ResourceHub.animationImages);
        canvas.paintScene(g);
        // The scene paint may leave a smaller clip, so the full screen clip is reset before the
        // overlay is drawn.
        g.setClip(0, 0, 240, 320);
        DialogBox.fillAlpha(g, 0, 0, 240, 320, 1610612736);
        g.setFont(FontHub.plain);
        CraftScreen.paintPage(g, pageStack[stackTop]);
    }

    /**
     * Moves to newPage. If it is already on the stack, everything above it is dropped; otherwise
     * it is pushed. For example, with the stack [0, 2], enterPage(0) sets stackTop to 0 and
     * prevPage to -1, and enterPage(11) makes the stack [0, 2, 11] with prevPage 2.
     */
    public static void enterPage(int newPage) {
        // The canvas is fetched again on each entry so handleTouch can send keys to it.
        canvas = CMIDlet.canvas;
        // Entering a page resets pageId, so any overlay id such as 9 or 12 is dropped.
        pageId = newPage;
        boolean found = false;
        for (int i = 0; i <= stackTop; ++i) {
            if (pageStack[i] != newPage) continue;
            found = true;
            stackTop = i;
            curPage = pageStack[stackTop];
            prevPage = stackTop > 0 ? pageStack[stackTop - 1] : -1;
            break;
        }
        if (!found) {
            prevPage = curPage;
            curPage = newPage;
            // Pushes with no bounds check. The 15 slots hold at most 15 pages that differ from
            // each other, since a repeated page pops back.
            pageStack[++stackTop] = curPage;
        }
        // initPage runs on both paths, so going back to a page resets its cursors and rebuilds its
        // data.
        CraftScreen.initPage(curPage);
    }

    /**
     * Sends a page id to its init routine. The menu pages use ids 0 to 7 and the shop uses 11; any
     * other id does nothing.
     */
    private static void initPage(int page) {
        switch (page) {
            case 0: {
                CraftScreen.bindData();
                break;
            }
            case 1: {
                CraftScreen.initStatus();
                break;
            }
            case 2: {
                CraftScreen.initEquip();
                break;
            }
            case 3: {
                CraftScreen.initSell();
                break;
            }
            case 4: {
                CraftScreen.initForge();
                break;
            }
            case 5: {
                CraftScreen.initSkill();
                break;
            }
            case 6: {
                CraftScreen.initList();
                break;
            }
            case 7: {
                CraftScreen.initSettings();
                break;
            }
            case 11: {
                CraftScreen.initBuy();
            }
        }
    }

    /**
     * Uses the same page-id table as initPage and paintPage; keep all three in step when adding a
     * page.
     */
    private static void updatePage(int page) {
        switch (page) {
            case 0: {
                CraftScreen.updateMenu();
                break;
            }
            case 1: {
                CraftScreen.updateStatus();
                break;
            }
            case 2: {
                CraftScreen.updateEquip();
                break;
            }
            case 3: {
                CraftScreen.updateSell();
                break;
            }
            case 4: {
                CraftScreen.updateForge();
                break;
            }
            case 5: {
                CraftScreen.updateSkill();
                break;
            }
            case 6: {
                CraftScreen.updateList();
                break;
            }
            case 7: {
                CraftScreen.updateSettings();
                break;
            }
            case 11: {
                CraftScreen.updateBuy();
            }
        }
    }

    private static void paintPage(Graphics g, int page) {
        switch (page) {
            case 0: {
                CraftScreen.paintMenu(g);
                break;
            }
            case 1: {
                CraftScreen.paintStatus(g);
                break;
            }
            case 2: {
                CraftScreen.paintEquip(g);
                break;
            }
            case 3: {
                CraftScreen.paintSell(g);
                break;
            }
            case 4: {
                CraftScreen.paintForge(g);
                break;
            }
            case 5: {
                CraftScreen.paintSkill(g);
                break;
            }
            case 6: {
                CraftScreen.paintList(g);
                break;
            }
            case 7: {
                CraftScreen.paintSettings(g);
                break;
            }
            case 11: {
                CraftScreen.paintBuy(g);
            }
        }
    }

    /**
     * Draws every widget of a panel in index order, so later widgets paint over earlier ones.
     */
    public static void paintPanel(Graphics g, int panelId) {
        for (int i = 0; i < UiDraw.widgets[panelId].length; ++i) {
            UiDraw.drawWidget(g, panelId, i);
        }
    }

    /**
     * Points gameData at the player as page 0 is initialised. The pages that follow read gameData,
     * so they depend on the menu being entered first.
     */
    private static void bindData() {
        gameData = GameCanvas.player;
    }

    private static void updateMenu() {
        // Key 4 and key 8 step through the seven icons and wrap at both ends (0 to 6 and 6 to 0).
        if (KeyInput.isPressed(4)) {
            if (menuIndex > 0) {
                --menuIndex;
            } else {
                menuIndex = 6;
            }
        }
        if (KeyInput.isPressed(8)) {
            if (menuIndex < 6) {
                ++menuIndex;
            } else {
                menuIndex = 0;
            }
        }
        if (KeyInput.isPressed(20480)) {
            // Icon i opens page i + 1, so the seven icons reach pages 1 to 7.
            CraftScreen.enterPage(menuIndex + 1);
        }
        if (KeyInput.isPressed(8192)) {
            // Key 8192 leaves the menu for game state 4 and restarts the current track.
            GameCanvas.changeState(4);
            ShopMenu.play(ShopMenu.currentTrack(), -1);
        }
    }

    private static void paintMenu(Graphics g) {
        UiDraw.drawWidget(g, 0, 1);
        // Highlight widgets 2 to 8 of panel 0 match menu icons 0 to 6.
        UiDraw.drawHighlight(g, 0, 2 + menuIndex, new short[]{0, 0});
        UiDraw.drawWidget(g, 0, 9);
        for (int i = 0; i < 7; ++i) {
            if (i != menuIndex) {
                // Icon i is drawn at x = 32 + i*25, which lines up with the i-th area of
                // hitAreas[0]. The selected icon uses the alternate image.
                g.drawImage(GameCanvas.iconImages[i], 32 + i * 25, 220, 6);
                continue;
            }
            g.drawImage(GameCanvas.iconImagesAlt[i], 32 + i * 25, 220, 6);
        }
    }

    private static void initStatus() {
    }

    private static void updateStatus() {
        // The status page only shows values, and either key returns to the menu.
        if (KeyInput.isPressed(8192) || KeyInput.isPressed(20480)) {
            CraftScreen.enterPage(0);
        }
    }

    private static void paintStatus(Graphics g) {
        CraftScreen.paintPanel(g, 1);
        // Each value goes into text widgets 18 to 24 of panel 1. Three of them show a
        // current/maximum pair built from two stat indices.
        UiDraw.drawText(g, GameCanvas.player.stats[14] + "", 1, 18, 0, 0xFFCC77, -1, 18);
        UiDraw.drawText(g, GameCanvas.player.stats[5] + "", 1, 19, 0, 0xFFCC77, -1, 19);
        UiDraw.drawText(g, GameCanvas.player.stats[4] + "", 1, 20, 0, 0xFFCC77, -1, 20);
        UiDraw.drawText(g, GameCanvas.player.stats[2] + "/" + GameCanvas.player.stats[3], 1, 21, 0, 0xFFCC77, -1, 21);
        UiDraw.drawText(g, GameCanvas.player.stats[0] + "/" + GameCanvas.player.stats[1], 1, 22, 0, 0xFFCC77, -1, 22);
        UiDraw.drawText(g, GameCanvas.player.stats[35] + "/" + GameCanvas.player.stats[15], 1, 23, 0, 0xFFCC77, -1, 23);
        UiDraw.drawText(g, GameCanvas.player.stats[19] + "", 1, 24, 0, 0xFFCC77, -1, -1);
    }

    /**
     * Builds one row per active quest. QuestTable.texts holds two strings per quest, the title at
     * 2q and the description at 2q + 1.
     */
    private static void initList() {
        int[] quests = QuestTable.activeQuests();
        listRows = new String[quests.length][2];
        for (int i = 0; i < quests.length; ++i) {
            CraftScreen.listRows[i][0] = QuestTable.texts[quests[i] * 2];
            // State 99 gets a different suffix from every other state.
            if (QuestTable.states[quests[i]] == 99) {
                CraftScreen.listRows[i][0] = CraftScreen.listRows[i][0] + "(\u672a\u63d0\u4ea4)";
            } else {
                CraftScreen.listRows[i][0] = CraftScreen.listRows[i][0] + "(\u672a\u5b8c\u6210)";
            }
            CraftScreen.listRows[i][1] = QuestTable.texts[quests[i] * 2 + 1];
        }
        listScroll = 0;
        listCursor = 0;
        // Resets the text scroll and scroll index so the first description starts from the top.
        UiDraw.textScroll = -1;
        UiDraw.setScrollIndex(0);
    }

    private static void updateList() {
        if (KeyInput.isPressed(8192)) {
            CraftScreen.enterPage(0);
            return;
        }
        // Key 1 moves the cursor up inside the window, and once the cursor is at the top it
        // scrolls the window up instead.
        if (KeyInput.isPressed(1)) {
            if (listCursor > 0) {
                --listCursor;
            } else if (listScroll > 0) {
                --listScroll;
            }
            UiDraw.setScrollIndex(listCursor + listScroll);
            return;
        }
        if (KeyInput.isPressed(2)) {
            // At most four rows are visible. For example, with six quests the cursor moves 0 to 3,
            // then listScroll moves 0 to 2. With no quests neither branch changes anything.
            int actual = Math.min(4, listRows.length);
            if (listCursor < actual - 1) {
                ++listCursor;
            } else if (listScroll < listRows.length - 4) {
                ++listScroll;
            }
            UiDraw.setScrollIndex(listCursor + listScroll);
        }
    }

    private static void paintList(Graphics g) {
        CraftScreen.paintPanel(g, 6);
        if (listRows.length > 0) {
            // The highlight is skipped for an empty list. Widgets 14 to 17 are the row highlights,
            // and 18 to 21 are the row text areas.
            UiDraw.drawHighlight(g, 6, 14 + listCursor, null);
        }
        int actual = Math.min(4, listRows.length);
        for (int i = 0; i < actual; ++i) {
            short[] b = UiDraw.getBounds(6, 18 + i);
            Rect rect = new Rect(b[0] - UiDraw.offsetX, b[1] - UiDraw.offsetY, b[2], b[3]);
            UiDraw.drawTextInRect(g, listRows[listScroll + i][0], rect, 0xFFCC77, -1, i + listScroll);
        }
        // The description is only drawn when the selection points at a real row. This guard also
        // covers the empty list.
        if (listCursor + listScroll < listRows.length) {
            UiDraw.drawText(g, listRows[listCursor + listScroll][1], 6, 12, UiDraw.getAnchor(6, 12), 0xFFCC77, -1, listCursor + listScroll);
        }
    }

    /**
     * Resets page 2 to the three-slot view, reloads the bag rows, and refills slotInfo from the
     * equipped ids. Confirm, cancel and successful equips all run it to leave the candidate list.
     */
    private static void initEquip() {
        subCount = slotItems.length;
        equipFromSlot = true;
        confirmFlag = false;
        inEquipSub = false;
        subScroll = 0;
        subCursor = 0;
        CraftScreen.loadLists();
        slotItems[0] = GameCanvas.player.stats[20];
        slotItems[1] = GameCanvas.player.stats[21];
        // The third shown row uses stats[24], not stats[22], which matches updateSelectionText
        // mapping cursor 2 to index 24.
        slotItems[2] = GameCanvas.player.stats[24];
        for (int i = 0; i < slotItems.length; ++i) {
            slotInfo[i] = new String[7];
            slotInfo[i][1] = "\u672a\u88c5\u5907";
            CraftScreen.slotInfo[i][3] = "";
            CraftScreen.slotInfo[i][2] = "";
            // Empty slots keep only the placeholder name and blank texts. slotInfo[i][0] stays
            // null, so the icon is drawn only when slotItems[i] >= 0.
            if (slotItems[i] < 0) continue;
            Equipment item = GameCanvas.player.findEquipment(CraftScreen.slotItems[i]);
            CraftScreen.slotInfo[i][0] = item.getIcon() + "";
            CraftScreen.slotInfo[i][1] = item.getName();
            CraftScreen.slotInfo[i][2] = item.getDescription();
            CraftScreen.slotInfo[i][3] = item.getInfo();
            CraftScreen.slotInfo[i][4] = item.getSlot() + "";
            CraftScreen.slotInfo[i][5] = item.getId() + "";
            CraftScreen.slotInfo[i][6] = item.getPrice() + "";
        }
    }

    private static void updateEquip() {
        // While the popup is open it takes all input, and either key just closes it.
        if (showPopup) {
            if (KeyInput.isPressed(20480)) {
                showPopup = false;
            } else if (KeyInput.isPressed(8192)) {
                showPopup = false;
            }
            return;
        }
        // Key 2048 jumps to the shop at level 0 and records page 2 as the return page.
        if (KeyInput.isPressed(2048)) {
            CraftScreen.setLevel((byte)0);
            CraftScreen.enterPage(11);
            returnPending = true;
            returnPage = 2;
            returnFlag = false;
            return;
        }
        // Moving the cursor keeps a three-row window: it scrolls up when the cursor passes above
        // subScroll, and down when it reaches row 3 of the window.
        if (KeyInput.isPressed(1) && subCursor > 0) {
            if (--subCursor < subScroll) {
                --subScroll;
            }
            CraftScreen.updateSelectionText();
        }
        if (KeyInput.isPressed(2)) {
            if (subCursor < subCount - 1) {
                if (++subCursor - subScroll == 3) {
                    ++subScroll;
                }
                CraftScreen.updateSelectionText();
            }
        }
        // In the candidate list, row 0 is the back entry and row n is equipRows[equipSlot][n - 1].
        // The preview delta is recomputed on every tick from the current cursor.
        if (inEquipSub) {
            if (equipFromSlot) {
                if (subCursor > 0) {
                    targetItemId = Integer.parseInt(equipRows[equipSlot][subCursor - 1][6]);
                } else {
                    targetItemId = -1;
                }
                statDelta = CraftScreen.getStatDelta(selectedItemId, targetItemId);
            } else {
                if (subCount > 0 && subCursor > 0) {
                    targetItemId = Integer.parseInt(equipRows[equipSlot][subCursor - 1][6]);
                } else {
                    targetItemId = -1;
                }
                statDelta = CraftScreen.getStatDelta(selectedItemId, targetItemId);
            }
            // Key 8192 leaves the candidate list without equipping and clears the preview.
            if (KeyInput.isPressed(8192)) {
                statDelta = new short[41];
                CraftScreen.initEquip();
            }
            if (KeyInput.isPressed(20480)) {
                // Confirming on the back entry just returns to the slot view.
                if (subCursor == 0) {
                    statDelta = new short[41];
                    CraftScreen.initEquip();
                } else {
                    // equipById returns false when the piece cannot be equipped. The popup then
                    // opens and the list stays as it is so the player can pick again.
                    boolean canEquip = gameData.equipById(targetItemId);
                    if (!canEquip) {
                        showPopup = true;
                        return;
                    }
                    selectedItemId = targetItemId;
                }
                // After a successful equip the rows are rebuilt, because free counts have changed,
                // and the page goes back to the slot view.
                inEquipSub = false;
                CraftScreen.loadLists();
                statDelta = new short[41];
                CraftScreen.initEquip();
            }
            return;
        }
        if (KeyInput.isPressed(8192)) {
            // When the menu was opened from game states 15, 16 or 18, backing out returns to state
            // 16 and not to the main menu.
            if (GameCanvas.prevState == 15 || GameCanvas.prevState == 16 || GameCanvas.prevState == 18) {
                GameCanvas.changeState(16);
            } else {
                CraftScreen.enterPage(0);
            }
        }
        // Opening a slot's candidate list: subCount adds one for the back entry, and
        // selectedItemId is the piece in the slot now, or -1 so that previews compare against zero
        // stats.
        if (KeyInput.isPressed(20480)) {
            inEquipSub = true;
            equipSlot = subCursor;
            if (slotItems[subCursor] < 0) {
                equipFromSlot = false;
                subCount = equipRows[subCursor].length + 1;
                selectedItemId = -1;
            } else {
                equipFromSlot = true;
                subCount = equipRows[subCursor].length + 1;
                selectedItemId = Integer.parseInt(slotInfo[equipSlot][5]);
            }
            subScroll = 0;
            subCursor = 0;
        }
    }

    private static void paintEquip(Graphics g) {
        int color;
        int i;
        CraftScreen.paintPanel(g, 2);
        // Each stat is drawn as the current value plus the preview delta: green (0x00FF00) for a
        // gain, red for a loss, and the default text colour when unchanged. Stats 5, 4, 3 and 1
        // are shown.
        color = statDelta[5] > 0 ? 65280 : (statDelta[5] < 0 ? 0xFF0000 : 0xFFCC77);
        UiDraw.drawText(g, GameCanvas.player.stats[5] + statDelta[5] + "", 2, 18, 0, color, -1, 18);
        color = statDelta[4] > 0 ? 65280 : (statDelta[4] < 0 ? 0xFF0000 : 0xFFCC77);
        UiDraw.drawText(g, GameCanvas.player.stats[4] + statDelta[4] + "", 2, 19, 0, color, -1, 19);
        color = statDelta[3] > 0 ? 65280 : (statDelta[3] < 0 ? 0xFF0000 : 0xFFCC77);
        UiDraw.drawText(g, GameCanvas.player.stats[3] + statDelta[3] + "", 2, 20, 0, color, -1, 20);
        color = statDelta[1] > 0 ? 65280 : (statDelta[1] < 0 ? 0xFF0000 : 0xFFCC77);
        UiDraw.drawText(g, GameCanvas.player.stats[1] + statDelta[1] + "", 2, 21, 0, color, -1, 21);
        if (inEquipSub) {
            // Only in the candidate list, widgets 39 to 42 add a marker beside each stat whose
            // delta is non-zero, green or red to match the value.
            if (statDelta[5] > 0) {
                UiDraw.drawText(g, "\u5347", 2, 39, 0, 65280, -1, 39);
            }
            if (statDelta[5] < 0) {
                UiDraw.drawText(g, "\u964d", 2, 39, 0, 0xFF0000, -1, 39);
            }
            if (statDelta[4] > 0) {
                UiDraw.drawText(g, "\u5347", 2, 40, 0, 65280, -1, 40);
            }
            if (statDelta[4] < 0) {
                UiDraw.drawText(g, "\u964d", 2, 40, 0, 0xFF0000, -1, 40);
            }
            if (statDelta[3] > 0) {
                UiDraw.drawText(g, "\u5347", 2, 41, 0, 65280, -1, 41);
            }
            if (statDelta[3] < 0) {
                UiDraw.drawText(g, "\u964d", 2, 41, 0, 0xFF0000, -1, 41);
            }
            if (statDelta[1] > 0) {
                UiDraw.drawText(g, "\u5347", 2, 42, 0, 65280, -1, 42);
            }
            if (statDelta[1] < 0) {
                UiDraw.drawText(g, "\u964d", 2, 42, 0, 0xFF0000, -1, 42);
            }
            // With no candidates for the slot, only the highlighted back entry is drawn.
            if (equipRows[equipSlot].length == 0) {
                UiDraw.drawHighlight(g, 2, 24, new short[]{0, 0});
                UiDraw.drawText(g, "\u8fd4\u56de", 2, 24, 0, 0xFFCC77, -1, 24);
                return;
            }
            i = 0;
            while (i < 3) {
                if (i + subScroll == subCursor) {
                    UiDraw.drawHighlight(g, 2, 24 + i, new short[]{0, 0});
                }
                // The list has length + 1 entries because of the back row, so drawing stops once i
                // + subScroll passes length.
                if (i + subScroll > equipRows[equipSlot].length) break;
                // Both branches draw the same rows. Row 0 is the back entry, and any other row
                // puts a fixed prefix in front of the candidate name from column 0.
                if (equipFromSlot) {
                    if (i + subScroll == 0) {
                        UiDraw.drawText(g, "\u8fd4\u56de", 2, 24 + i, 0, 0xFFCC77, -1, 24);
                    } else {
                        UiDraw.drawText(g, "\u88c5\u5907" + equipRows[equipSlot][i + subScroll - 1][0], 2, 24 + i, 0, 0xFFCC77, -1, 24);
                    }
                } else if (i + subScroll == 0) {
                    UiDraw.drawText(g, "\u8fd4\u56de", 2, 24 + i, 0, 0xFFCC77, -1, 24);
                } else {
                    UiDraw.drawText(g, "\u88c5\u5907" + equipRows[equipSlot][i + subScroll - 1][0], 2, 24 + i, 0, 0xFFCC77, -1, 24);
                }
                ++i;
            }
            // The scroll bar counts the back entry, because subCount includes it.
            CraftScreen.drawBar(g, 2, 36, subCount, 3, subCursor, 0xFF0000);
            UiDraw.drawText(g, selectionDesc, 2, 23, 17, 0xFFCC77, -1, 24 + subCursor);
            if (showPopup) {
                DialogBox.drawMessage(g, levelTooLowMsg, "\u786e\u5b9a", "\u53d6\u6d88", 0xFFCC77, 0);
            }
            return;
        }
        i = 0;
        // The slot view draws up to three rows, each with a caption, the item name and, when
        // filled, the item's icon through the shared sprite.
        while (i < 3 && slotItems.length > i + subScroll) {
            if (i + subScroll == subCursor) {
                UiDraw.drawHighlight(g, 2, 24 + i, new short[]{0, 0});
            }
            UiDraw.drawText(g, slotInfo[i + subScroll][1], 2, 29 + i * 3, 0, 0xFFCC77, -1, 29);
            UiDraw.drawText(g, slotLabels[i + subScroll], 2, 27 + i * 3, 0, 0xFFCC77, -1, 27);
            if (slotItems[i + subScroll] >= 0) {
                CraftScreen.showFloatEffect(2, 28 + i * 3, Integer.parseInt(slotInfo[i + subScroll][0]));
                GameCanvas.drawWidgetFrame(g, floatEffect);
            }
            ++i;
        }
        UiDraw.drawText(g, selectionDesc, 2, 23, 17, 0xFFCC77, -1, 24 + subCursor);
        CraftScreen.drawBar(g, 2, 36, subCount, 3, subCursor, 0xFF0000);
    }

    /**
     * Sets selectionDesc from the piece under the cursor: a candidate row in the list view, or the
     * equipped piece in the slot view. It stays a space when there is nothing to describe.
     */
    private static void updateSelectionText() {
        selectionDesc = " ";
        if (inEquipSub) {
            if (subCursor > 0) {
                // subCursor - 1 skips the back entry. Column 6 is the table key of the candidate.
                Equipment item = (Equipment)GameCanvas.player.equipment.get(equipRows[equipSlot][subCursor - 1][6] + "");
                if (item != null) {
                    selectionDesc = item.getDescription();
                }
            }
        } else {
            // Slot row 2 maps to stat index 24, the same one initEquip uses for slotItems[2].
            int index = subCursor == 2 ? 4 : subCursor;
            Equipment eq = (Equipment)GameCanvas.player.equipment.get(GameCanvas.player.stats[20 + index] + "");
            if (eq != null) {
                selectionDesc = eq.getDescription();
            }
        }
    }

    /**
     * Loads the forgeable pieces and resets the cursor and flags. With no list the page stays
     * inert, since updateForge and paintForge both check for null.
     */
    private static void initForge() {
        forgeItems = GameCanvas.player.listEquipment();
        if (forgeItems == null) {
            return;
        }
        forgeCursor = 0;
        forgeShortOfMats = false;
        forgeMaxed = false;
        forgeReady = false;
        CraftScreen.updateForgeInfo();
    }

    private static void updateForge() {
        // The four dialog flags are handled in a fixed order, and each one takes all input until
        // it is dismissed: success, shop prompt, max level, then forge failure.
        if (forgeSuccess) {
            if (KeyInput.anyKeyPressed()) {
                // After a success the info text is recomputed, because the piece's level has
                // changed.
                CraftScreen.updateForgeInfo();
                forgeSuccess = false;
            }
            return;
        }
        if (stonesPrompt) {
            // Accepting the shop prompt opens the shop at level 0 with page 4 as the return page.
            if (KeyInput.isPressed(20480)) {
                CraftScreen.setLevel((byte)0);
                CraftScreen.enterPage(11);
                returnPending = true;
                returnPage = 4;
                returnFlag = false;
                stonesPrompt = false;
            } else if (KeyInput.isPressed(8192)) {
                stonesPrompt = false;
            }
            return;
        }
        if (maxLevelFlag) {
            if (KeyInput.anyKeyPressed()) {
                maxLevelFlag = false;
            }
            return;
        }
        if (forgeFailFlag) {
            // Key 20480 only calls GameBilling; the failure dialog stays open, and the downgrade
            // path below does not run here.
            if (KeyInput.isPressed(20480)) {
                GameBilling.onItemSelected((byte)3, false);
            } else if (KeyInput.isPressed(8192)) {
                // Key 8192 accepts the downgrade. The stat changes it returns go onto the player
                // only if this piece is the one in stats[20]; for other pieces the player's stats
                // are left alone.
                short[] stats = forgeItems[forgeCursor].downgrade();
                if (forgeItems[forgeCursor].getId() == GameCanvas.player.stats[20]) {
                    for (int i = 0; i < stats.length; ++i) {
                        GameCanvas.player.stats[i] = (short)(GameCanvas.player.stats[i] + stats[i]);
                    }
                }
                forgeFailFlag = false;
                CraftScreen.updateForgeInfo();
            }
            return;
        }
        if (KeyInput.isPressed(2048)) {
            CraftScreen.setLevel((byte)0);
            CraftScreen.enterPage(11);
            returnPending = true;
            returnPage = 4;
            returnFlag = false;
            return;
        }
        if (KeyInput.isPressed(8192)) {
            if (GameCanvas.prevState == 15 || GameCanvas.prevState == 16 || GameCanvas.prevState == 18) {
                GameCanvas.changeState(16);
            } else {
                CraftScreen.enterPage(0);
            }
        }
        // Back and shop keys work even with no forge list, but forging and selection need
        // forgeItems.
        if (forgeItems == null) {
            return;
        }
        if (KeyInput.isPressed(20480)) {
            if (forgeMaxed) {
                maxLevelFlag = true;
            } else if (forgeShortOfMats) {
                stonesPrompt = true;
            } else {
                short[] stats;
                // The roll is 1 to 1000, and successRate gives a chance per thousand. For example,
                // a rate of 650 succeeds on rolls 1 to 650, which is 65%. It is shown as rate / 10
                // in updateForgeInfo.
                int random = DialogBox.randomRange(1, 1000);
                int targetLevel = forgeItems[forgeCursor].attrs[4] + 1;
                Equipment item = forgeItems[forgeCursor];
                if (random <= Equipment.successRate(targetLevel)) {
                    stats = forgeItems[forgeCursor].upgrade();
                    if (forgeItems[forgeCursor].getId() == GameCanvas.player.stats[20]) {
                        for (int i = 0; i < stats.length; ++i) {
                            GameCanvas.player.stats[i] = (short)(GameCanvas.player.stats[i] + stats[i]);
                        }
                    }
                    // The stones are taken on both success and failure. Their id is 0x1000
                    // combined with the piece's code, and the count is stonesNeeded for the target
                    // level.
                    GameCanvas.player.discardItem(0x1000 | forgeItems[forgeCursor].getCode(), forgeItems[forgeCursor].stonesNeeded(targetLevel));
                    forgeSuccess = true;
                } else {
                    GameCanvas.player.discardItem(0x1000 | forgeItems[forgeCursor].getCode(), forgeItems[forgeCursor].stonesNeeded(targetLevel));
                    forgeFailFlag = true;
                }
            }
            return;
        }
        // With fewer than two pieces there is nothing to switch to, so left and right are ignored.
        if (forgeItems.length < 2) {
            return;
        }
        if (KeyInput.isPressed(4)) {
            // Left and right wrap forgeCursor through forgeItems and refresh the text each time.
            if (--forgeCursor < 0) {
                forgeCursor = forgeItems.length - 1;
            }
            CraftScreen.updateForgeInfo();
        } else if (KeyInput.isPressed(8)) {
            if (++forgeCursor >= forgeItems.length) {
                forgeCursor = 0;
            }
            CraftScreen.updateForgeInfo();
        }
    }

    private static void paintForge(Graphics g) {
        CraftScreen.paintPanel(g, 4);
        if (forgeItems == null) {
            return;
        }
        Animation.bind(ResourceHub.animationImages);
        // The icon of the current piece is drawn through the shared sprite, centred on widget 14
        // of panel 4.
        CraftScreen.showFloatEffect(4, 14, forgeItems[forgeCursor].getIcon());
        GameCanvas.drawWidgetFrame(g, floatEffect);
        UiDraw.drawText(g, forgeTitle, 4, 13, 17, 0xFFCC77, -1, 13);
        short[] b = UiDraw.getBounds(4, 19);
        // forgeInfo can be longer than one line, so it is word-wrapped into the bounds of widget
        // 19.
        TextPanel.drawWrapped(g, forgeInfo, 0, b[0] - UiDraw.offsetX, b[1] - UiDraw.offsetY, b[2], b[3], 17, 0xFFCC77, -1);
        UiDraw.drawText(g, forgeDetail, 4, 15, 17, 0xFFCC77, -1, 15);
        if (forgeSuccess) {
            DialogBox.drawMessage(g, successMsg, null, null, 0xFFCC77, 0);
        }
        if (stonesPrompt) {
            DialogBox.drawMessage(g, shortOfStonesMsg, "\u786e\u5b9a", "\u53d6\u6d88", 0xFFCC77, 0);
        }
        if (maxLevelFlag) {
            DialogBox.drawMessage(g, maxLevelMsg, null, null, 0xFFCC77, 0);
        }
        if (forgeFailFlag) {
            DialogBox.drawMessage(g, forgeFailMsg, "\u786e\u5b9a", "\u53d6\u6d88", 0xFFCC77, 0);
        }
    }

    /**
     * Rebuilds forgeTitle, forgeInfo and forgeDetail for forgeItems[forgeCursor], and sets
     * forgeMaxed and forgeShortOfMats, which updateForge uses to choose between forging, the
     * max-level dialog and the shop prompt.
     */
    public static void updateForgeInfo() {
        if (forgeItems == null) {
            return;
        }
        UiDraw.textScroll = -1;
        Equipment item = forgeItems[forgeCursor];
        forgeTitle = item.getName() + " " + item.attrs[4] + "\u7ea7";
        // attrs[4] is the current level and attrs[5] is the cap. When they are equal no cost or
        // preview is built.
        if (item.attrs[4] == item.attrs[5]) {
            forgeInfo = "\u6b66\u5668\u5df2\u8fbe\u6700\u9ad8\u7b49\u7ea7\uff01";
            forgeDetail = " ";
            forgeMaxed = true;
        } else {
            short kind;
            String needName;
            int needCount;
            int haveCount;
            int nextLevel = item.attrs[4] + 1;
            // attrs[1] picks both the stone name shown and the consumable type counted.
            kind = item.attrs[1];
            needName = kind == 0 ? "\u5251\u9b42\u77f3" : (kind == 1 ? "\u65a7\u9b42\u77f3" : "\u67aa\u9b42\u77f3");
            needCount = item.stonesNeeded(nextLevel);
            haveCount = GameCanvas.player.getConsumableCount(item.attrs[1]);
            if (needCount > haveCount) {
                forgeShortOfMats = true;
            } else {
                forgeShortOfMats = false;
            }
            forgeInfo = needName + needCount + "\u4e2a\uff08\u73b0\u6709" + haveCount + "\u4e2a\uff09&" + "\u6210\u529f\u7387\uff1a" + Equipment.successRate(nextLevel) / 10 + "%";
            // preview the next level on a copy
            Equipment newItem = new Equipment();
            // Copying the values and attrs arrays means upgrade() changes only the preview copy.
            // The real piece changes only when forging succeeds.
            System.arraycopy(item.values, 0, newItem.values, 0, item.values.length);
            System.arraycopy(item.attrs, 0, newItem.attrs, 0, item.attrs.length);
            newItem.upgrade();
            int addAttack = newItem.values[4] - item.values[4];
            // The probability gain is summed over values 6, 10 and 8, and the special attack gain
            // over 7, 11 and 9. The probability is shown divided by 10, so for example a gain of
            // 25 is shown as 2%.
            int addRate = newItem.values[6] + newItem.values[10] + newItem.values[8] - item.values[6] - item.values[10] - item.values[8];
            int addSpecial = newItem.values[7] + newItem.values[11] + newItem.values[9] - item.values[7] - item.values[11] - item.values[9];
            forgeDetail = "\u653b\u51fb" + " + " + addAttack + "&" + "\u7279\u6548\u653b\u51fb" + " + " + addSpecial + "&" + "\u7279\u6548\u51e0\u7387" + " + " + addRate / 10 + "%";
            forgeMaxed = false;
        }
    }

    /**
     * Resets the bag page to tab 0 with no overlays and rebuilds the rows it lists.
     */
    private static void initSell() {
        sellOpen = false;
        sellQtyOpen = false;
        forgeSelect = 0;
        forgeScroll = 0;
        forgeTab = 0;
        CraftScreen.loadLists();
        CraftScreen.setItemList(forgeTab);
    }

    private static void updateSell() {
        // Each message flag takes all input until any key closes it.
        if (cannotSellFlag) {
            if (KeyInput.anyKeyPressed()) {
                cannotSellFlag = false;
            }
            return;
        }
        if (cannotUseFlag) {
            if (KeyInput.anyKeyPressed()) {
                cannotUseFlag = false;
            }
            return;
        }
        // Key 2048 opens the shop with page 3 as the return page.
        if (KeyInput.isPressed(2048)) {
            CraftScreen.setLevel((byte)0);
            CraftScreen.enterPage(11);
            returnPending = true;
            returnPage = 3;
            returnFlag = false;
            return;
        }
        // Clamps the cursor after the list has shrunk. For an empty list this sets it to -1, and
        // the row reads below are guarded by forgeCount > 0 or by an overlay only opened when rows
        // exist.
        if (forgeSelect > forgeCount - 1) {
            forgeSelect = forgeCount - 1;
        }
        if (sellQtyOpen) {
            // Left and right wrap the sale quantity between 1 and the owned count in column 3. For
            // example, with 5 owned, left from 1 goes to 5.
            if (KeyInput.isPressed(4)) {
                if (sellQty > 1) {
                    --sellQty;
                } else {
                    sellQty = Integer.parseInt(forgeRows[forgeSelect][3]);
                }
            }
            if (KeyInput.isPressed(8)) {
                if (sellQty < Integer.parseInt(forgeRows[forgeSelect][3])) {
                    ++sellQty;
                } else {
                    sellQty = 1;
                }
            }
            if (KeyInput.isPressed(20480)) {
                // Tab 1 lists equipment, so it removes from the equipment table. The other tabs
                // list consumables and use discardItem. Column 6 is the item id in both cases.
                switch (forgeTab) {
                    case 1: {
                        CraftScreen.gameData.removeEquipment(Integer.parseInt(forgeRows[forgeSelect][6]), sellQty);
                        break;
                    }
                    default: {
                        CraftScreen.gameData.discardItem(Integer.parseInt(forgeRows[forgeSelect][6]), sellQty);
                    }
                }
                int temp = forgeSelect;
                if (GameBilling.purchased[4]) {
                    // The sale pays half the price per unit, cut to 30% of that when purchased[4]
                    // is set, using integer maths. For example, 3 units at 100 pay 150, or
                    // 150*30/100 = 45.
                    CraftScreen.gameData.addGold(sellQty * Integer.parseInt(forgeRows[forgeSelect][4]) / 2 * 30 / 100);
                } else {
                    CraftScreen.gameData.addGold(sellQty * Integer.parseInt(forgeRows[forgeSelect][4]) / 2);
                }
                // The rows are rebuilt after the sale, then the old cursor is restored and
                // clamped, so the cursor stays near the sold row.
                CraftScreen.loadLists();
                CraftScreen.setItemList(forgeTab);
                sellQtyOpen = false;
                forgeSelect = temp;
                if (forgeSelect > forgeCount - 1) {
                    forgeSelect = forgeCount - 1;
                }
                // pageId goes back to 3 so that touch input hits the list again, not the popup.
                pageId = 3;
            }
            if (KeyInput.isPressed(8192)) {
                sellQtyOpen = false;
                pageId = 3;
            }
            return;
        }
        if (sellOpen) {
            if (KeyInput.isPressed(1) || KeyInput.isPressed(2)) {
                // The action overlay has two choices, and keys 1 and 2 switch between them.
                sellSubTab = sellSubTab == 0 ? 1 : 0;
            }
            if (KeyInput.isPressed(20480)) {
                int temp;
                int i;
                switch (sellSubTab) {
                case 0: {
                    // Choice 0 uses the consumable. Its row key is looked up in player.items.
                    temp = forgeSelect;
                    i = Integer.parseInt(forgeRows[forgeSelect][6]);
                    Equipment item = (Equipment)GameCanvas.player.items.get(String.valueOf(i));
                    // The one named item checked here is refused while GameCanvas.lockBack is set
                    // or on map 0 or 1, and the cannot-use message is shown.
                    if (item.getName().equals("\u56de\u57ce\u5377\u8f74") && GameCanvas.lockBack || item.getName().equals("\u56de\u57ce\u5377\u8f74") && GameCanvas.mapIndex == 0 || item.getName().equals("\u56de\u57ce\u5377\u8f74") && GameCanvas.mapIndex == 1) {
                        cannotUseFlag = true;
                        return;
                    }
                    boolean flag2 = false;
                    // consumeItem's result is only used to decide whether that named item changes
                    // the map after the lists are rebuilt.
                    boolean flag = CraftScreen.gameData.consumeItem(item);
                    if (flag && item.getName().equals("\u56de\u57ce\u5377\u8f74")) {
                        flag2 = true;
                    }
                    CraftScreen.loadLists();
                    CraftScreen.setItemList(forgeTab);
                    sellOpen = false;
                    forgeSelect = temp;
                    if (forgeSelect > forgeCount - 1) {
                        forgeSelect = forgeCount - 1;
                    }
                    if (flag2) {
                        CraftScreen.enterPage(0);
                        // The menu is reset to page 0 before the map changes, so the pages above
                        // it are popped.
                        GameCanvas.changeMap(1, 80, 704, 1, true);
                    }
                    pageId = 3;
                    break;
                }
                case 1: {
                    // Choice 1 swaps the action overlay for the quantity popup, starting at 1.
                    sellOpen = false;
                    sellQtyOpen = true;
                    pageId = 12;
                    sellQty = 1;
                }
                }
            }
            if (KeyInput.isPressed(8192)) {
                sellOpen = false;
                pageId = 3;
            }
            return;
        }
        // The bag list shows four rows. The window scrolls when the cursor leaves its top, or
        // reaches row 4 below forgeScroll.
        if (KeyInput.isPressed(1) && forgeSelect > 0) {
            --forgeSelect;
            if (forgeSelect < forgeScroll) {
                --forgeScroll;
            }
        }
        if (KeyInput.isPressed(2) && forgeSelect < forgeCount - 1) {
            if (++forgeSelect - forgeScroll == 4) {
                ++forgeScroll;
            }
        }
        // Left and right cycle the four tabs, 0 to 3 with wrap, and reset the cursor to the top of
        // the new list.
        if (KeyInput.isPressed(4)) {
            if (forgeTab > 0) {
                --forgeTab;
            } else {
                forgeTab = 3;
            }
            CraftScreen.setItemList(forgeTab);
            forgeScroll = 0;
            forgeSelect = 0;
        }
        if (KeyInput.isPressed(8)) {
            if (forgeTab < 3) {
                ++forgeTab;
            } else {
                forgeTab = 0;
            }
            CraftScreen.setItemList(forgeTab);
            forgeScroll = 0;
            forgeSelect = 0;
        }
        // Confirming on tab 0 opens the use/sell overlay. On the other tabs it goes straight to
        // the quantity popup, but only for pieces whose price is above zero; a price of zero shows
        // the cannot-sell message.
        if (KeyInput.isPressed(20480) && forgeCount > 0) {
            switch (forgeTab) {
                case 0: {
                    sellOpen = true;
                    pageId = 9;
                    sellSubTab = 0;
                    break;
                }
                case 1: {
                    if (((Equipment)GameCanvas.player.equipment.get(forgeRows[forgeSelect][6])).getPrice() > 0) {
                        sellQtyOpen = true;
                        pageId = 12;
                        sellQty = 1;
                        break;
                    }
                    cannotSellFlag = true;
                    return;
                }
                case 2: 
                case 3: {
                    if (((Equipment)GameCanvas.player.items.get(forgeRows[forgeSelect][6])).getPrice() > 0) {
                        sellQtyOpen = true;
                        pageId = 12;
                        sellQty = 1;
                        break;
                    }
                    cannotSellFlag = true;
                    return;
                }
            }
        }
        // Key 8192 leaves the bag page for the menu. This is reached only with no overlay open,
        // since each overlay returns earlier.
        if (KeyInput.isPressed(8192)) {
            CraftScreen.enterPage(0);
        }
    }

    private static void paintSell(Graphics g) {
        int i;
        // Tab widgets 5 to 8 of panel 3 match forgeTab 0 to 3. The active frame and style are set
        // only while the panel is painted and reset to -1 after it, so the highlight never stays
        // on a tab that is no longer selected.
        int tabId = 5 + forgeTab;
        UiDraw.setFrame(3, tabId, UiDraw.getActiveFrame(3, tabId));
        UiDraw.setStyle(3, tabId, UiDraw.getActiveStyle(3, tabId));
        CraftScreen.paintPanel(g, 3);
        UiDraw.setFrame(3, tabId, (short)-1);
        UiDraw.setStyle(3, tabId, (short)-1);
        i = 0;
        // Up to four rows, each showing the name (column 0), the count (column 3) and the icon
        // (column 5) through the shared sprite.
        while (i < 4 && forgeCount > i + forgeScroll) {
            if (i + forgeScroll == forgeSelect) {
                UiDraw.drawHighlight(g, 3, 25 + i, new short[]{0, 0});
            }
            UiDraw.drawText(g, forgeRows[i + forgeScroll][0], 3, 30 + i * 3, 0, 0xFFCC77, -1, 30);
            UiDraw.drawText(g, forgeRows[i + forgeScroll][3], 3, 31 + i * 3, 0, 0xFFCC77, -1, 31);
            CraftScreen.showFloatEffect(3, 29 + i * 3, Integer.parseInt(forgeRows[i + forgeScroll][5]));
            GameCanvas.drawWidgetFrame(g, floatEffect);
            ++i;
        }
        if (forgeCount > 0) {
            // The description of the selected row and the scroll bar are drawn only when the list
            // is not empty.
            UiDraw.drawText(g, forgeRows[forgeSelect][1], 3, 21, 17, 0xFFCC77, -1, forgeSelect);
            CraftScreen.drawBar(g, 3, 42, forgeCount, 4, forgeSelect, 0xFF0000);
        }
        if (sellOpen) {
            // Sub-tab widgets 2 and 3 of panel 9 show the selected choice the same way as the main
            // tabs. Current/maximum pairs for stats 0/1, 2/3 and 35/15 are shown beside it.
            UiDraw.setFrame(9, 2 + sellSubTab, UiDraw.getActiveFrame(9, 2 + sellSubTab));
            UiDraw.setStyle(9, 2 + sellSubTab, UiDraw.getActiveStyle(9, 2 + sellSubTab));
            CraftScreen.paintPanel(g, 9);
            UiDraw.setFrame(9, 2 + sellSubTab, (short)-1);
            UiDraw.setStyle(9, 2 + sellSubTab, (short)-1);
            UiDraw.drawText(g, CraftScreen.gameData.stats[0] + "/" + CraftScreen.gameData.stats[1], 9, 5, 17, 0xFFCC77, -1, 5);
            UiDraw.drawText(g, CraftScreen.gameData.stats[2] + "/" + CraftScreen.gameData.stats[3], 9, 6, 17, 0xFFCC77, -1, 6);
            UiDraw.drawText(g, CraftScreen.gameData.stats[35] + "/" + CraftScreen.gameData.stats[15], 9, 7, 17, 0xFFCC77, -1, 7);
        }
        if (sellQtyOpen) {
            CraftScreen.paintPanel(g, 12);
            UiDraw.drawText(g, "\u51fa\u552e", 12, 5, 17, 0x808080, -1, 5);
            UiDraw.drawText(g, forgeRows[forgeSelect][0], 12, 7, 17, 0xFFCC77, -1, 7);
            UiDraw.drawText(g, sellQty + "", 12, 4, 17, 0xFFCC77, -1, 4);
            // The price shown in the quantity popup uses the same sums as the payout in
            // updateSell, so the shown figure matches the gold added.
            if (GameBilling.purchased[4]) {
                UiDraw.drawText(g, sellQty * Integer.parseInt(forgeRows[forgeSelect][4]) / 2 * 30 / 100 + "", 12, 6, 17, 0xFFCC77, -1, 6);
            } else {
                UiDraw.drawText(g, sellQty * Integer.parseInt(forgeRows[forgeSelect][4]) / 2 + "", 12, 6, 17, 0xFFCC77, -1, 6);
            }
        }
        if (cannotSellFlag) {
            DialogBox.drawMessage(g, sellFailMsg, null, null, 0xFFCC77, 0);
        }
        if (cannotUseFlag) {
            DialogBox.drawMessage(g, "\u73b0\u5728\u65e0\u6cd5\u4f7f\u7528\uff01", null, null, 0xFFCC77, 0);
        }
    }

    /**
     * Tab mapping: 0 is slot-0 consumables, 1 is all equipment, 2 is slot-4 consumables and 3 is
     * slot-1 consumables. Changing tabs also resets the cursor, though callers reset forgeScroll
     * themselves.
     */
    private static void setItemList(int tabId) {
        switch (tabId) {
            case 0: {
                forgeRows = CraftScreen.skillRows[0];
                break;
            }
            case 1: {
                forgeRows = equipNames;
                break;
            }
            case 2: {
                forgeRows = CraftScreen.skillRows[4];
                break;
            }
            case 3: {
                forgeRows = CraftScreen.skillRows[1];
            }
        }
        forgeCount = forgeRows.length;
        forgeSelect = 0;
    }

    /**
     * skills shares the player's skillSlots array, so learning a skill here changes the player's
     * data directly.
     */
    private static void initSkill() {
        skillCursor = 0;
        skillScroll = 0;
        skills = GameCanvas.player.skillSlots;
        CraftScreen.buildSkillNames();
    }

    private static void updateSkill() {
        if (rechargePrompt) {
            // The gold prompt accepts on key 4096, not on the 20480 used by the other dialogs, and
            // hands over to GameBilling.
            if (KeyInput.isPressed(4096)) {
                rechargePrompt = false;
                GameBilling.onItemSelected((byte)2, false);
            } else if (KeyInput.isPressed(8192)) {
                rechargePrompt = false;
            }
            return;
        }
        if (learnedFlag) {
            if (KeyInput.anyKeyPressed()) {
                learnedFlag = false;
            }
            return;
        }
        if (learnConfirm) {
            if (KeyInput.isPressed(20480)) {
                // Learning sets attrs[4] to 1 and subtracts 1000 from the player's gold, then
                // rebuilds the names so the label changes.
                CraftScreen.skills[skillCursor].attrs[4] = 1;
                learnConfirm = false;
                learnedFlag = true;
                GameCanvas.player.addGold(-1000);
                CraftScreen.buildSkillNames();
            } else if (KeyInput.isPressed(8192)) {
                learnConfirm = false;
            }
            return;
        }
        if (KeyInput.isPressed(1) && skillCursor > 0) {
            --skillCursor;
            if (skillCursor < skillScroll) {
                --skillScroll;
            }
            UiDraw.setScrollIndex(skillCursor);
        }
        // The skill cursor moves through all skills and scrolls once it reaches row 3 of the
        // window.
        if (KeyInput.isPressed(2) && skillCursor < CraftScreen.skills.length - 1) {
            ++skillCursor;
            if (skillCursor - skillScroll == 3) {
                ++skillScroll;
            }
            UiDraw.setScrollIndex(skillCursor);
        }
        if (KeyInput.isPressed(8192)) {
            if (GameCanvas.prevState == 15 || GameCanvas.prevState == 16 || GameCanvas.prevState == 18) {
                GameCanvas.changeState(16);
            } else {
                CraftScreen.enterPage(0);
            }
        }
        // Only unlearned skills (attrs[4] == 0) react to confirm. A balance in stats[14] below
        // 1000 opens the gold prompt, otherwise the learn confirmation.
        if (KeyInput.isPressed(20480) && CraftScreen.skills[skillCursor].attrs[4] == 0) {
            if (GameCanvas.player.stats[14] < 1000) {
                rechargePrompt = true;
            } else {
                learnConfirm = true;
            }
        }
    }

    private static void paintSkill(Graphics g) {
        CraftScreen.paintPanel(g, 5);
        UiDraw.drawText(g, CraftScreen.gameData.stats[2] + "/" + CraftScreen.gameData.stats[3], 5, 14, 17, 0xFFCC77, -1, 14);
        UiDraw.drawText(g, CraftScreen.gameData.stats[0] + "/" + CraftScreen.gameData.stats[1], 5, 15, 17, 0xFFCC77, -1, 15);
        int i = 0;
        // Every skill gets a row. Highlight widgets start at 20 and text areas start at 23 on
        // panel 5.
        while (i < CraftScreen.skills.length) {
            if (i + skillScroll == skillCursor) {
                UiDraw.drawHighlight(g, 5, 20 + i, new short[]{0, 0});
            }
            short[] b = UiDraw.getBounds(5, 23 + i);
            Rect rect = new Rect(b[0] - UiDraw.offsetX, b[1] - UiDraw.offsetY, b[2], b[3]);
            UiDraw.drawTextInRect(g, skillNames[i], rect, 0xFFCC77, -1, i);
            ++i;
        }
        UiDraw.drawText(g, CraftScreen.skills[skillCursor].getDescription(), 5, 17, 17, 0xFFCC77, -1, skillCursor);
        // The clip is reset to the full screen before the dialogs so the text areas above cannot
        // crop them.
        g.setClip(0, 0, 240, 320);
        if (learnConfirm) {
            DialogBox.drawMessage(g, learnCostMsg, "\u786e\u5b9a", "\u53d6\u6d88", 0xFFCC77, 0);
        }
        if (rechargePrompt) {
            DialogBox.drawMessage(g, needGoldMsg, "\u786e\u5b9a", "\u53d6\u6d88", 0xFFCC77, 0);
        }
        if (learnedFlag) {
            DialogBox.drawMessage(g, learnedMsg, null, null, 0xFFCC77, 0);
        }
    }

    /**
     * Each skill's label is its name plus a learned or unlearned suffix, chosen by attrs[4].
     */
    private static void buildSkillNames() {
        skillNames = new String[skills.length];
        for (int i = 0; i < skills.length; ++i) {
            CraftScreen.skillNames[i] = skills[i].getName() + (skills[i].attrs[4] == 0 ? "(\u672a\u4e60\u5f97)" : "(\u5df2\u4e60\u5f97)");
        }
    }

    private static void initSettings() {
    }

    private static void updateSettings() {
        // Two entries wrap in both directions. Entry 0 switches to game state 9, and entry 1 frees
        // resources before switching to state 2.
        if (KeyInput.isPressed(1)) {
            --settingsCursor;
            if (settingsCursor < 0) {
                settingsCursor = 1;
            }
        } else if (KeyInput.isPressed(2)) {
            ++settingsCursor;
            if (settingsCursor > 1) {
                settingsCursor = 0;
            }
        } else if (KeyInput.isPressed(20480)) {
            if (settingsCursor == 0) {
                GameCanvas.changeState(9);
            } else if (settingsCursor == 1) {
                GameCanvas.releaseResources(true);
                GameCanvas.changeState(2);
            }
        } else if (KeyInput.isPressed(8192)) {
            CraftScreen.enterPage(0);
        }
    }

    private static void paintSettings(Graphics g) {
        CraftScreen.paintPanel(g, 7);
        UiDraw.drawText(g, "\u8bbe\u7f6e", 7, 3, 17, 0xFFCC77, -1, 0);
        UiDraw.drawHighlight(g, 7, 6 + settingsCursor, null);
        UiDraw.drawText(g, "\u6e38\u620f\u5e2e\u52a9", 7, 8, 17, 0xFFCC77, -1, 0);
        UiDraw.drawText(g, "\u56de\u4e3b\u83dc\u5355", 7, 9, 17, 0xFFCC77, -1, 0);
    }

    /**
     * Sets the shop level that the next loadBuyList reads. Every caller shown passes 0 just before
     * entering page 11.
     */
    public static void setLevel(byte lv) {
        level = lv;
    }

    /**
     * Clears every shop dialog and the quantity, selects tab 0, and loads its list.
     */
    public static void initBuy() {
        goldLackFlag = false;
        buySuccess = false;
        buyTotal = 0;
        buyQty = 0;
        buyOpen = false;
        mode = 0;
        buyCursor = 0;
        buyScroll = 0;
        CraftScreen.loadBuyList();
    }

    public static void updateBuy() {
        // The success message closes on any key. The no-gold dialog either hands over to
        // GameBilling or closes.
        if (buySuccess) {
            if (KeyInput.anyKeyPressed()) {
                buySuccess = false;
            }
            return;
        }
        if (goldLackFlag) {
            if (KeyInput.isPressed(20480)) {
                goldLackFlag = false;
                GameBilling.onItemSelected((byte)2, false);
            }
            if (KeyInput.isPressed(8192)) {
                goldLackFlag = false;
            }
            return;
        }
        if (buyOpen) {
            if (KeyInput.isPressed(4) && buyQty > 1) {
                --buyQty;
            }
            if (KeyInput.isPressed(8)) {
                ++buyQty;
            }
            // The total is recomputed each tick from column 4, the quantity and priceRate. For
            // example, price 200, quantity 3 and rate 30 give 180.
            buyTotal = Integer.parseInt(buyRows[buyCursor][4]) * buyQty * priceRate / 100;
            if (KeyInput.isPressed(20480)) {
                buyOpen = false;
                // The purchase is refused if the total exceeds the balance in stats[14]. Otherwise
                // the total is subtracted from stats[14], and the item is added once per unit.
                if (buyTotal > CraftScreen.gameData.stats[14]) {
                    goldLackFlag = true;
                } else {
                    buySuccess = true;
                    CraftScreen.gameData.stats[14] = (short)(CraftScreen.gameData.stats[14] - buyTotal);
                    switch (mode) {
                        case 0: {
                            for (int i = 0; i < buyQty; ++i) {
                                CraftScreen.gameData.addItem(buyItems[buyCursor]);
                            }
                            break;
                        }
                        case 1: {
                            for (int i = 0; i < buyQty; ++i) {
                                CraftScreen.gameData.addEquipment(buyItems[buyCursor]);
                            }
                        }
                    }
                }
                pageId = 11;
            }
            if (KeyInput.isPressed(8192)) {
                buyOpen = false;
                pageId = 11;
                buyQty = 0;
                buyTotal = 0;
            }
            return;
        }
        // Left or right switch between the two shop tabs and reload the list from the top.
        if (KeyInput.isPressed(4) || KeyInput.isPressed(8)) {
            mode = mode == 0 ? 1 : 0;
            CraftScreen.loadBuyList();
            buyScroll = 0;
            buyCursor = 0;
        }
        if (KeyInput.isPressed(1) && buyCursor > 0) {
            --buyCursor;
            if (buyCursor < buyScroll) {
                --buyScroll;
            }
        }
        // The window scrolls when the cursor reaches pageSize rows below buyScroll.
        if (KeyInput.isPressed(2) && buyCursor < buyCount - 1) {
            if (++buyCursor - buyScroll == pageSize) {
                ++buyScroll;
            }
        }
        if (KeyInput.isPressed(8192)) {
            if (GameCanvas.prevState == 15 || GameCanvas.prevState == 16 || GameCanvas.prevState == 18 || backFlag) {
                GameCanvas.changeState(16);
                if (backFlag) {
                    backFlag = false;
                }
            } else {
                CraftScreen.enterPage(0);
            }
        }
        // Confirm opens the quantity popup at 1 and switches pageId to 12 so touch uses the popup
        // hit areas.
        if (KeyInput.isPressed(20480)) {
            buyQty = 1;
            buyOpen = true;
            pageId = 12;
        }
    }

    public static void paintBuy(Graphics g) {
        int i;
        int cost;
        CraftScreen.paintPanel(g, 11);
        // Highlight widget 10 + mode marks the active shop tab.
        UiDraw.drawHighlight(g, 11, 10 + mode, new short[]{0, 0});
        UiDraw.drawWidget(g, 11, 14);
        UiDraw.drawWidget(g, 11, 16);
        UiDraw.drawText(g, CraftScreen.gameData.stats[14] + "", 11, 28, 17, 0xFFCC77, -1, 28);
        i = 0;
        while (i < pageSize && buyCount > i + buyScroll) {
            if (i + buyScroll == buyCursor) {
                UiDraw.drawHighlight(g, 11, 23 + i, new short[]{0, 0});
            }
            UiDraw.drawText(g, buyRows[i + buyScroll][0], 11, 31 + i * 2, 0, 0xFFCC77, -1, 37);
            CraftScreen.showFloatEffect(11, 30 + i * 2, Integer.parseInt(buyRows[i + buyScroll][5]));
            GameCanvas.drawWidgetFrame(g, floatEffect);
            // The price shown per row uses the same rate as buyTotal. For example, price 50 at
            // rate 30 shows 15.
            cost = Integer.parseInt(buyRows[i + buyScroll][4]) * priceRate / 100;
            UiDraw.drawText(g, cost + "", 11, 40 + i, 0, 0xFFCC77, -1, 40);
            ++i;
        }
        if (buyCount > 0) {
            UiDraw.drawText(g, buyRows[buyCursor][1], 11, 19, 17, 0xFFCC77, -1, buyCursor);
            CraftScreen.drawBar(g, 11, 29, buyCount, pageSize, buyCursor, 0xFF0000);
        }
        if (buyOpen) {
            CraftScreen.paintPanel(g, 12);
            UiDraw.drawText(g, "\u8d2d\u4e70", 12, 5, 17, 0x808080, -1, 5);
            UiDraw.drawText(g, buyRows[buyCursor][0], 12, 7, 17, 0xFFCC77, -1, 7);
            UiDraw.drawText(g, buyQty + "", 12, 4, 17, 0xFFCC77, -1, 4);
            UiDraw.drawText(g, buyTotal + "", 12, 6, 17, 0xFFCC77, -1, 6);
        }
        if (CraftScreen.buySuccess) {
            // The success box is drawn with three nested outlines around a filled 120x100
            // rectangle, then the message text is taken from panel 8.
            g.setColor(107, 75, 5);
            g.drawRect(57, 107, 125, 105);
            g.setColor(176, 163, 74);
            g.drawRect(58, 108, 123, 103);
            g.setColor(107, 75, 5);
            g.drawRect(59, 109, 121, 101);
            g.setColor(85, 19, 47);
            g.fillRect(60, 110, 120, 100);
            UiDraw.drawText(g, buyResultMsgs[0], 8, 2, 17, 0xFFCC77, -1, CraftScreen.skillCursor);
        }
        if (goldLackFlag) {
            DialogBox.drawMessage(g, "\u91d1\u94b1\u4e0d\u8db3\uff0c\u662f\u5426\u5145\u503c", "\u786e\u5b9a", "\u8fd4\u56de", 0xFFCC77, -1);
        }
        // Players who have not bought purchased[4] see a banner at the bottom of the shop.
        if (!GameBilling.purchased[4]) {
            g.setColor(0xFF0000);
            DialogBox.drawBanner(g, "\u6210\u4e3a\u5546\u5e97VIP,\u6240\u6709\u5546\u54c13\u6298\u4f18\u60e0\u54e6!", 65, 244, 110, 20, 0xFF0000, 0xFFFFFF);
        }
    }

    /**
     * Builds buyItems and buyRows for the current level and tab. Rows use the shared 11-column
     * layout, with column 6 holding getId() instead of a table key.
     */
    public static void loadBuyList() {
        buyItems = Equipment.shopList(level, (byte)mode);
        priceRate = Equipment.shopPriceRate(level);
        // The purchased[4] rate of 30 replaces the level's rate and does not multiply with it.
        if (GameBilling.purchased[4]) {
            priceRate = 30;
        }
        buyCount = CraftScreen.buyItems.length;
        Vector v = new Vector();
        for (int i = 0; i < CraftScreen.buyItems.length; ++i) {
            Equipment item = CraftScreen.buyItems[i];
            Vector<String> vecRow = new Vector<String>();
            vecRow.addElement(item.getName());
            vecRow.addElement(item.getDescription());
            vecRow.addElement(item.getInfo());
            vecRow.addElement(String.valueOf(item.attrs[2]));
            vecRow.addElement(String.valueOf(item.getPrice()));
            vecRow.addElement(String.valueOf(item.getIcon()));
            vecRow.addElement(String.valueOf(item.getId()));
            vecRow.addElement(String.valueOf(item.getCategory()));
            vecRow.addElement(String.valueOf(item.getSlot()));
            vecRow.addElement(String.valueOf(item.attrValue(2)));
            vecRow.addElement(String.valueOf(item.attrs[2]));
            v.addElement(vecRow);
        }
        CraftScreen.buyRows = CraftScreen.toStringTable(v);
    }

    /**
     * Turns a touch into the key codes passed to canvas.keyPressed, checking in order: message
     * dialogs, two-button dialogs, quantity popups, the shop shortcut, the soft keys, then the hit
     * areas of the current pageId.
     */
    public static void handleTouch(int x, int y) {
        // Any touch on a message-only dialog sends key 5, which the dialogs treat as any key.
        if (cannotSellFlag || maxLevelFlag || forgeSuccess || buySuccess || learnedFlag || rechargePrompt || cannotUseFlag) {
            canvas.keyPressed(5);
            return;
        }
        // Two-button dialogs use the button areas in hitAreas[18]: the first sends key 6 and the
        // second key 7. Touches outside them are ignored.
        if (forgeFailFlag || stonesPrompt || learnConfirm || showPopup || goldLackFlag) {
            if (GameCanvas.hitTestActor(x, y, hitAreas[18][0])) {
                canvas.keyPressed(6);
            } else if (GameCanvas.hitTestActor(x, y, hitAreas[18][1])) {
                canvas.keyPressed(7);
            }
            return;
        }
        if (buyOpen) {
            // The fixed rectangles left and right of the quantity field send keys 3 and 4. This
            // does not return, so the checks below still run.
            if (x > 75 && x < 106 && y > 150 && y < 175) {
                canvas.keyPressed(3);
            }
            if (x > 135 && x < 160 && y > 150 && y < 175) {
                canvas.keyPressed(4);
            }
        }
        if (sellQtyOpen) {
            if (x > 75 && x < 106 && y > 150 && y < 175) {
                canvas.keyPressed(3);
            }
            if (x > 135 && x < 160 && y > 150 && y < 175) {
                canvas.keyPressed(4);
            }
        }
        // shop shortcut on the equip, sell and forge pages
        if ((pageId == 4 || pageId == 2 || pageId == 3) && x < 145 && x > 87 && y > 240 && y < 260) {
            CraftScreen.setLevel((byte)0);
            CraftScreen.enterPage(11);
            returnPending = true;
            returnPage = pageId;
            returnFlag = false;
            return;
        }
        // The soft-key areas in hitAreas[19] work on every page except the quantity popup, pageId
        // 12.
        if (pageId != 12) {
            if (!GameCanvas.hitTestActor(x, y, hitAreas[19][0])) {
                if (GameCanvas.hitTestActor(x, y, hitAreas[19][1])) {
                    canvas.keyPressed(7);
                }
            } else {
                canvas.keyPressed(6);
            }
        }
        // hitTestIndex returns the index field of the first matching area of the current page, or
        // -1. Pages whose entry is empty get no further handling.
        int hitIndex = CraftScreen.hitTestIndex(x, y, hitAreas[pageId]);
        if (hitIndex < 0) {
            return;
        }
        switch (pageId) {
            case 0: {
                // Touching the selected menu icon acts as a press of key 5. Touching another icon
                // only selects it, since icon areas carry 100 + i.
                if (hitIndex - 100 == menuIndex) {
                    canvas.keyPressed(5);
                    break;
                }
                menuIndex = hitIndex - 100;
                break;
            }
            case 3: {
                // Areas 100 to 103 are the four bag tabs, and lower values are the visible row
                // offset, so the row touched is forgeScroll + hitIndex.
                if (hitIndex >= 100) {
                    forgeTab = hitIndex - 100;
                    CraftScreen.setItemList(forgeTab);
                    forgeScroll = 0;
                    forgeSelect = 0;
                    break;
                }
                if (hitIndex == forgeSelect - forgeScroll) {
                    canvas.keyPressed(5);
                    break;
                }
                forgeSelect = forgeScroll + hitIndex;
                CraftScreen.updateSelectionText();
                break;
            }
            case 7: {
                if (settingsCursor == hitIndex) {
                    canvas.keyPressed(5);
                    break;
                }
                settingsCursor = hitIndex;
                break;
            }
            case 9: {
                if (sellSubTab == hitIndex) {
                    canvas.keyPressed(5);
                    break;
                }
                sellSubTab = hitIndex;
                break;
            }
            case 2: {
                if (hitIndex == subCursor - subScroll) {
                    canvas.keyPressed(5);
                    break;
                }
                // Touches on rows past the end of the list are ignored.
                if (hitIndex + subScroll >= subCount) {
                    break;
                }
                subCursor = hitIndex + subScroll;
                CraftScreen.updateSelectionText();
                break;
            }
            case 11: {
                // Areas 100 and 101 choose the shop tab, and touching the selected row again
                // presses key 5.
                if (hitIndex >= 100) {
                    mode = hitIndex - 100;
                    CraftScreen.loadBuyList();
                    buyScroll = 0;
                    buyCursor = 0;
                    break;
                }
                if (hitIndex == buyCursor - buyScroll) {
                    canvas.keyPressed(5);
                    break;
                }
                if (buyScroll + hitIndex >= buyCount) {
                    break;
                }
                buyCursor = buyScroll + hitIndex;
                CraftScreen.updateSelectionText();
                break;
            }
            case 5: {
                // A skill row touch selects it, or presses key 5 when it is already selected.
                if (skillCursor == hitIndex) {
                    canvas.keyPressed(5);
                } else {
                    skillCursor = hitIndex;
                }
                UiDraw.setScrollIndex(skillCursor);
                break;
            }
            case 6: {
                // A quest touch only moves the cursor; there is no action to confirm.
                if (listCursor != hitIndex) {
                    listCursor = hitIndex;
                    UiDraw.setScrollIndex(listCursor + listScroll);
                }
                break;
            }
            case 12: {
                // On the popup page all four areas carry index 0, so the buttons are checked again
                // by position: area 2 sends key 6 and area 3 sends key 7.
                if (GameCanvas.hitTestActor(x, y, hitAreas[12][2])) {
                    canvas.keyPressed(6);
                    break;
                }
                if (GameCanvas.hitTestActor(x, y, hitAreas[12][3])) {
                    canvas.keyPressed(7);
                }
                break;
            }
            case 4: {
                // On the forge page both areas carry index 0 too, so the left and right arrows are
                // told apart by testing each area, sending key 3 or key 4.
                if (GameCanvas.hitTestActor(x, y, hitAreas[4][0])) {
                    canvas.keyPressed(3);
                    break;
                }
                if (GameCanvas.hitTestActor(x, y, hitAreas[4][1])) {
                    canvas.keyPressed(4);
                }
            }
        }
    }

    /**
     * Scans the areas in order and returns the fifth field of the first one
     * GameCanvas.hitTestActor accepts, so earlier entries win when areas overlap. It returns -1
     * for a null or empty array or when nothing is hit.
     */
    public static int hitTestIndex(int x, int y, short[][] hitAreas) {
        short result = -1;
        if (hitAreas == null || hitAreas.length <= 0) {
            return result;
        }
        for (int i = 0; i < hitAreas.length; ++i) {
            if (!GameCanvas.hitTestActor(x, y, hitAreas[i])) continue;
            result = hitAreas[i][4];
            break;
        }
        return result;
    }
}
