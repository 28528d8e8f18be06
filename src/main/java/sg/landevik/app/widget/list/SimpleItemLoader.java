package sg.landevik.app.widget.list;

import android.view.View;
import android.widget.Adapter;

/**
 * Loads the data of list rows for an ItemManager. Params identify a row's data; Result is the data.
 */
public abstract class SimpleItemLoader<Params, Result> {

    /**
     * UI thread: the cached data for the params, or null to load it with loadItem.
     */
    public abstract Result loadItemFromMemory(Params itemParams);

    /**
     * UI thread: the params of the row at the position.
     */
    public abstract Params getItemParams(Adapter adapter, int position);

    /**
     * Background thread: loads the data, or returns null.
     */
    public abstract Result loadItem(Params itemParams);

    /**
     * UI thread: binds the data to the row view.
     */
    public abstract void displayItem(View itemView, Result result, boolean fromMemory);
}
