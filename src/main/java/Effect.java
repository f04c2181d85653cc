/**
 * An effect of the effect table, which skills, accessories and gems name. Kind 1 restores HP.
 */
class Effect {
    byte kind;
}
