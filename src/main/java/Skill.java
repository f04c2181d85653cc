/**
 * A skill of the skill table: its MP cost and its effects, rows of {effect id, formula}.
 */
class Skill {
    short mpCost;
    byte effectCount;
    short[][] effectList;
}
