package sg.landevik.app.widget.list;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows load their data through an ItemManager, if one is set. getAdapter returns
 * the adapter passed to setAdapter, or while that is null the list's own (its header rows).
 */
public class AsyncListView extends ListView implements AsyncAbsListView {

    private ItemManager mItemManager;
    private ListAdapter mAdapter;

    public AsyncListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setItemManager(ItemManager itemManager) {
        mItemManager = itemManager;
        setAdapter(mAdapter);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        super.setAdapter(adapter != null && mItemManager != null ? mItemManager.wrap(adapter) : adapter);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter != null ? mAdapter : super.getAdapter();
    }
}
