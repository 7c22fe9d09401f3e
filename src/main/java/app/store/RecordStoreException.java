package app.store;

/**
 * Base of the store's exceptions; thrown as is for any failure that has no narrower type.
 */
public class RecordStoreException extends Exception 
{
    /**
     * Used when a failure has nothing more to say than its type.
     */
    public RecordStoreException()
    {
        super();
    }

    public RecordStoreException(String message)
    {
        super(message);
    }
}
