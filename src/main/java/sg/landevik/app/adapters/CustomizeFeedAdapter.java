/*
 * Backs a drag-to-reorder list of feed pages whose first two entries stay fixed in place. pages
 * holds the full list and filteredPages the list on screen; both refer to the same list object
 * until a text filter swaps in a matching subset. Only movable entries show a drag handle, and
 * only when no filter is active. Each accepted swap saves the order of entries from index 2 onward
 * through FesserCanvas.saveItems.
 */
package sg.landevik.app.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.nhaarman.listviewanimations.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sg.landevik.app.R;
import sg.landevik.core.Taggable;
import sg.landevik.core.member.FesserCanvas;

public class CustomizeFeedAdapter extends ArrayAdapter<Taggable> implements Filterable {

    private List<Taggable> filteredPages;
    private List<Taggable> pages;
    private final Context mContext;

    public CustomizeFeedAdapter(Context context, ArrayList<Taggable> objects) {
        this.mContext = context;
        pages = objects;
        filteredPages = objects;
    }

    /**
     * Detects filtering by size alone, so a filter that matches every page counts as not
     * filtering.
     */
    private boolean isFiltering() {
        return filteredPages.size() != pages.size();
    }

    @Override
    public int getCount() {
        return filteredPages.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from each item's hashCode, and hasStableIds depends on that value not changing.
        // The two fixed entries have none (-1), so a drag never switches a page with them.
        return position < 2 ? -1 : filteredPages.get(position).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_customize_feed_item, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.title = (TextView) convertView.findViewById(R.id.customizefeeditem_title);
        holder.dragger = convertView.findViewById(R.id.customizefeeditem_dragger);
        // Example: position 1 always hides the handle, and during a filter every row hides it, so
        // dragging is possible only on the full list.
        if (position >= 2 && !isFiltering()) {
            holder.title.setText(getItem(position).getTag());
            holder.dragger.setVisibility(View.VISIBLE);
        } else {
            holder.title.setText(getItem(position).getTag());
            holder.dragger.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public void swapItems(int positionOne, int positionTwo) {
        /**
         * Note: the first two feeds are fixed and never swapped.
         */
        if (positionOne > 1 && positionTwo > 1) {
            // Both positions must be above 1; a swap touching index 0 or 1 is ignored entirely.
            Collections.swap(filteredPages, positionOne, positionTwo);
            // Example: [A, B, C, D] with swap(2, 3) becomes [A, B, D, C] and saves [D, C].
            FesserCanvas.saveItems(filteredPages.subList(2, filteredPages.size()));
            notifyDataSetChanged();
        }
    }

    @Override
    @NonNull
    public Taggable getItem(int position) {
        return filteredPages.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // No match falls back to the whole list rather than an empty one, so typing text
                // that no tag contains shows every page.
                if (results.count == 0) {
                    filteredPages = pages;
                } else {
                    filteredPages = (List<Taggable>) results.values;
                }
                notifyDataSetChanged();

            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<Taggable> filteredArrayNames = new ArrayList<>();
                // Matching is a case-insensitive substring test on each tag, so "NE" matches
                // "News"; an empty constraint matches all pages.
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < pages.size(); i++) {
                    Taggable dataNames = pages.get(i);
                    if (dataNames.getTag().toLowerCase().contains(constraint.toString())) {
                        filteredArrayNames.add(dataNames);
                    }
                }
                results.count = filteredArrayNames.size();
                results.values = filteredArrayNames;
                return results;
            }
        };
    }

    /**
     * Points both lists at the new object, which also ends any active filter; the invalidate call
     * marks the old data as no longer valid before the change notification.
     */
    public void setItems(ArrayList<Taggable> feeds) {
        this.pages = feeds;
        this.filteredPages = feeds;
        notifyDataSetInvalidated();
        notifyDataSetChanged();
    }

    class ViewHolder {

        public TextView title;
        public View dragger;
    }

}
