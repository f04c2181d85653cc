/*
 * Runs the game from start() as the phone would: the title at state -6, then the sound prompt at
 * 6. Key -6 turns sound on and starts track 14 during the intro at state -7. It then waits for the
 * main menu at state 1, which plays track 0 and drops player 14.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The start of the game as the phone runs it: title, sound prompt, intro, then the main menu.
 */
public class StartTest extends GameHarness {

    @Test
    public void titleSoundPromptAndIntroLeadToTheMenuWithMusic() {
        start();
        GameScreen menu = game.menuScreen;
        assertEquals(-6, menu.screenState);
        assertEquals(0xDC7828, pixel(120, 80));
        waitFor(() -> menu.screenState == 6);
        assertEquals(0x787878, pixel(120, 300));

        // Answering the prompt both enables sound and moves on; the intro music must already be
        // playing.
        press(-6);
        assertTrue(BaseScreen.soundOn);
        assertEquals(-7, menu.screenState);
        assertEquals(Player.STARTED, BaseScreen.musicPlayers[14].getState());
        frames(2);
        assertEquals(0x963CAA, pixel(120, 10));
        assertEquals(0xC83C3C, pixel(48, 136));

        // Reaching the menu swaps tracks, so the intro player slot is cleared.
        waitFor(() -> menu.screenState == 1);
        assertEquals(0, BaseScreen.currentTrack);
        assertEquals(Player.STARTED, BaseScreen.musicPlayers[0].getState());
        assertEquals(null, BaseScreen.musicPlayers[14]);
    }
}
