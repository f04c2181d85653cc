/**
 * The amount a skill effect gives: the formula value of the effect row is its power, to which the
 * user's magic is added.
 */
class Formula {
    static int apply(Unit unit, int formula) {
        return formula + unit.magic;
    }
}
