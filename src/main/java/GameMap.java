import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The in-game screen (inputMode 0), game.gameMap. It holds the game's quests, scenes, dialog and
 * item states, enters play (state 0) from a new game (62) or a loaded one (63), counts play time
 * in saveTimestamp while played and draws the map. Either soft key opens BaseScreen's pause
 * menu; in the pause states (-20 to -24) it draws drawPauseOverlay and hands keys to
 * handlePauseKey.
 */
class GameMap extends BaseScreen {
    static Transaction[] buildings = new Transaction[GameData.sizes[20]];
    /**
     * The pause menu row that the help cards return to.
     */
    static int pauseMenuRow;
    /**
     * Shades of the tiles that drawScene draws: ground, wall, water.
     */
    private static final int[] TILE_COLORS = {4227136, 8421440, 3170464};
    Quest[] quests = GameData.quests;
    /**
     * Integer ids of the quests under way, in the order they were taken.
     */
    Vector activeQuests = new Vector();
    Vector questHistory = new Vector();
    int trackedQuest = -1;
    /**
     * The quests under way by kind, as the journal's two tabs list them.
     */
    int[] mainQuestIds = new int[0];
    int[] sideQuestIds = new int[0];
    Scene[] scenes = GameData.scenes;
    Dialog dialog = GameData.dialog;
    int bannerHeight;
    int bannerStep;
    ItemState[] itemStates = new ItemState[GameData.sizes[2]];
    Vector ownedIds = new Vector();
    Vector equippedIds = new Vector();
    int selectedItem = -1;

    GameMap() {
        this.inputMode = 0;
        for (int i = 0; i < this.itemStates.length; i++) {
            this.itemStates[i] = new ItemState();
        }
    }

    public void attach(Game owner) {
        game = owner;
    }

    /**
     * Frees the game's images when the game ends.
     */
    public void freeImages() {
        releaseScene();
    }

    /**
     * Every state of the game draws from the same image sets, so each change of state fetches
     * whatever of them is missing.
     */
    public void swapImages(byte previousState, byte nextState) {
        loadImageSet(uiImages, indices(uiImages.length), "n");
        loadImageSet(menuImages, indices(menuImages.length), "menu");
        loadImageSet(titleImages, indices(titleImages.length), "title");
        loadImageSet(stageImages, indices(stageImages.length), "stage");
    }

    private static int[] indices(int count) {
        int[] all = new int[count];
        for (int i = 0; i < count; i++) {
            all[i] = i;
        }
        return all;
    }

    public void handleKeyPressed(int keyCode) {
        if (this.screenState <= -20) {
            handlePauseKey(keyCode);
        } else {
            handleMenuKey(keyCode);
        }
    }

    public void handleKeyUp(int keyCode) {
    }

    /**
     * Keys while the map is played: either soft key pauses the game.
     */
    public void handleMenuKey(int key) {
        if (key == -6 || key == -7) {
            setPaused(true);
        }
    }

    /**
     * The save prompt of the pause menu (-23): up and down move between its two rows, and
     * confirming the first saves the game into the current slot. Confirming or going back returns
     * to the pause menu.
     */
    public void handleSaveKey(int key) {
        switch (key) {
            case -1:
            case -2:
                MainScreen.menuCursor = (byte) (1 - MainScreen.menuCursor);
                break;
            case -6:
            case -5:
                if (MainScreen.menuCursor == 0) {
                    saveGame(selectedSlot);
                }
                this.screenState = -20;
                break;
            case -7:
                this.screenState = -20;
                break;
            default:
                break;
        }
    }

    public void draw() {
        if (this.screenState <= -20) {
            drawPauseOverlay();
        } else {
            drawScene();
        }
    }

    public void updateState() {
        if (this.screenState == 62 || this.screenState == 63) {
            setStateAndSync(this.screenState, (byte) 0);
        } else if (this.screenState >= 0) {
            saveTimestamp++;
        }
    }

    /**
     * A stand-in for the missing map renderer, since the map's art is missing: each tile is a
     * plain 16 px square in its tile's shade, each actor a square where it stands and the active
     * hero a square on its tile, all seen from the view at Hero.posX, Hero.posY.
     */
    public void drawScene() {
        fillRect(0, 0, 0, 240, 320, 0);
        TileMap map = MainScreen.world.map;
        for (int i = 0; i < map.tiles.length; i++) {
            fillRect(TILE_COLORS[map.tiles[i]], i % map.columns * 16 - Hero.posX, i / map.columns * 16 - Hero.posY, 16, 16, 0);
        }
        for (int i = 0; i < map.actors.length; i++) {
            drawFrame(true, 16760832, map.actors[i].pixelX + 2 - Hero.posX, map.actors[i].pixelY + 2 - Hero.posY, 12, 12);
        }
        Hero leader = heroes[activeHeroIndex];
        drawFrame(true, 16777215, leader.tileIndex % map.columns * 16 + 2 - Hero.posX, leader.tileIndex / map.columns * 16 + 2 - Hero.posY, 12, 12);
    }

    /**
     * A new game: loads the start map.
     */
    public void init(int map, int entry) {
        loadMap(map, entry);
    }

    /**
     * Makes the map the world being played, with its actors at their start tiles, and stands the
     * active hero at the entry.
     */
    public void loadMap(int map, int entry) {
        MainScreen.world.mapId = (short) map;
        MainScreen.world.entryId = (short) entry;
        MainScreen.world.map = GameData.maps[map];
        TileMap tiles = MainScreen.world.map;
        tiles.actors = new Actor[tiles.actorTiles.length];
        for (int i = 0; i < tiles.actors.length; i++) {
            tiles.actors[i] = new Actor();
            tiles.actors[i].tileIndex = tiles.actorTiles[i];
            tiles.actors[i].pixelX = (short) (tiles.actorTiles[i] % tiles.columns * 16);
            tiles.actors[i].pixelY = (short) (tiles.actorTiles[i] / tiles.columns * 16);
        }
        heroes[activeHeroIndex].active = true;
        heroes[activeHeroIndex].placeAt(tiles.entries[entry][0], tiles.entries[entry][1]);
    }

    /**
     * Frees the images that only the game draws, before the front end takes over again.
     */
    public void releaseScene() {
        int[] gameOnly = {0, 2, 4, 5, 6, 9, 10, 12, 13, 14, 15, 16, 17, 18, 23, 24};
        clearImages(uiImages, gameOnly);
        clearImages(menuImages, indices(menuImages.length));
        clearImages(titleImages, indices(titleImages.length));
        clearImages(stageImages, indices(stageImages.length));
        this.dialog.face = null;
    }

    /**
     * Ends the game that was played: the party, inventory, gold, quests, flags and task lists go
     * back to nothing, so that the next new game or load starts afresh.
     */
    public void resetScene() {
        partySize = 0;
        formationSize = 0;
        inventory.removeAllElements();
        Hero.gold = 0;
        for (int i = 0; i < this.quests.length; i++) {
            this.quests[i].status = 0;
            this.quests[i].progress = 0;
            this.quests[i].counter = 0;
        }
        this.activeQuests.removeAllElements();
        this.questHistory.removeAllElements();
        this.trackedQuest = -1;
        this.mainQuestIds = new int[0];
        this.sideQuestIds = new int[0];
        Flags.events = new boolean[Flags.events.length];
        Flags.switches = new boolean[Flags.switches.length];
        Flags.variables = new short[Flags.variables.length][Flags.variables[0].length];
        for (int i = 0; i < MainScreen.taskLists.length; i++) {
            MainScreen.taskLists[i] = new TaskList();
        }
    }

    /**
     * Sets a quest under way and follows it.
     */
    public void acceptQuest(int questId) {
        this.quests[questId].status = 1;
        this.activeQuests.addElement(new Integer(questId));
        this.questHistory.addElement(new Integer(questId));
        this.trackedQuest = questId;
        this.mainQuestIds = activeIdsOfKind(0);
        this.sideQuestIds = activeIdsOfKind(1);
    }

    private int[] activeIdsOfKind(int kind) {
        Vector ids = new Vector();
        for (int i = 0; i < this.activeQuests.size(); i++) {
            if (this.quests[((Integer) this.activeQuests.elementAt(i)).intValue()].kind == kind) {
                ids.addElement(this.activeQuests.elementAt(i));
            }
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) ids.elementAt(i)).intValue();
        }
        return result;
    }

    /**
     * Fills the state of an item id from the item table: the building that stocks it, its stock
     * and its level.
     */
    public void loadItem(int itemId) {
        this.itemStates[itemId].buildingIndex = (byte) GameData.items[itemId][15];
        this.itemStates[itemId].count = (byte) GameData.items[itemId][16];
        this.itemStates[itemId].level = (byte) GameData.items[itemId][12];
    }
}
