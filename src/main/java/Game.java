import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The phone's canvas and the game's loop. It loads the tables, allocates the shared image sets,
 * creates and attaches the screens, and runs the current one 25 frames a second on its own thread
 * until the game asks to quit. Keys go to the current screen between frames.
 */
class Game extends GameCanvas implements Runnable {
    static BaseScreen currentScreen;
    GameMidlet midlet;
    GameScreen menuScreen;
    GameMap gameMap;
    BattleScreen battleScreen;
    /**
     * The screen the front end's state 9 moves on to: the front end itself.
     */
    BaseScreen nextScreen;
    Transition transition;
    int tick;
    boolean fadeOut;
    boolean quitRequested;
    private Random random = new Random();

    Game(GameMidlet owner) {
        super(false);
        setFullScreenMode(true);
        this.midlet = owner;
        BaseScreen.uiImages = new Image[27];
        BaseScreen.effectImages = new Image[17];
        BaseScreen.buttonImages = new Image[7];
        BaseScreen.menuImages = new Image[2];
        BaseScreen.titleImages = new Image[1];
        BaseScreen.stageImages = new Image[GameData.sizes[11]];
        BaseScreen.spriteFrames = GameData.texts;
        BaseScreen.graphics = getGraphics();
        BaseScreen.spriteRenderer = new Sprites();
        this.menuScreen = new GameScreen();
        this.gameMap = new GameMap();
        this.battleScreen = new BattleScreen();
        this.nextScreen = this.menuScreen;
        this.transition = new Transition(this);
        this.menuScreen.attach(this);
        this.gameMap.attach(this);
        this.battleScreen.attach(this);
        // Reading the slot summaries also seeds an empty record store with the three empty slots
        // that saveGame overwrites.
        this.menuScreen.loadSaveSlots();
        currentScreen = this.menuScreen;
        this.menuScreen.setStateAndSync(this.menuScreen.screenState, (byte) -6);
        new Thread(this).start();
    }

    public void run() {
        while (!this.quitRequested) {
            long frameStart = System.currentTimeMillis();
            synchronized (this) {
                this.tick++;
                if (!this.transition.update()) {
                    currentScreen.updateState();
                    currentScreen.draw();
                }
            }
            flushGraphics();
            long rest = 40 - (System.currentTimeMillis() - frameStart);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        this.menuScreen.freeImages();
        this.gameMap.freeImages();
        this.battleScreen.freeImages();
        this.midlet.notifyDestroyed();
    }

    protected void keyPressed(int keyCode) {
        synchronized (this) {
            if (!this.fadeOut) {
                currentScreen.handleKeyPressed(keyCode);
            }
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (this) {
            if (!this.fadeOut) {
                currentScreen.handleKeyUp(keyCode);
            }
        }
    }

    /**
     * A random number from low to high, both included.
     */
    int randomInt(int low, int high) {
        return low + this.random.nextInt(high - low + 1);
    }

    /**
     * Draws plain strings in the system font from line `first`, centred in the box at (x, y) of
     * width x height. Any anchor but 0 centres each line across the box (17 is TOP|HCENTER).
     */
    void drawStrings(String[] lines, int first, int color, int x, int y, int width, int height, int anchor) {
        Font font = Font.getDefaultFont();
        int top = y + (height - (lines.length - first) * font.getHeight()) / 2;
        for (int i = first; i < lines.length; i++) {
            BaseScreen.drawText(lines[i], color, font, x + width / 2, top + (i - first) * font.getHeight(), anchor);
        }
    }
}
