/*
 * Abstract MenuScreen subtype with no members of its own; Form extends it.
 */
package app.game.ui;

public abstract class Screen extends MenuScreen {
}
