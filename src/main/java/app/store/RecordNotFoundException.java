/*
 * Signals that a requested record's file does not exist; readRecord throws it.
 */
package app.store;

public class RecordNotFoundException extends RecordStoreException 
{
    public RecordNotFoundException()
    {
        super();
    }

    public RecordNotFoundException(String message)
    {
        super(message);
    }
}
