/**
 * The field of the last battle: the items it dropped, which the battle result lists.
 */
class BattleField {
    static Item[] drops;
}
