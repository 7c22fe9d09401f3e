package app.media;

/**
 * A sound player: states 0 closed, 100 created, 200 realized, 300 stopped, 400 started.
 */
public interface Player 
{
    /**
     * Returns one of the state values listed above, from 0 for closed to 400 for started.
     */
    int getState ();

    int getStatus ();

    PlayerSource getControl (String type);

    void setVolume (int volume);

    void setLooping (int looping);

    void realize ();

    void prefetch ();

    void start ();

    void pause ();

    void stop ();

    void deallocate ();

    void close ();
}
