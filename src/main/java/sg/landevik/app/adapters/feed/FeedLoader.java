/*
 * Resolves feed rows to posts for a list item loader: the row's post key is the parameter, and
 * both the memory lookup and the regular load read PostStore by that key.
 */
package sg.landevik.app.adapters.feed;

import android.view.View;
import android.widget.Adapter;

import sg.landevik.app.widget.list.SimpleItemLoader;
import sg.landevik.core.post.Post;
import sg.landevik.core.post.PostStore;

public class FeedLoader extends SimpleItemLoader<String, Post> {

    @Override
    public Post loadItemFromMemory(String key) {
        return PostStore.get(key);
    }

    @Override
    public String getItemParams(Adapter adapter, int position) {
        return ((Post) adapter.getItem(position)).getKey();
    }

    @Override
    public Post loadItem(String id) {
        return PostStore.get(id);
    }

    @Override
    public void displayItem(View item, Post post, boolean fromMemory) {
        // Reads the ViewHolder that FeedListAdapter.generateView stored as the row's tag.
        FeedListAdapter.ViewHolder holder = (FeedListAdapter.ViewHolder) item.getTag();

    }


}
