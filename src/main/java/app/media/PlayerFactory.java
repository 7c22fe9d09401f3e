/*
 * Declares a factory that builds a PlayerSource from a URL string.
 */
package app.media;

public interface PlayerFactory 
{
    PlayerSource createPlayer (String url); 
}
