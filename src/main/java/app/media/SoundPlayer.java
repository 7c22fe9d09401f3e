/*
 * Plays one audio stream through an Android MediaPlayer by first copying the stream into a private
 * file and using that file as the data source. It tracks a numeric state: 100 after construction,
 * 200 after realize, 300 after stop or deallocate, 400 after a successful start, and 0 after
 * close. start prepares the MediaPlayer only when not resuming from a pause, retrying once after a
 * reset, then applies the stored volume, starts playback and becomes PlayerRegistry.currentPlayer.
 * pause mutes and pauses and sets paused, so the next start resumes without preparing again. If
 * the copy fails, mediaPlayer stays null and the playback methods return without acting.
 */
package app.media;

import app.context.AppContext;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class SoundPlayer implements Player, MediaPlayer.OnCompletionListener 
{
    int state;

    int volume;

    MediaPlayer mediaPlayer;

    /**
     * Needs AppContext.activity and AppContext.audioManager to be set; any failure while building
     * the player is logged and leaves mediaPlayer null. The initial volume is the music stream's
     * maximum.
     */
    public SoundPlayer (InputStream stream)
    { 
        try{ 
            mediaPlayer = createStreamPlayer (AppContext.activity, stream);
        }
        catch (Exception e){
            Log.e("MIDlet", "Player.setDataSource2 "+e.toString ());
        }
        state = 100;
        paused = false;

        setVolume (AppContext.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Set only when pause runs while playing; start reads it to skip prepare, which the
     * MediaPlayer does not accept in its paused state.
     */
    boolean paused = false;

    /**
     * Static, so each player built in the process gets its own temp file name: the first is
     * "mid_0" plus an extension, the next "mid_1" plus one.
     */
    static int fileCounter = 0;
    String tempFilePath;

    // Copies the stream to a temporary file whose extension follows the data's header
    private MediaPlayer createStreamPlayer (Context context, InputStream stream) {

        try
        {
            String fileName = ".dat";

            byte[] head = new byte[4];

            // Reads up to four bytes to pick an extension; any other header leaves ".dat".
            stream.read (head);
            // "MThd"
            if (head[0] == 0x4D  && head[1] == 0x54  && head[2] == 0x68  && head[3] == 0x64) fileName = ".mid";
            // "RIFF"
            else if (head[0] == 0x52  && head[1] == 0x49  && head[2] == 0x46  && head[3] == 0x46) fileName = ".wav";
            // MPEG frame sync
            else if (head[0] == (byte)0xFF  && head[1] == (byte)0xFB  && head[2] == (byte)0xE0  && head[3] == 0x64) fileName = ".mp3";
            // "ID3"
            else if (head[0] == 0x49  && head[1] == 0x44  && head[2] == 0x33  && head[3] == 0x03) fileName = ".mp3";

            // Example: RIFF data while the counter is 2 gives "mid_2.wav".
            fileName = "mid_" + fileCounter + fileName; 

            fileCounter++;

            FileOutputStream outputStream = AppContext.activity.openFileOutput (fileName, Context.MODE_PRIVATE);

            // Points at the same path openFileOutput writes to under getFilesDir; it is used only
            // to request deletion on exit.
            File f= new File (AppContext.activity.getFilesDir() + "/" + fileName);
            
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream (outputStream);

            // The sniffed header bytes were taken from the stream, so they are written first to
            // keep the copy whole.
            bufferedOutputStream.write (head, 0, 4);

            byte[] byteBuffer = new byte[128];
            int dataRead= 0;
            
            // Copies in 128-byte chunks until read reports no more data.
            while ((dataRead = stream.read(byteBuffer)) > 0) 
            {
                   bufferedOutputStream.write (byteBuffer, 0, dataRead);
            }

            bufferedOutputStream.flush ();
                
            outputStream.flush ();
            outputStream.close ();

            MediaPlayer newPlayer = new MediaPlayer ();
            newPlayer.setOnCompletionListener (this);

            f.deleteOnExit ();

            // Kept so start can reset the MediaPlayer and set the same file as its data source
            // again after a failed prepare.
            tempFilePath = AppContext.activity.getFilesDir() + "/" + fileName;

            setFileDataSource (newPlayer, tempFilePath);

            return newPlayer;
        }
        catch (Exception e) 
        {
            Log.e ("MIDlet ", "MediaPlayer create stream");
            e.printStackTrace ();
        }

        return null;
    }

    /**
     * The MediaPlayer is given the file descriptor, and the stream is closed in finally; Android's
     * setDataSource(FileDescriptor) lets the caller close the descriptor once the call returns.
     */
    private static void setFileDataSource (MediaPlayer player, String path) throws IOException
    {
        FileInputStream inputStream = new FileInputStream (path);
        try
        {
            player.setDataSource (inputStream.getFD ());
        }
        finally
        {
            inputStream.close ();
        }
    }
    // Player interface
    Vector listeners = new Vector ();

    @Override
    public int getState()
    {
        return state;
    }

    @Override
    public void onCompletion (MediaPlayer player) 
    {
        for (int i = 0 ; i < listeners.size () ; i++)
        {
            PlayerListener listener = (PlayerListener)listeners.elementAt(i);

            listener.playerUpdate (this, "endOfMedia", null);
        }
    }

    @Override
    public PlayerSource getControl (String type)
    {
        // Ignores the requested type and builds a new VolumeControl bound to this player on every
        // call.
        return new VolumeControl (this);
    }

    @Override
    public void setVolume (int newVolume)
    { 
        volume = newVolume;

        if (mediaPlayer != null && mediaPlayer.isPlaying())
        {
            mediaPlayer.setVolume (newVolume, newVolume);
        }
    }

    @Override
    public void start()
    {
        if (mediaPlayer == null) return;

        if (!mediaPlayer.isPlaying())
        {
            // A fresh or stopped player must be prepared before it starts; a paused one resumes
            // directly.
            if (!paused)
            {
                try
                {
                    mediaPlayer.prepare ();
                    Thread.sleep (10);
                }
                catch (Exception e)
                {
                    Log.e("MIDlet", "Player start prepare "+state+ " , "+e.getMessage ());
                    
                    // reset returns the MediaPlayer to its idle state and clears its data source,
                    // which is why the file is set again before the second prepare.
                    try
                    {
                        Thread.sleep (20);
                        mediaPlayer.reset ();
                        Thread.sleep (20);
                        setFileDataSource (mediaPlayer, tempFilePath);
                        mediaPlayer.prepare ();
                    }
                    catch (Exception e2)
                    {
                        Log.e("MIDlet", "player start prepare 222 "+e2.getMessage ());
                    }
                }
            }

            try
            {
                mediaPlayer.setVolume (volume, volume);
                Thread.sleep (10);
                mediaPlayer.start ();
                // Reached only after start returns without an exception, so state 400 and
                // currentPlayer reflect a started player.
                PlayerRegistry.currentPlayer = this;
                state = 400;
                paused = false;

                Thread.sleep (10);
            }
            catch (Exception e)
            {
                Log.e("MIDlet", "Player start start" + e.getMessage ());
            }
        }
    }

    @Override
    public void setLooping (int looping)
    {
        if (mediaPlayer == null) return;

        // A negative count loops forever; zero or any positive value turns looping off.
        if (looping < 0)
        {
            mediaPlayer.setLooping (true);
        }
        else
        {
            mediaPlayer.setLooping(false);
        }
    }
  
    @Override
    public void pause()
    {
        try
        {
            if (mediaPlayer != null && mediaPlayer.isPlaying())
            {
                // Muting before pausing comes first; the stored volume is restored when start runs
                // again.
                paused = true;
                mediaPlayer.setVolume (0F, 0F);
                Thread.sleep (10);
                mediaPlayer.pause ();
            }
        }
        catch (Exception e)
        {
            Log.e("MIDlet ", "failed to pause " + e.getMessage () );
        }
    }
    
    @Override
    public void stop ()
    {
        try
        {
            // Only acts while playing, so stopping a paused player leaves its state unchanged.
            if (mediaPlayer != null && mediaPlayer.isPlaying())
            {
                mediaPlayer.stop ();
                state = 300;
            }
        }
        catch (Exception e)
        {
            Log.e("MIDlet", "Player stop "+e.getMessage ());
        }
    }
        
    @Override
    public void close()
    {
        // After release the state becomes 0, which VolumeControl checks before setting volume, and
        // unregistering keeps silenceAll from reaching this player.
        if (mediaPlayer != null)
            mediaPlayer.release ();

        state = 0;

        PlayerRegistry.unregister (this);
    }
    
    @Override
    public void deallocate()
    {
        // Changes only the state number; the MediaPlayer is left untouched.
        state = 300;
    }

    @Override
    public void realize()
    {
        state = 200;
    }

    @Override
    public void prefetch()
    {
    }

    @Override
    public int getStatus()
    {
        return state;
    }
}
