/**
 * Someone standing on the map, at a pixel position and the 16 px tile under it.
 */
class Actor {
    short pixelX;
    short pixelY;
    short tileIndex;
}
