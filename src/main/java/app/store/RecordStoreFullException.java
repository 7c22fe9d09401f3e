/*
 * RecordStoreException subtype for a full store, built with or without a message.
 */
package app.store;

public class RecordStoreFullException extends RecordStoreException 
{
    public RecordStoreFullException()
    {
        super();
    }

    public RecordStoreFullException(String message)
    {
        super(message);
    }
}
