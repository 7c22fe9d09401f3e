/*
 * Callback that receives the selected ButtonCache and the MenuScreen it was chosen on.
 */
package app.game.ui;

public interface CommandListener {
	public void onCommand(ButtonCache selected, MenuScreen represented);
	
}
