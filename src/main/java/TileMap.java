/**
 * A map of the map table: columns x rows tiles of 16 px, its entries as {tile, facing}, and the
 * actors standing on it, placed at their start tiles when the map is loaded.
 */
class TileMap {
    int columns;
    int rows;
    byte[] tiles;
    short[][] entries;
    short[] actorTiles;
    Actor[] actors;
}
