/*
 * Feeds search suggestions for community, topic and member tags by combining a local filter over
 * the current results with a remote search for each query. Android's Filter runs performFiltering
 * on a worker thread: it turns a leading '#' or '@' into a search type, filters resultList
 * locally, cancels any earlier request and sends a new one. That reply replaces resultList through
 * mHandler, while publishResults shows the local matches. After disableAuto, filter passes return
 * nothing and send no request unless started by search(), which sets the one-shot searching flag.
 */
package sg.landevik.app.adapters;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

import sg.landevik.app.R;
import sg.landevik.core.Callback;
import sg.landevik.core.Core;
import sg.landevik.core.Taggable;
import sg.landevik.core.community.Community;
import sg.landevik.core.member.Fesser;
import sg.landevik.core.member.FesserAPI;
import sg.landevik.core.topic.Topic;

public class SearchAdapter extends ArrayAdapter<Taggable> implements Filterable {

  public static class Holder {

    public TextView name, type;
  }

  private final LayoutInflater layoutInflater;
  private List<Taggable> resultList;
  /**
   * Created on the thread that constructs the adapter, so remote results posted through it are
   * applied there rather than on the filter's worker thread.
   */
  private final Handler mHandler = new Handler();
  private RequestHandle handle;
  private FesserAPI.SearchType mType;
  /**
   * Set by search() and cleared after one filtering pass, letting that pass run even when auto
   * search is disabled.
   */
  private boolean searching;
  private String searchString;
  private boolean disableAuto;

  public SearchAdapter(Context context, FesserAPI.SearchType type) {
    super(context, R.layout.layout_search_list_item);
    mType = type;
    resultList = new ArrayList<>();
    layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {
    return resultList.size();
  }

  @Override
  public Taggable getItem(int index) {
    return resultList.get(index);
  }

  public String getString(int index) {
    return getItem(index).getTag();
  }

  /**
   * The label comes from the item's runtime class; any other Taggable yields an empty string.
   */
  public String getType(int index) {
    Taggable tag = getItem(index);
    return tag instanceof Community ? "community" :
        tag instanceof Topic ? "topic" :
            tag instanceof Fesser ? "fesser" : "";
  }

  public void setSearchType(FesserAPI.SearchType type) {
    mType = type;
  }

  public FesserAPI.SearchType getSearchType() {
    return mType;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Holder holder;

    if (convertView == null) {
      convertView = layoutInflater.inflate(R.layout.layout_search_list_item, parent,
          false);
      holder = new Holder();
      holder.name = (TextView) convertView.findViewById(R.id.name);
      holder.type = (TextView) convertView.findViewById(R.id.type);

      convertView.setTag(holder);
    } else {
      holder = (Holder) convertView.getTag();
    }

    holder.name.setText(getString(position));
    holder.type.setText(getType(position));

    // The cast holds because the label is "community" only for Community items; both colours are
    // set on every call because recycled rows would otherwise keep the previous row's colours.
    if (holder.type.getText().equals("community") &&
        ((Community) getItem(position)).isAuthenticated()) {
      holder.name.setTextColor(layoutInflater.getContext().getResources().getColor(
          R.color.turquoise));
      holder.type.setTextColor(layoutInflater.getContext().getResources().getColor(
          R.color.turquoise));
    } else {
      holder.name.setTextColor(layoutInflater.getContext().getResources().getColor(
          R.color.black));
      holder.type.setTextColor(layoutInflater.getContext().getResources().getColor(
          R.color.silver));
    }

    return convertView;
  }

  @Override
  public Filter getFilter() {

    return new Filter() {

      @Override
      public CharSequence convertResultToString(Object resultValue) {
        return ((Taggable) resultValue).getTag();
      }

      @Override
      protected Filter.FilterResults performFiltering(CharSequence constraint) {

        final Filter.FilterResults filterResults = new Filter.FilterResults();
        System.out.println("search string is:" + constraint.toString());
        System.out.println("search string type:" + mType);
        searchString = constraint.toString();
        checkSearchString();
        // Skipped when auto search is disabled and the pass did not come from search(), which
        // leaves zero results.
        if (!disableAuto || searching) {
          final String q;
          if (searchString == null) {
            q = "";
          } else {
            q = searchString.toLowerCase();
          }

          // Local matches come from the previous query's results, so something can be shown before
          // the remote search replies.
          final ArrayList<Taggable> itemsFilter = filterResults(q);
          filterResults.values = itemsFilter;
          filterResults.count = itemsFilter.size();

          if (constraint != null) {

            // Cancels the previous request before a new one is sent, so a reply to an older query
            // is less likely to land after this one.
            if (handle != null) {
              handle.cancel(true);
            }

            handle = Core.getInstance().getFesserAPI().search(q, mType,
                new Callback<List<Taggable>>() {
                  @Override
                  public void success(final List<Taggable> found, JSONObject response) {
                    mHandler.post(new Runnable() {

                      @Override
                      public void run() {
                        // The reply replaces the whole list instead of merging into it.
                        resultList = found;
                        notifyDataSetChanged();
                      }
                    });

                    final ArrayList<Taggable> itemsFilter = filterResults(q);
                    filterResults.values = itemsFilter;
                    filterResults.count = itemsFilter.size();
                  }

                  @Override
                  public void failure(String error) {
                  }
                });
          }

          // Resets the one-shot flag set by search().
          searching = false;
        }
        return filterResults;
      }

      @SuppressWarnings("unchecked")
      @Override
      protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
        // A pass with no matches keeps the old resultList and only signals that the data is
        // invalid.
        if (results != null && results.count > 0) {
          resultList = (ArrayList<Taggable>) results.values;
          notifyDataSetChanged();
        } else {
          notifyDataSetInvalidated();
        }
      }
    };  //end of filter
  }

  /**
   * Returns an empty list for a blank query; otherwise keeps current results whose tag contains
   * the trimmed, already lowercased query, longest tag first. Example: query "ca" over "cat" and
   * "catalog" gives [catalog, cat], and tags of equal length keep their resultList order because
   * the sort is stable.
   */
  private ArrayList<Taggable> filterResults(String query) {

    final ArrayList<Taggable> itemsFilter = new ArrayList<>();
    if (!TextUtils.isEmpty(query.trim())) {
      query = query.trim();
      // we have a filter
      for (final Taggable item : resultList) {

        if (resultList.contains(item)) {

          if (item.getTag().toLowerCase().contains(query)) {
            itemsFilter.add(item);
          }
        }
      }
    }

    // longer tags first
    Comparator<Taggable> longerFirst = new Comparator<Taggable>() {

      @Override
      public int compare(Taggable o1, Taggable o2) {
        if (o1.getTag().length() > o2.getTag().length()) {
          return -1;
        } else if (o2.getTag().length() > o1.getTag().length()) {
          return 1;
        }
        return 0;
      }
    };

    Collections.sort(itemsFilter, longerFirst);
    return itemsFilter;
  }

  public void search(String sequence) {
    searching = true;
    getFilter().filter(sequence);
  }

  public void disableAuto() {
    this.disableAuto = true;
  }

  // A leading '#' searches topics, '@' communities (and fessers); anything else searches all.
  private void checkSearchString() {

    // Empty or null input leaves both the search type and the search string unchanged.
    if (searchString == null || searchString.isEmpty()) {
      return;
    }

    String operator = String.valueOf(searchString.charAt(0));
    int option = (operator).equals("#") ? 1 : (operator).equals("@") ? 0 : -1;

    switch (option) {
      case 0:
        // With '@', a search already limited to communities stays that way; any other current type
        // widens to COMMUNITY_AND_FESSER.
        if (mType == FesserAPI.SearchType.COMMUNITY) {
          mType = FesserAPI.SearchType.COMMUNITY;
        } else {
          mType = FesserAPI.SearchType.COMMUNITY_AND_FESSER;
        }
        // Strips the prefix, so "@club" searches for "club".
        searchString = searchString.substring(1, searchString.length());
        break;
      case 1:
        mType = FesserAPI.SearchType.TOPIC;
        // Example: "#food" searches topics for "food".
        searchString = searchString.substring(1, searchString.length());
        break;
      default:
        // Input without a prefix resets the type to ALL, replacing any type set earlier through
        // setSearchType.
        mType = FesserAPI.SearchType.ALL;
        break;
    }
  }
}
