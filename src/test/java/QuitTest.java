/*
 * Drives the game from the main menu by key codes and frame steps, checking screenState and
 * sampled pixel colours after each step. Key -6 from the prompt returns to state 1, while -5 then
 * -7 reaches state -8. There a direct keyPressed(-7) sets quitRequested, and the test polls until
 * the bridge stops reporting a GameMidlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Quitting from the main menu: the prompt, the way back, the exit dialog and the end of the
 * MIDlet.
 */
public class QuitTest extends GameHarness {

    @Test
    public void quitPromptGoesBackOrOnToTheExitDialogWhichEndsTheMidlet() {
        GameScreen menu = toMainMenu();
        press(-3);
        press(-5);
        assertEquals(14, menu.screenState);
        // The press only changes state; a frame must draw before the pixel is read.
        frames(1);
        assertEquals(0xC83C3C, pixel(10, 310));
        press(-6);
        assertEquals(1, menu.screenState);

        press(-5);
        press(-7);
        assertEquals(-8, menu.screenState);
        frames(1);
        assertEquals(0x28AAAA, pixel(120, 160));
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
        game.keyPressed(-7);
        assertTrue(game.quitRequested);
        waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
        assertEquals(null, BaseScreen.effectImages[0]);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
    }
}
