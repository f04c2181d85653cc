/*
 * Walks the main menu the way a player does: each test steps the cursor, presses a key, then
 * checks the screen state, the cursor and BaseScreen's globals, and sometimes one pixel of the
 * drawn frame. Every test shares one running game. The @Before hook goes through the start-up
 * screens only on the first test, and every later test asserts that it begins in state 1. So each
 * test has to hand the menu back in state 1, or the tests after it fail in their setup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * The main menu and each of its items, reached as a player reaches them, with sound off at the
 * prompt. Each test leaves the front end back on the main menu.
 */
public class MainMenuTest extends GameHarness {
    GameScreen menu;

    @Before
    public void toMenu() {
        // game is static and outlives each test instance, so the trip to the menu happens once per
        // JVM, and soundOn is checked right after the sound prompt was answered.
        if (game == null) {
            menu = toMainMenu();
            assertFalse(BaseScreen.soundOn);
        }
        menu = game.menuScreen;
        assertEquals(1, menu.screenState);
    }

    /**
     * Presses -4 until the cursor reaches item, then -5 to select; item must be one of the seven
     * menu indices or the loop never ends.
     */
    void open(int item) {
        while (menu.cursor != item) {
            press(-4);
        }
        press(-5);
    }

    @Test
    public void menuCyclesSevenItemsBothWays() {
        // From 0, -3 wraps to the last item, 6; seven presses of -4 come back to 6 and one more
        // wraps to 0, so the menu has seven items in both directions.
        menu.cursor = 0;
        press(-3);
        assertEquals(6, menu.cursor);
        for (int i = 0; i < 7; i++) {
            press(-4);
        }
        assertEquals(6, menu.cursor);
        press(-4);
        assertEquals(0, menu.cursor);
        press(-4);
        press(-4);
        // frames(1) makes sure the frame read back was drawn after the cursor moved; the sample
        // sits inside the first glyph of that item's label at row 295.
        frames(1);
        assertEquals(16711680, pixel(firstGlyphX(BaseScreen.spriteFrames[12][2]), 295));
        press(-4);
        frames(1);
        assertEquals(15319552, pixel(firstGlyphX(BaseScreen.spriteFrames[12][3]), 295));
    }

    @Test
    public void loadListsTheSlotsRefusesAnEmptyOneAndReturnsOnItemOne() {
        // Load is state 3 and starts on slot 0, and in this JVM every slot level reads -1.
        open(1);
        assertEquals(3, menu.screenState);
        assertEquals(0, BaseScreen.selectedSlot);
        for (int i = 0; i < 3; i++) {
            assertEquals(-1, BaseScreen.slotLevels[i]);
        }
        press(-2);
        frames(1);
        assertEquals(1, BaseScreen.selectedSlot);
        // Slot rows are 33 px apart from y 87, so the highlighted slot 1 shows the selected colour
        // and slot 0 does not.
        assertEquals(0x263757, pixel(185, 87 + 33));
        assertEquals(0x608EEB, pixel(185, 87));
        press(-5);
        // Eight frames give the selection time to act, yet the screen stays in state 3, so the
        // empty slot was not loaded.
        frames(8);
        assertEquals(3, menu.screenState);
        // Two presses of -1 from slot 1 pass through 0 and wrap to 2, so the three slots wrap
        // upward.
        press(-1);
        press(-1);
        assertEquals(2, BaseScreen.selectedSlot);
        // Leaving load puts the menu back in state 1 with the cursor still on item 1.
        press(-7);
        assertEquals(1, menu.screenState);
        assertEquals(1, menu.cursor);
    }

    @Test
    public void moreGamesAsksThePhoneToOpenThePage() {
        // The listener collects the text of every message the emulator shows. This item asks the
        // phone to open a page and does not change the menu's state, so the test waits for that
        // request.
        final Vector requests = new Vector();
        Message.addListener((level, title, text, error) -> requests.addElement(text));
        open(2);
        waitFor(() -> requests.size() > 0);
        assertTrue(((String) requests.elementAt(0)).endsWith("http://portal.example/more"));
        assertEquals(1, menu.screenState);
    }

    @Test
    public void soundOptionStartsAndStopsTheMusic() {
        // Selecting the sound item opens the sound prompt, state 5, with its cursor on 0. Choosing
        // 0 turns sound on, starts the first music player and returns with the cursor back on item
        // 3.
        open(3);
        assertEquals(5, menu.screenState);
        assertEquals(0, menu.cursor);
        press(-5);
        assertTrue(BaseScreen.soundOn);
        assertEquals(Player.STARTED, BaseScreen.musicPlayers[0].getState());
        assertEquals(1, menu.screenState);
        assertEquals(3, menu.cursor);

        // Reopening the prompt and pressing -4 once moves its cursor to 1, which turns sound off
        // and stops the player.
        press(-5);
        press(-4);
        assertEquals(1, menu.cursor);
        press(-5);
        assertFalse(BaseScreen.soundOn);
        assertNotEquals(Player.STARTED, BaseScreen.musicPlayers[0].getState());
        assertEquals(3, menu.cursor);
    }

    @Test
    public void helpCardsCycleAndReturnOnItemFour() {
        // Help is state 2; its card index wraps over GameData.sizes[13] cards, so -3 from card 0
        // lands on the last one and -4 comes back to 0.
        open(4);
        assertEquals(2, menu.screenState);
        assertEquals(0, menu.cursor);
        press(-3);
        assertEquals(GameData.sizes[13] - 1, menu.cursor);
        press(-4);
        assertEquals(0, menu.cursor);
        press(-4);
        // After a second -4 the card is 1, and the sample inside its title's first glyph at y 36 +
        // 19 + 8 shows the title being drawn.
        frames(1);
        int[] title = BaseScreen.spriteFrames[16][2];
        assertEquals(0, pixel(firstGlyphX(title), 36 + 19 + 8));
        press(-7);
        assertEquals(1, menu.screenState);
        assertEquals(4, menu.cursor);
    }

    @Test
    public void aboutShowsItsLinesAndAnyKeyReturns() {
        // About is state 4. The sample's y centres the lines in a 110 px area below 36 + 49, then
        // adds 2 + 8 to land inside a glyph; with four lines that is 85 + (110 - 64) / 2 + 10 =
        // 118.
        open(5);
        assertEquals(4, menu.screenState);
        frames(1);
        int[][] lines = BaseScreen.spriteFrames[15];
        assertEquals(16578048, pixel(firstGlyphX(lines[0]), 36 + 49 + (110 - lines.length * 16) / 2 + 2 + 8));
        // Any key leaves about; -6 is the one pressed here.
        press(-6);
        assertEquals(1, menu.screenState);
    }
}
