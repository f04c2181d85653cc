import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.IntConsumer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BaseScreen's party and inventory rules on the game's own tables, as a new game holds them.
 */
public class InventoryRulesTest extends GameHarness {
    static Hero[] heroes;

    @BeforeClass
    public static void startedGame() {
        newGame();
        heroes = BaseScreen.heroes;
    }

    @Before
    public void emptyInventory() {
        BaseScreen.inventory.removeAllElements();
        BaseScreen.filteredItems.removeAllElements();
    }

    static int[] ids(Vector items) {
        int[] result = new int[items.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Item) items.elementAt(i)).id;
        }
        return result;
    }

    @Test
    public void loadFillsAnItemFromItsRow() {
        Item sword = new Item();
        sword.load(8);
        assertEquals(0, sword.type);
        assertEquals(10, sword.hp);
        assertEquals(12, sword.attack);
        assertEquals(2, sword.quality);
        assertEquals(1, sword.level);
        assertEquals(200, sword.price);
        assertArrayEquals(new Item[2], sword.sockets);
        assertEquals(1, sword.count);
        Item ring = new Item();
        ring.load(10);
        assertEquals(2, ring.effect);
        assertEquals(1, ring.effectLevel);
        Item potion = new Item();
        potion.load(11);
        assertEquals(8, potion.type);
        assertNull(potion.sockets);
    }

    @Test
    public void inventoryStacksToNinetyNineAndKeepsEquipmentApart() {
        Item potions = add(11);
        add(11);
        assertEquals(1, BaseScreen.inventory.size());
        assertEquals(2, potions.count);
        potions.count = 98;
        add(11);
        add(11);
        assertEquals(99, potions.count);

        Item base = add(0);
        add(0);
        assertEquals(2, base.count);
        Item sword = add(8);
        assertNotSame(sword, add(8));
        assertEquals(4, BaseScreen.inventory.size());

        Item loose = new Item();
        loose.load(8);
        BaseScreen.addItem(loose);
        assertSame(loose, BaseScreen.inventory.lastElement());
        Item potion = new Item();
        potion.load(11);
        potions.count = 3;
        BaseScreen.addItem(potion);
        assertEquals(4, potions.count);
        assertFalse(BaseScreen.containsItem(potion));
        assertTrue(BaseScreen.containsItem(loose));

        BaseScreen.removeItem(potion);
        assertEquals(4, potions.count);
        BaseScreen.removeItem(loose);
        assertFalse(BaseScreen.containsItem(loose));
        BaseScreen.removeItemById((short) 11);
        assertEquals(3, potions.count);
        BaseScreen.removeItemById((short) 0);
        BaseScreen.removeItemById((short) 0);
        assertArrayEquals(new int[]{11, 8, 8}, ids(BaseScreen.inventory));
    }

    @Test
    public void slotListsInEachMode() {
        int[] inventory = {8, 23, 0, 9, 3, 22, 5, 10, 7};
        Item[] added = new Item[inventory.length];
        for (int i = 0; i < inventory.length; i++) {
            added[i] = add(inventory[i]);
        }
        Item[] socketed = {added[0], added[3], added[5], added[7]};
        IntConsumer[] filters = {BaseScreen::filterItemsForHero, BaseScreen::filterWeaponsForHero, BaseScreen::filterArmorsForHero,
                BaseScreen::filterAccessoriesForHero};
        int[][] heroZero = {{0, 8}, {3, 9}, {5, 22}, {7, 10}};
        int[][] party = {{23, 8, 23}, {9}, {22}, {10, 10}};
        int[][] loose = {{8, 23}, {9}, {22}, {10}};
        int[][] freeAfterGems = {{8}, {}, {}, {}};
        BaseScreen.filterItemsForHero(1);
        assertArrayEquals(new int[]{1, 23, 23}, ids(BaseScreen.filteredItems));
        BaseScreen.partySize = 3;
        BaseScreen.partyOrder[1] = 1;
        BaseScreen.partyOrder[2] = 2;
        try {
            for (int slot = 0; slot < 4; slot++) {
                filters[slot].accept(0);
                assertArrayEquals(heroZero[slot], ids(BaseScreen.filteredItems));
                filters[slot].accept(heroes.length);
                assertArrayEquals(party[slot], ids(BaseScreen.filteredItems));
                filters[slot].accept(heroes.length + 1);
                assertArrayEquals(loose[slot], ids(BaseScreen.filteredItems));
                filters[slot].accept(heroes.length + 2);
                assertArrayEquals(new int[]{socketed[slot].id}, ids(BaseScreen.filteredItems));
                filters[slot].accept(heroes.length + 3);
                assertArrayEquals(new int[0], ids(BaseScreen.filteredItems));
                Item gem = add(20);
                BaseScreen.attachSubItem(socketed[slot], 0, gem);
                filters[slot].accept(heroes.length + 3);
                assertArrayEquals(new int[]{socketed[slot].id}, ids(BaseScreen.filteredItems));
                filters[slot].accept(heroes.length + 2);
                assertArrayEquals(freeAfterGems[slot], ids(BaseScreen.filteredItems));
            }
        } finally {
            BaseScreen.partySize = 1;
        }
    }

    @Test
    public void tabTypeAndSlotLists() {
        for (int id = 11; id <= 20; id++) {
            add(id);
        }
        BaseScreen.filterByTab(0);
        assertArrayEquals(new int[]{16, 17, 18, 19}, ids(BaseScreen.filteredItems));
        for (int tab = 1; tab <= 4; tab++) {
            BaseScreen.filterByTab(tab);
            assertArrayEquals(new int[]{15 + tab}, ids(BaseScreen.filteredItems));
        }
        BaseScreen.filterByTab(5);
        assertEquals(0, BaseScreen.filteredItems.size());
        BaseScreen.filterTypeTwelve();
        assertArrayEquals(new int[]{15}, ids(BaseScreen.filteredItems));
        BaseScreen.filterTypeSeventeen();
        assertArrayEquals(new int[]{20}, ids(BaseScreen.filteredItems));
        BaseScreen.filterConsumables();
        assertArrayEquals(new int[]{11, 12, 13, 14}, ids(BaseScreen.filteredItems));

        BaseScreen.filteredItems.removeAllElements();
        BaseScreen.filterArmorSlot(new short[]{8, 0});
        BaseScreen.filterArmorSlot(new short[]{9, 3});
        BaseScreen.filterHelmSlot(new short[]{9, 3});
        BaseScreen.filterWeaponSlot(new short[]{22, 5});
        BaseScreen.filterShieldSlot(new short[]{10, 7});
        BaseScreen.filterAccessorySlot(new short[]{11, 8});
        BaseScreen.filterEquipSlot(new short[]{16, 13});
        BaseScreen.filterTypeTwelveSlot(new short[]{15, 12});
        BaseScreen.filterTypeTwelveSlot(new short[]{16, 13});
        assertArrayEquals(new int[]{8, 9, 22, 10, 11, 16, 15}, ids(BaseScreen.filteredItems));
    }
}
