/*
 * Starts a new game from the main menu and checks the state it builds. That covers the heroes from
 * the data file with their equipped items' bonuses added, a one-hero party, the building stock,
 * the start map and its actors, and the play-time counter. The tests run in name order against the
 * same running game. The second test therefore starts on the map in state 0, where the first one
 * left it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game from the main menu: the party from /bin/g.bin, the start map, play time, and the
 * pause menu over it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest extends GameHarness {

    @Test
    public void aNewGameBuildsEveryHeroFromTheFileAndPlacesTheLeaderOnTheStartMap() {
        GameScreen menu = toMainMenu();
        // Selecting from the menu as it first comes up moves it to state 11 at once; the map
        // becomes current only when the fade has run its frames.
        press(-5);
        assertEquals(11, menu.screenState);
        GameMap map = game.gameMap;
        waitFor(() -> Game.currentScreen == map && map.screenState == 0);
        Hero[] heroes = BaseScreen.heroes;
        assertEquals(0, heroes[0].classIndex);
        assertEquals(2, heroes[2].faceIndex);
        assertEquals(2, heroes[2].nameIndex);
        assertEquals(150, heroes[1].exp);
        assertEquals(6, heroes[0].spirit);
        assertEquals(5, heroes[0].baseHelmId);
        assertEquals(7, heroes[0].baseAccessoryId);
        assertEquals(0, heroes[0].weaponId);
        // Equipped items add to the file's base stats: hero 1's attack is 15 plus its weapon's 9,
        // and hero 2's luck is 8 plus 3.
        assertEquals(23, heroes[1].weapon.id);
        assertEquals(15 + 9, heroes[1].attack);
        assertEquals(10, heroes[2].accessory.id);
        assertEquals(2, heroes[2].effect);
        assertEquals(8 + 3, heroes[2].luck);
        // maxMp is 12 * 3, and mp starts filled up to it.
        assertEquals(12 * 3, heroes[2].maxMp);
        assertEquals(heroes[2].maxMp, heroes[2].mp);
        assertEquals(2, heroes[0].skillCount);
        assertEquals(3, heroes[2].skillCount);
        assertEquals(100, heroes[0].nextExp);

        // Only hero 0 starts in the party: partySize is 1, and it is both the leader and a member.
        assertEquals(0, BaseScreen.activeHeroIndex);
        assertEquals(0, BaseScreen.partyOrder[0]);
        assertEquals(1, BaseScreen.partySize);
        assertTrue(heroes[0].isLeader && heroes[0].inParty);

        // Stock rows come back in the order Transaction.add builds them, {item id, count, level};
        // building 1's first row holds a level of -1.
        Vector stock = GameMap.buildings[0].rows;
        assertArrayEquals(new short[]{16, 5, 0}, (short[]) stock.elementAt(0));
        assertArrayEquals(new short[]{20, 2, 1}, (short[]) stock.elementAt(1));
        assertArrayEquals(new short[]{11, 10, -1}, (short[]) GameMap.buildings[1].rows.elementAt(0));

        // The leader stands on tile 110 of map 0. Actor 1's tile is row 9 times the 20 columns
        // plus column 14, 194, and its pixel x is 14 * 16 = 224.
        assertEquals(0, MainScreen.world.mapId);
        assertEquals(110, heroes[0].tileIndex);
        assertEquals(48, Hero.posX);
        assertEquals(-72, Hero.posY);
        assertEquals(9 * 20 + 14, MainScreen.world.map.actors[1].tileIndex);
        assertEquals(14 * 16, MainScreen.world.map.actors[1].pixelX);
        frames(1);
        assertEquals(0xFFFFFF, pixel(120, 160));

        // saveTimestamp counts play time: it reads under 25 just after the start and has grown by
        // at least 5 five frames later.
        long time = BaseScreen.saveTimestamp;
        assertTrue(time < 25);
        frames(5);
        assertTrue(BaseScreen.saveTimestamp >= time + 5);
    }

    @Test
    public void bPauseMenuRowsWrapResumeAndOpenTheHelpCards() {
        GameMap map = game.gameMap;
        press(-7);
        // The pause menu is state -20; play time does not move while it is open.
        assertEquals(-20, map.screenState);
        long time = BaseScreen.saveTimestamp;
        frames(3);
        assertEquals(time, BaseScreen.saveTimestamp);
        assertEquals(0x263757, pixel(190, 97));
        // The four rows wrap: -1 from row 0 gives 3, and -2 from row 3 gives 0. Then -6 on row 0
        // resumes play.
        press(-1);
        assertEquals(3, map.menuIndex);
        press(-2);
        assertEquals(0, map.menuIndex);
        press(-6);
        assertEquals(0, map.screenState);

        // -6 during play opens the pause menu too, since the -7 that follows closes it back to
        // state 0.
        press(-6);
        press(-7);
        assertEquals(0, map.screenState);

        // Row 3 opens the help cards: the map waits in state -24 while the menu screen shows state
        // 2. Backing out with -7 returns to the pause menu with row 3 kept in both menuIndex and
        // GameMap.pauseMenuRow.
        press(-6);
        press(-1);
        press(-6);
        assertEquals(-24, map.screenState);
        assertEquals(2, game.menuScreen.screenState);
        press(-4);
        assertEquals(1, game.menuScreen.cursor);
        frames(1);
        int[] title = BaseScreen.spriteFrames[16][2];
        // 120 - title.length * 7 + 5 is the same x that firstGlyphX gives.
        assertEquals(0, pixel(120 - title.length * 7 + 5, 36 + 19 + 8));
        press(-7);
        assertEquals(-20, map.screenState);
        assertEquals(3, map.menuIndex);
        assertEquals(3, GameMap.pauseMenuRow);

        // Two -2 presses from row 3 wrap to row 1, which opens the exit confirm, state -22; -7
        // backs out to the pause menu, and a second -7 returns to play.
        press(-2);
        press(-2);
        press(-6);
        assertEquals(-22, map.screenState);
        press(-7);
        assertEquals(-20, map.screenState);
        press(-7);
        assertEquals(0, map.screenState);
    }
}
