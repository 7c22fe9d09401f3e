/*
 * Thrown when a store's header file is absent and opening was asked not to create it.
 */
package app.store;

public class RecordStoreNotFoundException extends RecordStoreException 
{
    public RecordStoreNotFoundException()
    {
        super();
    }

    public RecordStoreNotFoundException(String message)
    {
        super(message);
    }
}
