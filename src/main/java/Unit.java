/**
 * A combatant: a hero (side 0) or an enemy. BaseScreen's panels draw its stats and bars, and the
 * consumables and skills change them.
 */
class Unit {
    byte side;
    boolean alive = true;
    int hp;
    int maxHp;
    short mp;
    short maxMp;
    short attack;
    short defense;
    short magic;
    short spirit;
    short speed;
    short luck;
    int exp;
    int nextExp;
    short nameIndex;
    short faceIndex;
    /**
     * Rows of {skill id, level it is learned at}, in learning order. The first skillCount rows are
     * the skills the unit knows.
     */
    short[][] skills;
    byte skillCount;
}
