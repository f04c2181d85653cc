import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless phone, then drives it as
 * a player does: keys in, and the screens' state and the drawn frame out.
 */
abstract class GameHarness {
    static Game game;

    static synchronized Game start() {
        if (game == null) {
            Headless.main(new String[]{"--resizableDevice", "240", "320", "--appclassloader", "system", "GameMidlet"});
            waitFor(() -> BaseScreen.game != null && BaseScreen.game.tick > 0);
            game = BaseScreen.game;
        }
        return game;
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until the loop has run `count` more frames.
     */
    static void frames(int count) {
        int target = game.tick + count;
        waitFor(() -> game.tick >= target);
    }

    static void press(int key) {
        game.keyPressed(key);
        game.keyReleased(key);
        frames(1);
    }

    /**
     * Sets a screen's state between frames, as the game's own callers do.
     */
    static void setState(BaseScreen screen, int state) {
        synchronized (game) {
            screen.setStateAndSync(screen.screenState, (byte) state);
        }
    }

    /**
     * From the start of the game to the main menu, with sound off.
     */
    static GameScreen toMainMenu() {
        start();
        GameScreen menu = game.menuScreen;
        waitFor(() -> menu.screenState == 6);
        press(-7);
        waitFor(() -> menu.screenState == 1);
        return menu;
    }

    /**
     * From the start of the game through the main menu's new game into play on the map.
     */
    static GameMap newGame() {
        GameScreen menu = toMainMenu();
        press(-5);
        waitFor(() -> Game.currentScreen == game.gameMap && game.gameMap.screenState == 0);
        return game.gameMap;
    }

    /**
     * The last inventory entry of an item, or null.
     */
    static Item find(int id) {
        for (int i = BaseScreen.inventory.size() - 1; i >= 0; i--) {
            if (((Item) BaseScreen.inventory.elementAt(i)).id == id) {
                return (Item) BaseScreen.inventory.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Adds a copy of an item to the inventory and returns the entry that holds it.
     */
    static Item add(int id) {
        BaseScreen.addItemById((short) id);
        return find(id);
    }

    /** x of a pixel inside the first glyph of a text drawn centred on 120. */
    static int firstGlyphX(int[] glyphs) {
        return 120 - glyphs.length * 14 / 2 + 5;
    }

    /**
     * The colour of a pixel of the last whole frame drawn.
     */
    static int pixel(int x, int y) {
        try {
            Field field = GameCanvas.class.getDeclaredField("offscreenBuffer");
            field.setAccessible(true);
            int[] argb = new int[1];
            synchronized (game) {
                ((Image) field.get(game)).getRGB(argb, 0, 1, x, y, 1, 1);
            }
            return argb[0] & 0xFFFFFF;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
