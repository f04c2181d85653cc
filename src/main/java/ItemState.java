/**
 * What the game keeps of one item id: its mark, the building that stocks it (-1 for none), the
 * count it stocks and its level.
 */
class ItemState {
    byte mark;
    byte buildingIndex = -1;
    byte count;
    byte level;
}
