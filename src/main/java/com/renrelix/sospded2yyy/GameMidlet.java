package com.renrelix.sospded2yyy;

import app.context.AppMain;
import app.game.ui.Display;

public class GameMidlet extends AppMain {
    public static Display game;

    public static GameMidlet current = null;

    /**
     * Clear the current screen and exit.
     * @param state unused
     */
    protected final void onStateChange(boolean state) {
        // The state argument is ignored. Any state change ends the application.
        game.replaceScreen(null);
        this.exit();
    }

    /**
     * Startup hook; on first start stores the instance, gets the display and runs the game thread.
     */
    @Override
    public final void startApp() {
        // Guards against a second start, such as a resume after pause, creating another game
        // thread.
        if (current == null) {
            current = this;
            game = Display.getInstance(this);
            BattleScreen battleScreen = new BattleScreen(game);
            new Thread(battleScreen).start();
        }
    }

    /**
     * Pause hook; delegates to destroyApp().
     */
    @Override
    public final void pauseApp() {
        // Pausing ends the app rather than suspending it.
        this.destroyApp();
    }
}
