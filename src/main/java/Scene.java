/**
 * A scene that drawBackground shows: the stage image behind its dialog, or -1 for none.
 */
class Scene {
    byte imageIndex;
}
