/*
 * Loads the data for each list row without blocking scrolling. AsyncListView passes its adapter to
 * wrap, which returns a BaseAdapter that forwards every call and runs load after each getView.
 * load records the row's params for its view in mRequests and shows cached data at once.
 * Otherwise, loadItem runs on AsyncTask's thread pool and its result is posted to the main looper.
 * On the UI thread, mRequests is checked so that a recycled view only shows data for the row it
 * still holds.
 */
package sg.landevik.app.widget.list;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads the data of each row an AsyncListView shows through a SimpleItemLoader: from memory at
 * once, otherwise on a background thread, then displays it on the UI thread.
 */
public class ItemManager {

    /**
     * One loader serves all rows. Its wildcard types are bound to P and R inside load.
     */
    private final SimpleItemLoader<?, ?> mLoader;
    /**
     * Tied to the main looper, so displayItem for loaded data runs on the UI thread whatever
     * thread created the manager.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // The params each row view was last asked to show
    private final Map<View, Object> mRequests = new WeakHashMap<View, Object>();

    /**
     * Entries for row views that are garbage collected drop out of the weak map on their own. The
     * map is only touched from getView and from runnables on mHandler, all of which run on the UI
     * thread.
     */
    public ItemManager(SimpleItemLoader<?, ?> loader) {
        mLoader = loader;
    }

    /**
     * The adapter as the list sees it: the same rows, each loaded after getView.
     */
    ListAdapter wrap(final ListAdapter adapter) {
        return new BaseAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public Object getItem(int position) {
                return adapter.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return adapter.getItemId(position);
            }

            @Override
            public boolean hasStableIds() {
                return adapter.hasStableIds();
            }

            @Override
            public int getItemViewType(int position) {
                return adapter.getItemViewType(position);
            }

            @Override
            public int getViewTypeCount() {
                return adapter.getViewTypeCount();
            }

            @Override
            public boolean areAllItemsEnabled() {
                return adapter.areAllItemsEnabled();
            }

            @Override
            public boolean isEnabled(int position) {
                return adapter.isEnabled(position);
            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
                // Observers go to the inner adapter, so notifyDataSetChanged on it reaches the
                // list directly.
                adapter.registerDataSetObserver(observer);
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                adapter.unregisterDataSetObserver(observer);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = adapter.getView(position, convertView, parent);
                // Runs on every getView, including for recycled views, so the latest row's params
                // replace the older ones for that view.
                load(mLoader, view, adapter, position);
                return view;
            }
        };
    }

    private <P, R> void load(final SimpleItemLoader<P, R> loader, final View itemView, Adapter adapter, int position) {
        final P params = loader.getItemParams(adapter, position);
        // The params are recorded before the cache check, so a cache hit also overrides a pending
        // background load for this view.
        mRequests.put(itemView, params);
        R cached = loader.loadItemFromMemory(params);
        if (cached != null) {
            loader.displayItem(itemView, cached, true);
            return;
        }
        // Queued tasks are not cancelled, and each one runs to the end.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final R result = loader.loadItem(params);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A recycled row now showing other data drops the late result.
                        if (result != null && mRequests.get(itemView) == params) {
                            loader.displayItem(itemView, result, false);
                        }
                    }
                });
            }
        });
    }
}
