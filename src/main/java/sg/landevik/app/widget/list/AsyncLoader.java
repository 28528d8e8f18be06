/*
 * Contract with a loading-state query and a boolean-returning request for older posts.
 */
package sg.landevik.app.widget.list;

public interface AsyncLoader {
	public boolean isLoading();
	public boolean fetchOlderPosts();
}
