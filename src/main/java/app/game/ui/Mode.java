/*
 * Five distinct instances that are compared by identity; the protected constructor limits new ones
 * to this package and to subclasses.
 */
package app.game.ui;

public class Mode {
	public static final Mode FIRST = new Mode();
	public static final Mode SECOND = new Mode();
	public static final Mode THIRD = new Mode();
	public static final Mode FOURTH = new Mode();
	public static final Mode FIFTH = new Mode();

	protected Mode() {
	}
}
