import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Going back from the pause menu's exit confirm returns to the pause menu of the screen that
 * paused.
 */
public class ExitConfirmTest extends GameHarness {

    @Test
    public void backFromAPausedBattlesExitConfirmStaysInTheBattle() {
        toMainMenu();
        BattleScreen battle = game.battleScreen;
        synchronized (game) {
            Game.currentScreen = battle;
            battle.setPaused(true);
            battle.handlePauseKey(-2);
            battle.handlePauseKey(-6);
            assertEquals(-22, battle.screenState);
            battle.handlePauseKey(-7);
        }
        assertEquals(battle, Game.currentScreen);
        assertEquals(-20, battle.screenState);
    }
}
