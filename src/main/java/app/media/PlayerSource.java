/*
 * Empty interface, used as the return type of a player's getControl.
 */
package app.media;

public interface PlayerSource 
{
}
