/**
 * The battle screen (inputMode 2). The battle itself is not part of this game's code; the screen
 * holds the combatants that the battle result panel, drawBattleResult, draws.
 */
class BattleScreen extends BaseScreen {
    Unit[] combatants = new Unit[0];

    BattleScreen() {
        this.inputMode = 2;
    }

    public void attach(Game owner) {
        game = owner;
    }

    public void freeImages() {
    }

    public void swapImages(byte previousState, byte nextState) {
    }

    public void handleKeyPressed(int keyCode) {
    }

    public void handleKeyUp(int keyCode) {
    }

    public void draw() {
        drawBattleResult();
    }

    public void updateState() {
    }
}
