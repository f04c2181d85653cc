/**
 * Moves from one screen to another through a few black frames. While it runs game.fadeOut is set,
 * the screen being left draws only its black frame and nothing updates; then the new screen
 * becomes current and enters the state asked for, which loads that state's images.
 */
class Transition {
    private final Game game;
    private BaseScreen from;
    private BaseScreen to;
    private byte state;
    private int frames;

    Transition(Game owner) {
        this.game = owner;
    }

    void start(BaseScreen fromScreen, BaseScreen toScreen, byte toState) {
        this.from = fromScreen;
        this.to = toScreen;
        this.state = toState;
        this.frames = 0;
        this.game.fadeOut = true;
    }

    /**
     * Runs one frame of the fade. Returns false when no fade is running.
     */
    boolean update() {
        if (!this.game.fadeOut) {
            return false;
        }
        this.from.drawFadeFrame();
        if (++this.frames >= 4) {
            this.game.fadeOut = false;
            Game.currentScreen = this.to;
            this.to.setStateAndSync(this.to.screenState, this.state);
        }
        return true;
    }
}
