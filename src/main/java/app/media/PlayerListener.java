/*
 * Callback through which a Player reports events, such as SoundPlayer's "endOfMedia".
 */
package app.media;

public interface PlayerListener 
{
    void playerUpdate (Player player, String event, Object eventData);
}
