/*
 * Thrown by RecordStore when reading or rewriting its header file fails.
 */
package app.store;

public class RecordStoreIOException extends RecordStoreException 
{
    public RecordStoreIOException()
    {
        super();
    }

    public RecordStoreIOException(String message)
    {
        super(message);
    }
}
