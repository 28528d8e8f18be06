package sg.landevik.app.adapters.trending;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sg.landevik.app.R;

/**
 * Pager adapter that shows each list item as a card title. With infinite loop on, the pages repeat
 * the list end to end.
 */
public class TrendingAdapter extends RecyclingPagerAdapter {
    private Context context;
    private List<Object> titles;
    private int size;
    private boolean isInfiniteLoop;
    private int type;

    public TrendingAdapter(Context context, ArrayList<Object> titles, int type){
        this.context = context;
        this.titles = titles;
        // The size is captured once here and used for the modulo in getPosition. Later changes to
        // the list's length do not change that mapping. Built from an empty list, it never loops.
        this.size = titles.size();
        this.type = type;
        isInfiniteLoop = false;
    }

    @Override
    public int getCount() {
        // Infinite loop
        return isInfiniteLoop && size > 0 ? Integer.MAX_VALUE : titles.size();
    }

    /**
     * get really position
     *
     * @param position
     *            the position in the ViewPager
     * @return the really position, which use for titles list
     */
    private int getPosition(int position) {
        // For example, with size 3, pager position 7 maps to list index 1.
        return isInfiniteLoop && size > 0 ? position % size : position;
    }

    @Override
    public View getView(int position, View view, ViewGroup container) {
        ViewHolder holder;
        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.layout_trending_item_card, null);
            holder.title = (TextView) view.findViewById(R.id.tv_trending_item_name);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        int finalPosition = getPosition(position);

        // Items must be Strings, or this cast throws.
        holder.title.setText((String)titles.get(finalPosition));

        // set post feed card
        if (type == 1) {
            holder.title.setBackgroundResource(R.drawable.card_button_grayish_green);
        } else if (type == 2) {

        } else if (type == 3) {

        }

        return view;
    }

    private static class ViewHolder {
        TextView title;
    }

    /**
     * @return the {@link #isInfiniteLoop}
     */
    public boolean isInfiniteLoop() {
        return isInfiniteLoop;
    }

    /**
     * @param isInfiniteLoop the isInfiniteLoop to set
     */
    public TrendingAdapter setInfiniteLoop(boolean isInfiniteLoop) {
        this.isInfiniteLoop = isInfiniteLoop;
        // Returns this so the setter can be chained after the constructor.
        return this;
    }
}
