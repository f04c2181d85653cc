/**
 * One item of the item table. Types 0-2 are weapons, 3-4 armor, 5-6 helms and 7 accessories (the
 * only equipment that carries its effect onto the hero); 8-11 are consumables (10 raises stats
 * for good, 11 revives), 12 harms, 13-16 are the four item tabs and 17 the gems that sockets take.
 */
class Item {
    short id;
    byte type;
    byte count;
    short hp;
    short mp;
    short attack;
    short defense;
    short magic;
    short spirit;
    short speed;
    short luck;
    byte effect;
    byte effectLevel;
    byte slotCount;
    byte usedSlots;
    Item[] sockets;
    byte quality;
    byte level;
    int price;

    /**
     * Fills the item from its row of GameData.items, as one copy with empty sockets. Items with
     * no socket get no socket array.
     */
    void load(int itemId) {
        short[] row = GameData.items[itemId];
        this.id = (short) itemId;
        this.type = (byte) row[0];
        this.hp = row[1];
        this.mp = row[2];
        this.attack = row[3];
        this.defense = row[4];
        this.magic = row[5];
        this.spirit = row[6];
        this.speed = row[7];
        this.luck = row[8];
        this.effect = (byte) row[9];
        this.effectLevel = (byte) row[10];
        this.quality = (byte) row[11];
        this.level = (byte) row[12];
        this.price = row[13];
        this.slotCount = (byte) row[14];
        this.usedSlots = 0;
        this.sockets = this.slotCount > 0 ? new Item[this.slotCount] : null;
        this.count = 1;
    }
}
