package sg.landevik.core.util.cache.object;

/**
 * Callback for storing object into memory
 *
 */
public interface PutCallback {

    /**
     * Called when the store completes; onFailure carries the cause instead.
     */
    public void onSuccess();

    public void onFailure(Exception ex);

}
