import javax.microedition.lcdui.Image;

/**
 * A party member. loadHeroes builds each hero from /bin/g.bin and loadGame from a save. The hero's
 * own code gives it what the file lacks: its MP from its MP growth and level, the skill rows it has
 * learned by its level, and the experience its next level needs.
 */
class Hero extends Unit {
    static int gold;
    static byte partyFlag;
    /**
     * Top left of the view on the map, in pixels. placeAt centres it on the active hero.
     */
    static int posX;
    static int posY;
    short classIndex;
    short hpGrowth;
    short mpGrowth;
    short attackGrowth;
    short defenseGrowth;
    short speedGrowth;
    byte level;
    int startExperience;
    byte jobId;
    byte raceId;
    byte spriteId;
    byte faceId;
    byte growthType;
    short baseWeaponId;
    short baseArmorId;
    short baseHelmId;
    short baseAccessoryId;
    short weaponId;
    short armorId;
    short helmId;
    short accessoryId;
    Item weapon;
    Item armor;
    Item helm;
    Item accessory;
    byte weaponType;
    byte armorType;
    byte helmType;
    byte accessoryType;
    byte effect;
    byte effectLevel;
    boolean specialFlag;
    short tileIndex;
    byte facing;
    boolean active;
    int turnTimer;
    int turnMax;
    boolean isLeader;
    boolean inParty;
    Image portrait;

    /**
     * Puts on the four items of a new hero: each slot takes the type of its item, the hero's MP
     * comes from its growth and level, the items' bonuses and the accessory's effect go on, and
     * the hero starts with full HP and MP.
     */
    void setEquipment(Item weaponItem, Item armorItem, Item helmItem, Item accessoryItem) {
        this.weapon = weaponItem;
        this.armor = armorItem;
        this.helm = helmItem;
        this.accessory = accessoryItem;
        this.weaponType = weaponItem.type;
        this.armorType = armorItem.type;
        this.helmType = helmItem.type;
        this.accessoryType = accessoryItem.type;
        this.maxMp = (short) (this.mpGrowth * this.level);
        Item[] worn = {weaponItem, armorItem, helmItem, accessoryItem};
        for (int i = 0; i < worn.length; i++) {
            this.maxHp += worn[i].hp;
            this.maxMp += worn[i].mp;
            this.attack += worn[i].attack;
            this.defense += worn[i].defense;
            this.magic += worn[i].magic;
            this.spirit += worn[i].spirit;
            this.speed += worn[i].speed;
            this.luck += worn[i].luck;
        }
        this.effect = accessoryItem.effect;
        this.effectLevel += accessoryItem.effectLevel;
        recalcStats();
        this.hp = this.maxHp;
        this.mp = this.maxMp;
    }

    /**
     * Derives what follows from the level: the skill rows learned so far (rows are in learning
     * order) and the experience the next level needs, 50 x level x (level + 1) in all.
     */
    void recalcStats() {
        this.skillCount = 0;
        while (this.skillCount < this.skills.length && this.skills[this.skillCount][1] <= this.level) {
            this.skillCount++;
        }
        this.nextExp = 50 * this.level * (this.level + 1);
    }

    /**
     * Stands the hero on a tile of the current map, facing that way, and centres the view on it.
     */
    void placeAt(int tile, int direction) {
        this.tileIndex = (short) tile;
        this.facing = (byte) direction;
        posX = tile % MainScreen.world.map.columns * 16 + 8 - 120;
        posY = tile / MainScreen.world.map.columns * 16 + 8 - 160;
    }
}
