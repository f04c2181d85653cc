import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The front end's states that run when a caller sets them: the splash chain (0, -1, -2, 7), the
 * timed states 8 to 13, and the sound prompt's right soft key.
 */
public class FrontEndStatesTest extends GameHarness {

    @Test
    public void callerSetStatesRunOnToTheirNextStates() {
        GameScreen menu = toMainMenu();
        setState(menu, 0);
        waitFor(() -> menu.screenState == -1);
        waitFor(() -> menu.screenState == -2);
        waitFor(() -> menu.screenState == 7);
        press(-5);
        assertEquals(1, menu.screenState);

        setState(menu, 13);
        waitFor(() -> menu.screenState == 1);

        setState(menu, 8);
        waitFor(() -> menu.screenState == -6);
        waitFor(() -> menu.screenState == 6);

        setState(menu, 9);
        waitFor(() -> game.fadeOut);
        waitFor(() -> menu.screenState == 10);
        assertFalse(game.fadeOut);
        waitFor(() -> menu.screenState == 6);
        assertEquals(0, menu.cursor);
        BaseScreen.soundOn = true;
        press(-7);
        assertFalse(BaseScreen.soundOn);
        assertEquals(-7, menu.screenState);
        waitFor(() -> menu.screenState == 1);
        assertTrue(Game.currentScreen == menu);
    }
}
