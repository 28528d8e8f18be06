/*
 * Shows one kind of connection list, chosen by a Type, for a member, and opens the tapped entry in
 * the explorer canvas. newInstance sets the type and the session member's id and also saves the
 * type in the arguments, and onCreate restores them when the system recreates the fragment.
 * onCreate then calls fetch, which sends the request matching the type. The matching callback
 * builds a new ConnectionListAdapter from the response and sets it on the list, or shows an
 * empty-list message. The callbacks and onCreateView share mAdapter and mList, so a view made
 * later still shows what was loaded.
 */
package sg.landevik.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import sg.landevik.app.R;
import sg.landevik.app.fragments.canvas.content.ExplorerCanvasFragment;
import sg.landevik.core.Callback;
import sg.landevik.core.Core;
import sg.landevik.core.Taggable;
import sg.landevik.core.community.FesserCommunities;
import sg.landevik.core.member.Fesser;
import sg.landevik.core.member.FesserSession;
import sg.landevik.core.topic.Topic;

public class ConnectionsFragment extends BaseFragment {

    /**
     * Stays null until the first successful response, and each later response replaces it with a
     * new adapter.
     */
    private ConnectionListAdapter mAdapter;  // the list adapter performing mapping

    /**
     * Only the FOLLOWERS and FOLLOWING requests use this id; newInstance sets it to the session
     * member.
     */
    private int mFesserId;
    private Type mType;
    private ListView mList;

    public void setFesserId(int fesserID)
    {
        mFesserId = fesserID;
    }

    /**
     * Set only by newInstance, so it stays null when the system recreates the fragment.
     */
    private Context mContext;

    /**
     * The different types of relations
     */
    public enum Type {
        FOLLOWERS, FOLLOWING, MUTED, BLOCKED, COMMUNITIES, TOPICS
    }

    /**
     * Returns a new instance of the Relations Fragment
     *
     * @param type type of relations
     * @return the new relations fragment to be placed into a viewpager or shown
     */
    public static ConnectionsFragment newInstance(Context context, Type type) {
        ConnectionsFragment fragment = new ConnectionsFragment();
        fragment.mContext = context;
        fragment.setType(type);
        // Kept for a fragment that the system recreates
        Bundle args = new Bundle();
        args.putSerializable("type", type);
        fragment.setArguments(args);
        // Requires a current session; a caller may call setFesserId afterwards to list another
        // member, and onCreate keeps that id because mType is already set.
        fragment.setFesserId(FesserSession.current().fesser().getId());
        return fragment;
    }

    public void setType(Type type) {
        mType = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mType == null) {
            // Recreated by the system: the type comes back from the arguments, the id from the
            // session, as newInstance set them.
            setType((Type) getArguments().getSerializable("type"));
            setFesserId(FesserSession.current().fesser().getId());
        }
        // This runs before onCreateView; each callback checks getView, so a response that arrives
        // while there is no view builds no adapter.
        fetch();
    }

    private Callback<List<Fesser>> mCallback = new Callback<List<Fesser>>(mContext) {

        @Override
        public void success(List<Fesser> fessers, JSONObject response) {
            View view = getView();
            if (view != null) {
                // The response is copied into a new ArrayList<Object> and the adapter uses the
                // view's context, so each response replaces the whole list.
                mAdapter = new ConnectionListAdapter(view.getContext(), mType, new ArrayList<Object>(fessers));
                mList.setAdapter(mAdapter);
                // Example: zero fessers make the count 0, so the error container appears; BLOCKED
                // gets its own text, while FOLLOWERS, FOLLOWING and MUTED get the generic one.
                if (mAdapter.getCount() == 0) {
                    view.findViewById(R.id.error_container).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.error_message)).setText(mType == Type.BLOCKED ? "Coming soon!\nA list of people you hate will go here." : "Oops, there seem to be none.");
                }
            }
        }

        @Override
        public boolean showLoading() {
            return true;
        }

        // Built before newInstance sets mContext, so the screen is asked for when loading starts.
        @Override
        public Context loadingContext() {
            return getActivity();
        }
    };

    private Callback<FesserCommunities> mCommunityCallback = new Callback<FesserCommunities>(mContext) {
        @Override
        public void success(FesserCommunities data, JSONObject response) {
            View view = getView();
            if (view != null) {
                // Only the communities the member follows are listed.
                mAdapter = new ConnectionListAdapter(view.getContext(), mType, new ArrayList<Object>(data.getCommunitiesFollowed()));
                mList.setAdapter(mAdapter);
                if (mAdapter.getCount() == 0) {
                    view.findViewById(R.id.error_container).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.error_message)).setText("Oops, there seem to be none.");
                }
            }
        }

        @Override
        public boolean showLoading() {
            return true;
        }

        @Override
        public Context loadingContext() {
            return getActivity();
        }
    };

    private Callback<List<Topic>> mTopicCallback = new Callback<List<Topic>>(mContext) {
        @Override
        public void success(List<Topic> data, JSONObject response) {
            View view = getView();
            if (view != null) {
                mAdapter = new ConnectionListAdapter(view.getContext(), mType, new ArrayList<Object>(data));
                mList.setAdapter(mAdapter);
                if (mAdapter.getCount() == 0) {
                    view.findViewById(R.id.error_container).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.error_message)).setText("Oops, there seem to be none.");
                }
            }
        }

        @Override
        public boolean showLoading() {
            return true;
        }

        @Override
        public Context loadingContext() {
            return getActivity();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_relations, container, false);

        mList = (ListView) rootView.findViewById(R.id.list);
        // A view made again for this fragment shows what it has already loaded
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each entry is cast to Taggable, so every entry type handed to the adapter must
                // implement it or the cast throws.
                Object item = mAdapter.getItem(position);
                ExplorerCanvasFragment.getInstance().showPage((Taggable) item);
            }
        });
        return rootView;
    }

    private void fetch() {
        // mType is set by newInstance, or from the arguments when the system recreates the
        // fragment.
        switch (mType) {
            case FOLLOWERS:
                // FOLLOWERS and FOLLOWING send mFesserId; the BLOCKED, MUTED, COMMUNITIES and
                // TOPICS requests take no id.
                Core.getInstance().getFesserAPI().getUserFollowers(mFesserId, mCallback);
                break;

            case FOLLOWING:
                Core.getInstance().getFesserAPI().getUserFollowing(mFesserId, mCallback);
                break;

            case BLOCKED:
                Core.getInstance().getFesserAPI().getBlocked(mCallback);
                break;

            case MUTED:
                Core.getInstance().getFesserAPI().getMuted(mCallback);
                break;

            case COMMUNITIES:
                // Communities and topics each use their own callback, since the response types
                // differ from the fesser list.
                Core.getInstance().getCommunityAPI().getMyCommunities(mCommunityCallback);
                break;

            case TOPICS:
                Core.getInstance().getTopicAPI().getMyTopics(mTopicCallback);
                break;
        }
    }
}
