/*
 * Sets up a hero, items, gold, quests, an actor position and flags, then saves slot 0 from the
 * pause menu. It returns to the main menu, which clears the party and inventory. It checks that
 * the slot list refuses an empty slot and a truncated record. Loading slot 0 must then bring back
 * every value that was set.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Saving from the pause menu, returning to the main menu and loading the slot back.
 */
public class SaveLoadTest extends GameHarness {

    @Test
    public void aSavedSlotLoadsBackWhatWasSavedAndAnUnsavedOrCutSlotStaysRefused() throws Exception {
        GameMap map = newGame();
        // The state is changed under the game's lock so no other code synchronized on the same
        // object runs between these assignments.
        synchronized (game) {
            BaseScreen.heroes[0].attack = 77;
            BaseScreen.addItemById((short) 11);
            BaseScreen.addItemById((short) 11);
            BaseScreen.addItemById((short) 8);
            BaseScreen.addItemById((short) 20);
            // Item 20 goes into socket 0 of item 8; after loading, item 20 is not found on its own
            // and item 8's attack is expected as 12 + 3.
            BaseScreen.attachSubItem(find(8), 0, find(20));
            Hero.gold = 1234;
            map.acceptQuest(0);
            map.acceptQuest(1);
            MainScreen.taskLists[1].state = 3;
            MainScreen.taskLists[1].entries = new short[][]{{1, 2, 3, 4, 5}};
            // After loading, pixel position (40, 33) is expected back as tile index 2 + 2 * 20.
            MainScreen.world.map.actors[0].pixelX = 40;
            MainScreen.world.map.actors[0].pixelY = 33;
            Flags.events[2] = true;
            Flags.variables[1][2] = 9;
        }
        // Frames run before the pause keys so the changes are drawn; -6, -2, -2, -6 then reach
        // state -23.
        frames(5);
        press(-6);
        press(-2);
        press(-2);
        press(-6);
        assertEquals(-23, map.screenState);
        // This first pass through state -20 still leaves slot 0 at level -1, so nothing has been
        // written to it yet.
        press(-2);
        press(-5);
        assertEquals(-20, map.screenState);
        assertEquals(-1, BaseScreen.slotLevels[0]);

        // Key -6 returns to -23 with the cursor back at 0, and -5 from there writes slot 0.
        press(-6);
        assertEquals(-23, map.screenState);
        assertEquals(0, MainScreen.menuCursor);
        press(-5);
        assertEquals(-20, map.screenState);
        // Kept to check that the slot list and the loaded timestamp agree with the save.
        long saved = BaseScreen.playTimes[0];
        assertEquals(1, BaseScreen.slotLevels[0]);
        assertEquals(0, BaseScreen.slotHeroes[0]);
        assertTrue(saved > 0);

        press(-1);
        press(-6);
        assertEquals(-22, map.screenState);
        press(-6);
        GameScreen menu = game.menuScreen;
        waitFor(() -> Game.currentScreen == menu && menu.screenState == 13);
        // The menu passes through state 13 before settling at 1, with party and inventory emptied.
        waitFor(() -> menu.screenState == 1);
        assertEquals(0, BaseScreen.partySize);
        assertEquals(0, BaseScreen.inventory.size());

        press(-4);
        press(-5);
        // State 3 lists slot 0 with the saved level and time; the next slot, still at -1, stays
        // refused at 3.
        assertEquals(3, menu.screenState);
        assertEquals(1, BaseScreen.slotLevels[0]);
        assertEquals(saved, BaseScreen.playTimes[0]);
        assertEquals(-1, BaseScreen.slotLevels[1]);
        press(-2);
        press(-5);
        assertEquals(3, menu.screenState);

        // A record cut short after the party counts is refused: the menu stays on the slot list
        // and nothing it read is kept.
        ByteArrayOutputStream cut = new ByteArrayOutputStream();
        // Only the leading fields are written, ending after the counts, so reading the rest of the
        // record fails.
        DataOutputStream out = new DataOutputStream(cut);
        out.writeByte(1);
        out.writeLong(5);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(110);
        out.writeByte(0);
        out.writeInt(999);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(3);
        // Record 2 is overwritten in place, and the presses that follow pick the entry below the
        // first.
        RecordStore store = RecordStore.openRecordStore("RMS", false);
        store.setRecord(2, cut.toByteArray(), 0, cut.size());
        store.closeRecordStore();
        press(-7);
        press(-5);
        press(-2);
        press(-5);
        // Loading starts (state 12), then falls back to 3 on the current screen without keeping
        // party or gold.
        assertEquals(12, menu.screenState);
        waitFor(() -> menu.screenState == 3);
        assertEquals(menu, Game.currentScreen);
        assertEquals(0, BaseScreen.partySize);
        assertEquals(0, Hero.gold);
        // Moving back up and choosing slot 0 loads it, and the map becomes current again at state
        // 0.
        press(-1);
        press(-5);
        assertEquals(12, menu.screenState);
        waitFor(() -> Game.currentScreen == map && map.screenState == 0);

        assertEquals(77, BaseScreen.heroes[0].attack);
        assertEquals(1, BaseScreen.partySize);
        assertEquals(2, find(11).count);
        assertEquals(20, find(8).sockets[0].id);
        assertEquals(12 + 3, find(8).attack);
        assertEquals(null, find(20));
        assertEquals(1234, Hero.gold);
        // The loaded timestamp may be later than the play time read at save.
        assertTrue(BaseScreen.saveTimestamp >= saved);
        assertArrayEquals(new int[]{0}, map.mainQuestIds);
        assertArrayEquals(new int[]{1}, map.sideQuestIds);
        assertEquals(3, MainScreen.taskLists[1].state);
        assertArrayEquals(new short[]{1, 2, 3, 4, 5}, MainScreen.taskLists[1].entries[0]);
        assertEquals(40, MainScreen.world.map.actors[0].pixelX);
        assertEquals(2 + 2 * 20, MainScreen.world.map.actors[0].tileIndex);
        assertTrue(Flags.events[2]);
        assertEquals(9, Flags.variables[1][2]);
        assertEquals(110, BaseScreen.heroes[0].tileIndex);
    }
}
