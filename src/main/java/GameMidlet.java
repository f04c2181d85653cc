import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start that the phone calls. It creates the game and shows it; the game ends the MIDlet when
 * the player quits.
 */
public class GameMidlet extends MIDlet {
    private Game game;

    protected void startApp() {
        if (this.game == null) {
            this.game = new Game(this);
        }
        Display.getDisplay(this).setCurrent(this.game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
