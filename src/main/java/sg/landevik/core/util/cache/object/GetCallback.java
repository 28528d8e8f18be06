/*
 * Receives either the retrieved entity or the exception from a failure.
 */
package sg.landevik.core.util.cache.object;

public interface GetCallback<T> {

    public void onSuccess(T entity);

    public void onFailure(Exception ex);

}
