/*
 * Timer task that holds the alert it was constructed with.
 */
package app.game.ui;

import java.util.TimerTask;

class RepaintTask extends TimerTask
{
    final Alert owner;

    RepaintTask(Alert alert)
    {
        this.owner = alert;
    }

    public void run()
    {
    }
}
