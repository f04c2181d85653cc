/**
 * The in-game menu's shared state: the hero, slot and cursors that each panel reads, the task
 * lists, and the world being played.
 */
class MainScreen {
    static Hero currentHero;
    static byte equipSlot;
    static byte menuCursor;
    static byte heroIndex;
    static byte skillHeroIndex;
    static byte socketIndex;
    static byte confirmCursor;
    static byte journalTab;
    static byte sceneIndex;
    static byte sellCursor;
    static byte questIndex;
    static TaskList[] taskLists = new TaskList[GameData.sizes[19]];
    static World world = new World();

    static {
        for (int i = 0; i < taskLists.length; i++) {
            taskLists[i] = new TaskList();
        }
    }
}
