/*
 * Stores records as plain files in the app's data directory. Store "name" has a header file
 * "pocket_name" holding two ints, the record count and the next record ID, and each record lives
 * in its own file "pocket_name_<id>". open builds an instance, creating the header with count 0
 * and next ID 1 when asked. addRecord reads both header values, writes the record file, then
 * rewrites the header. writeRecord and readRecord touch only record files. Every header read goes
 * to disk, so nothing is cached in memory. close drops the header file reference, so the instance
 * must not be used afterward.
 */
package app.store;

import app.context.AppContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class RecordStore
{
    public File file;

    /**
     * Any failure other than a missing store, including a failed package lookup, becomes a plain
     * RecordStoreException without its cause.
     */
    protected RecordStore (String name, boolean createIt) throws RecordStoreException
    {
        try
        {
            String dataDir = AppContext.packageManager.getApplicationInfo(AppContext.activity.getPackageName(), 0).dataDir;

            // Example: name "scores" gives "<dataDir>/pocket_scores".
            file = new File(dataDir+"/pocket_"+name);

            if (!file.exists ())
            {
                if (createIt)
                {
                    file.createNewFile ();

                    DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(file));
    
                    // Record Count , Next Record ID
                    dataOutputStream.writeInt (0);
                    // The next ID starts at 1, so the first added record goes to
                    // "pocket_scores_1".
                    dataOutputStream.writeInt (1);
                    dataOutputStream.close ();
                }
                else
                    throw new RecordStoreNotFoundException ();
            }
        }
        catch (RecordStoreNotFoundException rsnfe)
        {
            // Rethrown as is, so the generic catch below does not hide the not-found case from
            // callers.
            throw rsnfe;
        }
        catch (Exception e)
        {
            throw new RecordStoreException ();
        }
    }

    public static RecordStore open( String recordStoreName, boolean createIt) throws RecordStoreException
    {
        return new RecordStore (recordStoreName, createIt);
    }
    
    /**
     * Opens the file without append, so the header file always holds exactly these two ints.
     */
    private void writeHeader (int pRecordCount, int nNextRecordID) throws RecordStoreIOException
    {
        try
        {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            DataOutputStream dataOutputStream = new DataOutputStream(fileOutputStream);

            // Record Count , Next Record ID
 
            dataOutputStream.writeInt (pRecordCount);
            dataOutputStream.writeInt (nNextRecordID);

            dataOutputStream.close ();
            fileOutputStream.close ();
        }
        catch (Exception e)
        {
            throw new RecordStoreIOException ();
        }
    }

//record management
    public int readRecord(int recordId, byte[] buffer, int offset) throws RecordStoreException
    {
        // Example: ID 3 reads "pocket_scores_3".
        File recordFile = new File (file.getAbsolutePath () + "_" + recordId);
        if (recordFile.exists ())
        {
            try
            {
                FileInputStream fileInputStream = new FileInputStream (recordFile);

    	        // A single read fills at most the space after offset: a longer record is cut, an
    	        // empty file returns -1, and a read may return fewer bytes than the file holds.
    	        int nret = fileInputStream.read (buffer, offset, buffer.length - offset);
        	
        	    fileInputStream.close ();
        	
        	    return nret;
            }catch (Exception e)
            {
        	    throw new RecordStoreException ();
            }
        }
        else
        {
            throw new RecordNotFoundException ();
        }
    }









    /**
     * The header file is opened twice, once for the count and once for the next ID.
     */
    public int addRecord( byte[] data, int offset, int numBytes ) throws RecordStoreException
    {
        int nCurrentRecordCount = getRecordCount ();
        int nNextID = getNextRecordId ();

        try
        {
            FileOutputStream fileOutputStream = new FileOutputStream (file.getAbsolutePath () + "_" + nNextID);
            fileOutputStream.write (data, offset, numBytes);
            fileOutputStream.close ();
        }
        catch (Exception e)
        {
            throw new RecordStoreException ();
        }

        // The header is rewritten only after the record file was written, so a failed write leaves
        // it unchanged; for example count 2 and next ID 3 write "_3" and become 3 and 4.
        writeHeader (nCurrentRecordCount + 1, nNextID + 1);

        // Returns the ID just used: on a fresh store the record goes to file "_1" and 1 is
        // returned.
        return nNextID;
    }

    public void close() 
    {
        file = null;
    }
    
    /**
     * Creates or overwrites the file for any ID, even one addRecord never issued, and never
     * changes the count or next ID.
     */
    public void writeRecord(int recordId, byte data[], int offset, int numBytes) throws RecordStoreException
    {
        try
        {
            FileOutputStream fileOutputStream = new FileOutputStream (file.getAbsolutePath () + "_" + recordId);
            fileOutputStream.write (data, offset, numBytes);
            fileOutputStream.close ();
        }
        catch (Exception e)
        {
            throw new RecordStoreException ();
        }
    }

    /**
     * Both ints are read in order because the next ID is stored second, after the count.
     */
    public int getNextRecordId () throws RecordStoreIOException
    {
        try
        {
            FileInputStream fileInputStream = new FileInputStream (file);
            DataInputStream dataInputStream = new DataInputStream (fileInputStream);

            // skip the record count
            dataInputStream.readInt ();
         
            int nNextID = dataInputStream.readInt ();

            dataInputStream.close ();
            fileInputStream.close ();

            return nNextID;
        }
        catch (Exception e)
        {
            throw new RecordStoreIOException ();
        }

    }
    
    /**
     * Reads only the first int of the header; any failure, including a missing file, becomes
     * RecordStoreIOException.
     */
    public int getRecordCount () throws RecordStoreIOException
    {
        try
        {
            DataInputStream dataInputStream = new DataInputStream (new FileInputStream (file));
            int nCurrentRecordCount = dataInputStream.readInt ();
            dataInputStream.close ();
            return nCurrentRecordCount;
        }
        catch (Exception e)
        {
            throw new RecordStoreIOException ();
        }
    }
}
