/*
 * Calls each BaseScreen panel drawer directly and samples single pixels of the result. startedGame
 * builds one new game, gives the inventory a fixed set of items with a gem socketed into item 8,
 * and sets a grid layout that every test reuses. Each draw goes through frame. It holds the game's
 * lock, forces the map's screenState to the state the drawer reads, blacks out the screen, and
 * puts state 0 back afterwards. Expected colours are those of the game's flat-colour images or of
 * the bands built here.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every panel BaseScreen draws, drawn into the game's graphics on a started game and read back
 * pixel by pixel. Images are the game's placeholders, each one flat colour.
 */
public class PanelsTest extends GameHarness {
    /**
     * Colour of an unselected row and of the highlighted row in a panel.
     */
    static final int PANEL = 0x72B0FF;
    static final int SELECTED = 0x263757;
    static GameMap map;
    static Hero hero;

    @BeforeClass
    public static void startedGame() {
        map = newGame();
        hero = BaseScreen.heroes[0];
        MainScreen.currentHero = hero;
        // Id 11 is added twice and so stacks into one entry; the others are single entries.
        int[] items = {8, 9, 11, 11, 16, 20, 21};
        for (int i = 0; i < items.length; i++) {
            add(items[i]);
        }
        // One copy of gem 20 goes into socket 0 of item 8, which later tests pick as the selected
        // item and as a battle drop.
        BaseScreen.attachSubItem(find(8), 0, find(20));
        map.setGridLayout(156, 96, 156, 16);
    }

    /**
     * Draws one frame in the map's given state, on a black screen, and checks it, all between two
     * frames of the game.
     */
    static void frame(int state, Runnable drawAndCheck) {
        // The loop and pixel both lock on game, so no game frame can run between setting the
        // state, drawing and reading back.
        synchronized (game) {
            map.screenState = (byte) state;
            BaseScreen.fillRect(0, 0, 0, 240, 320, 0);
            try {
                drawAndCheck.run();
            } finally {
                // Restored in finally, so a failed check does not leave the map in a panel state
                // for the following tests.
                map.screenState = 0;
            }
        }
    }

    static void at(int x, int y, int color) {
        // Hex strings and the coordinates in the message make a failing colour easy to read.
        assertEquals("pixel " + x + "," + y, Integer.toHexString(color), Integer.toHexString(pixel(x, y)));
    }

    /** A mutable image of stacked bands, one colour each. */
    static Image bands(int width, int bandHeight, int[] colors) {
        // Colour i fills rows i * bandHeight up to the next band, across the whole width.
        Image image = Image.createImage(width, bandHeight * colors.length);
        Graphics g = image.getGraphics();
        for (int i = 0; i < colors.length; i++) {
            g.setColor(colors[i]);
            g.fillRect(0, i * bandHeight, width, bandHeight);
        }
        return image;
    }

    @Test
    public void equipmentAndItemPanels() {
        frame(13, () -> {
            // equipSlot 1 highlights the second row: y 100 shows the selected colour and y 84, 16
            // px above it, the panel colour.
            MainScreen.equipSlot = 1;
            map.drawEquipPanel(32, 36);
            at(162, 100, SELECTED);
            at(162, 84, PANEL);
            at(60, 200, 0x963CAA);
        });
        // The bar image becomes four 3 px bands and is restored after the frame. At hp 60 the
        // bar's filled part ends at x 160 in the first band's colour, and the rest comes from the
        // last band.
        Image bar = BaseScreen.uiImages[0];
        BaseScreen.uiImages[0] = bands(58, 3, new int[]{0xFF0000, 0x00FF00, 0x0000FF, 0x808080});
        frame(17, () -> {
            hero.hp = 60;
            BaseScreen.filterConsumables();
            map.listScroll = 0;
            map.drawItemPanel(32, 36);
            at(132 + 28, 59, 0xFF0000);
            at(132 + 29, 59, 0x808080);
            at(180, 100, SELECTED);
        });
        BaseScreen.uiImages[0] = bar;
        frame(15, () -> {
            // State 15 draws the selected item's sockets; the panel is given one text entry first,
            // and row y 84 shows the selected colour.
            BaseScreen.selectedUnit = find(8);
            MainScreen.socketIndex = 0;
            map.allocateTexts(1);
            map.setTextEntry(BaseScreen.spriteFrames[4][20], 144, 90, 0);
            map.drawItemPanel(32, 36);
            at(190, 84, SELECTED);
            at(110, 185, 0xC83C3C);
        });
        // States 23 and 24 use the same drawer but differ at (95, 64): coloured in 23 and plain
        // panel in 24.
        frame(23, () -> {
            map.drawItemPanel(32, 36);
            at(55, 60, 0x28AAAA);
            at(95, 64, 0xC8AA28);
        });
        frame(24, () -> {
            map.drawItemPanel(32, 36);
            at(95, 64, PANEL);
        });
        frame(37, () -> {
            // State 37's header reads partnerUnit, here item 8.
            BaseScreen.partnerUnit = find(8);
            map.drawPanelHeader(32, 36);
            at(190, 84, 0x225956);
        });
    }

    @Test
    public void heroPanels() {
        frame(30, () -> {
            // With listScroll 1 and the window at 0, the highlight is the second row near y 95;
            // the x 58 samples fall on the first two rows.
            map.listScroll = 1;
            map.listWindowStart = 0;
            map.drawSkillPanel(hero, 32, 36);
            at(58, 84, 75087);
            at(58, 100, 16578048);
            at(180, 95, SELECTED);
        });
        frame(2, () -> {
            map.drawSkillPanel(hero, 32, 36);
            at(160, 58, 0x3C5AC8);
        });
        // State 0 with heroIndex 0 draws hero 0's detail; the character panel below needs no state
        // at all.
        frame(0, () -> {
            MainScreen.heroIndex = 0;
            map.drawHeroDetail(32, 36);
            at(58, 130, 16449406);
        });
        frame(0, () -> {
            map.drawCharacterPanel(hero);
            at(65, 206, 0xC8AA28);
            at(127, 210, 14922240);
        });
    }

    @Test
    public void questPanels() {
        // Before any quest is accepted, the spot where quest 0's title would begin stays panel
        // colour.
        frame(0, () -> {
            MainScreen.journalTab = 0;
            map.listScroll = 0;
            map.drawJournalPanel(32, 36);
            at(firstGlyphX(BaseScreen.spriteFrames[11][0]), 86, PANEL);
        });
        // Accepting quests 0 to 2 fills the journal; tab 0 scrolled to 1 then shows quest 2's
        // title at y 86, and tab 1 shows quest 1's.
        map.acceptQuest(0);
        map.acceptQuest(1);
        map.acceptQuest(2);
        frame(0, () -> {
            map.listScroll = 1;
            map.drawJournalPanel(32, 36);
            at(firstGlyphX(BaseScreen.spriteFrames[11][2]), 86, 16179968);
        });
        frame(0, () -> {
            MainScreen.journalTab = 1;
            map.listScroll = 0;
            map.drawJournalPanel(32, 36);
            at(firstGlyphX(BaseScreen.spriteFrames[11][1]), 86, 16179968);
        });
        frame(0, () -> {
            // Each details row is {sprite set, frame} into spriteFrames, laid into one 144 px text
            // entry per row before drawQuestPanel.
            MainScreen.questIndex = 2;
            short[][] details = map.quests[2].details;
            map.allocateTexts(details.length);
            for (int i = 0; i < details.length; i++) {
                map.setTextEntry(BaseScreen.spriteFrames[details[i][0]][details[i][1]], 144, 32, i);
            }
            map.listScroll = 1;
            map.drawQuestPanel(32, 36);
            at(190, 110, 0x225956);
            at(190, 80, PANEL);
        });
        frame(8, () -> {
            // In state 8 the menu panel draws the title of the slot's quest; quest 0 leaves the
            // sampled spot black, while quest 3 draws there.
            BaseScreen.selectedSlot = 0;
            BaseScreen.slotQuestIds[0] = 0;
            map.drawMenuPanel(32, 36);
            at(firstGlyphX(BaseScreen.spriteFrames[11][0]), 210, 0);
            BaseScreen.slotQuestIds[0] = 3;
            map.drawMenuPanel(32, 36);
            at(firstGlyphX(BaseScreen.spriteFrames[11][3]), 210, PANEL);
        });
    }

    @Test
    public void storyPanels() {
        // A single 224 px text entry gives the dialog box something to show.
        map.allocateTexts(1);
        map.setTextEntry(BaseScreen.spriteFrames[18][0], 224, 32, 0);
        frame(0, () -> {
            // The face is a plain white 40 x 50 image, so white at the samples means the face or
            // the box is drawn there; pages 2 and 0 place them differently.
            map.dialog.page = 2;
            map.dialog.face = bands(40, 50, new int[]{0xFFFFFF});
            map.drawDialogBox();
            at(220, 290, 0xFFFFFF);
            at(14, 277, 16757760);
            at(14, 293, 0xFFFFFF);
        });
        frame(0, () -> {
            map.dialog.page = 0;
            map.drawDialogBox();
            at(20, 290, 0xFFFFFF);
            at(54, 285, 0xFFFFFF);
            map.dialog.face = null;
        });
        frame(0, () -> {
            // sceneIndex 1 paints a background at (25, 90), while scene 0 leaves it black.
            MainScreen.sceneIndex = 1;
            map.drawBackground();
            at(25, 90, 0x46321E);
            MainScreen.sceneIndex = 0;
            map.drawBackground();
            at(25, 90, 0);
        });
        frame(0, () -> {
            // With height 60 and step 10 the banner covers y 60 and y 240; with step 0 nothing is
            // drawn at y 60.
            map.bannerHeight = 60;
            map.bannerStep = 10;
            map.drawWaveBanner();
            at(10, 60, 0x3CA03C);
            at(10, 240, 0x3CA03C);
        });
        frame(0, () -> {
            map.bannerStep = 0;
            map.drawWaveBanner();
            at(10, 60, 0);
        });
        frame(0, () -> {
            int[][] credits = BaseScreen.spriteFrames[17];
            int top = (320 - credits.length * 16) / 2 + 2;
            map.tickCounter = 13;
            map.drawCredits();
            at(firstGlyphX(credits[0]), top + 8, 0xFFFFFF);
            at(firstGlyphX(credits[1]), top + 24, Sprites.flashColors[1]);
            at(firstGlyphX(credits[2]), top + 40, 0);
            assertEquals(14, map.tickCounter);
        });
    }

    @Test
    public void choicePanels() {
        frame(0, () -> {
            // Confirm rows sit 18 px apart, with cursor 1 on y 140. The sound panel with
            // sellCursor 0 highlights y 122, and the options panel with menuCursor 1 highlights y
            // 140.
            MainScreen.confirmCursor = 1;
            map.drawConfirmPanel(32, 36);
            at(190, 140, SELECTED);
            at(190, 122, PANEL);
            MainScreen.sellCursor = 0;
            map.drawSoundPanel(32, 36);
            at(190, 122, SELECTED);
            MainScreen.menuCursor = 1;
            map.drawOptionsPanel(32, 36, 0);
            at(190, 140, SELECTED);
            at(190, 124, PANEL);
        });
        // The save prompt in state -23 highlights y 150 over a plain row at y 134.
        frame(-23, () -> {
            map.drawSavePrompt(32, 36);
            at(190, 150, SELECTED);
            at(190, 134, PANEL);
        });
        frame(-20, () -> {
            // Passing 1 makes drawOptionsPanel follow map.menuIndex, here row 2 at y 132.
            map.menuIndex = 2;
            map.drawOptionsPanel(32, 36, 1);
            at(190, 132, SELECTED);
        });
        // The same selection list shows a different colour at (3, 157) in state 42 than in state
        // 0.
        frame(42, () -> {
            map.drawSelectionList(BaseScreen.spriteFrames[4][8]);
            at(3, 157, 0xC8AA28);
        });
        frame(0, () -> {
            map.drawSelectionList(BaseScreen.spriteFrames[4][8]);
            at(3, 157, 0xC83C3C);
            int[][] lines = {BaseScreen.spriteFrames[17][0], BaseScreen.spriteFrames[17][1], BaseScreen.spriteFrames[17][2]};
            map.drawLineList(lines);
            at(firstGlyphX(lines[2]), 138 + 32 + 7, 16309248);
        });
        frame(0, () -> {
            MainScreen.menuCursor = 3;
            // Icons are 33 px apart from x 7; with menuCursor 3 the icon at x 111 is drawn and the
            // one at x 78 stays black.
            map.drawMenuIconBar(60, 10);
            at(7 + 33 * 3 + 5, 47, 0x3CA03C);
            at(7 + 33 * 2 + 5, 47, 0);
            map.drawMenuIcon(0);
            map.drawMenuIcon(1);
            map.drawConfirmButtons();
            at(210, 290, 0x3CA03C);
            at(8, 292, 0x3C5AC8);
            at(2, 310, 0xC8AA28);
        });
        frame(6, () -> {
            // With frameCounter 1 the fade frame is black and with 2 it shows red. Setting
            // game.fadeOut makes the same drawer paint black again.
            map.frameCounter = 1;
            map.drawFadeFrame();
            at(120, 160, 0);
            map.frameCounter = 2;
            map.drawFadeFrame();
            at(120, 160, 0xFF0000);
            game.fadeOut = true;
            map.drawFadeFrame();
            game.fadeOut = false;
            at(120, 160, 0);
        });
    }

    @Test
    public void battleResult() {
        frame(0, () -> {
            // Two heroes as combatants and two drops: the stacked potion and item 16; rows 112 and
            // 128 show the highlighted row and the plain one.
            game.battleScreen.combatants = new Unit[]{hero, BaseScreen.heroes[1]};
            BattleField.drops = new Item[]{find(11), find(16)};
            map.listScroll = 0;
            map.listWindowStart = 0;
            map.drawBattleResult();
            at(45, 55, 0x3CA03C);
            at(98, 55, 0x3CA03C);
            at(50, 82, 0xC8AA28);
            at(190, 112, SELECTED);
            at(190, 128, PANEL);
        });
    }

    @Test
    public void numberDrawers() {
        // A 30 x 4 strip of ten 3 px cells, each a different grey, so every drawn digit can be
        // told apart by colour.
        int[] cells = new int[10];
        for (int i = 0; i < 10; i++) {
            cells[i] = 0x101010 * (i + 1);
        }
        Image digits = Image.createImage(30, 4);
        Graphics g = digits.getGraphics();
        for (int i = 0; i < 10; i++) {
            g.setColor(cells[i]);
            g.fillRect(i * 3, 0, 3, 4);
        }
        frame(0, () -> {
            // The strip's cells run 1 to 9 and then 0: digit d uses cell d - 1, and 0 uses cell 9,
            // so 105 at x 10 shows cells 0, 9 and 4.
            map.drawNumber(105, 10, 10, 0, digits);
            at(10, 10, cells[0]);
            at(13, 10, cells[9]);
            at(16, 10, cells[4]);
            // drawNumberLeft ends the digits at x 40: 305 fills x 31, 34 and 37 with cells 2, 9
            // and 4, and -3 leaves x 37 black.
            map.drawNumberLeft(305, 40, 20, 0, digits);
            at(31, 20, cells[2]);
            at(34, 20, cells[9]);
            at(37, 20, cells[4]);
            map.drawNumberLeft(-3, 40, 30, 0, digits);
            at(37, 30, 0);
            // drawNumberRight with last argument 1 shows 7 as 07 ending at x 60: cell 9 at x 54
            // and cell 6 at x 57.
            map.drawNumberRight(7, 60, 40, 1, digits);
            at(54, 40, cells[9]);
            at(57, 40, cells[6]);
            map.drawLevel(12, 20, 60);
            at(21, 61, 0x787878);
        });
        // Zero and negative numbers count as one digit.
        assertEquals(1, map.countDigits(0));
        assertEquals(1, map.countDigits(-5));
        assertEquals(4, map.countDigits(1234));
    }
}
