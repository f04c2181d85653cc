/*
 * Shared base for the game's screens: it holds the static state every screen works on (the
 * Graphics target, image tables, hero roster, party order, inventory, save-slot summaries and
 * music players) and the helpers that act on it. Subclasses supply image swapping, key handling,
 * drawing and per-tick updates, and change state through setStateAndSync so their swapImages sees
 * the switch before screenState moves. The inventory helpers keep the inventory Vector of stacked
 * items, and the filter methods rebuild filteredItems, which the row-drawing and panel methods
 * then read together with listScroll and listWindowStart as kept by stepCursor. Drawing helpers
 * assume a 240 by 320 canvas and draw cells cut from sprite-sheet images through a clip. saveGame
 * and loadGame write and read one record per slot in a record store, field by field in the same
 * order, and the pause sub-states from -20 to -24 are driven by handlePauseKey and
 * drawPauseOverlay.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Only the instance fields belong to one screen; every static field is shared by all screens, so
 * selection, inventory and roster changes made on one screen are what the next screen draws.
 */
abstract class BaseScreen {
    /**
     * Owner reached for the tick counter, the map, battle and menu screens and the transition; it
     * must be set before any drawing or key helper runs.
     */
    static Game game;
    /**
     * Target of all drawing helpers; several of them reset its clip to the full 240 by 320 screen
     * before drawing, while drawClippedImage leaves a narrow clip behind.
     */
    static Graphics graphics;
    static Sprites spriteRenderer;
    /**
     * Cleared by setStateAndSync on each state change.
     */
    static boolean pendingRedraw;
    static boolean running;
    /**
     * Current state code. Positive codes are the subclasses' own states, and -20 to -24 are the
     * pause sub-states handled in this class; many drawing branches test it together with
     * inputMode.
     */
    byte screenState;
    byte subState;
    int tickCounter;
    int frameCounter;
    int scrollOffset;
    static Image[] menuImages;
    static Image[] uiImages;
    static Image[] iconImages;
    static Image[] buttonImages;
    static Image[] titleImages;
    static Image[] stageImages;
    static Image[] effectImages;
    /**
     * Text data indexed by table and entry, as in spriteFrames[4][itemId] for item names or
     * spriteFrames[2][skillId] for skill names.
     */
    static int[][][] spriteFrames;
    /**
     * These three arrays run in parallel, one entry per wrapped text slot: allocateTexts sizes
     * them, setTextEntry fills a slot, and drawSprite, drawTextRows and drawDialogText read it, so
     * a slot must be filled before it is drawn.
     */
    static int[][][] textFrames;
    static int[] textLengths;
    static int[] textOffsets;
    int listIndex;
    /**
     * Play-time value read from a loaded save; saveGame stores it as the slot's play time.
     */
    static long saveTimestamp;
    public static boolean soundOn;
    static byte noneIndex = -1;
    /**
     * Set by selectStage from column 2 of a stage table row.
     */
    static byte selectedIndex;
    /**
     * Input mode checked with screenState in the drawing branches; the values 0, 1 and 2 are
     * tested, and setStateAndSync only forwards a menu key when it is 0.
     */
    public byte inputMode;
    /**
     * Indexed with game.tick / 4 % 4, giving the repeating offsets -1, 0, 1, 0 that make cursors
     * and arrows bob by one pixel.
     */
    public byte[] arrowOffsetX = {-1, 0, 1, 0};
    /**
     * Four-entry offset tables in the same layout as arrowOffsetX: tables A, B and E shift along x
     * by a fixed step and tables C and D along y.
     */
    public byte[] cursorShiftA = {-58, 0, 58, 0};
    public byte[] cursorShiftB = {-70, 0, 70, 0};
    public byte[] cursorShiftC = {0, -28, 0, 28};
    public byte[] cursorShiftD = {0, -14, 0, 14};
    public byte[] cursorShiftE = {-42, 0, 42, 0};
    /**
     * These four arrays hold the summary of the three save slots, indexed 0..2, which is record id
     * minus one. A level of -1 marks an empty slot.
     */
    public static byte[] slotLevels = new byte[3];
    public static long[] playTimes = new long[3];
    public static short[] slotHeroes = new short[3];
    public static short[] slotQuestIds = new short[3];
    /**
     * Save slot, 0 to 2, highlighted by drawMenuPanel and used to index the summary arrays.
     */
    public static byte selectedSlot;
    /**
     * Absolute index of the selected row in the current list; the row methods compare it with
     * listWindowStart to find which on-screen row to highlight.
     */
    public short listScroll;
    /**
     * First list index shown on screen; stepCursor moves it so the cursor keeps one row of margin
     * from the window's edges where there is room.
     */
    public short listWindowStart;
    /**
     * Selected inventory tab, 0 to 7; the tab icons draw its cell shifted by eight cells, and
     * drawInventoryRows uses it to choose the right-hand column content.
     */
    public byte selectedCategory;
    public short panelScroll;
    public short panelWindow;
    public byte panelFlag;
    /**
     * One player per track number, created on first use by playMusic and closed when another track
     * starts.
     */
    public static Player[] musicPlayers = new Player[GameData.sizes[12]];
    /**
     * Track whose player is open, or -1 for none.
     */
    public static int currentTrack = -1;
    public static int currentLoops = 0;
    /**
     * Hero roster; the save and load loops and the equipment filters read every entry, so each
     * slot must hold a Hero, with all four equipment items set before saving.
     */
    public static Hero[] heroes = new Hero[GameData.sizes[4]];
    /**
     * Hero indices in party order; only the first partySize entries are active party members, but
     * all entries are saved.
     */
    public static short[] partyOrder = new short[GameData.sizes[5]];
    public static int partySize;
    public static int formationSize;
    public static short activeHeroIndex;
    public static Item selectedUnit;
    /**
     * Items owned, one entry per stack. filteredItems is the working list the filter methods
     * rebuild and the list panels draw.
     */
    public static Vector inventory = new Vector();
    public static Vector filteredItems = new Vector();
    /**
     * itemEnumerator and scratchItem are shared working variables of the inventory and filter
     * helpers, each of which leaves scratchItem null when it ends. Because they are shared, no
     * helper may be called from inside another helper's walk over the inventory, or the outer walk
     * would lose its place.
     */
    public static Enumeration itemEnumerator;
    public static Item scratchItem;
    public static Item lastSelectedItem;
    /**
     * Item whose socket drawPanelHeader shows in states 37, 38 and 47 to 51; it must be set before
     * those states are drawn.
     */
    public static Item partnerUnit;
    public byte pendingTarget = 0;
    public int lastTarget = -1;
    static int bonusCounter;
    /**
     * rowCount, columnOffset and rowOffset come from setGridLayout and position every row the list
     * methods draw; a list stops after rowCount rows.
     */
    int rowCount;
    int columnOffset;
    int rowOffset;
    /**
     * State to return to when the pause ends.
     */
    byte stateBeforePause;
    /**
     * Pause menu cursor, 0 to 3; handlePauseMenuKey maps it to pause sub-states -21 to -24.
     */
    int menuIndex;
    /**
     * gamePaused and testMode are always set together by setPaused.
     */
    static boolean gamePaused;
    static boolean testMode;

    public BaseScreen() {
    }

    public abstract void attach(Game owner);

    public abstract void freeImages();

    public abstract void swapImages(byte previousState, byte nextState);

    /**
     * Returns null when the resource cannot be read, leaving the slot empty; loadImageSet tries
     * that slot again on its next call because it only fills null entries.
     */
    public static Image loadImage(String _path) {
        try {
            return Image.createImage(_path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Negative indices are skipped; an image is dropped only by nulling its table entry, so it
     * loads again on the next loadImageSet for that index.
     */
    public void clearImages(Image[] _images, int[] _indices) {
        for (int i = 0; i < _indices.length; i++) {
            if (_indices[i] >= 0) {
                _images[_indices[i]] = null;
            }
        }
    }

    /**
     * Loads each listed index that is still null from "/folder/index.png"; for example folder "n"
     * and index 10 read "/n/10.png". Entries already loaded are kept, so repeated calls, as in
     * setPaused, load nothing twice.
     */
    public void loadImageSet(Image[] _images, int[] _indices, String folder) {
        for (int i = 0; i < _indices.length; i++) {
            if (_indices[i] >= 0 && _images[_indices[i]] == null) {
                _images[_indices[i]] = loadImage(new StringBuffer().append("/").append(folder).append("/").append(_indices[i]).append(".png").toString());
            }
        }
    }

    public abstract void handleKeyPressed(int keyCode);

    public abstract void handleKeyUp(int keyCode);

    public abstract void draw();

    public abstract void updateState();

    /**
     * swapImages runs before screenState changes, so the subclass still sees the old state while
     * reacting to the switch.
     */
    public void setStateAndSync(byte previousState, byte nextState) {
        swapImages(previousState, nextState);
        this.screenState = nextState;
        pendingRedraw = false;
        // Returning to state 0 in input mode 0 also passes key code -1 to the map's menu key
        // handler.
        if (this.inputMode == 0 && nextState == 0) {
            game.gameMap.handleMenuKey(-1);
        }
    }

    /**
     * Moves a list cursor with wraparound and keeps listWindowStart, the first visible row, in
     * step. width is the number of entries and height the number of visible rows; codes -4 and -2
     * step forward, -3 and -1 step back, and any other code, or an empty list with width 0,
     * returns index unchanged. Example forward: 10 entries, 5 rows, window 0, index 3 becomes 4,
     * and since 4 - 0 > 3 the window moves to 1, keeping one row below the cursor in view.
     */
    public short stepCursor(int direction, int width, int height, short index) {
        switch (direction) {
            case -4:
            case -2:
                if (width > 0) {
                    index = (short) ((index + 1) % width);
                    // Landing on the last entry shows the final page starting at width - height:
                    // with 10 entries and 5 rows the window starts at 5. With 3 entries and 5 rows
                    // that difference is negative, so 0 is used.
                    if (index == width - 1) {
                        this.listWindowStart = (short) (width - height);
                        if (width < height) {
                            this.listWindowStart = 0;
                        }
                        break;
                    }
                    // Wrapping from the last entry to the first puts the window back at the top.
                    if (index == 0) {
                        this.listWindowStart = 0;
                        break;
                    }
                    // Scrolls one row once the cursor goes below the second-to-last visible row,
                    // but never past the last page.
                    if (index - this.listWindowStart > height - 2 && this.listWindowStart < width - height) {
                        this.listWindowStart++;
                    }
                }
                break;
            case -3:
            case -1:
                if (width > 0) {
                    // Adding width - 1 before the modulo steps back without going negative: with
                    // 10 entries, index 0 becomes 9.
                    index = (short) ((index + width - 1) % width);
                    if (index == 0) {
                        this.listWindowStart = 0;
                        break;
                    }
                    // Stepping back from the first entry wraps to the last, which shows the final
                    // page as in the forward case.
                    if (index == width - 1) {
                        this.listWindowStart = (short) (width - height);
                        if (width < height) {
                            this.listWindowStart = 0;
                        }
                        break;
                    }
                    // The window scrolls up when the cursor reaches its top row, or one row above
                    // it when fewer than three rows are visible, keeping a row of margin above the
                    // cursor. Example: 10 entries, 5 rows, window 3, index 4 becomes 3, which
                    // equals the window start, so the window moves to 2.
                    if (index == (height < 3 ? this.listWindowStart - 1 : this.listWindowStart) && this.listWindowStart > 0) {
                        this.listWindowStart--;
                    }
                }
                break;
            default:
                break;
        }
        return index;
    }

    // Equipment matching a hero's default item stacks onto the existing entry; other equipment gets its own entry.
    public static void addItemById(short itemId) {
        boolean add = true;
        if (inventory.size() != 0) {
            itemEnumerator = inventory.elements();
            // Only the first entry with the same id is examined; the break below ends the walk
            // right after it.
            while (itemEnumerator.hasMoreElements()) {
                scratchItem = (Item) itemEnumerator.nextElement();
                if (itemId != scratchItem.id) {
                    continue;
                }
                boolean equipCheck = true;
                if (scratchItem.type == 0 || scratchItem.type == 1 || scratchItem.type == 2 || scratchItem.type == 3 || scratchItem.type == 4 || scratchItem.type == 5
                        || scratchItem.type == 6 || scratchItem.type == 7) {
                    // Every roster entry is read here, so the roster must be fully filled before
                    // items are added.
                    for (int i = 0; i < heroes.length; i++) {
                        if (scratchItem.id == heroes[i].baseWeaponId || scratchItem.id == heroes[i].baseArmorId || scratchItem.id == heroes[i].baseHelmId
                                || scratchItem.id == heroes[i].baseAccessoryId) {
                            equipCheck = false;
                            break;
                        }
                    }
                } else {
                    equipCheck = false;
                }
                if (!equipCheck) {
                    add = false;
                    // Stacks are capped at 99; a further copy is then dropped, since add is
                    // already false and no new entry is made.
                    if (scratchItem.count < 99) {
                        scratchItem.count++;
                    }
                }
                break;
            }
            // add stays true when no entry had this id, or when the matching entry is equipment
            // that does not stack; a fresh Item is then loaded from the id and appended.
            if (add) {
                scratchItem = new Item();
                scratchItem.load(itemId);
                inventory.addElement(scratchItem);
            }
        } else {
            scratchItem = new Item();
            scratchItem.load(itemId);
            inventory.addElement(scratchItem);
        }
        // Cleared so no reference to an inventory entry stays in the shared field.
        scratchItem = null;
    }

    /**
     * Same stacking rule as addItemById, but the caller's Item object is stored itself rather than
     * a newly loaded one. When it merges into an existing stack, the passed object is not kept and
     * only that stack's count rises, so stats or sockets it carried are not recorded.
     */
    public static void addItem(Item item) {
        boolean add = true;
        if (inventory.size() != 0) {
            itemEnumerator = inventory.elements();
            while (itemEnumerator.hasMoreElements()) {
                scratchItem = (Item) itemEnumerator.nextElement();
                if (item.id != scratchItem.id) {
                    continue;
                }
                boolean equipCheck = true;
                // Here the type and default-item test read the incoming item, while the count
                // raised is still the inventory entry's.
                if (item.type == 0 || item.type == 1 || item.type == 2 || item.type == 3 || item.type == 4 || item.type == 5
                        || item.type == 6 || item.type == 7) {
                    for (int i = 0; i < heroes.length; i++) {
                        if (item.id == heroes[i].baseWeaponId || item.id == heroes[i].baseArmorId || item.id == heroes[i].baseHelmId || item.id == heroes[i].baseAccessoryId) {
                            equipCheck = false;
                            break;
                        }
                    }
                } else {
                    equipCheck = false;
                }
                if (!equipCheck) {
                    add = false;
                    if (scratchItem.count < 99) {
                        scratchItem.count++;
                    }
                }
                break;
            }
            if (add) {
                inventory.addElement(item);
            }
        } else {
            inventory.addElement(item);
        }
        scratchItem = null;
    }

    /**
     * Takes one unit from the first entry with the given id: a stack loses one and an entry at
     * count 1 is removed. The walk breaks right after a removal, so the enumeration is not
     * advanced over the changed Vector. An id not present changes nothing.
     */
    public static void removeItemById(short itemId) {
        itemEnumerator = inventory.elements();
        while (itemEnumerator.hasMoreElements()) {
            scratchItem = (Item) itemEnumerator.nextElement();
            if (itemId == scratchItem.id) {
                if (scratchItem.count > 1) {
                    scratchItem.count--;
                } else {
                    inventory.removeElement(scratchItem);
                }
                break;
            }
        }
        scratchItem = null;
    }

    /**
     * Same as removeItemById but matches the exact object, so among separate pieces with equal id
     * only the given one is affected.
     */
    public static void removeItem(Item item) {
        itemEnumerator = inventory.elements();
        while (itemEnumerator.hasMoreElements()) {
            scratchItem = (Item) itemEnumerator.nextElement();
            if (item == scratchItem) {
                if (scratchItem.count > 1) {
                    scratchItem.count--;
                } else {
                    inventory.removeElement(scratchItem);
                }
                break;
            }
        }
        scratchItem = null;
    }

    /**
     * Tests for the exact object, not for an equal id.
     */
    public static boolean containsItem(Item item) {
        itemEnumerator = inventory.elements();
        while (itemEnumerator.hasMoreElements()) {
            scratchItem = (Item) itemEnumerator.nextElement();
            if (item == scratchItem) {
                scratchItem = null;
                return true;
            }
        }
        scratchItem = null;
        return false;
    }

    /**
     * Rebuilds filteredItems for the weapon slot; selectedHeroIdx picks a mode relative to
     * heroes.length. Below it: the list for one hero. Equal to it: weapons worn by party members,
     * then spare weapons. heroes.length + 1: spare weapons only. heroes.length + 2: weapons with a
     * free socket. heroes.length + 3: weapons with at least one filled socket. Any larger value
     * leaves the list empty. With four heroes, for example, 4 lists party gear plus spares and 7
     * lists socketed weapons.
     */
    public static void filterWeaponsForHero(int selectedHeroIdx) {
        if (!filteredItems.isEmpty()) {
            filteredItems.removeAllElements();
        }
        itemEnumerator = inventory.elements();
        // For one hero the list starts with the worn weapon, preceded by a freshly loaded copy of
        // the default weapon when the hero wears something else, so the default can be chosen
        // back. drawInventoryRows relies on this order: the worn piece is row 0 when it is the
        // default, row 1 otherwise.
        if (selectedHeroIdx < heroes.length) {
            if (heroes[selectedHeroIdx] != null && heroes[selectedHeroIdx].weapon != null) {
                if (heroes[selectedHeroIdx].weaponId != heroes[selectedHeroIdx].baseWeaponId) {
                    scratchItem = new Item();
                    scratchItem.load(heroes[selectedHeroIdx].baseWeaponId);
                    filteredItems.addElement(scratchItem);
                }
                filteredItems.addElement(heroes[selectedHeroIdx].weapon);
            }
        } else if (selectedHeroIdx == heroes.length) {
            // Party members wearing their default weapon are left out, so the leading rows are
            // exactly the members whose weaponId differs from baseWeaponId; drawInventoryRows
            // counts the same set to mark those rows.
            for (int i = 0; i < partySize; i++) {
                if (heroes[partyOrder[i]] != null && heroes[partyOrder[i]].weaponId != heroes[partyOrder[i]].baseWeaponId) {
                    filteredItems.addElement(heroes[partyOrder[i]].weapon);
                }
            }
        }
        while (itemEnumerator.hasMoreElements()) {
            scratchItem = (Item) itemEnumerator.nextElement();
            if (selectedHeroIdx < heroes.length) {
                // Inventory items of the hero's weapon type, minus copies of the default weapon,
                // which the head of the list already covers.
                if (scratchItem.type == heroes[selectedHeroIdx].weaponType && scratchItem.id != heroes[selectedHeroIdx].baseWeaponId) {
                    filteredItems.addElement(scratchItem);
                }
            } else if (selectedHeroIdx <= heroes.length + 1) {
                if (scratchItem.type == 0 || scratchItem.type == 1 || scratchItem.type == 2) {
                    boolean isEquipped = false;
                    // Copies of any hero's default weapon are left out of the shared lists.
                    for (int i2 = 0; i2 < heroes.length; i2++) {
                        if (scratchItem.id == heroes[i2].baseWeaponId) {
                            isEquipped = true;
                            break;
                        }
                    }
                    if (!isEquipped) {
                        filteredItems.addElement(scratchItem);
                    }
                }
            } else if (selectedHeroIdx == heroes.length + 2) {
                // A free socket needs slotCount above zero and usedSlots below it: 2 slots with 1
                // used qualifies, 2 of 2 does not.
                if ((scratchItem.type == 0 || scratchItem.type == 1 || scratchItem.type == 2) && scratchItem.slotCount > 0 && scratchItem.usedSlots < scratchItem.slotCount) {
                    filteredItems.addElement(scratchItem);
                }
            } else if (selectedHeroIdx == heroes.length + 3 && (scratchItem.type == 0 || scratchItem.type == 1 || scratchItem.type == 2) && scratchItem.usedSlots > 0) {
                filteredItems.addElement(scratchItem);
            }
        }
        scratchItem = null;
    }

    /**
     * Same modes as filterWeaponsForHero, applied to the armor slot: types 3 and 4, with
     * baseArmorId.
     */
    public static void filterArmorForHero(int selectedHeroIdx) {
        if (!filteredItems.isEmpty()) {
            filteredItems.removeAllElements();
        }
        itemEnumerator = inventory.elements();
        // The head of the list follows the weapon version's order, so drawInventoryRows marks the
        // same rows for equipment slot 1.
        if (selectedHeroIdx < heroes.length) {
            if (heroes[selectedHeroIdx] != null && heroes[selectedHeroIdx].armor != null) {
                if (heroes[selectedHeroIdx].armorId != heroes[selectedHeroIdx].baseArmorId) {
                    scratchItem = new Item();
                    scratchItem.load(heroes[selectedHeroIdx].baseArmorId);
                    filteredItems.addElement(scratchItem);
                }
                filteredItems.addElement(heroes[selectedHeroIdx].armor);
            }
        } else if (selectedHeroIdx == heroes.length) {
            for (int i = 0; i < partySize; i++) {
                if (heroes[partyOrder[i]] != null && heroes[partyOrder[i]].armorId != heroes[partyOrder[i]].baseArmorId) {
                    filteredItems.addElement(heroes[partyOrder[i]].armor);
                }
            }
        }
        while (itemEnumerator.hasMoreElements()) {
            scratchItem = (Item) itemEnumerator.nextElement();
            if (selectedHeroIdx < heroes.length) {
                if (scratchItem.type == heroes[selectedHeroIdx].armorType && scratchItem.id != heroes[selectedHeroIdx].baseArmorId) {
                    filteredItems.addElement(scratchItem);
                }
            } else if (selectedHeroIdx <= heroes.length + 1) {
                if (scratchItem.type == 3 || scratchItem.type == 4) {
                    boolean isEquipped = false;
                    for (int i2 = 0; i2 < heroes.length; i2++) {
                        if (scratchItem.id == heroes[i2].baseArmorId) {
                            isEquipped = true;
                            break;
                        }
                    }
                    if (!isEquipped) {
                        filteredItems.addElement(scratchItem);
                    }
                }
            } else if (selectedHeroIdx == heroes.length + 2) {
                if ((scratchItem.type == 3 || scratchItem.type == 4) && scratchItem.slotCount > 0 && scratchItem.usedSlots < scratchItem.slotCount) {
                    filteredItems.addElement(scratchItem);
                }
            } else if (selectedHeroIdx == heroes.length + 3 && (scratchItem.type == 3 || scratchItem.type == 4) && scratchItem.usedSlots > 0) {
                filteredItems.addElement(scratchItem);
            }
        }
        scratchItem = null;
    }

    /**
     * Same modes as filterWeaponsForHero, applied to the helm slot: types 5 and 6, with baseHelmId.
     */
    public static void filterHelmsForHero(int selectedHeroIdx) {
        if (!filteredItems.isEmpty()) {
            filteredItems.removeAllElements();
        }
        itemEnumerator = inventory.elements();
        // The head of the list follows the weapon version's order, so drawInventoryRows marks the
        // same rows for equipment slot 2.
        if (selectedHeroIdx < heroes.length) {
            if (heroes[selectedHeroIdx] != null && heroes[selectedHeroIdx].helm != null) {
                if (heroes[selectedHeroIdx].helmId != heroes[selectedHeroIdx].baseHelmId) {
                    scratchItem = new Item();
                    scratchItem.load(heroes[selectedHeroIdx].baseHelmId);
                    filteredItems.addElement(scratchItem);
                }
                filteredItems.addElement(heroes[selectedHeroIdx].helm);
            }
        } else if (selectedHeroIdx == heroes.length) {
            for (int i = 0; i < partySize; i++) {
                if (heroes[partyOrder[i]] != null && heroes[partyOrder[i]].helmId != heroes[partyOrder[i]].baseHelmId) {
                    filteredItems.addElement(heroes[partyOrder[i]].helm);
                }
            }
        }
        while (itemEnumerator.hasMoreElements()) {
            scratchItem = (Item) itemEnumerator.nextElement();
            if (selectedHeroIdx < heroes.length) {
                if (scratchItem.type == heroes[selectedHeroIdx].helmType && scratchItem.id != heroes[selectedHeroIdx].baseHelmId) {
                    filteredItems.addElement(scratchItem);
                }
            } else if (selectedHeroIdx <= heroes.length + 1) {
                if (scratchItem.type == 5 || scratchItem.type == 6) {
                    boolean isEquipped = false;
                    for (int i2 = 0; i2 < heroes.length; i2++) {
                        if (scratchItem.id == heroes[i2].baseHelmId) {
                            isEquipped = true;
                            break;
                        }
                    }
                    if (!isEquipped) {
                        filteredItems.addElement(scratchItem);
                    }
                }
            } else if (selectedHeroIdx == heroes.length + 2) {
                if ((scratchItem.type == 5 || scratchItem.type == 6) && scratchItem.slotCount > 0 && scratchItem.usedSlots < scratchItem.slotCount) {
                    filteredItems.addElement(scratchItem);
                }
            } else if (selectedHeroIdx == heroes.length + 3 && (scratchItem.type == 5 || scratchItem.type == 6) && scratchItem.usedSlots > 0) {
                filteredItems.addElement(scratchItem);
            }
        }
        scratchItem = null;
    }

    /**
     * Same modes as filterWeaponsForHero, applied to the accessory slot: type 7 only, with
     * baseAccessoryId.
     */
    public static void filterAccessoriesForHero(int selectedHeroIdx) {
        if (!filteredItems.isEmpty()) {
            filteredItems.removeAllElements();
        }
        itemEnumerator = inventory.elements();
        // The head of the list follows the weapon version's order, so drawInventoryRows marks the
        // same rows for equipment slot 3.
        if (selectedHeroIdx < heroes.length) {
            if (heroes[selectedHeroIdx] != null && heroes[selectedHeroIdx].accessory != null) {
                if (heroes[selectedHeroIdx].accessoryId != heroes[selectedHeroIdx].baseAccessoryId) {
                    scratchItem = new Item();
                    scratchItem.load(heroes[selectedHeroIdx].baseAccessoryId);
                    filteredItems.addElement(scratchItem);
                }
                filteredItems.addElement(heroes[selectedHeroIdx].accessory);
            }
        } else if (selectedHeroIdx == heroes.length) {
            for (int i = 0; i < partySize; i++) {
                if (heroes[partyOrder[i]] != null && heroes[partyOrder[i]].accessoryId != heroes[partyOrder[i]].baseAccessoryId) {
                    filteredItems.addElement(heroes[partyOrder[i]].accessory);
                }
            }
        }
        while (itemEnumerator.hasMoreElements()) {
            scratchItem = (Item) itemEnumerator.nextElement();
            if (selectedHeroIdx < heroes.length) {
                if (scratchItem.type == heroes[selectedHeroIdx].accessoryType && scratchItem.id != heroes[selectedHeroIdx].baseAccessoryId) {
                    filteredItems.addElement(scratchItem);
                }
            } else if (selectedHeroIdx <= heroes.length + 1) {
                if (scratchItem.type == 7) {
                    boolean isEquipped = false;
                    for (int i2 = 0; i2 < heroes.length; i2++) {
                        if (scratchItem.id == heroes[i2].baseAccessoryId) {
                            isEquipped = true;
                            break;
                        }
                    }
                    if (!isEquipped) {
                        filteredItems.addElement(scratchItem);
                    }
                }
            } else if (selectedHeroIdx == heroes.length + 2) {
                if (scratchItem.type == 7 && scratchItem.slotCount > 0 && scratchItem.usedSlots < scratchItem.slotCount) {
                    filteredItems.addElement(scratchItem);
                }
            } else if (selectedHeroIdx == heroes.length + 3 && scratchItem.type == 7 && scratchItem.usedSlots > 0) {
                filteredItems.addElement(scratchItem);
            }
        }
        scratchItem = null;
    }

    /**
     * Rebuilds filteredItems by tab: tab 0 holds types 13 to 16 together and tabs 1 to 4 one of
     * those types each, in inventory order; any other tab index gives an empty list.
     */
    public static void filterByTab(int tabIndex) {
        if (!filteredItems.isEmpty()) {
            filteredItems.removeAllElements();
        }
        for (int i = 0; i < inventory.size(); i++) {
            scratchItem = (Item) inventory.elementAt(i);
            switch (tabIndex) {
                case 0:
                    if (scratchItem.type == 13 || scratchItem.type == 14 || scratchItem.type == 15 || scratchItem.type == 16) {
                        filteredItems.addElement(scratchItem);
                    }
                    break;
                case 1:
                    if (scratchItem.type == 13) {
                        filteredItems.addElement(scratchItem);
                    }
                    break;
                case 2:
                    if (scratchItem.type == 14) {
                        filteredItems.addElement(scratchItem);
                    }
                    break;
                case 3:
                    if (scratchItem.type == 15) {
                        filteredItems.addElement(scratchItem);
                    }
                    break;
                case 4:
                    if (scratchItem.type == 16) {
                        filteredItems.addElement(scratchItem);
                    }
                    break;
                default:
                    break;
            }
        }
        scratchItem = null;
    }

    /**
     * Rebuilds filteredItems with the type 12 entries only, in inventory order. Type 12 is also
     * the type whose hp and mp applyItemToParty subtracts instead of adds.
     */
    public static void filterTypeTwelve() {
        if (!filteredItems.isEmpty()) {
            filteredItems.removeAllElements();
        }
        for (int i = 0; i < inventory.size(); i++) {
            scratchItem = (Item) inventory.elementAt(i);
            switch (scratchItem.type) {
                case 12:
                    filteredItems.addElement(scratchItem);
                    break;
                default:
                    break;
            }
        }
        scratchItem = null;
    }

    /**
     * Rebuilds filteredItems with the type 17 entries only, in inventory order.
     */
    public static void filterTypeSeventeen() {
        if (!filteredItems.isEmpty()) {
            filteredItems.removeAllElements();
        }
        for (int i = 0; i < inventory.size(); i++) {
            scratchItem = (Item) inventory.elementAt(i);
            switch (scratchItem.type) {
                case 17:
                    filteredItems.addElement(scratchItem);
                    break;
                default:
                    break;
            }
        }
        scratchItem = null;
    }

    /**
     * Rebuilds filteredItems with types 8 to 11, which include the types 10 and 11 that
     * applyItemToParty treats specially.
     */
    public static void filterConsumables() {
        if (!filteredItems.isEmpty()) {
            filteredItems.removeAllElements();
        }
        for (int i = 0; i < inventory.size(); i++) {
            scratchItem = (Item) inventory.elementAt(i);
            switch (scratchItem.type) {
                case 8:
                case 9:
                case 10:
                case 11:
                    filteredItems.addElement(scratchItem);
                    break;
                default:
                    break;
            }
        }
        scratchItem = null;
    }

    /**
     * Entry 0 of the pair is an item id and entry 1 its type. For a weapon type, 0 to 2, a freshly
     * loaded Item for the id is appended. The list is not cleared first, so the caller clears it
     * and can run the slot filters over many pairs in turn.
     */
    public static void filterWeaponSlot(short[] weaponData) {
        if (weaponData[1] == 0 || weaponData[1] == 1 || weaponData[1] == 2) {
            scratchItem = new Item();
            scratchItem.load(weaponData[0]);
            filteredItems.addElement(scratchItem);
        }
        scratchItem = null;
    }

    /**
     * Same as filterWeaponSlot for armor types 3 and 4.
     */
    public static void filterArmorSlot(short[] armorData) {
        if (armorData[1] == 3 || armorData[1] == 4) {
            scratchItem = new Item();
            scratchItem.load(armorData[0]);
            filteredItems.addElement(scratchItem);
        }
        scratchItem = null;
    }

    /**
     * Same as filterWeaponSlot for helm types 5 and 6.
     */
    public static void filterHelmSlot(short[] helmData) {
        if (helmData[1] == 5 || helmData[1] == 6) {
            scratchItem = new Item();
            scratchItem.load(helmData[0]);
            filteredItems.addElement(scratchItem);
        }
        scratchItem = null;
    }

    /**
     * Same as filterWeaponSlot for accessory type 7.
     */
    public static void filterAccessorySlot(short[] accessoryData) {
        if (accessoryData[1] == 7) {
            scratchItem = new Item();
            scratchItem.load(accessoryData[0]);
            filteredItems.addElement(scratchItem);
        }
        scratchItem = null;
    }

    /**
     * Same as filterWeaponSlot for types 8 to 11.
     */
    public static void filterConsumableSlot(short[] consumableData) {
        if (consumableData[1] == 8 || consumableData[1] == 9 || consumableData[1] == 10 || consumableData[1] == 11) {
            scratchItem = new Item();
            scratchItem.load(consumableData[0]);
            filteredItems.addElement(scratchItem);
        }
        scratchItem = null;
    }

    /**
     * Same as filterWeaponSlot for types 13 to 16.
     */
    public static void filterTabItemSlot(short[] tabItemData) {
        if (tabItemData[1] == 13 || tabItemData[1] == 14 || tabItemData[1] == 15 || tabItemData[1] == 16) {
            scratchItem = new Item();
            scratchItem.load(tabItemData[0]);
            filteredItems.addElement(scratchItem);
        }
        scratchItem = null;
    }

    /**
     * Same as filterWeaponSlot for type 12.
     */
    public static void filterTypeTwelveSlot(short[] slotData) {
        if (slotData[1] == 12) {
            scratchItem = new Item();
            scratchItem.load(slotData[0]);
            filteredItems.addElement(scratchItem);
        }
        scratchItem = null;
    }

    /**
     * Equips item on MainScreen.currentHero in the first slot whose type matches, checked in the
     * order weapon, armor, helm, accessory. The item leaves the inventory by identity, the piece
     * it replaces goes back through addItem, and the hero's stats lose the old piece's bonuses and
     * gain the new one's before recalcStats runs.
     */
    public static void equipItem(Item item) {
        Item oldItem = null;
        if (item.type == MainScreen.currentHero.weaponType) {
            oldItem = MainScreen.currentHero.weapon;
            MainScreen.currentHero.weapon = item;
            MainScreen.currentHero.weaponId = item.id;
        } else if (item.type == MainScreen.currentHero.armorType) {
            oldItem = MainScreen.currentHero.armor;
            MainScreen.currentHero.armor = item;
            MainScreen.currentHero.armorId = item.id;
        } else if (item.type == MainScreen.currentHero.helmType) {
            oldItem = MainScreen.currentHero.helm;
            MainScreen.currentHero.helm = item;
            MainScreen.currentHero.helmId = item.id;
        } else if (item.type == MainScreen.currentHero.accessoryType) {
            oldItem = MainScreen.currentHero.accessory;
            MainScreen.currentHero.accessory = item;
            MainScreen.currentHero.accessoryId = item.id;
        }
        // oldItem is null when the slot was empty or no slot type matched; then nothing returns to
        // the inventory and no bonus is subtracted.
        if (oldItem != null) {
            addItem(oldItem);
            MainScreen.currentHero.maxHp -= oldItem.hp;
            MainScreen.currentHero.maxMp -= oldItem.mp;
            MainScreen.currentHero.attack -= oldItem.attack;
            MainScreen.currentHero.defense -= oldItem.defense;
            MainScreen.currentHero.magic -= oldItem.magic;
            MainScreen.currentHero.spirit -= oldItem.spirit;
            MainScreen.currentHero.speed -= oldItem.speed;
            MainScreen.currentHero.luck -= oldItem.luck;
            // Only accessories, type 7, carry an effect here: removing one clears the hero's
            // effect and takes away its effect level, and equipping one sets its effect and adds
            // its level.
            if (oldItem.type == 7) {
                MainScreen.currentHero.effect = 0;
                MainScreen.currentHero.effectLevel -= oldItem.effectLevel;
            }
        }
        removeItem(item);
        MainScreen.currentHero.maxHp += item.hp;
        MainScreen.currentHero.maxMp += item.mp;
        MainScreen.currentHero.attack += item.attack;
        MainScreen.currentHero.defense += item.defense;
        MainScreen.currentHero.magic += item.magic;
        MainScreen.currentHero.spirit += item.spirit;
        MainScreen.currentHero.speed += item.speed;
        MainScreen.currentHero.luck += item.luck;
        if (item.type == 7) {
            MainScreen.currentHero.effect = item.effect;
            MainScreen.currentHero.effectLevel += item.effectLevel;
        }
        MainScreen.currentHero.recalcStats();
        // Current hp and mp are clamped into 0 to max after the swap. Example: hp 100 and maxHp
        // 120 with an old +30 hp piece swapped for a +5 one lowers maxHp by 25; if it stays at 95
        // after recalcStats, hp is cut to 95.
        MainScreen.currentHero.hp = Math.max(0, Math.min(MainScreen.currentHero.hp, MainScreen.currentHero.maxHp));
        MainScreen.currentHero.mp = (short) Math.max(0, Math.min(MainScreen.currentHero.mp, MainScreen.currentHero.maxMp));
    }

    /**
     * Uses one item on every unit in party, then removes a single unit of that id from the
     * inventory, however many targets there were. Type 11 sets each target alive, type 10 also
     * raises maximums and stats permanently, and every type then moves current hp and mp by the
     * item's values.
     */
    public static void applyItemToParty(Vector party, Item selectedItem) {
        for (int partyIdx = 0; partyIdx < party.size(); partyIdx++) {
            Unit currentTarget = (Unit) party.elementAt(partyIdx);
            if (selectedItem.type == 11) {
                currentTarget.alive = true;
            }
            if (selectedItem.type == 10) {
                if (selectedItem.hp != 0) {
                    currentTarget.maxHp += selectedItem.hp;
                }
                if (selectedItem.mp != 0) {
                    currentTarget.maxMp += selectedItem.mp;
                }
                if (selectedItem.attack != 0) {
                    currentTarget.attack += selectedItem.attack;
                }
                if (selectedItem.defense != 0) {
                    currentTarget.defense += selectedItem.defense;
                }
                if (selectedItem.magic != 0) {
                    currentTarget.magic += selectedItem.magic;
                }
                if (selectedItem.spirit != 0) {
                    currentTarget.spirit += selectedItem.spirit;
                }
                if (selectedItem.speed != 0) {
                    currentTarget.speed += selectedItem.speed;
                }
                if (selectedItem.luck != 0) {
                    currentTarget.luck += selectedItem.luck;
                }
                // Only side-0 units are treated as heroes here, so only they get recalcStats after
                // a permanent raise.
                if (currentTarget.side == 0) {
                    ((Hero) currentTarget).recalcStats();
                }
            }
            // Type 12 subtracts its hp and mp instead of adding them, and the clamp then keeps
            // values within 0 to max. Example: a type 12 item with hp 50 on a target at 30 hp
            // gives -20, clamped to 0.
            currentTarget.hp += selectedItem.type == 12 ? -selectedItem.hp : selectedItem.hp;
            currentTarget.mp += selectedItem.type == 12 ? -selectedItem.mp : selectedItem.mp;
            currentTarget.hp = Math.max(0, Math.min(currentTarget.hp, currentTarget.maxHp));
            currentTarget.mp = (short) Math.max(0, Math.min(currentTarget.mp, currentTarget.maxMp));
        }
        removeItemById(selectedItem.id);
    }

    /**
     * Fills socket slot of targetItem with a new Item loaded from subItem's id, adds that copy's
     * stats, replaces targetItem's effect with the socket's, and removes subItem from the
     * inventory by identity. Nothing happens when every slot is in use. Because a fresh copy is
     * stored, stats subItem had beyond its loaded values are not carried in.
     */
    public static void attachSubItem(Item targetItem, int slot, Item subItem) {
        if (targetItem.usedSlots < targetItem.slotCount) {
            targetItem.usedSlots++;
            Item nextItem = new Item();
            nextItem.load(subItem.id);
            targetItem.sockets[slot] = nextItem;
            targetItem.hp += targetItem.sockets[slot].hp;
            targetItem.mp += targetItem.sockets[slot].mp;
            targetItem.attack += targetItem.sockets[slot].attack;
            targetItem.defense += targetItem.sockets[slot].defense;
            targetItem.magic += targetItem.sockets[slot].magic;
            targetItem.spirit += targetItem.sockets[slot].spirit;
            targetItem.speed += targetItem.sockets[slot].speed;
            targetItem.luck += targetItem.sockets[slot].luck;
            targetItem.effect = targetItem.sockets[slot].effect;
            targetItem.effectLevel += targetItem.sockets[slot].effectLevel;
            removeItem(subItem);
        }
    }

    /**
     * Reverses attachSubItem for one socket: each stat drops by the socket's value but not below
     * 0, the effect is cleared only once no socket remains in use, and the socket item returns to
     * the inventory through addItem. Example: attack 12 with a socket giving 15 ends at 0, not -3.
     * Nothing happens when usedSlots is already 0.
     */
    public static void detachSubItem(Item item, int slot) {
        if (item.usedSlots > 0) {
            item.usedSlots--;
            item.hp = (short) Math.max(0, item.hp - item.sockets[slot].hp);
            item.mp = (short) Math.max(0, item.mp - item.sockets[slot].mp);
            item.attack = (short) Math.max(0, item.attack - item.sockets[slot].attack);
            item.defense = (short) Math.max(0, item.defense - item.sockets[slot].defense);
            item.magic = (short) Math.max(0, item.magic - item.sockets[slot].magic);
            item.spirit = (short) Math.max(0, item.spirit - item.sockets[slot].spirit);
            item.speed = (short) Math.max(0, item.speed - item.sockets[slot].speed);
            item.luck = (short) Math.max(0, item.luck - item.sockets[slot].luck);
            if (item.usedSlots == 0) {
                item.effect = 0;
            }
            item.effectLevel = (byte) Math.max(0, item.effectLevel - item.sockets[slot].effectLevel);
            addItem(item.sockets[slot]);
            item.sockets[slot] = null;
        }
    }

    /**
     * Heals targetUnit by the sum of Formula.apply, computed from activeUnit, over the skill's
     * effects whose kind is 1, and charges activeUnit the skill's mpCost. Effects of other kinds
     * add nothing here.
     */
    public void applyEffect(Unit activeUnit, Unit targetUnit, int skillId) {
        int healAmount = 0;
        for (int effectIndex = 0; effectIndex < GameData.skills[skillId].effectCount; effectIndex++) {
            if (GameData.effects[GameData.skills[skillId].effectList[effectIndex][0]].kind == 1) {
                healAmount += Formula.apply(activeUnit, GameData.skills[skillId].effectList[effectIndex][1]);
            }
        }
        // Capped at maxHp with no lower bound, so a negative sum lowers hp.
        targetUnit.hp = Math.min(targetUnit.maxHp, targetUnit.hp + healAmount);
        // MP never goes below 0, even if the cost exceeds what the unit has.
        activeUnit.mp = (short) Math.max(0, activeUnit.mp - GameData.skills[skillId].mpCost);
    }

    /**
     * Draws one cell of a sprite sheet: the clip is set to the destination rectangle and the whole
     * image is drawn shifted so that (srcX, srcY) lands on (x, y). Example: a 17-pixel cell at
     * srcX 34 drawn at x 20 puts the image at x -14, and only x 20 up to 37 shows. The clip stays
     * set afterwards, so a later raw Graphics call must reset it, as the other helpers do.
     */
    public static void drawClippedImage(Image image, int x, int y, int width, int height, int srcX, int srcY) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
    }

    /**
     * Anchor 0 passes 0 to drawString, which MIDP treats as TOP | LEFT; any other value centres
     * the text horizontally on x.
     */
    public static void drawText(String text, int color, Font font, int x, int y, int anchor) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.setFont(font);
        if (anchor == 0) {
            graphics.drawString(text, x, y, 0);
        } else {
            graphics.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws wrapped text slot entry inside a box, centred vertically at 16 pixels per line,
     * counting textLengths[entry] lines only when the slot has more than one frame and one line
     * otherwise. Example: height 38 with 2 lines gives y + (38 - 32) / 2 + 2 = y + 5. Anchor 0
     * keeps x at the box's left edge; otherwise x moves to the box centre.
     */
    public static void drawSprite(int x, int y, int width, int height, int entry, int anchor, int limit, int outlineColor, int color) {
        spriteRenderer.drawLines(textFrames[entry], textLengths[entry], textOffsets[entry], anchor == 0 ? x : x + width / 2,
                y + (height - (textFrames[entry].length > 1 ? textLengths[entry] : 1) * 16) / 2 + 2, anchor, limit, outlineColor, color);
    }

    public static void fillRoundRect(int backgroundColor, int x, int y, int width, int height, int arcWidth, int arcHeight) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(backgroundColor);
        graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    /**
     * A non-zero align centres the rectangle on x; 0 uses x as its left edge.
     */
    public static void fillRect(int color, int x, int y, int width, int height, int align) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        if (align == 0) {
            graphics.fillRect(x, y, width, height);
        } else {
            graphics.fillRect(x - width / 2, y, width, height);
        }
    }

    /**
     * queued true fills; false draws an outline. drawRect covers width + 1 by height + 1 pixels,
     * so passing width - 1 and height - 1 makes the outline match the filled size.
     */
    public static void drawFrame(boolean queued, int color, int x, int y, int width, int height) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        if (queued) {
            graphics.fillRect(x, y, width, height);
        } else {
            graphics.drawRect(x, y, width - 1, height - 1);
        }
    }

    /**
     * Draws a 58-pixel bar: the full background strip from image row 9, then the strip for key (0
     * hp, 1 mp, 2 exp) from row 3 * key, cut to the ratio of current to maximum. Example: hp 30 of
     * 120 gives 58 * 30 / 120 = 14 pixels. The maximum for the chosen key must not be 0; any other
     * key draws only the background.
     */
    public void drawStatBar(int x, int y, Unit target, int key) {
        drawClippedImage(uiImages[0], x, y, 58, 3, 0, 9);
        switch (key) {
            case 0:
                drawClippedImage(uiImages[0], x, y, 58 * target.hp / target.maxHp, 3, 0, 3 * key);
                break;
            case 1:
                drawClippedImage(uiImages[0], x, y, 58 * target.mp / target.maxMp, 3, 0, 3 * key);
                break;
            case 2:
                drawClippedImage(uiImages[0], x, y, 58 * target.exp / target.nextExp, 3, 0, 3 * key);
                break;
            default:
                break;
        }
    }

    /**
     * Draws current value, separator and maximum for key 0 hp, 1 mp or 2 exp: the separator cell
     * sits at x, the current value is right-aligned to end at x, and the maximum starts at x + 7.
     */
    public void drawStatPair(int x, int y, Unit target, int key) {
        drawClippedImage(uiImages[5], x, y, 7, 7, 0, 0);
        switch (key) {
            case 0:
                drawNumberLeft(target.hp, x, y, 0, uiImages[19]);
                drawNumber(target.maxHp, x + 7, y, 0, uiImages[19]);
                break;
            case 1:
                drawNumberLeft(target.mp, x, y, 0, uiImages[19]);
                drawNumber(target.maxMp, x + 7, y, 0, uiImages[19]);
                break;
            case 2:
                drawNumberLeft(target.exp, x, y, 0, uiImages[19]);
                drawNumber(target.nextExp, x + 7, y, 0, uiImages[19]);
                break;
            default:
                break;
        }
    }

    /**
     * Same layout as drawStatPair for used sockets against slotCount; only key 0 draws numbers.
     */
    public void drawItemStat(int x, int y, Item target, int key) {
        drawClippedImage(uiImages[5], x, y, 7, 7, 0, 0);
        switch (key) {
            case 0:
                drawNumberLeft(target.usedSlots, x, y, 0, uiImages[19]);
                drawNumber(target.slotCount, x + 7, y, 0, uiImages[19]);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a panel of the given outer size: a filled body inset 3 pixels sideways and 8
     * vertically, three nested outlines, then four 14-pixel corners cut from the quadrants of one
     * image. The top and bottom 5 pixels stay undrawn, and the body is filled first so outlines
     * and corners land on top.
     */
    public void drawPanelFrame(int x, int y, int width, int height) {
        drawFrame(true, 26594, x + 3, y + 8, width - 6, height - 16);
        drawFrame(false, 1253688, x, y + 5, width, height - 10);
        drawFrame(false, 1253688, x + 2, y + 7, width - 4, height - 14);
        drawFrame(false, 16763408, x + 1, y + 6, width - 2, height - 12);
        drawClippedImage(uiImages[8], x, y + 5, 14, 14, 0, 0);
        drawClippedImage(uiImages[8], x + width - 14, y + 5, 14, 14, 14, 0);
        drawClippedImage(uiImages[8], x, y + height - 14 - 5, 14, 14, 0, 14);
        drawClippedImage(uiImages[8], x + width - 14, y + height - 14 - 5, 14, 14, 14, 14);
    }

    /**
     * One-line panel across the screen at y 142 with text centred at x 120; the side arrows appear
     * only in input mode 0 for states 25, 26, 42 and 49.
     */
    public void drawSelectionList(int[] strIds) {
        drawPanelFrame(0, 142, 240, 36);
        spriteRenderer.drawText(strIds, 120, 154, 2, -1, 0, 16309248);
        if (this.inputMode == 0 && (this.screenState == 42 || this.screenState == 49 || this.screenState == 25 || this.screenState == 26)) {
            drawArrow(0, 154, (byte) 0);
            drawArrow(228, 154, (byte) 1);
        }
    }

    /**
     * Panel sized to the lines and centred on the screen, 16 pixels per line plus 20 for the
     * border. Example: 3 lines give a 68-pixel panel at y 126, with the first line at y 138.
     */
    public void drawLineList(int[][] lines) {
        drawPanelFrame(0, (320 - lines.length * 16 - 20) / 2, 240, lines.length * 16 + 20);
        for (int i = 0; i < lines.length; i++) {
            spriteRenderer.drawText(lines[i], 120, (320 - lines.length * 16) / 2 + 2 + i * 16, 2, -1, 0, 16309248);
        }
    }

    /**
     * Coin label with Hero.gold written from 14 pixels in.
     */
    public void drawCoinIconAt(int x, int y) {
        drawClippedImage(uiImages[17], x, y, 30, 13, 0, 0);
        drawNumber(Hero.gold, x + 14, y + 5, 0, uiImages[19]);
    }

    /**
     * Side 0 reads names from table 0 and any other side from table 1, both at nameIndex.
     */
    public void drawUnitName(int x, int y, Unit target) {
        if (target.side == 0) {
            spriteRenderer.drawText(spriteFrames[0][target.nameIndex], x, y, 0, -1, 0, 16750080);
        } else {
            spriteRenderer.drawText(spriteFrames[1][target.nameIndex], x, y, 0, -1, 0, 16750080);
        }
    }

    /**
     * With world false, draws the 50 by 20 face cell in row faceIndex; with world true, draws a
     * hero's 86 by 130 portrait mirrored, and nothing for a non-hero.
     */
    public void drawCharacterCard(int x, int y, Unit target, boolean world) {
        if (!world) {
            drawClippedImage(uiImages[1], x, y, 50, 20, 0, 20 * target.faceIndex);
        } else if (target.side == 0) {
            graphics.setClip(0, 0, 240, 320);
            graphics.drawRegion(((Hero) target).portrait, 0, 0, 86, 130, Sprite.TRANS_MIRROR, x, y, 0);
        }
    }

    /**
     * Draws an icon cell, centres an optional overlay cell on it, then writes text gap pixels to
     * the right. The text moves by half the difference between icon and text heights: textHeight
     * 12 with an icon 16 high gives y + 2.
     */
    public void drawIconWithText(int x, int y, Image image, int width, int height, int srcX, int srcY, Image overlay, int overlayWidth,
            int overlayHeight, int overlaySrcX, int overlaySrcY, int[] strIds, byte textHeight, int gap, int color) {
        drawClippedImage(image, x, y, width, height, srcX, srcY);
        if (overlay != null) {
            drawClippedImage(overlay, x + (width - overlayWidth) / 2, y + (height - overlayHeight) / 2, overlayWidth, overlayHeight, overlaySrcX, overlaySrcY);
        }
        spriteRenderer.drawText(strIds, x + width + gap, y - (textHeight - height) / 2, 0, -1, 0, color);
    }

    /**
     * Fits rows of rowHeight into the area: rowCount whole rows, columnOffset centring an item of
     * itemWidth (0 if it is wider than the area), rowOffset half the leftover height. Example:
     * height 111 and row height 16 give 6 rows and rowOffset 7.
     */
    public void setGridLayout(int areaWidth, int areaHeight, int itemWidth, int rowHeight) {
        this.rowCount = areaHeight / rowHeight;
        this.columnOffset = (areaWidth - itemWidth) / 2 < 0 ? 0 : (areaWidth - itemWidth) / 2;
        this.rowOffset = areaHeight % rowHeight / 2;
    }

    /**
     * Stores into slot varIndex the frames wrapText returns for strIds and strLength, the value
     * lineCount returns for strOffset, and a start offset of 0. allocateTexts must first have made
     * the arrays large enough.
     */
    public void setTextEntry(int[] strIds, int strLength, int strOffset, int varIndex) {
        textFrames[varIndex] = spriteRenderer.wrapText(strIds, strLength);
        textLengths[varIndex] = spriteRenderer.lineCount(strOffset);
        textOffsets[varIndex] = 0;
    }

    /**
     * Replaces all three text arrays, so every slot filled before must be filled again.
     */
    public void allocateTexts(int varCount) {
        textFrames = new int[varCount][][];
        textLengths = new int[varCount];
        textOffsets = new int[varCount];
    }

    /**
     * Draws count two-line rows, 32 pixels each, from text slot first onward; the row whose list
     * index equals selectedRow gets a highlight box and a pointer that shifts by one pixel every
     * three ticks. Text comes from the textFrames slots, so setTextEntry must have filled slots
     * first to first + count - 1.
     */
    public void drawTextRows(int originX, int y, int count, int selectedRow, int first, short[][] rowsData) {
        for (int i = 0; i < count; i++) {
            if (i == selectedRow - first) {
                fillRect(2251094, originX + this.columnOffset, y + this.rowOffset + i * 2 * 16, 156, 32, 0);
                spriteRenderer.drawLines(textFrames[i + first], textLengths[i + first], textOffsets[i + first], originX + this.columnOffset + 78,
                        y + this.rowOffset + i * 2 * 16 + (32 - (textFrames[i + first].length > 1 ? textLengths[i + first] : 1) * 16) / 2 + 2, 2,
                        -1, 0, 16578048);
                drawClippedImage(uiImages[11], originX - 7 - game.tick / 3 % 2, y + this.rowOffset + i * 2 * 16 + 10, 20, 14, 0, 0);
            } else {
                spriteRenderer.drawLines(textFrames[i + first], textLengths[i + first], textOffsets[i + first], originX + this.columnOffset + 78,
                        y + this.rowOffset + i * 2 * 16 + (32 - (textFrames[i + first].length > 1 ? textLengths[i + first] : 1) * 16) / 2 + 2, 2,
                        -1, 0, 16578048);
            }
        }
    }

    /**
     * Draws one 16-pixel row per item: its name, a separator and its count. The loop stops after
     * rowCount rows even when count is larger, so setGridLayout must have run.
     */
    public void drawItemRows(int originX, int y, int count, int selectedRow, int first, Item[] itemsToPaint) {
        for (int i = 0; i < count; i++) {
            if (i == selectedRow - first) {
                fillRect(2504535, originX + this.columnOffset, y + this.rowOffset + i * 16, 156, 16, 0);
            }
            spriteRenderer.drawText(spriteFrames[4][itemsToPaint[i + first].id], originX + this.columnOffset + 10, y + this.rowOffset + i * 16 + 2, 0, -1, 0, 16578048);
            drawClippedImage(uiImages[5], originX + this.columnOffset + 176 - 20 - 30, y + this.rowOffset + i * 16 + 4, 7, 7, 7, 0);
            drawNumber(itemsToPaint[i + first].count, originX + this.columnOffset + 176 - 20 - 22, y + this.rowOffset + i * 16 + 4, 0, uiImages[19]);
            if (i == this.rowCount - 1) {
                break;
            }
        }
    }

    /**
     * Column 0 of each skillRows row is a skill id. It is used for both the name and the MP
     * cost shown.
     */
    public void drawSkillRows(int x, int y, int count, int selectedRow, int first, short[][] skillRows) {
        for (int i = 0; i < count; i++) {
            if (i == selectedRow - first) {
                fillRect(2504535, x + this.columnOffset, y + this.rowOffset + i * 16, 156, 16, 0);
                spriteRenderer.drawText(spriteFrames[2][skillRows[i + first][0]], x + this.columnOffset + 10, y + this.rowOffset + i * 16 + 2, 0, -1, 0, 16578048);
                drawClippedImage(uiImages[11], x - 9 - game.tick / 3 % 2, y + this.rowOffset + i * 16, 20, 14, 0, 0);
            } else {
                spriteRenderer.drawText(spriteFrames[2][skillRows[i + first][0]], x + this.columnOffset + 10, y + this.rowOffset + i * 16 + 2, 0, -1, 0, 75087);
            }
            // The MP cost is right-aligned near the row's right edge, read from the skill data of
            // the same id as the name.
            drawNumberLeft(GameData.skills[skillRows[i + first][0]].mpCost, x + this.columnOffset + 176 - 20 - 5, y + this.rowOffset + i * 16 + 4, 0, uiImages[16]);
            // No more than rowCount rows are drawn.
            if (i == this.rowCount - 1) {
                break;
            }
        }
    }

    /**
     * Draws up to rowCount inventory rows from list index first, each with an icon whose overlay
     * cell is picked by quality, the item name, a level when above 0, and a right-hand column that
     * depends on the state.
     */
    public void drawInventoryRows(int x, int y, int count, int selectedRow, int first, Vector items) {
        for (int row = 0; row < count; row++) {
            Item currentItem = (Item) items.elementAt(first + row);
            // The selected row uses the icon cell at x 17 instead of 0 and a highlight that starts
            // past the icon.
            if (row == selectedRow - first) {
                fillRect(2504535, x + this.columnOffset + 28, y + this.rowOffset + row * 16, 126, 16, 0);
                drawIconWithText(x + this.columnOffset + 10, y + this.rowOffset + row * 16 + 0, uiImages[6], 17, 16, 17, 0, uiImages[9], 11, 10,
                        currentItem.quality * 11 * 1, 0, spriteFrames[4][currentItem.id], (byte) 12, 2, 16578048);
                drawClippedImage(uiImages[11], x - 7 - game.tick / 3 % 2, y + this.rowOffset + row * 16, 20, 14, 0, 0);
            } else {
                drawIconWithText(x + this.columnOffset + 10, y + this.rowOffset + row * 16 + 0, uiImages[6], 17, 16, 0, 0, uiImages[9], 11, 10,
                        currentItem.quality * 11 * 1, 0, spriteFrames[4][currentItem.id], (byte) 12, 2, 16578048);
            }
            if (currentItem.level > 0) {
                drawLevel(currentItem.level, x + this.columnOffset + 176 - 20 - 55, y + this.rowOffset + row * 16 + 5);
            }
            // Equipment states 13 and 68: the hero's list from the filter methods has the worn
            // piece at row 0 when it is the default, or the default at row 0 and the worn piece at
            // row 1 otherwise. drawMarker gets 0 or 1 accordingly to mark the worn row, leave rows
            // above it blank and show counts below it.
            if (this.inputMode == 0 && (this.screenState == 13 || this.screenState == 68)) {
                switch (MainScreen.equipSlot) {
                    case 0:
                        if (MainScreen.currentHero.weaponId == MainScreen.currentHero.baseWeaponId) {
                            drawMarker(row, first, x, y, currentItem.count, 0);
                            break;
                        }
                        drawMarker(row, first, x, y, currentItem.count, 1);
                        break;
                    case 1:
                        if (MainScreen.currentHero.armorId == MainScreen.currentHero.baseArmorId) {
                            drawMarker(row, first, x, y, currentItem.count, 0);
                            break;
                        }
                        drawMarker(row, first, x, y, currentItem.count, 1);
                        break;
                    case 2:
                        if (MainScreen.currentHero.helmId == MainScreen.currentHero.baseHelmId) {
                            drawMarker(row, first, x, y, currentItem.count, 0);
                            break;
                        }
                        drawMarker(row, first, x, y, currentItem.count, 1);
                        break;
                    case 3:
                        if (MainScreen.currentHero.accessoryId == MainScreen.currentHero.baseAccessoryId) {
                            drawMarker(row, first, x, y, currentItem.count, 0);
                            break;
                        }
                        drawMarker(row, first, x, y, currentItem.count, 1);
                        break;
                    default:
                        break;
                }
            } else if (this.inputMode == 0 && (this.screenState == 14 || this.screenState == 17 || this.screenState == 18 || this.screenState == 19
                    || this.screenState == 20 || this.screenState == 21 || this.screenState == 24 || this.screenState == 26 || this.screenState == 23
                    || this.screenState == 27 || this.screenState == 25 || this.screenState == 66 || this.screenState == 69 || this.screenState == 70)) {
                // In these states categories 0 to 3 are the four equipment slots and 4 to 7 show
                // plain counts.
                switch (this.selectedCategory) {
                    case 0:
                        // Outside the trading states the list for an equipment category starts
                        // with pieces worn by party members, one row per member not using the
                        // default piece; counted is that number, and drawMarkerReverse marks those
                        // leading rows instead of showing a count. Example: two members wear
                        // non-default weapons, so rows 0 and 1 get the marker.
                        if (this.screenState != 24 && this.screenState != 23 && this.screenState != 27 && this.screenState != 25 && this.screenState != 26
                                && this.screenState != 70 && this.screenState != 69) {
                            int counted = 0;
                            for (int cnt = 0; cnt < partySize; cnt++) {
                                if (heroes[partyOrder[cnt]].weaponId != heroes[partyOrder[cnt]].baseWeaponId) {
                                    counted++;
                                }
                            }
                            drawMarkerReverse(row, first, x, y, currentItem.count, counted);
                            break;
                        }
                        // States 23, 25, 27 and 69 show no count at all, while 24, 26 and 70 do.
                        if (this.screenState != 23 && this.screenState != 27 && this.screenState != 25 && this.screenState != 69) {
                            drawNumberLeft(currentItem.count, x + this.columnOffset + 176 - 20 - 5, y + this.rowOffset + row * 16 + 4, 0, uiImages[16]);
                        }
                        break;
                    case 1:
                        if (this.screenState != 24 && this.screenState != 23 && this.screenState != 27 && this.screenState != 25 && this.screenState != 26
                                && this.screenState != 70 && this.screenState != 69) {
                            int counted = 0;
                            for (int cnt = 0; cnt < partySize; cnt++) {
                                if (heroes[partyOrder[cnt]].armorId != heroes[partyOrder[cnt]].baseArmorId) {
                                    counted++;
                                }
                            }
                            drawMarkerReverse(row, first, x, y, currentItem.count, counted);
                            break;
                        }
                        if (this.screenState != 23 && this.screenState != 27 && this.screenState != 25 && this.screenState != 69) {
                            drawNumberLeft(currentItem.count, x + this.columnOffset + 176 - 20 - 5, y + this.rowOffset + row * 16 + 4, 0, uiImages[16]);
                        }
                        break;
                    case 2:
                        if (this.screenState != 24 && this.screenState != 23 && this.screenState != 27 && this.screenState != 25 && this.screenState != 26
                                && this.screenState != 70 && this.screenState != 69) {
                            int counted = 0;
                            for (int cnt = 0; cnt < partySize; cnt++) {
                                if (heroes[partyOrder[cnt]].helmId != heroes[partyOrder[cnt]].baseHelmId) {
                                    counted++;
                                }
                            }
                            drawMarkerReverse(row, first, x, y, currentItem.count, counted);
                            break;
                        }
                        if (this.screenState != 23 && this.screenState != 27 && this.screenState != 25 && this.screenState != 69) {
                            drawNumberLeft(currentItem.count, x + this.columnOffset + 176 - 20 - 5, y + this.rowOffset + row * 16 + 4, 0, uiImages[16]);
                        }
                        break;
                    case 3:
                        if (this.screenState != 24 && this.screenState != 23 && this.screenState != 27 && this.screenState != 25 && this.screenState != 26
                                && this.screenState != 70 && this.screenState != 69) {
                            int counted = 0;
                            for (int cnt = 0; cnt < partySize; cnt++) {
                                if (heroes[partyOrder[cnt]].accessoryId != heroes[partyOrder[cnt]].baseAccessoryId) {
                                    counted++;
                                }
                            }
                            drawMarkerReverse(row, first, x, y, currentItem.count, counted);
                            break;
                        }
                        if (this.screenState != 23 && this.screenState != 27 && this.screenState != 25 && this.screenState != 69) {
                            drawNumberLeft(currentItem.count, x + this.columnOffset + 176 - 20 - 5, y + this.rowOffset + row * 16 + 4, 0, uiImages[16]);
                        }
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        if (this.screenState != 23 && this.screenState != 27 && this.screenState != 25 && this.screenState != 69) {
                            drawNumberLeft(currentItem.count, x + this.columnOffset + 176 - 20 - 5, y + this.rowOffset + row * 16 + 4, 0, uiImages[16]);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Any other state shows the count.
                drawNumberLeft(currentItem.count, x + this.columnOffset + 176 - 20 - 5, y + this.rowOffset + row * 16 + 4, 0, uiImages[16]);
            }
            if (row == this.rowCount - 1) {
                break;
            }
        }
    }

    /**
     * Marks the row whose list index equals quantity, shows counts for later rows and draws
     * nothing for earlier ones. Example: quantity 1 leaves row 0 blank, marks row 1 and counts
     * rows 2 onward.
     */
    private void drawMarker(int index, int first, int startColX, int startRowY, byte currentValue, int quantity) {
        if (index + first == quantity) {
            drawClippedImage(uiImages[23], startColX + this.columnOffset + 176 - 20 - 14, startRowY + this.rowOffset + index * 16 + 3, 9, 9, 0, 0);
        } else if (index + first > quantity) {
            drawNumberLeft(currentValue, startColX + this.columnOffset + 176 - 20 - 5, startRowY + this.rowOffset + index * 16 + 4, 0, uiImages[16]);
        }
    }

    /**
     * Marks each row whose list index is below quantity and shows counts for the rest; with
     * quantity 0 every row shows a count.
     */
    private void drawMarkerReverse(int index, int first, int startColX, int startRowY, byte currentValue, int quantity) {
        if (index + first < quantity) {
            drawClippedImage(uiImages[23], startColX + this.columnOffset + 176 - 20 - 14, startRowY + this.rowOffset + index * 16 + 3, 9, 9, 0, 0);
        } else {
            drawNumberLeft(currentValue, startColX + this.columnOffset + 176 - 20 - 5, startRowY + this.rowOffset + index * 16 + 4, 0, uiImages[16]);
        }
    }

    /**
     * In state 21 with input mode 2, and in states 66 to 73 with input mode 0, the bottom box
     * shows text slot 0 centred; otherwise it lists the item's stats.
     */
    public void drawItemRow(int x, int y, int width, int height, Item item) {
        if (this.inputMode == 2 && this.screenState == 21 || this.inputMode == 0 && (this.screenState == 66 || this.screenState == 67 || this.screenState == 68
                || this.screenState == 69 || this.screenState == 70 || this.screenState == 71 || this.screenState == 72 || this.screenState == 73)) {
            drawSprite(x + 6, y, width - 12, height, 0, 2, -1, 0, 0);
        } else {
            drawItemStatList(item, x + 14, y + 6);
        }
    }

    /**
     * Lays out the item's positive stats in a two-column grid in the fixed order hp, mp, attack,
     * defense, magic, spirit, speed, luck, then sockets, skipping zero and negative ones so no
     * gaps appear. Entry k goes to column k % 2, 70 pixels apart, and row k / 2, 15 pixels apart.
     * Example: an item with only attack and luck shows attack at (x, y) and luck at (x + 70, y). A
     * null item draws nothing.
     */
    public void drawItemStatList(Item item, int x, int y) {
        if (item != null) {
            int statIdx = 0;
            if (item.hp > 0) {
                drawClippedImage(uiImages[4], x + 70 * (statIdx % 2), y + 15 * (statIdx / 2), 26, 13, 0, 0);
                drawNumber(item.hp, x + 30 + 70 * (statIdx % 2), y + 5 + 15 * (statIdx / 2), 0, uiImages[19]);
                statIdx++;
            }
            if (item.mp > 0) {
                drawClippedImage(uiImages[4], x + 70 * (statIdx % 2), y + 15 * (statIdx / 2), 26, 13, 0, 13);
                drawNumber(item.mp, x + 30 + 70 * (statIdx % 2), y + 5 + 15 * (statIdx / 2), 0, uiImages[19]);
                statIdx++;
            }
            if (item.attack > 0) {
                drawClippedImage(uiImages[4], x + 70 * (statIdx % 2), y + 15 * (statIdx / 2), 26, 13, 0, 26);
                drawNumber(item.attack, x + 30 + 70 * (statIdx % 2), y + 5 + 15 * (statIdx / 2), 0, uiImages[19]);
                statIdx++;
            }
            if (item.defense > 0) {
                drawClippedImage(uiImages[4], x + 70 * (statIdx % 2), y + 15 * (statIdx / 2), 26, 13, 0, 39);
                drawNumber(item.defense, x + 30 + 70 * (statIdx % 2), y + 5 + 15 * (statIdx / 2), 0, uiImages[19]);
                statIdx++;
            }
            if (item.magic > 0) {
                drawClippedImage(uiImages[4], x + 70 * (statIdx % 2), y + 15 * (statIdx / 2), 26, 13, 0, 52);
                drawNumber(item.magic, x + 30 + 70 * (statIdx % 2), y + 5 + 15 * (statIdx / 2), 0, uiImages[19]);
                statIdx++;
            }
            if (item.spirit > 0) {
                drawClippedImage(uiImages[4], x + 70 * (statIdx % 2), y + 15 * (statIdx / 2), 26, 13, 0, 65);
                drawNumber(item.spirit, x + 30 + 70 * (statIdx % 2), y + 5 + 15 * (statIdx / 2), 0, uiImages[19]);
                statIdx++;
            }
            if (item.speed > 0) {
                drawClippedImage(uiImages[4], x + 70 * (statIdx % 2), y + 15 * (statIdx / 2), 26, 13, 0, 78);
                drawNumber(item.speed, x + 30 + 70 * (statIdx % 2), y + 5 + 15 * (statIdx / 2), 0, uiImages[19]);
                statIdx++;
            }
            if (item.luck > 0) {
                drawClippedImage(uiImages[4], x + 70 * (statIdx % 2), y + 15 * (statIdx / 2), 26, 13, 0, 91);
                drawNumber(item.luck, x + 30 + 70 * (statIdx % 2), y + 5 + 15 * (statIdx / 2), 0, uiImages[19]);
                statIdx++;
            }
            // Sockets show as used against total through drawItemStat.
            if (item.slotCount > 0) {
                drawClippedImage(uiImages[4], x + 70 * (statIdx % 2), y + 15 * (statIdx / 2), 26, 13, 0, 104);
                drawItemStat(x + 37 + 70 * (statIdx % 2), y + 5 + 15 * (statIdx / 2), item, 0);
                statIdx++;
            }
        }
    }

    /**
     * Only draws the 71 by 13 icon strip at the given point; nothing is stored.
     */
    public void setIconRow(int iconX, int iconY) {
        drawClippedImage(uiImages[14], iconX, iconY, 71, 13, 0, 0);
    }

    /**
     * direction picks a 12-pixel cell: 0 the first, 1 the second.
     */
    public void drawArrow(int x, int y, byte direction) {
        drawClippedImage(uiImages[3], x, y, 12, 12, direction * 12, 0);
    }

    /**
     * Direction 0 uses the right 5-pixel cell and any other value the left one.
     */
    public void drawSmallArrow(int x, int y, int direction) {
        if (direction == 0) {
            drawClippedImage(uiImages[12], x, y, 5, 7, 5, 0);
        } else {
            drawClippedImage(uiImages[12], x, y, 5, 7, 0, 0);
        }
    }

    /**
     * Draws seven 26-pixel menu icons spaced 33 pixels apart from x 7, so icon n sits at 7 + 33n;
     * the icon at MainScreen.menuCursor is drawn 9 pixels higher than the rest and the pointer
     * bobs beside it. Example: cursor 2 puts the icon at x 73 and the pointer near x 65.
     */
    public void drawMenuIconBar(int y, int lift) {
        drawPanelFrame(0, y - lift, 240, 40);
        int gap = 7;
        int iconWidth = 26;
        for (int icon = 0; icon < 7; icon++) {
            if (icon == MainScreen.menuCursor) {
                drawClippedImage(menuImages[0], gap + icon * (gap + iconWidth), y - (lift + 5), iconWidth, 28, icon * iconWidth, 0);
            } else {
                drawClippedImage(menuImages[0], gap + icon * (gap + iconWidth), y - (lift - 4), iconWidth, 28, icon * iconWidth, 0);
            }
        }
        drawClippedImage(uiImages[11], gap - 8 + MainScreen.menuCursor * (gap + iconWidth) + arrowOffsetX[game.tick / 4 % 4], y - lift, 20, 14, 0, 0);
    }

    /**
     * Draws the 176 by 208 frame and rounded boxes whose layout depends on the state, then arrows
     * in both bottom corners. States -20, -23, -24, 2 and 54 use a header over one tall box; 4, 34
     * and 53 one box; 11 two boxes; all others a header, a middle box and a bottom box.
     */
    public void drawScreenFrame(int originX, int originY) {
        drawPanelFrame(originX, originY, 176, 208);
        if (this.screenState == 2 || this.screenState == 54 || this.screenState == -23 || this.screenState == -24 || this.screenState == -20) {
            fillRoundRect(7516415, originX + 10, originY + 16, 156, 18, 8, 8);
            fillRoundRect(7516415, originX + 10, originY + 39, 156, 154, 8, 8);
        } else if (this.screenState == 4 || this.screenState == 34 || this.screenState == 53) {
            fillRoundRect(7516415, originX + 10, originY + 16, 156, 177, 8, 8);
        } else if (this.screenState == 11) {
            fillRoundRect(7516415, originX + 10, originY + 25, 156, 78, 8, 8);
            fillRoundRect(7516415, originX + 10, originY + 112, 156, 85, 8, 8);
        } else {
            fillRoundRect(7516415, originX + 10, originY + 16, 156, 18, 8, 8);
            fillRoundRect(7516415, originX + 10, originY + 39, 156, 111, 8, 8);
            fillRoundRect(7516415, originX + 10, originY + 155, 156, 38, 8, 8);
        }
        drawArrow(originX, originY + 208 - 12, (byte) 0);
        drawArrow(originX + 176 - 12, originY + 208 - 12, (byte) 1);
    }

    /**
     * In input mode 0 and states 29 to 31 or 33, shows the party member at
     * MainScreen.skillHeroIndex with hp and mp; otherwise shows unit with a label and text slot 0.
     * The skill rows always come from unit.skills and unit.skillCount.
     */
    public void drawSkillPanel(Unit unit, int originX, int originY) {
        drawScreenFrame(originX, originY);
        if (this.inputMode == 0 && (this.screenState == 30 || this.screenState == 33 || this.screenState == 31 || this.screenState == 29)) {
            drawCharacterCard(originX + 25, originY + 15, heroes[partyOrder[MainScreen.skillHeroIndex]], false);
            drawStatPair(originX + 88 + 37, originY + 15, heroes[partyOrder[MainScreen.skillHeroIndex]], 0);
            drawStatBar(originX + 88 + 12, originY + 22, heroes[partyOrder[MainScreen.skillHeroIndex]], 0);
            drawStatPair(originX + 88 + 37, originY + 25, heroes[partyOrder[MainScreen.skillHeroIndex]], 1);
            drawStatBar(originX + 88 + 12, originY + 32, heroes[partyOrder[MainScreen.skillHeroIndex]], 1);
            drawUnitName(originX + 40, originY + 208 - 42, heroes[partyOrder[MainScreen.skillHeroIndex]]);
            drawLevel(heroes[partyOrder[MainScreen.skillHeroIndex]].level, originX + 88 + 10, originY + 208 - 39);
        } else {
            drawClippedImage(uiImages[10], originX + 176 - 50, originY + 19, 48, 13, 0, 13);
            drawCharacterCard(originX + 25, originY + 15, unit, false);
            drawSprite(originX + 10 + 6, originY + 208 - 54, 144, 38, 0, 2, -1, 0, 0);
        }
        // Input mode 2 hides the character-switch arrows.
        if (this.inputMode != 2) {
            drawSmallArrow(originX + 15 + arrowOffsetX[game.tick / 4 % 4], originY + 23, 0);
            drawSmallArrow(originX + 80 - arrowOffsetX[game.tick / 4 % 4], originY + 23, 1);
        }
        drawSkillRows(originX + 10, originY + 39, unit.skillCount, this.listScroll, this.listWindowStart, unit.skills);
    }

    /**
     * Draws the four equipment rows of MainScreen.currentHero and the socket strip of the piece in
     * the selected slot. Each slot must hold an item, since the rows read its id.
     */
    public void drawEquipPanel(int originX, int originY) {
        drawScreenFrame(originX, originY);
        setIconRow(originX + 88 - 36, originY + 208 - 13);
        drawCharacterCard(originX + 25, originY + 16, MainScreen.currentHero, false);
        drawSmallArrow(originX + 15 + arrowOffsetX[game.tick / 4 % 4], originY + 23, 0);
        drawSmallArrow(originX + 80 - arrowOffsetX[game.tick / 4 % 4], originY + 23, 1);
        drawClippedImage(uiImages[10], originX + 176 - 50, originY + 19, 48, 13, 0, 0);
        for (int j = 0; j < 4; j++) {
            switch (j) {
                case 0:
                    drawEquipSlotRow(originX, originY, j, MainScreen.currentHero.weapon);
                    break;
                case 1:
                    drawEquipSlotRow(originX, originY, j, MainScreen.currentHero.armor);
                    break;
                case 2:
                    drawEquipSlotRow(originX, originY, j, MainScreen.currentHero.helm);
                    break;
                case 3:
                    drawEquipSlotRow(originX, originY, j, MainScreen.currentHero.accessory);
                    break;
                default:
                    break;
            }
        }
        switch (MainScreen.equipSlot) {
            case 0:
                drawItemDetail(MainScreen.currentHero.weapon, originX, originY);
                break;
            case 1:
                drawItemDetail(MainScreen.currentHero.armor, originX, originY);
                break;
            case 2:
                drawItemDetail(MainScreen.currentHero.helm, originX, originY);
                break;
            case 3:
                drawItemDetail(MainScreen.currentHero.accessory, originX, originY);
                break;
            default:
                break;
        }
    }

    /**
     * The selected row gets a highlight, the slot icon, a pointer and the item details in the
     * bottom box; other rows get only the icon. Every row shows the name, a level when above 0 and
     * a marker.
     */
    private void drawEquipSlotRow(int originX, int originY, int slot, Item item) {
        if (slot == MainScreen.equipSlot) {
            fillRect(2504535, originX + 38, originY + 42 + slot * 16, 126, 16, 0);
            drawClippedImage(uiImages[18], originX + 20, originY + 42 + 0 + slot * 16, 17, 17, slot * 17 * 1, 0);
            drawClippedImage(uiImages[11], originX + 3 - game.tick / 3 % 2, originY + 42 + slot * 16, 20, 14, 0, 0);
            drawItemRow(originX + 10, originY + 208 - 54, 156, 38, item);
        } else {
            drawClippedImage(uiImages[18], originX + 20, originY + 42 + 0 + slot * 16, 17, 17, slot * 17 * 1, 0);
        }
        spriteRenderer.drawText(spriteFrames[4][item.id], originX + 43, originY + 42 + slot * 16 + 2, 0, -1, 0, 16578048);
        if (item.level > 0) {
            drawLevel(item.level, originX + 176 - 70, originY + 42 + 4 + slot * 16);
        }
        drawClippedImage(uiImages[23], originX + 176 - 33, originY + 42 + 3 + slot * 16, 9, 9, 0, 0);
    }

    /**
     * Chooses among three layouts. Input mode 0 with states 17 to 21 shows the party member at
     * MainScreen.heroIndex over the tabbed list. States 15 and 16 show the socket at
     * MainScreen.socketIndex of selectedUnit, which must be set there. All other states show the
     * trading layout with gold, tabs, list and item details.
     */
    public void drawItemPanel(int originX, int originY) {
        drawScreenFrame(originX, originY);
        if (this.inputMode == 0 && (this.screenState == 17 || this.screenState == 18 || this.screenState == 21 || this.screenState == 19 || this.screenState == 20)) {
            drawCharacterCard(originX + 25, originY + 15, heroes[partyOrder[MainScreen.heroIndex]], false);
            drawSmallArrow(originX + 15 + arrowOffsetX[game.tick / 4 % 4], originY + 23, 0);
            drawSmallArrow(originX + 80 - arrowOffsetX[game.tick / 4 % 4], originY + 23, 1);
            drawStatPair(originX + 88 + 37, originY + 15, heroes[partyOrder[MainScreen.heroIndex]], 0);
            drawStatBar(originX + 88 + 12, originY + 22, heroes[partyOrder[MainScreen.heroIndex]], 0);
            drawStatPair(originX + 88 + 37, originY + 25, heroes[partyOrder[MainScreen.heroIndex]], 1);
            drawStatBar(originX + 88 + 12, originY + 32, heroes[partyOrder[MainScreen.heroIndex]], 1);
            for (int i = 0; i < 8; i++) {
                // Tab icon cells run from 0 to 7 and the selected tab uses the cell eight further
                // along.
                drawClippedImage(uiImages[18], originX + 13 + i * 19 * 1, originY + 44, 17, 17, (i + (i == this.selectedCategory ? 8 : 0)) * 17 * 1, 0);
            }
            drawInventoryRows(originX + 10, originY + 60, filteredItems.size(), this.listScroll, this.listWindowStart, filteredItems);
            drawUnitName(originX + 40, originY + 208 - 42, heroes[partyOrder[MainScreen.heroIndex]]);
            drawLevel(heroes[partyOrder[MainScreen.heroIndex]].level, originX + 88 + 10, originY + 208 - 39);
        } else if (this.inputMode == 0 && (this.screenState == 15 || this.screenState == 16)) {
            if (selectedUnit.sockets[MainScreen.socketIndex] != null) {
                fillRect(2504535, originX + 10, originY + 42, 156, 16, 0);
                drawIconWithText(originX + 20, originY + 42 + 0, uiImages[6], 17, 16, 17, 0, uiImages[9], 11, 10,
                        selectedUnit.sockets[MainScreen.socketIndex].quality * 11 * 1, 0,
                        spriteFrames[4][selectedUnit.sockets[MainScreen.socketIndex].id], (byte) 12, 2, 16578048);
                if (selectedUnit.sockets[MainScreen.socketIndex].level > 0) {
                    drawLevel(selectedUnit.sockets[MainScreen.socketIndex].level, originX + 10 + 176 - 20 - 55, originY + 42 + 5);
                }
                drawSprite(originX + 10 + 6, originY + 60, 144, 90, 0, 0, -1, 0, 2251094);
            }
            drawItemDetail(selectedUnit, originX, originY);
        } else {
            setIconRow(originX + 88 - 36, originY + 208 - 13);
            if (this.inputMode == 0 && (this.screenState == 24 || this.screenState == 26 || this.screenState == 70 || this.screenState == 23
                    || this.screenState == 69 || this.screenState == 27 || this.screenState == 25)) {
                drawClippedImage(uiImages[13], originX + 20, originY + 20, 29, 13, 0, 0);
                if (selectedUnit != null) {
                    // States 24, 26 and 70 show a quarter of the price and 23, 25, 27 and 69 the
                    // full price; integer division drops the remainder, so price 203 shows 50.
                    if (this.screenState != 24 && this.screenState != 26 && this.screenState != 70) {
                        if (this.screenState == 23 || this.screenState == 69 || this.screenState == 27 || this.screenState == 25) {
                            drawNumber(selectedUnit.price, originX + 51, originY + 25, 0, uiImages[19]);
                        }
                    } else {
                        drawNumber(selectedUnit.price / 4, originX + 51, originY + 25, 0, uiImages[19]);
                    }
                }
            }
            drawCoinIconAt(originX + 176 - 73, originY + 20);
            for (int i = 0; i < 8; i++) {
                drawClippedImage(uiImages[18], originX + 13 + i * 19 * 1, originY + 44, 17, 17, (i + (i == this.selectedCategory ? 8 : 0)) * 17 * 1, 0);
            }
            drawInventoryRows(originX + 10, originY + 60, filteredItems.size(), this.listScroll, this.listWindowStart, filteredItems);
            if (selectedUnit != null) {
                drawItemRow(originX + 10, originY + 208 - 54, 156, 38, selectedUnit);
            }
            drawItemDetail(selectedUnit, originX, originY);
        }
    }

    /**
     * Two-choice box: the option at MainScreen.confirmCursor is highlighted, and the labels are
     * label rows 4 and 5 of one image.
     */
    public void drawConfirmPanel(int originX, int originY) {
        drawPanelFrame(originX, 93, 176, 85);
        fillRoundRect(7516415, originX + 10, 109, 156, 52, 8, 8);
        for (int i = 0; i < 2; i++) {
            if (MainScreen.confirmCursor == i) {
                fillRect(2504535, originX + 10, 117 + i * 17 * 1, 156, 17, 0);
                drawClippedImage(uiImages[10], originX + 88 - 24, 118 + i * 17 * 1, 48, 13, 0, (i + 4) * 13 * 1);
                drawClippedImage(uiImages[11], originX + 3 - game.tick / 3 % 2, 117 + i * 17 * 1, 20, 14, 0, 0);
            } else {
                drawClippedImage(uiImages[10], originX + 88 - 24, 118 + i * 17 * 1, 48, 13, 0, (i + 4) * 13 * 1);
            }
        }
    }

    /**
     * States 37, 38 and 47 to 51 show the socket of partnerUnit at MainScreen.socketIndex when it
     * holds an item; other states show tabs, the list and the selected item's details. The socket
     * strip of selectedUnit is drawn in every case.
     */
    public void drawPanelHeader(int originX, int originY) {
        drawScreenFrame(originX, originY);
        drawCoinIconAt(originX + 176 - 73, originY + 20);
        if (this.screenState != 37 && this.screenState != 38 && this.screenState != 47 && this.screenState != 48 && this.screenState != 49
                && this.screenState != 50 && this.screenState != 51) {
            setIconRow(originX + 88 - 36, originY + 208 - 13);
            for (int i = 0; i < 8; i++) {
                drawClippedImage(uiImages[18], originX + 13 + i * 19 * 1, originY + 44, 17, 17, (i + (i == this.selectedCategory ? 8 : 0)) * 17 * 1, 0);
            }
            drawInventoryRows(originX + 10, originY + 60, filteredItems.size(), this.listScroll, this.listWindowStart, filteredItems);
            if (selectedUnit != null) {
                drawItemRow(originX + 10, originY + 208 - 54, 156, 38, selectedUnit);
            }
        } else if (partnerUnit.sockets[MainScreen.socketIndex] != null) {
            fillRect(2251094, originX + 10, originY + 42, 156, 16, 0);
            drawIconWithText(originX + 20, originY + 42 + 0, uiImages[6], 17, 16, 17, 0, uiImages[9], 11, 10,
                    partnerUnit.sockets[MainScreen.socketIndex].quality * 11 * 1, 0,
                    spriteFrames[4][partnerUnit.sockets[MainScreen.socketIndex].id], (byte) 12, 2, 16578048);
            if (partnerUnit.sockets[MainScreen.socketIndex].level > 0) {
                drawLevel(partnerUnit.sockets[MainScreen.socketIndex].level, originX + 10 + 176 - 20 - 55, originY + 42 + 5);
            }
            drawSprite(originX + 10 + 6, originY + 60, 144, 90, 0, 0, -1, 0, 16777215);
        }
        drawItemDetail(selectedUnit, originX, originY);
    }

    /**
     * Draws a row of 11-pixel socket icons centred in the 176-pixel panel: with n sockets, icon i
     * sits at (176 - 15n) / 2 + 2 + 15i, so three sockets start at 67, 82 and 97. A filled socket
     * shows cell effect + 1 and an empty one the cell at x 77. The cursor cell at
     * MainScreen.socketIndex is hidden in one of every four 4-tick phases, which makes it blink.
     */
    private void drawItemDetail(Item item, int originX, int originY) {
        if (item != null && item.sockets != null) {
            int detailCount = item.sockets.length;
            for (int i = 0; i < detailCount; i++) {
                if (item.sockets[i] != null) {
                    drawClippedImage(uiImages[24], originX + (176 - item.sockets.length * 15 * 1) / 2 + 2 + i * 15 * 1, originY + 208 - 62, 11, 11,
                            (item.sockets[i].effect + 1) * 11 * 1, 0);
                } else {
                    drawClippedImage(uiImages[24], originX + (176 - item.sockets.length * 15 * 1) / 2 + 2 + i * 15 * 1, originY + 208 - 62, 11, 11, 77, 0);
                }
            }
            if (game.tick / 4 % 4 != 0) {
                drawClippedImage(uiImages[24], originX + (176 - item.sockets.length * 15 * 1) / 2 + 2 + MainScreen.socketIndex * 15 * 1, originY + 208 - 62, 11, 11, 0, 0);
            }
        }
    }

    /**
     * Result panel after a battle: one character card per combatant 53 pixels apart, the
     * experience gained, the drop list between two rotated arrows, and the gold gained.
     */
    public void drawBattleResult() {
        drawScreenFrame(32, 36);
        for (int i = 0; i < game.battleScreen.combatants.length; i++) {
            drawCharacterCard(42 + 53 * i, 51, game.battleScreen.combatants[i], false);
        }
        drawClippedImage(titleImages[0], 48, 79, 54, 13, 0, 0);
        drawNumber(BattleReward.exp, 107, 82, 0, uiImages[16]);
        drawClippedImage(titleImages[0], 48, 94, 54, 13, 0, 13);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawRegion(uiImages[12], 5, 0, 5, 7, Sprite.TRANS_ROT90, 116, 103 + arrowOffsetX[game.tick / 4 % 4], 0);
        graphics.drawRegion(uiImages[12], 0, 0, 5, 7, Sprite.TRANS_ROT90, 116, 183 - arrowOffsetX[game.tick / 4 % 4], 0);
        // The drop list is skipped when BattleField.drops is null.
        if (BattleField.drops != null) {
            drawItemRows(42, 108, BattleField.drops.length, this.listScroll, this.listWindowStart, BattleField.drops);
        }
        drawClippedImage(titleImages[0], 48, 203, 54, 13, 0, 26);
        drawNumberLeft(BattleReward.gold, 145, 206, 0, uiImages[16]);
        drawClippedImage(titleImages[0], 148, 203, 54, 13, 0, 39);
    }

    /**
     * Level-up panel: the level goes from hero.level - 1 to hero.level, each stat line gets an
     * arrow, and the learned-skill line appears when some skill's learn level in column 1 equals
     * the new level.
     */
    public void drawCharacterPanel(Hero hero) {
        drawScreenFrame(32, 36);
        drawCharacterCard(57, 51, hero, false);
        drawLevel(hero.level - 1, 122, 59);
        drawSmallArrow(153 + arrowOffsetX[game.tick / 4 % 4], 58, 1);
        drawNumber(hero.level, 162, 58, 0, uiImages[19]);
        drawClippedImage(uiImages[4], 48, 80, 26, 104, 0, 0);
        for (int i = 0; i < 8; i++) {
            drawSmallArrow(125 + arrowOffsetX[game.tick / 4 % 4], 84 + i * 13 * 1, 1);
        }
        drawHeroStats(hero, 118, 83);
        for (int i = 0; i < hero.skills.length; i++) {
            if (hero.level == hero.skills[i][1]) {
                drawClippedImage(titleImages[0], 62, 203, 54, 13, 0, 52);
                // The name drawn is the entry at skillCount - 1, and it is drawn once for each
                // skill that matches.
                drawLastSkillName(hero, 122, 204);
            }
        }
    }

    /**
     * Left column: each stat minus the class's base value, right-aligned at x; right column: the
     * stat itself from x + 20. Example: attack 25 with base 18 shows 7 and 25. drawNumberLeft
     * draws nothing for a negative difference.
     */
    public void drawHeroStats(Hero hero, int x, int y) {
        drawNumberLeft(hero.hp - GameData.baseStats[hero.classIndex][0], x, y + 0, 0, uiImages[16]);
        drawNumberLeft(hero.mp - GameData.baseStats[hero.classIndex][1], x, y + 13, 0, uiImages[16]);
        drawNumberLeft(hero.attack - GameData.baseStats[hero.classIndex][2], x, y + 26, 0, uiImages[16]);
        drawNumberLeft(hero.defense - GameData.baseStats[hero.classIndex][3], x, y + 39, 0, uiImages[16]);
        drawNumberLeft(hero.magic - GameData.baseStats[hero.classIndex][4], x, y + 52, 0, uiImages[16]);
        drawNumberLeft(hero.spirit - GameData.baseStats[hero.classIndex][5], x, y + 65, 0, uiImages[16]);
        drawNumberLeft(hero.speed - GameData.baseStats[hero.classIndex][6], x, y + 78, 0, uiImages[16]);
        drawNumberLeft(hero.luck - GameData.baseStats[hero.classIndex][7], x, y + 91, 0, uiImages[16]);
        drawNumber(hero.hp, x + 20, y + 0, 0, uiImages[16]);
        drawNumber(hero.mp, x + 20, y + 13, 0, uiImages[16]);
        drawNumber(hero.attack, x + 20, y + 26, 0, uiImages[16]);
        drawNumber(hero.defense, x + 20, y + 39, 0, uiImages[16]);
        drawNumber(hero.magic, x + 20, y + 52, 0, uiImages[16]);
        drawNumber(hero.spirit, x + 20, y + 65, 0, uiImages[16]);
        drawNumber(hero.speed, x + 20, y + 78, 0, uiImages[16]);
        drawNumber(hero.luck, x + 20, y + 91, 0, uiImages[16]);
    }

    public void drawLastSkillName(Hero hero, int x, int y) {
        spriteRenderer.drawText(spriteFrames[2][hero.skills[hero.skillCount - 1][0]], x, y, 0, -1, 0, 14922240);
    }

    /**
     * Details page of the party member at MainScreen.heroIndex: card, level, hp and mp bars,
     * status effect with its level, six stats and experience.
     */
    public void drawHeroDetail(int originX, int originY) {
        drawScreenFrame(originX, originY);
        drawUnitName(originX + 95, originY + 33, heroes[partyOrder[MainScreen.heroIndex]]);
        drawCharacterCard(originX + 25, originY + 29, heroes[partyOrder[MainScreen.heroIndex]], false);
        drawLevel(heroes[partyOrder[MainScreen.heroIndex]].level, originX + 47, originY + 31);
        drawSmallArrow(originX + 15 + arrowOffsetX[game.tick / 4 % 4], originY + 37, 0);
        drawSmallArrow(originX + 80 - arrowOffsetX[game.tick / 4 % 4], originY + 37, 1);
        for (int i = 0; i < 2; i++) {
            drawClippedImage(uiImages[4], originX + 20, originY + 54 + 16 * i, 26, 13, 0, 13 * i);
        }
        drawStatPair(originX + 88 - 6, originY + 57, heroes[partyOrder[MainScreen.heroIndex]], 0);
        drawStatBar(originX + 88 - 31, originY + 64, heroes[partyOrder[MainScreen.heroIndex]], 0);
        drawStatPair(originX + 88 - 6, originY + 71, heroes[partyOrder[MainScreen.heroIndex]], 1);
        drawStatBar(originX + 88 - 31, originY + 78, heroes[partyOrder[MainScreen.heroIndex]], 1);
        spriteRenderer.drawText(spriteFrames[8][heroes[partyOrder[MainScreen.heroIndex]].effect], originX + 20, originY + 87, 0, -1, 1920329, 16449406);
        if (heroes[partyOrder[MainScreen.heroIndex]].effectLevel > 0) {
            // The effect level is placed after the effect name, counting 14 pixels per frame of
            // the name.
            drawNumber(heroes[partyOrder[MainScreen.heroIndex]].effectLevel,
                    originX + 20 + spriteFrames[8][heroes[partyOrder[MainScreen.heroIndex]].effect].length * 14, originY + 90, 0, uiImages[16]);
        }
        int[] stats = {heroes[partyOrder[MainScreen.heroIndex]].attack, heroes[partyOrder[MainScreen.heroIndex]].defense,
                heroes[partyOrder[MainScreen.heroIndex]].magic, heroes[partyOrder[MainScreen.heroIndex]].spirit,
                heroes[partyOrder[MainScreen.heroIndex]].speed, heroes[partyOrder[MainScreen.heroIndex]].luck};
        // Six stats in two columns of three: entry i2 goes to column i2 / 3, 79 pixels apart, and
        // row i2 % 3, 19 pixels apart, so speed, entry 4, lands in column 1, row 1.
        for (int i2 = 0; i2 < 6; i2++) {
            drawClippedImage(uiImages[4], originX + 20 + i2 / 3 * 79 * 1, originY + 115 + 19 * (i2 % 3), 26, 13, 0, 26 + 13 * i2);
            drawNumber(stats[i2], originX + 55 + i2 / 3 * 79 * 1, originY + 119 + 19 * (i2 % 3), 0, uiImages[16]);
        }
        drawClippedImage(uiImages[10], originX + 20, originY + 172, 48, 13, 0, 39);
        drawStatPair(originX + 176 - 65, originY + 174, heroes[partyOrder[MainScreen.heroIndex]], 2);
        drawStatBar(originX + 176 - 89, originY + 181, heroes[partyOrder[MainScreen.heroIndex]], 2);
    }

    /**
     * Journal page with two tabs: tab 0 lists the map's main quests and tab 1 its side quests.
     * When the tab's list is not empty, listScroll picks the quest shown, with its title, text
     * slot 0 and a counter that shows listScroll + 1 against the total.
     */
    public void drawJournalPanel(int originX, int originY) {
        drawScreenFrame(originX, originY);
        for (int i = 0; i < 2; i++) {
            drawClippedImage(uiImages[2], originX + 10 + 35 + i * 61, originY + 18, 25, 13, i == 0 ? 0 : 25, 0);
        }
        drawClippedImage(uiImages[11], originX + 10 + 20 + MainScreen.journalTab * 61 - game.tick / 3 % 2, originY + 18, 20, 14, 0, 0);
        if (MainScreen.journalTab == 0 && game.gameMap.mainQuestIds.length > 0 || MainScreen.journalTab == 1 && game.gameMap.sideQuestIds.length > 0) {
            spriteRenderer.drawText(spriteFrames[11][MainScreen.journalTab == 0 ? game.gameMap.mainQuestIds[this.listScroll] : game.gameMap.sideQuestIds[this.listScroll]],
                    originX + 88, originY + 39 + 4, 2, -1, 0, 16179968);
            drawSprite(originX + 10 + 6, originY + 59, 144, 90, 0, 0, -1, 0, 16777215);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawRegion(uiImages[12], 5, 0, 5, 7, Sprite.TRANS_ROT90, originX + 88 - 4, originY + 208 - 51 + arrowOffsetX[game.tick / 4 % 4], 0);
            graphics.drawRegion(uiImages[12], 0, 0, 5, 7, Sprite.TRANS_ROT90, originX + 88 - 4, originY + 208 - 22 - arrowOffsetX[game.tick / 4 % 4], 0);
            drawClippedImage(uiImages[5], originX + 88 - 4, originY + 208 - 38, 7, 7, 0, 0);
            drawNumberLeft(this.listScroll + 1, originX + 88 - 4, originY + 208 - 38, 0, uiImages[19]);
            drawNumber(MainScreen.journalTab == 0 ? game.gameMap.mainQuestIds.length : game.gameMap.sideQuestIds.length, originX + 88 + 3, originY + 208 - 38, 0, uiImages[19]);
        }
    }

    /**
     * Mode 0 draws a small two-option box driven by MainScreen.menuCursor; any other mode draws
     * the four-option pause menu driven by menuIndex.
     */
    public void drawOptionsPanel(int originX, int originY, int mode) {
        if (mode == 0) {
            drawPanelFrame(originX, 95, 176, 85);
            fillRoundRect(7516415, originX + 10, 111, 156, 52, 8, 8);
            for (int i = 0; i < 2; i++) {
                if (MainScreen.menuCursor == i) {
                    fillRect(2504535, originX + 10, 119 + i * 16, 156, 16, 0);
                    spriteRenderer.drawText(spriteFrames[19][i], originX + 88, 119 + i * 16 + 2, 2, -1, 0, 16578048);
                    drawClippedImage(uiImages[11], originX + 3 - game.tick / 3 % 2, 120 + i * 16, 20, 14, 0, 0);
                } else {
                    spriteRenderer.drawText(spriteFrames[19][i], originX + 88, 119 + i * 16 + 2, 2, -1, 0, 16578048);
                }
            }
        } else {
            drawScreenFrame(originX, originY);
            drawClippedImage(uiImages[10], originX + 88 - 24, originY + 18, 48, 13, 0, 26);
            for (int i = 0; i < 4; i++) {
                if (this.menuIndex == i) {
                    fillRect(2504535, originX + 10, originY + 60 + i * 16, 156, 16, 0);
                    spriteRenderer.drawText(spriteFrames[13][i], originX + 88, originY + 60 + i * 16 + 2, 2, -1, 0, 16578048);
                    drawClippedImage(uiImages[11], originX + 3 - game.tick / 3 % 2, originY + 61 + i * 16, 20, 14, 0, 0);
                } else {
                    spriteRenderer.drawText(spriteFrames[13][i], originX + 88, originY + 60 + i * 16 + 2, 2, -1, 0, 16578048);
                }
            }
        }
    }

    /**
     * Save question with two options picked by MainScreen.menuCursor; the heading is entry 2 of
     * the same table as the pause menu options.
     */
    public void drawSavePrompt(int originX, int originY) {
        drawScreenFrame(originX, originY);
        spriteRenderer.drawText(spriteFrames[13][2], originX + 88, originY + 19, 2, -1, 0, 0);
        for (int i = 0; i < 2; i++) {
            if (MainScreen.menuCursor == i) {
                fillRect(2504535, originX + 10, originY + 94 + i * 16, 156, 16, 0);
                spriteRenderer.drawText(spriteFrames[14][i], originX + 88, originY + 94 + i * 16 + 2, 2, -1, 0, 16578048);
                drawClippedImage(uiImages[11], originX + 3 - game.tick / 3 % 2, originY + 95 + i * 16, 20, 14, 0, 0);
            } else {
                spriteRenderer.drawText(spriteFrames[14][i], originX + 88, originY + 94 + i * 16 + 2, 2, -1, 0, 16578048);
            }
        }
    }

    /**
     * Slot picker for saving or loading: one box per slot with the hero face, slot number, level
     * and play time, a pointer at selectedSlot, and that slot's quest name. The heading is entry 0
     * in input mode 0 states 8 and 64 and input mode 1 state 3, and entry 1 otherwise.
     */
    public void drawMenuPanel(int originX, int originY) {
        drawScreenFrame(originX, originY);
        if (this.inputMode == 0 && (this.screenState == 8 || this.screenState == 64) || this.inputMode == 1 && this.screenState == 3) {
            spriteRenderer.drawText(spriteFrames[19][0], originX + 88, originY + 19, 2, -1, 0, 0);
        } else {
            spriteRenderer.drawText(spriteFrames[19][1], originX + 88, originY + 19, 2, -1, 0, 0);
        }
        for (int i = 0; i < 3; i++) {
            graphics.setClip(0, 0, 240, 320);
            fillRect(0, originX + 16, originY + 46 + 33 * i, 144, 30, 0);
            fillRect(6328043, originX + 17, originY + 47 + 33 * i, 142, 28, 0);
            fillRect(6328043, originX + 18, originY + 48 + 33 * i, 140, 26, 0);
            if (i == selectedSlot) {
                fillRect(2504535, originX + 18, originY + 48 + 33 * i, 140, 26, 0);
            }
            drawClippedImage(uiImages[1], originX + 20, originY + 51 + i * 33 * 1, 50, 20, 0, slotHeroes[i] * 20 * 1);
            drawClippedImage(uiImages[20], originX + 20, originY + 56 + i * 33 * 1, 11, 13, 11 * i, 0);
            drawLevel(slotLevels[i], originX + 88 - 6, originY + 52 + i * 33 * 1);
            drawClippedImage(uiImages[21], originX + 88 - 8, originY + 60 + i * 33 * 1, 9, 11, 0, 0);
            drawClippedImage(uiImages[22], originX + 88 + 19, originY + 64 + i * 33 * 1, 3, 5, 0, 0);
            drawClippedImage(uiImages[22], originX + 88 + 39, originY + 64 + i * 33 * 1, 3, 5, 0, 0);
            // The play time is split into three fields by divisors 25, 1500 and 90000, each 60
            // times the one before, and each field is drawn with a leading zero cell when below
            // 10. Example: 93775 shows 01, 02 and 31.
            drawNumberRight((int) (playTimes[i] / 25L % 60L), originX + 88 + 58, originY + 63 + i * 33 * 1, 1, uiImages[19]);
            drawNumberRight((int) (playTimes[i] / 1500L % 60L), originX + 88 + 38, originY + 63 + i * 33 * 1, 1, uiImages[19]);
            drawNumberRight((int) (playTimes[i] / 90000L), originX + 88 + 18, originY + 63 + i * 33 * 1, 1, uiImages[19]);
        }
        drawClippedImage(uiImages[11], originX + 9 - game.tick / 3 % 2, originY + 48 + 33 * selectedSlot, 20, 14, 0, 0);
        // The quest name shows only when the saved quest id is within the map's quest table and
        // that quest's status is 1.
        if (slotQuestIds[selectedSlot] < game.gameMap.quests.length && game.gameMap.quests[slotQuestIds[selectedSlot]].status == 1) {
            spriteRenderer.drawText(spriteFrames[11][slotQuestIds[selectedSlot]], originX + 88, originY + 208 - 54 + 13, 2, -1, 0, 0);
        }
    }

    public void noOp() {
    }

    /**
     * Fills the screen with colour 0 while fading and in most states; in input mode 0 state 6 it
     * fills only on even frameCounter values, so the fill flashes on and off.
     */
    public void drawFadeFrame() {
        if (game.fadeOut) {
            fillRect(0, 0, 0, 240, 320, 0);
        } else if (this.inputMode == 0 && this.screenState == 6) {
            if (this.frameCounter % 2 == 0) {
                fillRect(16711680, 0, 0, 240, 320, 0);
            }
        } else {
            fillRect(0, 0, 0, 240, 320, 0);
        }
    }

    /**
     * Digit images hold ten equal cells ordered 1 to 9 and then 0, so digit d is cell d - 1 and
     * zero is cell 9. Digits are drawn right to left so the number ends at x, and a value below 10
     * gets an extra zero cell in front: 7 shows as 07 and 0 as 00.
     */
    public void drawNumberRight(int value, int x, int y, int spacing, Image digitFont) {
        int digitWidth = digitFont.getWidth() / 10;
        int digitHeight = digitFont.getHeight();
        if (value / 10 == 0) {
            drawClippedImage(digitFont, x - digitWidth - digitWidth, y, digitWidth, digitHeight, 9 * digitWidth, 0);
        }
        if (value == 0) {
            drawClippedImage(digitFont, x - digitWidth, y, digitWidth, digitHeight, 9 * digitWidth, 0);
        } else {
            while (value > 0) {
                int digitValue = value % 10;
                value /= 10;
                x -= digitWidth + spacing;
                if (digitValue != 0) {
                    drawClippedImage(digitFont, x, y, digitWidth, digitHeight, (digitValue - 1) * digitWidth, 0);
                } else {
                    drawClippedImage(digitFont, x, y, digitWidth, digitHeight, 9 * digitWidth, 0);
                }
            }
        }
    }

    /**
     * Draws the number right-aligned so its last digit ends at x, taking digits from the lowest
     * up. Example with 6-pixel digits: 305 puts 5 at x - 6, 0 at x - 12 and 3 at x - 18. 0 draws
     * one zero cell; a negative value draws nothing.
     */
    public void drawNumberLeft(int value, int x, int y, int spacing, Image font) {
        int digitWidth = font.getWidth() / 10;
        int digitHeight = font.getHeight();
        if (value == 0) {
            drawClippedImage(font, x - digitWidth, y, digitWidth, digitHeight, 9 * digitWidth, 0);
        } else {
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                x -= digitWidth + spacing;
                if (digit != 0) {
                    drawClippedImage(font, x, y, digitWidth, digitHeight, (digit - 1) * digitWidth, 0);
                } else {
                    drawClippedImage(font, x, y, digitWidth, digitHeight, 9 * digitWidth, 0);
                }
            }
        }
    }

    /**
     * Draws the number left-aligned from x by starting past its last digit and stepping back.
     * Example with 6-pixel digits and spacing 0: 305 starts at x + 18 and puts 5 at x + 12, 0 at x
     * + 6 and 3 at x. A negative value draws nothing.
     */
    public void drawNumber(int value, int x, int y, int spacing, Image digitFont) {
        int digitWidth = digitFont.getWidth() / 10;
        int digitHeight = digitFont.getHeight();
        int digitCount = countDigits(value);
        if (value == 0) {
            drawClippedImage(digitFont, x, y, digitWidth, digitHeight, 9 * digitWidth, 0);
        } else {
            int drawX = x + (digitCount + spacing) * digitWidth;
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                drawX -= digitWidth + spacing;
                if (digit != 0) {
                    drawClippedImage(digitFont, drawX, y, digitWidth, digitHeight, (digit - 1) * digitWidth, 0);
                } else {
                    drawClippedImage(digitFont, drawX, y, digitWidth, digitHeight, 9 * digitWidth, 0);
                }
            }
        }
    }

    /**
     * Counts decimal digits, returning 1 for 0 and for negative values.
     */
    public int countDigits(int value) {
        int i;
        for (i = 0; value > 0; i++) {
            value /= 10;
        }
        if (i == 0) {
            return 1;
        }
        return i;
    }

    /**
     * Level label with the number 13 pixels to the right and one pixel higher.
     */
    public void drawLevel(int value, int x, int y) {
        drawClippedImage(uiImages[7], x, y, 10, 6, 0, 0);
        drawNumber(value, x + 13, y - 1, 0, uiImages[19]);
    }

    public void drawCredits() {
        fillRect(0, 0, 0, 240, 320, 0);
        int colorIndex = this.tickCounter % Sprites.flashColors.length;
        for (int i = 0; i <= (this.tickCounter < spriteFrames[17].length * 12 ? this.tickCounter / 12 : spriteFrames[17].length - 1); i++) {
            spriteRenderer.drawText(spriteFrames[17][i], 120, (320 - spriteFrames[17].length * 16) / 2 + 2 + i * 16, 2, -1, 0,
                    i == this.tickCounter / 12 && this.tickCounter < spriteFrames[17].length * 12 ? Sprites.flashColors[colorIndex] : 16777215);
        }
        this.tickCounter++;
    }

    /**
     * Dialog page over a scene image: the image is centred when the scene has one, index 0 or
     * above, and the page's lines are centred vertically, 16 pixels apart, in a colour that cycles
     * with the tick.
     */
    public void drawBackground() {
        fillRect(0, 0, 0, 240, 320, 0);
        if (game.gameMap.scenes[MainScreen.sceneIndex].imageIndex >= 0) {
            drawClippedImage(stageImages[game.gameMap.scenes[MainScreen.sceneIndex].imageIndex],
                    (240 - stageImages[game.gameMap.scenes[MainScreen.sceneIndex].imageIndex].getWidth()) / 2,
                    (320 - stageImages[game.gameMap.scenes[MainScreen.sceneIndex].imageIndex].getHeight()) / 2,
                    stageImages[game.gameMap.scenes[MainScreen.sceneIndex].imageIndex].getWidth(),
                    stageImages[game.gameMap.scenes[MainScreen.sceneIndex].imageIndex].getHeight(), 0, 0);
        }
        int length = game.gameMap.dialog.pages[game.gameMap.dialog.page].length;
        // Ping-pong through the flash colours.
        int colorIndex = Math.abs(game.tick / 2 % (2 * Sprites.flashColors.length - 1) - (Sprites.flashColors.length - 1));
        for (int i = 0; i < length; i++) {
            spriteRenderer.drawText(game.gameMap.dialog.pages[game.gameMap.dialog.page][i], 120, (320 - length * 16) / 2 + i * 16, 2, -1, 0, Sprites.flashColors[colorIndex]);
        }
    }

    /**
     * Two bars close in from the top and bottom as bannerStep grows, with border strips tiled 120
     * pixels apart along their inner edges; each bar travels bannerHeight * bannerStep / 10
     * pixels. Example: height 60 at step 5 puts the top bar at y -45 with its border at 15, and
     * the bottom bar at y 305 with its border at 260.
     */
    public void drawWaveBanner() {
        fillRect(0, 0, -game.gameMap.bannerHeight + game.gameMap.bannerHeight * game.gameMap.bannerStep / 10 - 15, 240, game.gameMap.bannerHeight, 0);
        fillRect(0, 0, 320 - game.gameMap.bannerHeight * game.gameMap.bannerStep / 10 + 15, 240, game.gameMap.bannerHeight, 0);
        for (int i = 0; i < 3; i++) {
            drawClippedImage(uiImages[25], i * 120, game.gameMap.bannerHeight * game.gameMap.bannerStep / 10 - 15, 120, 45, 0, 0);
            graphics.setClip(0, 0, 240, 320);
            // The bottom border is the top one turned by 180 degrees.
            graphics.drawRegion(uiImages[25], 0, 0, 120, 45, Sprite.TRANS_ROT180, i * 120, 275 - game.gameMap.bannerHeight * game.gameMap.bannerStep / 10 + 15, 0);
        }
    }

    /**
     * Two-option box driven by MainScreen.sellCursor; label rows 1 and 2 of one image are used
     * normally and rows 3 and 4 when selected.
     */
    public void drawSoundPanel(int originX, int originY) {
        drawPanelFrame(originX, 93, 176, 85);
        fillRoundRect(7516415, originX + 10, 109, 156, 52, 8, 8);
        for (int i = 0; i < 2; i++) {
            if (MainScreen.sellCursor == i) {
                fillRect(2504535, originX + 10, 117 + i * 17 * 1, 156, 17, 0);
                drawClippedImage(uiImages[11], originX + 3 - game.tick / 3 % 2, 117 + i * 17 * 1, 20, 14, 0, 0);
                drawClippedImage(uiImages[13], originX + 88 - 15, 118 + i * 17 * 1, 29, 13, 0, (i + 3) * 13 * 1);
            } else {
                drawClippedImage(uiImages[13], originX + 88 - 15, 118 + i * 17 * 1, 29, 13, 0, (i + 1) * 13 * 1);
            }
        }
    }

    /**
     * Side 0 puts the face at the bottom left and side 1 mirrors it at the bottom right; other
     * sides draw nothing. The face's bottom sits 4 pixels above the screen's bottom edge.
     */
    public void drawDialogFace(short side, int width, int height) {
        switch (side) {
            case 0:
                drawClippedImage(game.gameMap.dialog.face, 0, 316 - height, width, height, 0, 0);
                break;
            case 1:
                graphics.setClip(0, 0, 240, 320);
                graphics.drawRegion(game.gameMap.dialog.face, 0, 0, width, height, Sprite.TRANS_MIRROR, 240 - width, 316 - height, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Entry 1 of the page info indexes the speaker name table, and 0 shows no name. With a face on
     * screen, the name moves right by the face width only for side 0.
     */
    public void drawSpeakerName(short side, int anchorX, int anchorY) {
        if (game.gameMap.dialog.pageInfo[game.gameMap.dialog.page][1] == 0) {
            return;
        }
        if (game.gameMap.dialog.face != null) {
            spriteRenderer.drawText(spriteFrames[7][game.gameMap.dialog.pageInfo[game.gameMap.dialog.page][1]], anchorX + (side == 0 ? game.gameMap.dialog.face.getWidth() : 0), anchorY, 0,
                    -1, 0, 16757760);
        } else {
            spriteRenderer.drawText(spriteFrames[7][game.gameMap.dialog.pageInfo[game.gameMap.dialog.page][1]], anchorX, anchorY, 0, -1, 0, 16757760);
        }
    }

    /**
     * Draws text slot 0 as the page text. Without a speaker name it moves up 8 pixels, and with a
     * face on the left, page info entry 3 equal to 0, it starts after the face.
     */
    public void drawDialogText() {
        int yOffset = 0;
        if (game.gameMap.dialog.pageInfo[game.gameMap.dialog.page][1] == 0) {
            yOffset = 8;
        }
        if (game.gameMap.dialog.face != null) {
            spriteRenderer.drawLines(textFrames[0], textLengths[0], textOffsets[0],
                    8 + (game.gameMap.dialog.pageInfo[game.gameMap.dialog.page][3] == 0 ? game.gameMap.dialog.face.getWidth() : 0), 286 - yOffset, 0, -1,
                    0, 16777215);
        } else {
            spriteRenderer.drawLines(textFrames[0], textLengths[0], textOffsets[0], 8, 286 - yOffset, 0, -1, 0, 16777215);
        }
    }

    /**
     * Assembles the dialog box at the bottom of the screen: panel, optional face, name, text, and
     * a bobbing marker at the bottom edge.
     */
    public void drawDialogBox() {
        drawPanelFrame(0, 260, 240, 64);
        if (game.gameMap.dialog.face != null) {
            drawDialogFace(game.gameMap.dialog.pageInfo[game.gameMap.dialog.page][3], game.gameMap.dialog.face.getWidth(), game.gameMap.dialog.face.getHeight());
        }
        drawSpeakerName(game.gameMap.dialog.pageInfo[game.gameMap.dialog.page][3], 8, 270);
        drawDialogText();
        drawClippedImage(uiImages[15], 115, 311 + arrowOffsetX[game.tick / 4 % 4], 9, 9, 0, 0);
    }

    /**
     * Quest details for MainScreen.questIndex, drawn as two-line rows from the text slots.
     */
    public void drawQuestPanel(int originX, int originY) {
        drawScreenFrame(originX, originY);
        drawTextRows(originX + 10, originY + 39, game.gameMap.quests[MainScreen.questIndex].details.length, this.listScroll, this.listWindowStart,
                game.gameMap.quests[MainScreen.questIndex].details);
    }

    /**
     * Fills the three slot summaries from the record store named "RMS", creating it when it does
     * not exist. Every slot is first marked empty with level -1, so a failure leaves slots that
     * were not read showing as empty.
     */
    public void loadSaveSlots() {
        for (int i = 0; i < slotLevels.length; i++) {
            slotLevels[i] = -1;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("RMS", true);
            // A new store gets three one-byte records of -1, so record ids 1 to 3 exist for
            // saveGame's setRecord, and all slots read as empty.
            if (store.getNumRecords() == 0) {
                for (int i = 0; i < 3; i++) {
                    byte[] emptySlot = new byte[1];
                    emptySlot[0] = -1;
                    store.addRecord(emptySlot, 0, emptySlot.length);
                }
                store.closeRecordStore();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            closeStore(store);
            return;
        }
        try {
            for (int i = 0; i < 3; i++) {
                // Slot i is record i + 1. The first byte is the level; a longer record goes on
                // with play time, hero index and quest id, in the order saveGame writes them.
                byte[] record = store.getRecord(i + 1);
                slotLevels[i] = record[0];
                if (record.length != 1) {
                    ByteArrayInputStream stream = new ByteArrayInputStream(record);
                    DataInputStream input = new DataInputStream(stream);
                    input.skipBytes(1);
                    playTimes[i] = input.readLong();
                    slotHeroes[i] = input.readShort();
                    slotQuestIds[i] = input.readShort();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            closeStore(store);
        }
    }

    /**
     * Closes the store when one was opened and prints any error instead of passing it on.
     */
    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the whole game into record slot + 1. The summary fields come first so loadSaveSlots
     * can read them alone; loadGame reads the rest field by field in this exact order, so any
     * field added or moved here must be added or moved there too.
     */
    public void saveGame(int slot) {
        byte[] data = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            slotLevels[slot] = heroes[activeHeroIndex].level;
            playTimes[slot] = saveTimestamp;
            slotHeroes[slot] = activeHeroIndex;
            // The slot's quest is the first active quest of kind 0 and status 1; when none
            // qualifies, the slot keeps its previous quest id.
            for (int i = 0; i < game.gameMap.activeQuests.size(); i++) {
                int questId = ((Integer) game.gameMap.activeQuests.elementAt(i)).intValue();
                if (game.gameMap.quests[questId].kind == 0 && game.gameMap.quests[questId].status == 1) {
                    slotQuestIds[slot] = (short) questId;
                    break;
                }
            }
            output.writeByte(slotLevels[slot]);
            output.writeLong(playTimes[slot]);
            output.writeShort(slotHeroes[slot]);
            output.writeShort(slotQuestIds[slot]);
            output.writeShort(heroes[activeHeroIndex].tileIndex);
            output.writeByte(heroes[activeHeroIndex].facing);
            output.writeInt(Hero.gold);
            output.writeShort(MainScreen.world.mapId);
            output.writeShort(MainScreen.world.entryId);
            output.writeByte(partySize);
            output.writeByte(formationSize);
            for (int i = 0; i < partyOrder.length; i++) {
                output.writeShort(partyOrder[i]);
            }
            // Each hero's four equipment items are written in full, so every hero must have all
            // four set. Socket ids are written only when the item has a socket array, with -1 for
            // an empty socket; loadGame reads as many ids as Item.load gives the item sockets, so
            // both counts must agree.
            for (int i = 0; i < heroes.length; i++) {
                output.writeShort(heroes[i].hpGrowth);
                output.writeShort(heroes[i].mpGrowth);
                output.writeShort(heroes[i].attackGrowth);
                output.writeShort(heroes[i].defenseGrowth);
                output.writeShort(heroes[i].speedGrowth);
                output.writeByte(heroes[i].level);
                for (int j = 0; j < heroes[i].skills.length; j++) {
                    for (int k = 0; k < heroes[i].skills[j].length; k++) {
                        output.writeShort(heroes[i].skills[j][k]);
                    }
                }
                output.writeByte(heroes[i].skillCount);
                output.writeShort(heroes[i].weaponId);
                output.writeShort(heroes[i].weapon.hp);
                output.writeShort(heroes[i].weapon.mp);
                output.writeShort(heroes[i].weapon.attack);
                output.writeShort(heroes[i].weapon.defense);
                output.writeShort(heroes[i].weapon.magic);
                output.writeShort(heroes[i].weapon.spirit);
                output.writeShort(heroes[i].weapon.speed);
                output.writeShort(heroes[i].weapon.luck);
                output.writeByte(heroes[i].weapon.effect);
                output.writeByte(heroes[i].weapon.effectLevel);
                output.writeByte(heroes[i].weapon.usedSlots);
                if (heroes[i].weapon.sockets != null) {
                    for (int j = 0; j < heroes[i].weapon.sockets.length; j++) {
                        if (heroes[i].weapon.sockets[j] != null) {
                            output.writeShort(heroes[i].weapon.sockets[j].id);
                        } else {
                            output.writeShort(-1);
                        }
                    }
                }
                output.writeShort(heroes[i].armorId);
                output.writeShort(heroes[i].armor.hp);
                output.writeShort(heroes[i].armor.mp);
                output.writeShort(heroes[i].armor.attack);
                output.writeShort(heroes[i].armor.defense);
                output.writeShort(heroes[i].armor.magic);
                output.writeShort(heroes[i].armor.spirit);
                output.writeShort(heroes[i].armor.speed);
                output.writeShort(heroes[i].armor.luck);
                output.writeByte(heroes[i].armor.effect);
                output.writeByte(heroes[i].armor.effectLevel);
                output.writeByte(heroes[i].armor.usedSlots);
                if (heroes[i].armor.sockets != null) {
                    for (int j = 0; j < heroes[i].armor.sockets.length; j++) {
                        if (heroes[i].armor.sockets[j] != null) {
                            output.writeShort(heroes[i].armor.sockets[j].id);
                        } else {
                            output.writeShort(-1);
                        }
                    }
                }
                output.writeShort(heroes[i].helmId);
                output.writeShort(heroes[i].helm.hp);
                output.writeShort(heroes[i].helm.mp);
                output.writeShort(heroes[i].helm.attack);
                output.writeShort(heroes[i].helm.defense);
                output.writeShort(heroes[i].helm.magic);
                output.writeShort(heroes[i].helm.spirit);
                output.writeShort(heroes[i].helm.speed);
                output.writeShort(heroes[i].helm.luck);
                output.writeByte(heroes[i].helm.effect);
                output.writeByte(heroes[i].helm.effectLevel);
                output.writeByte(heroes[i].helm.usedSlots);
                if (heroes[i].helm.sockets != null) {
                    for (int j = 0; j < heroes[i].helm.sockets.length; j++) {
                        if (heroes[i].helm.sockets[j] != null) {
                            output.writeShort(heroes[i].helm.sockets[j].id);
                        } else {
                            output.writeShort(-1);
                        }
                    }
                }
                output.writeShort(heroes[i].accessoryId);
                output.writeShort(heroes[i].accessory.hp);
                output.writeShort(heroes[i].accessory.mp);
                output.writeShort(heroes[i].accessory.attack);
                output.writeShort(heroes[i].accessory.defense);
                output.writeShort(heroes[i].accessory.magic);
                output.writeShort(heroes[i].accessory.spirit);
                output.writeShort(heroes[i].accessory.speed);
                output.writeShort(heroes[i].accessory.luck);
                output.writeByte(heroes[i].accessory.effect);
                output.writeByte(heroes[i].accessory.effectLevel);
                output.writeByte(heroes[i].accessory.usedSlots);
                if (heroes[i].accessory.sockets != null) {
                    for (int j = 0; j < heroes[i].accessory.sockets.length; j++) {
                        if (heroes[i].accessory.sockets[j] != null) {
                            output.writeShort(heroes[i].accessory.sockets[j].id);
                        } else {
                            output.writeShort(-1);
                        }
                    }
                }
                output.writeByte(heroes[i].weaponType);
                output.writeByte(heroes[i].armorType);
                output.writeByte(heroes[i].helmType);
                output.writeByte(heroes[i].accessoryType);
                output.writeShort(heroes[i].baseWeaponId);
                output.writeShort(heroes[i].baseArmorId);
                output.writeShort(heroes[i].baseHelmId);
                output.writeShort(heroes[i].baseAccessoryId);
                output.writeInt(heroes[i].hp);
                output.writeShort(heroes[i].mp);
                output.writeInt(heroes[i].maxHp);
                output.writeShort(heroes[i].maxMp);
                output.writeByte(heroes[i].effect);
                output.writeByte(heroes[i].effectLevel);
                output.writeShort(heroes[i].attack);
                output.writeShort(heroes[i].defense);
                output.writeShort(heroes[i].magic);
                output.writeShort(heroes[i].spirit);
                output.writeShort(heroes[i].speed);
                output.writeShort(heroes[i].luck);
                output.writeInt(heroes[i].exp);
                output.writeInt(heroes[i].nextExp);
                output.writeBoolean(heroes[i].specialFlag);
                // Hero.partyFlag is written once per hero, and loadGame reads it back as many
                // times, keeping the last value.
                output.writeByte(Hero.partyFlag);
            }
            short itemCount = (short) inventory.size();
            output.writeShort(itemCount);
            for (int i = 0; i < itemCount; i++) {
                Item item = (Item) inventory.elementAt(i);
                output.writeShort(item.id);
                // Only equipment types 0 to 7 store their own stats and sockets; every other item
                // is stored as id and count.
                switch (item.type) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        output.writeShort(item.hp);
                        output.writeShort(item.mp);
                        output.writeShort(item.attack);
                        output.writeShort(item.defense);
                        output.writeShort(item.magic);
                        output.writeShort(item.spirit);
                        output.writeShort(item.speed);
                        output.writeShort(item.luck);
                        output.writeByte(item.effect);
                        output.writeByte(item.effectLevel);
                        output.writeByte(item.usedSlots);
                        if (item.sockets != null) {
                            for (int j = 0; j < item.sockets.length; j++) {
                                if (item.sockets[j] != null) {
                                    output.writeShort(item.sockets[j].id);
                                } else {
                                    output.writeShort(-1);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                output.writeByte(item.count);
            }
            for (int i = 0; i < Flags.events.length; i++) {
                output.writeBoolean(Flags.events[i]);
            }
            for (int i = 0; i < Flags.switches.length; i++) {
                output.writeBoolean(Flags.switches[i]);
            }
            for (int i = 0; i < Flags.variables.length; i++) {
                for (int j = 0; j < Flags.variables[i].length; j++) {
                    output.writeShort(Flags.variables[i][j]);
                }
            }
            output.writeShort(game.gameMap.activeQuests.size());
            for (int i = 0; i < game.gameMap.activeQuests.size(); i++) {
                output.writeInt(((Integer) game.gameMap.activeQuests.elementAt(i)).intValue());
            }
            for (int i = 0; i < game.gameMap.quests.length; i++) {
                output.writeByte(game.gameMap.quests[i].progress);
            }
            // Each task list stores its entry count so loadGame can size the array; loadGame reads
            // five shorts per entry, so every entry must have that length.
            for (int i = 0; i < MainScreen.taskLists.length; i++) {
                output.writeInt(MainScreen.taskLists[i].state);
                output.writeInt(MainScreen.taskLists[i].entries.length);
                for (int j = 0; j < MainScreen.taskLists[i].entries.length; j++) {
                    for (int k = 0; k < MainScreen.taskLists[i].entries[j].length; k++) {
                        output.writeShort(MainScreen.taskLists[i].entries[j][k]);
                    }
                }
            }
            // Actor positions go last because loadGame can only apply them after it has loaded the
            // map.
            for (int i = 0; i < MainScreen.world.map.actors.length; i++) {
                output.writeShort(MainScreen.world.map.actors[i].pixelX);
                output.writeShort(MainScreen.world.map.actors[i].pixelY);
            }
            // The bytes are taken before the streams are closed.
            data = buffer.toByteArray();
            output.close();
            buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("RMS", true);
            // The record must already exist, which loadSaveSlots ensures. When building the bytes
            // failed, data is null and this call throws, so that case also ends in the handler
            // below.
            store.setRecord(slot + 1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            // The slot summaries set above are read back from the store, which still holds the
            // old record.
            closeStore(store);
            loadSaveSlots();
            return;
        }
    }

    /**
     * Returns false when the store or record cannot be read, or when the record ends or fails
     * partway through. The state is then partly loaded, and the caller has to clear it.
     */
    public boolean loadGame(int slot) {
        RecordStore store = null;
        byte[] record;
        try {
            // The store is opened without creating it, so a missing store throws and returns
            // false; the finally block closes it on every path.
            store = RecordStore.openRecordStore("RMS", false);
            if (store.getNumRecords() == 0) {
                return false;
            }
            record = store.getRecord(slot + 1);
        } catch (RecordStoreException e) {
            return false;
        } finally {
            closeStore(store);
        }
        ByteArrayInputStream stream = new ByteArrayInputStream(record);
        DataInputStream input = new DataInputStream(stream);
        // Every hero is replaced with a new object before reading, so references held to the old
        // heroes no longer reach the roster.
        for (int i = 0; i < heroes.length; i++) {
            heroes[i] = new Hero();
        }
        try {
            // The level here and the quest id below are summary fields that this method skips;
            // loadSaveSlots reads them.
            input.readByte();
            saveTimestamp = input.readLong();
            activeHeroIndex = input.readShort();
            input.readShort();
            // activeHeroIndex must be a valid roster index, since it selects the hero that
            // receives the tile and facing.
            heroes[activeHeroIndex].tileIndex = input.readShort();
            heroes[activeHeroIndex].facing = input.readByte();
            Hero.gold = input.readInt();
            // The map id and entry are held until the rest is read, because the map is loaded only
            // after quests and task lists.
            short mapId = input.readShort();
            short entryId = input.readShort();
            partySize = input.readByte();
            formationSize = input.readByte();
            for (int i = 0; i < partyOrder.length; i++) {
                partyOrder[i] = input.readShort();
            }
            for (int i = 0; i < heroes.length; i++) {
                short index = (short) i;
                // Face, name and class indices are not stored; they are set to the roster
                // position.
                heroes[i].faceIndex = index;
                heroes[i].nameIndex = index;
                heroes[i].classIndex = index;
                heroes[i].hpGrowth = input.readShort();
                heroes[i].mpGrowth = input.readShort();
                heroes[i].attackGrowth = input.readShort();
                heroes[i].defenseGrowth = input.readShort();
                heroes[i].speedGrowth = input.readShort();
                heroes[i].level = input.readByte();
                heroes[i].skills = new short[GameData.sizes[7]][2];
                for (int j = 0; j < heroes[i].skills.length; j++) {
                    for (int k = 0; k < heroes[i].skills[j].length; k++) {
                        heroes[i].skills[j][k] = input.readShort();
                    }
                }
                heroes[i].skillCount = input.readByte();
                heroes[i].weaponId = input.readShort();
                heroes[i].weapon = new Item();
                // load sets the item up from its id, then the saved stats overwrite the loaded
                // ones; the loaded socket array decides how many socket ids follow.
                heroes[i].weapon.load(heroes[i].weaponId);
                heroes[i].weapon.hp = input.readShort();
                heroes[i].weapon.mp = input.readShort();
                heroes[i].weapon.attack = input.readShort();
                heroes[i].weapon.defense = input.readShort();
                heroes[i].weapon.magic = input.readShort();
                heroes[i].weapon.spirit = input.readShort();
                heroes[i].weapon.speed = input.readShort();
                heroes[i].weapon.luck = input.readShort();
                heroes[i].weapon.effect = input.readByte();
                heroes[i].weapon.effectLevel = input.readByte();
                heroes[i].weapon.usedSlots = input.readByte();
                if (heroes[i].weapon.sockets != null) {
                    for (int j = 0; j < heroes[i].weapon.sockets.length; j++) {
                        short socketId = input.readShort();
                        // A negative id means an empty socket; a filled one is loaded afresh from
                        // its id.
                        if (socketId >= 0) {
                            heroes[i].weapon.sockets[j] = new Item();
                            heroes[i].weapon.sockets[j].id = socketId;
                            heroes[i].weapon.sockets[j].load(heroes[i].weapon.sockets[j].id);
                        }
                    }
                }
                heroes[i].armorId = input.readShort();
                heroes[i].armor = new Item();
                heroes[i].armor.load(heroes[i].armorId);
                heroes[i].armor.hp = input.readShort();
                heroes[i].armor.mp = input.readShort();
                heroes[i].armor.attack = input.readShort();
                heroes[i].armor.defense = input.readShort();
                heroes[i].armor.magic = input.readShort();
                heroes[i].armor.spirit = input.readShort();
                heroes[i].armor.speed = input.readShort();
                heroes[i].armor.luck = input.readShort();
                heroes[i].armor.effect = input.readByte();
                heroes[i].armor.effectLevel = input.readByte();
                heroes[i].armor.usedSlots = input.readByte();
                if (heroes[i].armor.sockets != null) {
                    for (int j = 0; j < heroes[i].armor.sockets.length; j++) {
                        short socketId = input.readShort();
                        if (socketId >= 0) {
                            heroes[i].armor.sockets[j] = new Item();
                            heroes[i].armor.sockets[j].id = socketId;
                            heroes[i].armor.sockets[j].load(heroes[i].armor.sockets[j].id);
                        }
                    }
                }
                heroes[i].helmId = input.readShort();
                heroes[i].helm = new Item();
                heroes[i].helm.load(heroes[i].helmId);
                heroes[i].helm.hp = input.readShort();
                heroes[i].helm.mp = input.readShort();
                heroes[i].helm.attack = input.readShort();
                heroes[i].helm.defense = input.readShort();
                heroes[i].helm.magic = input.readShort();
                heroes[i].helm.spirit = input.readShort();
                heroes[i].helm.speed = input.readShort();
                heroes[i].helm.luck = input.readShort();
                heroes[i].helm.effect = input.readByte();
                heroes[i].helm.effectLevel = input.readByte();
                heroes[i].helm.usedSlots = input.readByte();
                if (heroes[i].helm.sockets != null) {
                    for (int j = 0; j < heroes[i].helm.sockets.length; j++) {
                        short socketId = input.readShort();
                        if (socketId >= 0) {
                            heroes[i].helm.sockets[j] = new Item();
                            heroes[i].helm.sockets[j].id = socketId;
                            heroes[i].helm.sockets[j].load(heroes[i].helm.sockets[j].id);
                        }
                    }
                }
                heroes[i].accessoryId = input.readShort();
                heroes[i].accessory = new Item();
                heroes[i].accessory.load(heroes[i].accessoryId);
                heroes[i].accessory.hp = input.readShort();
                heroes[i].accessory.mp = input.readShort();
                heroes[i].accessory.attack = input.readShort();
                heroes[i].accessory.defense = input.readShort();
                heroes[i].accessory.magic = input.readShort();
                heroes[i].accessory.spirit = input.readShort();
                heroes[i].accessory.speed = input.readShort();
                heroes[i].accessory.luck = input.readShort();
                heroes[i].accessory.effect = input.readByte();
                heroes[i].accessory.effectLevel = input.readByte();
                heroes[i].accessory.usedSlots = input.readByte();
                if (heroes[i].accessory.sockets != null) {
                    for (int j = 0; j < heroes[i].accessory.sockets.length; j++) {
                        short socketId = input.readShort();
                        if (socketId >= 0) {
                            heroes[i].accessory.sockets[j] = new Item();
                            heroes[i].accessory.sockets[j].id = socketId;
                            heroes[i].accessory.sockets[j].load(heroes[i].accessory.sockets[j].id);
                        }
                    }
                }
                heroes[i].weaponType = input.readByte();
                heroes[i].armorType = input.readByte();
                heroes[i].helmType = input.readByte();
                heroes[i].accessoryType = input.readByte();
                heroes[i].baseWeaponId = input.readShort();
                heroes[i].baseArmorId = input.readShort();
                heroes[i].baseHelmId = input.readShort();
                heroes[i].baseAccessoryId = input.readShort();
                // setEquipment runs after the types and default ids are read, and the saved hp and
                // other stats below are assigned after it.
                heroes[i].setEquipment(heroes[i].weapon, heroes[i].armor, heroes[i].helm, heroes[i].accessory);
                heroes[i].hp = input.readInt();
                heroes[i].mp = input.readShort();
                heroes[i].maxHp = input.readInt();
                heroes[i].maxMp = input.readShort();
                heroes[i].effect = input.readByte();
                heroes[i].effectLevel = input.readByte();
                heroes[i].attack = input.readShort();
                heroes[i].defense = input.readShort();
                heroes[i].magic = input.readShort();
                heroes[i].spirit = input.readShort();
                heroes[i].speed = input.readShort();
                heroes[i].luck = input.readShort();
                heroes[i].exp = input.readInt();
                heroes[i].nextExp = input.readInt();
                heroes[i].specialFlag = input.readBoolean();
                Hero.partyFlag = input.readByte();
            }
            // The inventory is cleared only here, after all hero data has been read.
            inventory.removeAllElements();
            short itemCount = input.readShort();
            for (int i = 0; i < itemCount; i++) {
                Item item = new Item();
                item.id = input.readShort();
                item.load(item.id);
                switch (item.type) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        item.hp = input.readShort();
                        item.mp = input.readShort();
                        item.attack = input.readShort();
                        item.defense = input.readShort();
                        item.magic = input.readShort();
                        item.spirit = input.readShort();
                        item.speed = input.readShort();
                        item.luck = input.readShort();
                        item.effect = input.readByte();
                        item.effectLevel = input.readByte();
                        item.usedSlots = input.readByte();
                        if (item.sockets != null) {
                            for (int j = 0; j < item.sockets.length; j++) {
                                short socketId = input.readShort();
                                if (socketId >= 0) {
                                    item.sockets[j] = new Item();
                                    item.sockets[j].id = socketId;
                                    item.sockets[j].load(item.sockets[j].id);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                item.count = input.readByte();
                inventory.addElement(item);
            }
            for (int i = 0; i < Flags.events.length; i++) {
                Flags.events[i] = input.readBoolean();
            }
            for (int i = 0; i < Flags.switches.length; i++) {
                Flags.switches[i] = input.readBoolean();
            }
            for (int i = 0; i < Flags.variables.length; i++) {
                for (int j = 0; j < Flags.variables[i].length; j++) {
                    Flags.variables[i][j] = input.readShort();
                }
            }
            // Quest counters and lists are reset before acceptQuest re-adds each saved active
            // quest, and the saved progress values are then written over each quest's progress.
            for (int i = 0; i < game.gameMap.quests.length; i++) {
                game.gameMap.quests[i].counter = 0;
            }
            game.gameMap.activeQuests.removeAllElements();
            game.gameMap.questHistory.removeAllElements();
            game.gameMap.trackedQuest = -1;
            short questCount = input.readShort();
            for (int i = 0; i < questCount; i++) {
                int questId = input.readInt();
                game.gameMap.acceptQuest(questId);
            }
            for (int i = 0; i < game.gameMap.quests.length; i++) {
                game.gameMap.quests[i].progress = input.readByte();
            }
            for (int i = 0; i < MainScreen.taskLists.length; i++) {
                // Each task list is rebuilt with five shorts per entry.
                MainScreen.taskLists[i] = new TaskList();
                MainScreen.taskLists[i].state = input.readInt();
                int entryCount = input.readInt();
                MainScreen.taskLists[i].entries = new short[entryCount][5];
                for (int j = 0; j < entryCount; j++) {
                    for (int k = 0; k < MainScreen.taskLists[i].entries[j].length; k++) {
                        MainScreen.taskLists[i].entries[j][k] = input.readShort();
                    }
                }
            }
            // The map is loaded before the active hero is placed and before actor positions are
            // read, since both act on the new map.
            game.gameMap.loadMap(mapId, entryId);
            heroes[activeHeroIndex].active = true;
            heroes[activeHeroIndex].placeAt(heroes[activeHeroIndex].tileIndex, heroes[activeHeroIndex].facing);
            for (int i = 0; i < MainScreen.world.map.actors.length; i++) {
                MainScreen.world.map.actors[i].pixelX = input.readShort();
                MainScreen.world.map.actors[i].pixelY = input.readShort();
                // Tile index is column plus row times map columns, from pixel positions in
                // 16-pixel tiles. Example: pixel (48, 80) on a map 20 columns wide gives 3 + 5 *
                // 20 = 103.
                MainScreen.world.map.actors[i].tileIndex = (short) (MainScreen.world.map.actors[i].pixelX / 16
                        + MainScreen.world.map.actors[i].pixelY / 16 * MainScreen.world.map.columns);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Stops each started player; an exception from any player ends the loop quietly, leaving later
     * players as they were.
     */
    public void stopAllSounds() {
        try {
            for (int i = 0; i < musicPlayers.length; i++) {
                if (musicPlayers[i] != null && musicPlayers[i].getState() == Player.STARTED) {
                    musicPlayers[i].stop();
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Plays track with the given loop count when sound is on and track is 0 or more. All players
     * are stopped and the previous track's player is closed and dropped, even when the same track
     * is asked for again, so that player is then made anew. Any failure leaves the method quietly
     * with no music started.
     */
    public void playMusic(int track, int loops) {
        if (soundOn && track >= 0) {
            stopAllSounds();
            if (currentTrack >= 0) {
                if (musicPlayers[currentTrack] != null) {
                    musicPlayers[currentTrack].close();
                }
                musicPlayers[currentTrack] = null;
                currentTrack = -1;
                // currentLoops is updated only when a previous track was open.
                currentLoops = loops;
            }
            try {
                if (musicPlayers[track] == null) {
                    createPlayerForTrack(track);
                }
                // When no player could be made, this call throws and the handler ends the method
                // before currentTrack is set.
                musicPlayers[track].realize();
                musicPlayers[track].prefetch();
                // currentTrack is set after prefetch, so a player that fails to realize or
                // prefetch is not recorded as current.
                currentTrack = track;
                if (musicPlayers[track] != null) {
                    musicPlayers[track].setLoopCount(loops);
                    musicPlayers[track].start();
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Track n is read as MIDI from "/sound/n.mid"; track 3, for example, reads "/sound/3.mid".
     */
    private void createPlayerForTrack(int track) {
        musicPlayers[track] = createPlayer(new StringBuffer().append("/sound/").append(track).append(".mid").toString(), "audio/midi");
    }

    /**
     * Returns null when the stream cannot be read as the given type.
     */
    private Player createPlayer(String path, String contentType) {
        InputStream resourceAsStream = getClass().getResourceAsStream(path);
        try {
            return Manager.createPlayer(resourceAsStream, contentType);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MediaException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Column 2 of the stage's row gives selectedIndex.
     */
    public void selectStage(int stage) {
        selectedIndex = GameData.stageTable[stage][2];
    }

    /**
     * Pausing saves the current state in stateBeforePause, switches to pause state -20 and loads
     * the pause images. Resuming restores the saved state.
     */
    public void setPaused(boolean paused) {
        gamePaused = paused;
        // testMode mirrors gamePaused.
        testMode = paused;
        // Each pause or resume puts the pause menu on its first option.
        this.menuIndex = 0;
        if (paused) {
            this.stateBeforePause = this.screenState;
            setStateAndSync(this.screenState, (byte) -20);
            // Loads uiImages 10 and 11 and buttonImages 0 from their folders, only where they are
            // not already loaded.
            int[] uiIndices = {10, 11};
            loadImageSet(uiImages, uiIndices, "n");
            int[] buttonIndices = {0};
            loadImageSet(buttonImages, buttonIndices, "sm");
        } else {
            // The current screenState goes in as the previous state so swapImages sees the pause
            // sub-state being left.
            setStateAndSync(this.screenState, this.stateBeforePause);
            running = true;
            this.stateBeforePause = 0;
        }
    }

    /**
     * Routes a key to the handler of the current pause sub-state; in -21 any key resumes at once.
     */
    public void handlePauseKey(int key) {
        switch (this.screenState) {
            case -24:
                game.menuScreen.handleCardKey(key);
                break;
            case -23:
                game.gameMap.handleSaveKey(key);
                break;
            case -22:
                handleExitConfirmKey(key);
                break;
            case -21:
                setPaused(false);
                break;
            case -20:
                handlePauseMenuKey(key);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the current pause sub-state: -24 the menu screen's card view, -23 the save question,
     * -22 a full-screen prompt with the two corner buttons, and -20 the map scene under the pause
     * menu.
     */
    public void drawPauseOverlay() {
        switch (this.screenState) {
            case -24:
                game.menuScreen.drawCard(32, 36);
                break;
            case -23:
                drawSavePrompt(32, 36);
                break;
            case -22:
                fillRect(0, 0, 0, 240, 320, 0);
                game.drawStrings(new String[]{"\u662f\u5426\u56de\u5230\u4e3b\u83dc\u5355"}, 0, 16777215, 13, 0, 214, 320, Graphics.TOP | Graphics.HCENTER);
                drawConfirmButtons();
                break;
            case -20:
                game.gameMap.drawScene();
                drawOptionsPanel(32, 36, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Key -7 resumes; -6 picks the option under menuIndex; -2 and -1 move the cursor with
     * wraparound, mirrored into MainScreen.menuCursor.
     */
    private void handlePauseMenuKey(int key) {
        switch (key) {
            case -7:
                setPaused(false);
                break;
            case -6:
                MainScreen.menuCursor = 0;
                game.menuScreen.cursor = 0;
                // Options 0 to 3 map to sub-states -21 to -24: 0 resumes, 1 opens the exit
                // question, 2 the save question and 3 the card view. Both cursors are reset first.
                this.screenState = (byte) (-21 - this.menuIndex);
                if (this.screenState == -21) {
                    setPaused(false);
                    break;
                }
                if (this.screenState == -22) {
                    break;
                }
                if (this.screenState == -24) {
                    game.menuScreen.screenState = 2;
                    // The card view needs one text slot per entry, slot i filled from entry i * 2
                    // + 1 of table 16.
                    allocateTexts(GameData.sizes[13]);
                    for (int i = 0; i < GameData.sizes[13]; i++) {
                        setTextEntry(spriteFrames[16][i * 2 + 1], 144, 110, i);
                    }
                    break;
                }
                if (this.screenState == -25) {
                    game.quitRequested = true;
                    break;
                }
                if (this.screenState == -22) {
                    setPaused(false);
                    if (Game.currentScreen == game.gameMap) {
                        this.frameCounter = 0;
                        game.gameMap.releaseScene();
                        game.gameMap.resetScene();
                        game.transition.start(game.gameMap, game.menuScreen, (byte) 13);
                        break;
                    }
                    if (Game.currentScreen == game.battleScreen) {
                        this.frameCounter = 0;
                        game.gameMap.releaseScene();
                        game.gameMap.resetScene();
                        game.transition.start(game.battleScreen, game.menuScreen, (byte) 13);
                    }
                }
                break;
            case -2:
                this.menuIndex = (this.menuIndex + 1) % 4;
                MainScreen.menuCursor = (byte) this.menuIndex;
                break;
            case -1:
                // Adding 3 modulo 4 steps back without going negative: 0 becomes 3.
                this.menuIndex = (this.menuIndex + 3) % 4;
                MainScreen.menuCursor = (byte) this.menuIndex;
                break;
            default:
                break;
        }
    }

    /**
     * Icon 0 goes at the bottom right and any other index at the bottom left.
     */
    public void drawMenuIcon(int index) {
        if (index == 0) {
            drawClippedImage(menuImages[index], 208, 284, 26, 28, 0, 0);
        } else {
            drawClippedImage(menuImages[index], 6, 288, 26, 28, 0, 0);
        }
    }

    /**
     * Key -7 returns the current screen to the pause menu while the game is paused; -6 leaves for
     * the menu screen through a transition of kind 13 after releasing and resetting the map scene.
     */
    private void handleExitConfirmKey(int key) {
        switch (key) {
            case -7:
                if (gamePaused) {
                    Game.currentScreen.screenState = -20;
                }
                break;
            case -6:
                // Leaving from the map ends the pause first; leaving from a battle starts the
                // transition without calling setPaused.
                if (Game.currentScreen == game.gameMap) {
                    setPaused(false);
                    this.frameCounter = 0;
                    game.gameMap.releaseScene();
                    game.gameMap.resetScene();
                    game.transition.start(game.gameMap, game.menuScreen, (byte) 13);
                    break;
                }
                if (Game.currentScreen == game.battleScreen) {
                    this.frameCounter = 0;
                    game.gameMap.releaseScene();
                    game.gameMap.resetScene();
                    game.transition.start(game.battleScreen, game.menuScreen, (byte) 13);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Arrows in both bottom corners of the screen.
     */
    public void drawConfirmButtons() {
        drawArrow(0, 308, (byte) 0);
        drawArrow(228, 308, (byte) 1);
    }

    /**
     * Asks the platform to open a fixed web address; a missing connection is printed and otherwise
     * ignored.
     */
    public void openWebPage() {
        try {
            game.midlet.platformRequest("http://portal.example/more");
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }
}
