/*
 * Shows a searchable list of communities loaded from CommunityAPI for a region, and each row can
 * be followed or unfollowed. onCreate wires the done button, a region button that opens a
 * CountryPicker with this activity as its listener, row clicks that open a page in
 * ExplorerCanvasFragment, and a search box that passes typed text to the adapter's filter; it then
 * starts the first load. Every load, whether from onCreate or from onSelectCountry, replaces the
 * list's adapter with a new CommunitiesAdapter. That adapter keeps the full list and a filtered
 * view of it, and getCount, getItem and getView all read the filtered view.
 */
package sg.landevik.app.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import sg.landevik.app.R;
import sg.landevik.app.fragments.canvas.content.ExplorerCanvasFragment;
import sg.landevik.app.widget.button.LandevikButton;
import sg.landevik.app.widget.country.CountryPicker;
import sg.landevik.app.widget.country.CountryPickerListener;
import sg.landevik.app.widget.list.AsyncListView;
import sg.landevik.core.Taggable;
import sg.landevik.core.ToggleButtonCallback;
import sg.landevik.core.community.Community;
import sg.landevik.core.community.CommunityAPI;

public class DirectoryActivity extends BaseActivity implements CountryPickerListener {
    private AsyncListView mList;
    /**
     * Holds the last picked country code and is compared in onSelectCountry; it starts as "all"
     * even though the first request passes null, so a pick whose code is "all" causes no reload.
     */
    private String region = "all";
    private Button regionBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directory);
        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        regionBtn = (Button) findViewById(R.id.btn_region);
        regionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CountryPicker picker = CountryPicker.newInstance("Select Region:");
                picker.setListener(DirectoryActivity.this);
                picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
            }
        });
        mList = (AsyncListView) findViewById(R.id.list);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // getItemAtPosition reads from the list's adapter, which for CommunitiesAdapter is
                // the filtered list on screen, so the position matches the visible row.
                ExplorerCanvasFragment.getInstance().showPage((Taggable) mList.getItemAtPosition(position));
            }
        });
        EditText edit_search = (EditText) findViewById(R.id.community_search);
        edit_search.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter is null until the first load succeeds, so text typed before then is
                // not applied to any list.
                if(mList.getAdapter() != null)
                    ((CommunitiesAdapter) mList.getAdapter()).getFilter().filter(s);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // The first load passes null instead of a region code.
        getCommunities(null);
    }

    /**
     * Requests the communities for the given region; on success it shows or hides the error
     * container by list size and installs a new adapter over the returned list. showLoading and
     * indicatorPosition are overrides of the Callback base class and return true and
     * Gravity.CENTER.
     */
    private void getCommunities(String region) {
        CommunityAPI.getInstance().getCommunities(region, new sg.landevik.core.Callback<List<Community>>(this, true) {

            @Override
            public void success(List<Community> communities, JSONObject response) {
                // The adapter is set even for an empty result, so an empty region also clears the
                // rows of the previous region.
                if(communities.size() == 0){
                    findViewById(R.id.error_container).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.error_message)).setText("No communities in selected region, yet.");
                } else findViewById(R.id.error_container).setVisibility(View.GONE);
                mList.setAdapter(new CommunitiesAdapter(DirectoryActivity.this, communities));
            }

            @Override
            public boolean showLoading() {
                return true;
            }

            @Override
            public int indicatorPosition() {
                return Gravity.CENTER;
            }
        });
    }

    /**
     * The same list goes to the ArrayAdapter superclass, but getCount and getItem are overridden
     * to read filteredCommunities, which starts as that same list object and is swapped only in
     * publishResults.
     */
    public class CommunitiesAdapter extends ArrayAdapter<Community> {
        class ViewHolder {
            public TextView name;
            public TextView fullname;
            public LandevikButton follow;
        }

        /**
         * Every filter pass searches this full list; filteredCommunities is either this same
         * reference or a new ArrayList built by performFiltering.
         */
        private final List<Community> allCommunities;
        private List<Community> filteredCommunities;
        private final Context mContext;

        public CommunitiesAdapter(Context context, List<Community> communities) {
            super(context, R.layout.layout_community_list_item, communities);
            this.allCommunities = communities;
            this.filteredCommunities = communities;
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return filteredCommunities.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // Rows are recycled: a new view is inflated only when convertView is null, and its
            // ViewHolder is kept in the view's tag for reuse.
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_community_list_item, viewGroup, false);

                // set up the ViewHolder and store it with this view
                holder = new ViewHolder();
                convertView.setTag(holder);

                holder.name = (TextView) convertView.findViewById(R.id.community_name);
                holder.fullname = (TextView) convertView.findViewById(R.id.community_full_name);
                holder.follow = (LandevikButton) convertView.findViewById(R.id.btn_follow);

            } else {
                // just use the holder
                holder = (ViewHolder) convertView.getTag();
            }
            // This is the overridden getItem, so position indexes the filtered list.
            final Community community = getItem(position);
            holder.name.setText(community.getTag());
            // A community with full name "Gamers Club" and region "SG" shows "Gamers Club (SG)";
            // with a null region only "Gamers Club" is shown.
            holder.fullname.setText(community.getFullName() + (community.getRegion() != null ? (" ("+community.getRegion()+")") : ""));

            // Text and background are set on every bind because a recycled row must not keep the
            // previous community's follow state.
            if(community.isFollowed()) {
                holder.follow.setText(R.string.unfollow);
                holder.follow.setBackgroundResource(R.drawable.card_button_turqoise_rounded);
            }
            else {
                holder.follow.setText(R.string.follow);
                holder.follow.setBackgroundResource(R.drawable.card_button_red_rounded);
            }
            // The listener is replaced on every bind so it acts on this row's community and
            // holder.
            holder.follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The branch is chosen from the button's current text compared with the
                    // unfollow string, not from community.isFollowed().
                    if(holder.follow.getText().toString().equals(getResources().getString(R.string.unfollow))){
                        // The local follow flag changes before the server answers, and back if
                        // the request fails.
                        community.setFollowed(false);
                        // Unfollow passes the follow and unfollow strings in that order with the
                        // red background; the follow branch passes them reversed with the
                        // turquoise one. The inner onFinish removes the community's page from the
                        // explorer canvas.
                        CommunityAPI.getInstance().unfollow(community.getId(), new ToggleButtonCallback(holder.follow,
                                getResources().getString(R.string.follow),
                                getResources().getString(R.string.unfollow),
                                R.drawable.card_button_red_rounded, new ToggleButtonCallback.BasicOnFinishCallback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onFinish() {
                                ExplorerCanvasFragment.removePage(community);
                            }

                            @Override
                            public void onFailure(String error) {
                                super.onFailure(error);
                                // After the base failure handling, the local flag goes back to
                                // followed.
                                community.setFollowed(true);
                            }
                        }));
                    }
                    else{
                        // Set before the request, as in the unfollow branch, and reset in
                        // onFailure.
                        community.setFollowed(true);
                        CommunityAPI.getInstance().follow(community.getId(), new ToggleButtonCallback(holder.follow,
                                        getResources().getString(R.string.unfollow),
                                        getResources().getString(R.string.follow),
                                        R.drawable.card_button_turqoise_rounded, new ToggleButtonCallback.BasicOnFinishCallback() {
                            @Override
                            public void onFinish() {
                                // Adds the community's page to the explorer canvas, mirroring
                                // removePage in the unfollow branch.
                                ExplorerCanvasFragment.addPage(community);
                            }

                            @Override
                            public void onFailure(String error) {
                                super.onFailure(error);
                                community.setFollowed(false);
                            }
                        }));
                    }
                }
            });
            return convertView;
        }

        @Override
        public Community getItem(int position) {
            return filteredCommunities.get(position);
        }

        @Override
        public Filter getFilter() {
            // A new Filter is built on each call, so each text change uses a fresh one. Android's
            // Filter runs performFiltering on a worker thread and publishResults on the UI thread.
            return new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // No matches restores the full list: typing "zzz" when nothing contains it
                    // shows every community, not an empty list.
                    if(results.count == 0)
                        filteredCommunities = allCommunities;
                    else {
                        filteredCommunities = (List<Community>)results.values;
                    }
                    notifyDataSetChanged();
                }
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // This local list shadows the field; the field changes only in publishResults.
                    ArrayList<Community> filteredCommunities = new ArrayList<>();
                    // Both sides are lowercased with Locale.ENGLISH for a case-insensitive
                    // substring match on nickname or full name: "GAM" becomes "gam" and matches
                    // "Gamers Club". The row shows getTag, but getTag is not searched.
                    String filterString = constraint.toString().toLowerCase(Locale.ENGLISH);
                    for (int i = 0; i < allCommunities.size(); i++) {
                        Community community = allCommunities.get(i);
                        if (community.getNickname().toLowerCase(Locale.ENGLISH).contains(filterString)
                                || community.getFullName().toLowerCase(Locale.ENGLISH).contains(filterString)) {
                            filteredCommunities.add(community);
                        }
                    }
                    results.count = filteredCommunities.size();
                    results.values = filteredCommunities;
                    return results;
                }
            };
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSelectCountry(String name, final String code) {
        if(!region.equals(code)) {
            region = code;
            regionBtn.setText("Region: " + name);
            getCommunities(code);
        }
    }
}
