/*
 * Calls BaseScreen's static party and inventory rules directly on a new game's heroes and tables.
 * Each test sets the hero fields it reads and checks the results traced from the item table: stat
 * bonuses, stack counts, effects and the lists the filters build. The inventory and the filtered
 * list are emptied before each test, but hero stats carry over, so a test that depends on one sets
 * it first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.IntConsumer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BaseScreen's rules for the party and the inventory: items from the item table, stacking, the
 * item lists, equipping, consumables, sockets, skill heals, the list cursor and stage selection,
 * on the heroes and tables of a new game.
 */
public class PartyRulesTest extends GameHarness {
    static Hero[] heroes;

    @BeforeClass
    public static void startedGame() {
        newGame();
        heroes = BaseScreen.heroes;
    }

    @Before
    public void emptyInventory() {
        // Only the two lists are cleared; heroes, party and screens keep whatever earlier tests
        // left.
        BaseScreen.inventory.removeAllElements();
        BaseScreen.filteredItems.removeAllElements();
    }

    @Test
    public void equipSwapsTheSlotMovesBonusesAndTheEffectAndClamps() {
        Hero hero = heroes[0];
        MainScreen.currentHero = hero;
        Item base = hero.weapon;
        Item sword = add(8);
        Item mail = add(9);
        Item ring = add(10);
        hero.skillCount = 0;
        // Each equip puts the new item in its slot and moves the old one into the inventory.
        // Attack becomes 12 + 12, max hp 120 + 10, max mp 10 + 5 and luck 5 + 3, and item 10
        // brings effect 2 at level 1. skillCount was zeroed and comes back as 2, so equipping
        // recounts known skills.
        BaseScreen.equipItem(sword);
        BaseScreen.equipItem(mail);
        BaseScreen.equipItem(ring);
        assertSame(sword, hero.weapon);
        assertEquals(8, hero.weaponId);
        assertEquals(9, hero.armorId);
        assertEquals(2, hero.skillCount);
        assertEquals(12 + 12, hero.attack);
        assertEquals(120 + 10, hero.maxHp);
        assertEquals(10 + 5, hero.maxMp);
        assertEquals(5 + 3, hero.luck);
        assertEquals(2, hero.effect);
        assertEquals(1, hero.effectLevel);
        assertTrue(BaseScreen.containsItem(base));
        assertFalse(BaseScreen.containsItem(sword));

        // With hp and mp full, swapping back to base and items 3 and 7 drops the maxima, and hp
        // and mp are clamped to the new 120 and 10. The effect clears, and the sword and ring
        // return to the inventory.
        hero.hp = hero.maxHp;
        hero.mp = hero.maxMp;
        BaseScreen.equipItem(base);
        BaseScreen.equipItem(add(3));
        BaseScreen.equipItem(add(7));
        assertEquals(12 + 5, hero.attack);
        assertEquals(120, hero.hp);
        assertEquals(10, hero.mp);
        assertEquals(0, hero.effect);
        assertEquals(0, hero.effectLevel);
        assertTrue(BaseScreen.containsItem(sword) && BaseScreen.containsItem(ring));
    }

    @Test
    public void consumablesHealReviveRaiseAndHarmTheWholePartyForOneCopy() {
        Hero hero = heroes[0];
        Hero fallen = heroes[1];
        Unit enemy = new Unit();
        enemy.side = 1;
        enemy.maxHp = 40;
        enemy.hp = 5;
        Vector party = new Vector();
        party.addElement(hero);
        party.addElement(fallen);
        party.addElement(enemy);
        hero.hp = 10;
        fallen.hp = fallen.maxHp;
        Item potions = add(11);
        potions.count = 3;
        // One copy heals every unit in the vector whatever its side: hero 10 to 60, the full hero
        // stays at max, the enemy 5 to its max of 40, and the count goes from 3 to 2.
        BaseScreen.applyItemToParty(party, potions);
        assertEquals(60, hero.hp);
        assertEquals(fallen.maxHp, fallen.hp);
        assertEquals(40, enemy.hp);
        assertEquals(2, potions.count);

        fallen.alive = false;
        fallen.hp = 0;
        // Item 14 revives the fallen hero with 30 hp and, being the last copy, leaves the
        // inventory, so only the potions remain.
        BaseScreen.applyItemToParty(party, add(14));
        assertTrue(fallen.alive);
        assertEquals(30, fallen.hp);
        assertEquals(1, BaseScreen.inventory.size());

        int maxHp = hero.maxHp;
        int attack = hero.attack;
        hero.skillCount = 0;
        // Item 13 raises max hp by 5 and attack by 2 on every unit, the enemy's attack going from
        // 0 to 2, and the zeroed skillCount is recounted to 2.
        BaseScreen.applyItemToParty(party, add(13));
        assertEquals(maxHp + 5, hero.maxHp);
        assertEquals(attack + 2, hero.attack);
        assertEquals(2, hero.skillCount);
        assertEquals(2, enemy.attack);

        hero.hp = 10;
        hero.mp = 3;
        // Item 15 harms instead: hero hp 10 and mp 3 floor at 0, and the enemy loses 20 from 45.
        BaseScreen.applyItemToParty(party, add(15));
        assertEquals(0, hero.hp);
        assertEquals(0, hero.mp);
        assertEquals(40 + 5 - 20, enemy.hp);
    }

    @Test
    public void socketsAddAndRemoveAGemsBonusesAndEffect() {
        Item sword = add(8);
        Item gem = add(20);
        gem.count = 2;
        Item crystal = add(21);
        // Attaching from a stack takes one copy: the gem count drops from 2 to 1, and socket 0
        // holds a new object. The sword gains the gem's 3 attack and its effect 1.
        BaseScreen.attachSubItem(sword, 0, gem);
        assertEquals(1, sword.usedSlots);
        assertEquals(12 + 3, sword.attack);
        assertEquals(1, sword.effect);
        assertEquals(1, gem.count);
        assertNotSame(gem, sword.sockets[0]);
        // The single crystal leaves the inventory; effect becomes 3, effectLevel 1 + 2 and hp 10 +
        // 4. A second attach to the occupied socket 0 changes nothing.
        BaseScreen.attachSubItem(sword, 1, crystal);
        assertEquals(3, sword.effect);
        assertEquals(1 + 2, sword.effectLevel);
        assertEquals(10 + 4, sword.hp);
        assertFalse(BaseScreen.containsItem(crystal));
        BaseScreen.attachSubItem(sword, 0, gem);
        assertEquals(2, sword.usedSlots);
        assertEquals(1, gem.count);

        // Detaching subtracts the gem's bonus and floors at 0 (1 - 3 gives 0). The crystal's
        // effect stays, its level drops to 2, and the copy goes back onto the gem stack.
        sword.attack = 1;
        BaseScreen.detachSubItem(sword, 0);
        assertEquals(0, sword.attack);
        assertEquals(3, sword.effect);
        assertEquals(2, sword.effectLevel);
        assertEquals(2, gem.count);
        // Removing the crystal empties the sockets, clears the effect, takes hp back to 10 and
        // appends the crystal to the end of the inventory.
        BaseScreen.detachSubItem(sword, 1);
        assertEquals(0, sword.usedSlots);
        assertEquals(0, sword.effect);
        assertEquals(10, sword.hp);
        assertEquals(null, sword.sockets[1]);
        assertEquals(21, ((Item) BaseScreen.inventory.lastElement()).id);
    }

    @Test
    public void skillHealsFromEveryHealingEffectCappedAndChargesMp() {
        Hero caster = heroes[2];
        Hero target = heroes[0];
        target.hp = 20;
        caster.mp = 5;
        // Effect 2 heals 20 + (10 + 14) + (15 + 14) = 73 and takes the caster's last 5 mp; effect
        // 0 then leaves 73 and costs 3 mp.
        game.gameMap.applyEffect(caster, target, 2);
        assertEquals(20 + (10 + 14) + (15 + 14), target.hp);
        assertEquals(0, caster.mp);
        caster.mp = 30;
        game.gameMap.applyEffect(caster, target, 0);
        assertEquals(73, target.hp);
        assertEquals(27, caster.mp);
        target.hp = 100;
        // From 100, effect 1's heal is capped at the target's maxHp.
        game.gameMap.applyEffect(caster, target, 1);
        assertEquals(target.maxHp, target.hp);
    }

    @Test
    public void listCursorWrapsAndKeepsItsWindowOnTheCursor() {
        GameMap screen = game.gameMap;
        short index = 0;
        screen.listWindowStart = 0;
        int[] windows = {0, 1, 2, 2, 0};
        for (int i = 0; i < 5; i++) {
            // The two keys of each pair step the same way over 5 items in a 3-row window. Forward
            // the cursor goes 1, 2, 3, 4 and wraps to 0, while the window start follows 0, 1, 2,
            // 2, 0, never past 5 - 3. Backward from 0 it wraps to 4, and the window follows the
            // values in back.
            index = screen.stepCursor(i % 2 == 0 ? -4 : -2, 5, 3, index);
            assertEquals((i + 1) % 5, index);
            assertEquals(windows[i], screen.listWindowStart);
        }
        int[] back = {2, 2, 1, 0, 0};
        for (int i = 0; i < 5; i++) {
            index = screen.stepCursor(i % 2 == 0 ? -3 : -1, 5, 3, index);
            assertEquals((9 - i) % 5, index);
            assertEquals(back[i], screen.listWindowStart);
        }
        // With 2 items the window stays at 0. With no items, or with a key that is not a step key,
        // the index comes back unchanged.
        assertEquals(1, screen.stepCursor(-4, 2, 3, (short) 0));
        assertEquals(0, screen.listWindowStart);
        assertEquals(3, screen.stepCursor(-4, 0, 3, (short) 3));
        assertEquals(3, screen.stepCursor(-5, 5, 3, (short) 3));
    }

    @Test
    public void stageSelectionTakesTheStagesEntry() {
        // selectStage copies column 2 of the stage's stageTable row into selectedIndex.
        game.gameMap.selectStage(0);
        assertEquals(2, BaseScreen.selectedIndex);
        game.gameMap.selectStage(1);
        assertEquals(1, BaseScreen.selectedIndex);
        assertArrayEquals(new byte[]{2, 1, 0}, new byte[]{GameData.stageTable[0][2], GameData.stageTable[1][2], GameData.stageTable[2][2]});
    }

    /**
     * Item ids of a vector in order, so a list compares as one array.
     */
    static int[] ids(Vector items) {
        int[] result = new int[items.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Item) items.elementAt(i)).id;
        }
        return result;
    }

    @Test
    public void inventoryStacksToNinetyNineAndKeepsEquipmentApart() {
        // Adding an id already held raises that entry's count instead of adding an entry, up to
        // 99: 98 plus two more gives 99.
        Item potions = add(11);
        add(11);
        assertEquals(1, BaseScreen.inventory.size());
        assertEquals(2, potions.count);
        potions.count = 98;
        add(11);
        add(11);
        assertEquals(99, potions.count);

        // Item 0 stacks, but each item 8 gets its own entry, giving four entries: 11, 0, 8, 8.
        Item base = add(0);
        add(0);
        assertEquals(2, base.count);
        Item sword = add(8);
        assertNotSame(sword, add(8));
        assertEquals(4, BaseScreen.inventory.size());

        Item loose = new Item();
        loose.load(8);
        // addItem keeps a given equipment object as a new last entry; a potion object is merged
        // into the existing stack, 3 to 4, and is not kept.
        BaseScreen.addItem(loose);
        assertSame(loose, BaseScreen.inventory.lastElement());
        Item potion = new Item();
        potion.load(11);
        potions.count = 3;
        BaseScreen.addItem(potion);
        assertEquals(4, potions.count);
        assertFalse(BaseScreen.containsItem(potion));
        assertTrue(BaseScreen.containsItem(loose));

        // removeItem of an object not held changes nothing. removeItemById takes one from a stack,
        // and the entry goes once its count is used up, leaving 11, 8, 8.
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
        // Each filter takes a mode. An index below heroes.length lists what that hero may equip,
        // and heroes.length covers the party. The next three modes record loose items, items that
        // can still take a gem and items that hold one. Weapon 8 stays in the free list after one
        // gem because it has a second socket, as the socket test shows.
        IntConsumer[] filters = {BaseScreen::filterWeaponsForHero, BaseScreen::filterArmorForHero, BaseScreen::filterHelmsForHero,
                BaseScreen::filterAccessoriesForHero};
        int[][] heroZero = {{0, 8}, {3, 9}, {5, 22}, {7, 10}};
        int[][] party = {{23, 8, 23}, {9}, {22}, {10, 10}};
        int[][] loose = {{8, 23}, {9}, {22}, {10}};
        int[][] freeAfterGems = {{8}, {}, {}, {}};
        // Hero 1's weapon list is checked before the party grows to three.
        BaseScreen.filterWeaponsForHero(1);
        assertArrayEquals(new int[]{1, 23, 23}, ids(BaseScreen.filteredItems));
        BaseScreen.partySize = 3;
        BaseScreen.partyOrder[1] = 1;
        BaseScreen.partyOrder[2] = 2;
        // partySize is put back to 1 in finally, since later tests expect a one-hero party.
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
        // Ids 11 to 20 are in the inventory. Tab 0 lists 16 to 19, tabs 1 to 4 each list one of
        // them, and tab 5 lists nothing. The two type filters and the consumable filter pick 15,
        // 20 and 11 to 14.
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

        // The slot filters append rather than clear, so the list is emptied by hand first. Each
        // one adds the row's first id only when that id fits its kind: the weapon filter takes 8
        // but not 9, and the type-twelve filter takes 15 but not 16.
        BaseScreen.filteredItems.removeAllElements();
        BaseScreen.filterWeaponSlot(new short[]{8, 0});
        BaseScreen.filterWeaponSlot(new short[]{9, 3});
        BaseScreen.filterArmorSlot(new short[]{9, 3});
        BaseScreen.filterHelmSlot(new short[]{22, 5});
        BaseScreen.filterAccessorySlot(new short[]{10, 7});
        BaseScreen.filterConsumableSlot(new short[]{11, 8});
        BaseScreen.filterTabItemSlot(new short[]{16, 13});
        BaseScreen.filterTypeTwelveSlot(new short[]{15, 12});
        BaseScreen.filterTypeTwelveSlot(new short[]{16, 13});
        assertArrayEquals(new int[]{8, 9, 22, 10, 11, 16, 15}, ids(BaseScreen.filteredItems));
    }
}
