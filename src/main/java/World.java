/**
 * The place being played: the map, and the entry the party came in by.
 */
class World {
    short mapId;
    short entryId;
    TileMap map;
}
