/**
 * What the last battle earned, which the battle result shows.
 */
class BattleReward {
    static int exp;
    static int gold;
}
