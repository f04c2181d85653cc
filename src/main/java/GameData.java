import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The game's tables, read once from /bin/d.bin when the class is first used, in this order:
 * sizes, items, effects, skills, class base stats, stages, the items a new game starts with,
 * quests, scenes, the dialog, maps and the text groups. A glyph array is a byte count and that
 * many short glyph ids.
 */
class GameData {
    /**
     * Counts: 0 start map, 1 start entry, 2 items, 3 skills, 4 heroes, 5 party slots, 6 quests,
     * 7 skill rows per hero, 8 effects, 9 maps, 10 scenes, 11 stage images, 12 music tracks,
     * 13 help cards, 14 stages, 15 levels per stage, 16 events, 17 switches, 18 variables per
     * stage, 19 task lists, 20 buildings.
     */
    static int[] sizes;
    /**
     * Rows of {type, hp, mp, attack, defense, magic, spirit, speed, luck, effect, effect level,
     * quality, level, price, socket count, building (-1 for none), stock}.
     */
    static short[][] items;
    static Effect[] effects;
    static Skill[] skills;
    /**
     * Per class, the eight stats it starts from: hp, mp, attack, defense, magic, spirit, speed,
     * luck.
     */
    static short[][] baseStats;
    static byte[][] stageTable;
    /**
     * Integer ids of the items a new game starts with.
     */
    static Vector selectedItems = new Vector();
    static Quest[] quests;
    static Scene[] scenes;
    static Dialog dialog = new Dialog();
    static TileMap[] maps;
    /**
     * The text groups, each a list of glyph arrays.
     */
    static int[][][] texts;

    static {
        DataInputStream in = new DataInputStream(GameData.class.getResourceAsStream("/bin/d.bin"));
        try {
            sizes = new int[in.readShort()];
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = in.readShort();
            }
            items = readRows(in, sizes[2], 17);
            effects = new Effect[sizes[8]];
            for (int i = 0; i < effects.length; i++) {
                effects[i] = new Effect();
                effects[i].kind = in.readByte();
            }
            skills = new Skill[sizes[3]];
            for (int i = 0; i < skills.length; i++) {
                skills[i] = new Skill();
                skills[i].mpCost = in.readShort();
                skills[i].effectCount = in.readByte();
                skills[i].effectList = readRows(in, skills[i].effectCount, 2);
            }
            baseStats = readRows(in, sizes[4], 8);
            stageTable = new byte[sizes[14]][3];
            for (int i = 0; i < stageTable.length; i++) {
                in.readFully(stageTable[i]);
            }
            int presetCount = in.readShort();
            for (int i = 0; i < presetCount; i++) {
                selectedItems.addElement(new Integer(in.readShort()));
            }
            quests = new Quest[sizes[6]];
            for (int i = 0; i < quests.length; i++) {
                quests[i] = new Quest();
                quests[i].kind = in.readByte();
                quests[i].details = readRows(in, in.readByte(), 2);
            }
            scenes = new Scene[sizes[10]];
            for (int i = 0; i < scenes.length; i++) {
                scenes[i] = new Scene();
                scenes[i].imageIndex = in.readByte();
            }
            dialog.pages = new int[in.readByte()][][];
            dialog.pageInfo = new short[dialog.pages.length][];
            for (int i = 0; i < dialog.pages.length; i++) {
                dialog.pages[i] = readGlyphArrays(in, in.readByte());
                dialog.pageInfo[i] = readRows(in, 1, 4)[0];
            }
            maps = new TileMap[sizes[9]];
            for (int i = 0; i < maps.length; i++) {
                maps[i] = new TileMap();
                maps[i].columns = in.readByte();
                maps[i].rows = in.readByte();
                maps[i].tiles = new byte[maps[i].columns * maps[i].rows];
                in.readFully(maps[i].tiles);
                maps[i].entries = readRows(in, in.readByte(), 2);
                maps[i].actorTiles = readRows(in, 1, in.readByte())[0];
            }
            texts = new int[in.readByte()][][];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = readGlyphArrays(in, in.readShort());
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException("/bin/d.bin: " + e);
        }
    }

    private static short[][] readRows(DataInputStream in, int count, int width) throws IOException {
        short[][] rows = new short[count][width];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < width; j++) {
                rows[i][j] = in.readShort();
            }
        }
        return rows;
    }

    private static int[][] readGlyphArrays(DataInputStream in, int count) throws IOException {
        int[][] arrays = new int[count][];
        for (int i = 0; i < count; i++) {
            arrays[i] = new int[in.readByte()];
            for (int j = 0; j < arrays[i].length; j++) {
                arrays[i][j] = in.readShort();
            }
        }
        return arrays;
    }
}
