/**
 * A quest of the quest table. Kind 0 is a main quest and 1 a side quest; status 1 means it is
 * under way. Its detail rows name the texts that tell it, as {text group, entry}.
 */
class Quest {
    byte kind;
    byte status;
    byte progress;
    int counter;
    short[][] details;
}
