/**
 * A game's progress flags: the stages seen and cleared, the state of each stage's levels, the
 * story events and switches, and each stage's variables. The save writes the last three.
 */
class Flags {
    static boolean[] seen = new boolean[GameData.sizes[14]];
    static boolean[] cleared = new boolean[GameData.sizes[14]];
    static byte[][] levelStates = new byte[GameData.sizes[14]][GameData.sizes[15]];
    static boolean[] events = new boolean[GameData.sizes[16]];
    static boolean[] switches = new boolean[GameData.sizes[17]];
    static short[][] variables = new short[GameData.sizes[14]][GameData.sizes[18]];
}
