/*
 * Shows one topic, community or fesser as a canvas page: a header card of counts and action
 * buttons above a post feed. A factory stores the item as JSON in the fragment arguments. onCreate
 * turns it back into content, derives the item type from its class, can fetch a fresh copy, and
 * starts the feed request. onCreateView inflates the card layout for that type and fills it unless
 * deferred; a deferred card is filled when the fetch succeeds. Paging, post composing and shoutout
 * edits from EventBus all branch on the same type, and onDetach cancels the pending feed request
 * and unregisters from the bus.
 */
package sg.landevik.app.fragments.canvas.content;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import sg.landevik.app.R;
import sg.landevik.app.activities.AuthenticateActivity;
import sg.landevik.app.activities.ConnectionsActivity;
import sg.landevik.app.activities.DisplayActivity;
import sg.landevik.app.activities.EditShoutoutActivity;
import sg.landevik.app.activities.MainActivity;
import sg.landevik.app.widget.button.LandevikButton;
import sg.landevik.app.widget.text.LandevikTextView;
import sg.landevik.core.Callback;
import sg.landevik.core.Core;
import sg.landevik.core.Taggable;
import sg.landevik.core.ToggleButtonCallback;
import sg.landevik.core.community.Community;
import sg.landevik.core.community.CommunityAPI;
import sg.landevik.core.member.Fesser;
import sg.landevik.core.member.FesserSession;
import sg.landevik.core.post.PostAPI;
import sg.landevik.core.post.PostStore;
import sg.landevik.core.topic.Topic;
import sg.landevik.core.topic.TopicAPI;
import sg.landevik.core.util.events.EditShoutoutEvent;
import sg.landevik.core.util.text.StringUtil;

/**
 * Canvas item class showing a topic, community or fesser card with its feed.
 */
public class CanvasItemFragment<T extends Taggable> extends CanvasBaseItemFragment
{
    /**
     * Argument keys for the JSON-serialized item. setArguments writes exactly one of them, chosen
     * by the item's runtime class, and onCreate checks them to pick the matching fromJson.
     */
    private static final String EXTRA_TOPIC = "extra_topic";
    private static final String EXTRA_COMMUNITY = "extra_community";
    private static final String EXTRA_FESSER = "extra_fesser";

    /**
     * Set by the factories when onCreate should fetch the item again from the server instead of
     * showing only the copy passed in.
     */
    private boolean mLoadItem;

    /**
     * When true, onCreateView inflates the card layout but leaves it unfilled, and the setup call
     * in the loadItem success callback fills it.
     */
    private boolean defer;
    
    /**
     * The item currently shown. It starts as the deserialized argument and is replaced by the
     * server copy once loadItem succeeds. Its runtime class must match the type set in onCreate,
     * because every switch casts it.
     */
    private Taggable content;

    /**
     * Stores the item as a JSON string under the key for its class, so the fragment can be rebuilt
     * from its arguments. An input of none of the three classes leaves the arguments untouched.
     */
    private void setArguments(Taggable input)
    {
        String key = null;

        if(input instanceof Topic) key = EXTRA_TOPIC;
        else if(input instanceof Community) key = EXTRA_COMMUNITY;
        else if(input instanceof Fesser) key = EXTRA_FESSER;

        if(key != null)
        {
            Bundle args = new Bundle();
            args.putString(key, gson.toJson(input));

            this.setArguments(args);
        }
    }

    /**
     * Shorthand for a topic shown as given, with no server fetch and the card filled right away.
     */
    public static CanvasItemFragment<Topic> newInstance(Topic input, ExplorerCanvasFragment canvas)
    {
        return newInstance(input, false, false, canvas);
    }

    /**
     * Builds a topic page. The "loading..." title stays until setupTopicCard replaces it with the
     * topic's tag. Both flags are written straight into fields rather than into the arguments
     * bundle.
     */
    public static CanvasItemFragment<Topic> newInstance(Topic input, boolean load, boolean defer,
            ExplorerCanvasFragment canvas)
    {
        CanvasItemFragment<Topic> item = new CanvasItemFragment<Topic>();
        item.setArguments(input);

        item.mLoadItem = load;
        item.defer = defer;

        item.setTitle("loading...");

        return item;
    }

    /**
     * Shorthand for a community shown as given, with no fetch and no deferral.
     */
    public static CanvasItemFragment<Community> newInstance(Community input,
            ExplorerCanvasFragment canvas)
    {
        return newInstance(input, false, false, canvas);
    }

    /**
     * Community counterpart of the topic factory: the community goes into the arguments under its
     * own key and the two flags go into fields.
     */
    public static CanvasItemFragment<Community> newInstance(Community input, boolean load,
            boolean defer, ExplorerCanvasFragment canvas)
    {
        CanvasItemFragment<Community> item = new CanvasItemFragment<Community>();
        item.setArguments(input);

        item.mLoadItem = load;
        item.defer = defer;

        item.setTitle("loading...");

        return item;
    }

    public static CanvasItemFragment<Fesser> newInstance(Fesser input, ExplorerCanvasFragment canvas)
    {
        return newInstance(input, false, false, canvas);
    }

    /**
     * Fesser counterpart of the topic factory; the placeholder title is replaced by the fesser's
     * tag in setupFesserCard.
     */
    public static CanvasItemFragment<Fesser> newInstance(Fesser input, boolean load, boolean defer,
            ExplorerCanvasFragment canvas)
    {
        CanvasItemFragment<Fesser> item = new CanvasItemFragment<Fesser>();
        item.setArguments(input);

        item.mLoadItem = load;
        item.defer = defer;

        item.setTitle("loading...");

        return item;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // greenrobot EventBus throws if a subscriber is registered twice, so the check keeps a
        // second registration of this instance from failing. Registration lets onEvent receive
        // shoutout edits.
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }

        // Exactly one key is present, since setArguments writes a single one, and its JSON is
        // turned back into the matching model class.
        if(getArguments().containsKey(EXTRA_FESSER))
        {
            content = Fesser.fromJson(getArguments().getString(EXTRA_FESSER));
        }
        else if(getArguments().containsKey(EXTRA_COMMUNITY))
        {
            content = Community.fromJson(getArguments().getString(EXTRA_COMMUNITY));
        }
        else if(getArguments().containsKey(EXTRA_TOPIC))
        {
            content = Topic.fromJson(getArguments().getString(EXTRA_TOPIC));
        }

        // The type name comes from the class name. A Community gives "COMMUNITY", which maps to
        // CanvasItemType.COMMUNITY. A class whose upper-cased simple name is not a constant, such
        // as a subclass, makes valueOf throw IllegalArgumentException.
        this.setType(CanvasItemType.valueOf(content.getClass().getSimpleName().toUpperCase()));

        // The canvas is told that a page item is loading before the request starts. setContent
        // tells it the item has loaded once the request succeeds.
        if(mLoadItem)
        {
            if(getCanvas() != null) getCanvas().onLoadPageItem(this);
            loadItem();
        }

        // The feed request starts from the passed-in item, alongside any item fetch. A community
        // without an id is skipped here and requested from loadItem's success instead.
        loadFeed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        
        // Each layout is added into mContentContainer from the base view. All later findViewById
        // calls search that container, so the setup methods need this step to have run first.
        switch(this.getType())
        {
        case COMMUNITY:
            inflater.inflate(R.layout.fragment_canvas_community_item, mContentContainer, true);
            if(!defer) setupCommunityCard();
            break;
        case TOPIC:
            inflater.inflate(R.layout.fragment_canvas_topic_item, mContentContainer, true);
            if(!defer) setupTopicCard();
            break;
        case FESSER:
            inflater.inflate(R.layout.fragment_canvas_fesser_item, mContentContainer, true);

            if(!defer) setupFesserCard();
            break;
        }
        
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Fetches the card item again, with the same canvas notification as onCreate. The feed is not
     * reloaded here.
     */
    @Override
    public void refresh()
    {
        if(getCanvas() != null) getCanvas().onLoadPageItem(this);

        loadItem();
    }

    /**
     * Requests a fresh copy of the item by whatever key it has, replaces content with it and fills
     * the card. On failure it shows the server message and finishes the host when it is a
     * DisplayActivity. Each request is kept in itemLoadingHandle.
     */
    private void loadItem()
    {
        switch(type)
        {
        case COMMUNITY:
            Community c = (Community) this.content;
            
            // A community with id 0 has only its nickname, so the nickname string is sent instead.
            // For example, id 0 with nickname "alpha" requests by "alpha", while id 42 requests by
            // the Integer 42. success checks this String/Integer choice again.
            Object id = c.getId() == 0 ? c.getNickname() : Integer.valueOf(c.getId()); 
            
            itemLoadingHandle = CommunityAPI.getInstance().getCommunity(id,
                    new Callback<Community>(getActivity()) {
                        @Override
                        public void success(Community data, JSONObject response)
                        {
                            // setContent reports the item as loaded to the canvas and then stores
                            // the server copy. The card setup that follows reads that new content.
                            setContent(data);
                            setupCommunityCard();
                            // Opened by nickname, the feed waited for the id, known now
                            if (id instanceof String) loadFeed();
                        }
                        
                        @Override
                        public void failure(String message)
                        {
                            // onFinish is called explicitly before the message and the finish. The
                            // override below only delegates to Callback.
                            onFinish();
                            // The fragment may already be detached when the answer arrives.
                            // getActivity is then null and no message is shown.
                            if (CanvasItemFragment.this.getActivity() != null)
                            {
                                Toast.makeText(Core.context, message, Toast.LENGTH_LONG).show();
                                if (CanvasItemFragment.this.getActivity() instanceof DisplayActivity) 
                                    CanvasItemFragment.this.getActivity().finish();
                            }
                        }
                        
                        @Override
                        public void onFinish()
                        {
                            super.onFinish();
                        }

						@Override
					    public boolean showLoading() {
					    	return true;
					    }


                        });
            break;
        case TOPIC:
        	// Topics are always fetched by name, even when an id is known.
        	itemLoadingHandle = TopicAPI.getInstance().getTopic(((Topic) this.content).getName(),
                    new Callback<Topic>(getActivity()) {
                        @Override
                        public void success(Topic data, JSONObject response)
                        {
                            setContent(data);
                            setupTopicCard();
                        }
                        
                        @Override
                        public void failure(String message)
                        {
                            onFinish();
                            if (CanvasItemFragment.this.getActivity() != null)
                            {
                                Toast.makeText(CanvasItemFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
                                if (CanvasItemFragment.this.getActivity() instanceof DisplayActivity) 
                                    CanvasItemFragment.this.getActivity().finish();
                            }
                        }
                        @Override
                        public void onFinish()
                        {
                            super.onFinish();
                        }
                        
						@Override
					    public boolean showLoading() {
					    	return true;
					    }
					    
					    
                        });
            break;
        case FESSER:
            Fesser u = (Fesser) this.content;
            
            // Same fallback as for communities: id 0 means only the pseudonym is known, so the
            // pseudonym is sent as the key.
            Object userId = u.getId() == 0 ? u.getPseudonym() : Integer.valueOf(u.getId());
            
            itemLoadingHandle = Core.getInstance().getFesserAPI().getUser(userId, new Callback<Fesser>(getActivity()) {
               @Override
                public void success(Fesser data, JSONObject response)
                {
                    setContent(data);
                    setupFesserCard();
                }

               @Override
               public void failure(String message)
               {
                   onFinish();
                   if (CanvasItemFragment.this.getActivity() != null)
                   {
                       Toast.makeText(CanvasItemFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
                       if (CanvasItemFragment.this.getActivity() instanceof DisplayActivity) 
                           CanvasItemFragment.this.getActivity().finish();
                   }
               }
                
                @Override
                public void onFinish()
                {
                    super.onFinish();
                }

				@Override
			    public boolean showLoading() {
			    	return true;
			    }
                
            });
            break;
        default:
            break;
        }
    }

    /**
     * Requests the first page of the item's timeline. Every branch passes feedLoadingCallback and
     * stores the request in feedLoadingHandle so onDetach can cancel it; a later call replaces the
     * stored handle.
     */
    private void loadFeed()
    {
        switch(this.type)
        {
        case COMMUNITY:
            // Communities are always requested by numeric id, with no nickname fallback. One
            // opened by nickname has no id yet: its feed is asked for once it has loaded.
            if (((Community) this.content).getId() == 0) break;
            feedLoadingHandle =
                    PostAPI.getInstance().getCommunityTimeline(((Community) this.content).getId(),
                            feedLoadingCallback);

            break;
        case TOPIC:
            // A topic without an id is requested by its name instead.
            Topic t = (Topic) this.content;
            feedLoadingHandle =
                    PostAPI.getInstance().getTopicTimeline(
                            t.getId() == null ? t.getName() : t.getId(), feedLoadingCallback);

            break;
        case FESSER:
            // A fesser with id 0 is requested by pseudonym. Otherwise the numeric id is sent as a
            // string, so 17 becomes "17".
            Fesser f = (Fesser) this.content;
            feedLoadingHandle =
                    PostAPI.getInstance().getUserTimeline(
                            f.getId() == 0 ? f.getPseudonym() : Integer.toString(f.getId()),
                            feedLoadingCallback);

            break;
        }
    }

    /**
     * Pages relative to postId. older is true for the page before that post and false for newer
     * posts. The flag also picks the callback, so the two kinds of result are handled separately.
     * The id-or-name fallbacks are the same as in loadFeed.
     */
    private void loadFeedMore(String postId, boolean older)
    {
        switch(this.type)
        {
        case COMMUNITY:
            feedLoadingHandle =
                    PostAPI.getInstance().getCommunityTimelineMore(
                            ((Community) this.content).getId(), postId, older,
                            older ? feedLoadMoreCallback : feedLoadNewCallback);

            break;
        case TOPIC:
            Topic t = (Topic) this.content;
            feedLoadingHandle =
                    PostAPI.getInstance().getTopicTimelineMore(
                            t.getId() == null ? t.getName() : t.getId(), postId, older,
                            older ? feedLoadMoreCallback : feedLoadNewCallback);

            break;
        case FESSER:
            Fesser f = (Fesser) this.content;
            feedLoadingHandle =
                    PostAPI.getInstance().getUserTimelineMore(
                            f.getId() == 0 ? f.getPseudonym() : Integer.toString(f.getId()),
                            postId, older, older ? feedLoadMoreCallback : feedLoadNewCallback);

            break;
        }
    }

    public Taggable getContent()
    {
        return this.content;
    }
    
    /**
     * getCanvas must be non-null here. The canvas is notified before the new content is stored.
     */
    public void setContent(Taggable content){
    	getCanvas().onPageItemLoaded(this);
        this.content = content;
    }

    /**
     * A community or topic page posts to its own item, while a fesser page opens a plain new post
     * through the canvas.
     */
    @Override
    public void composePost()
    {
        switch(this.getType())
        {
        case COMMUNITY:
            getCanvas().postToCommunity((Community) content);
            break;
        case TOPIC:
            getCanvas().postToTopic((Topic) content);
            break;
        case FESSER:
            getCanvas().createPost();
            break;
        }
    }

    /**
     * Colors only the first occurrence of span. For example, description "Cats" and region "SG"
     * give "Cats\nin SG"; the statement "\nin SG" is found at index 4 and colored from 4 to 10. If
     * the description already contains the same text earlier, that earlier copy is colored. The
     * string is changed in place and returned.
     */
    private SpannableString highlightText(SpannableString spannableString, String span, int color)
    {
        int start = spannableString.toString().indexOf(span);
        
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge of the span outside
        // the color.
        spannableString.setSpan(new ForegroundColorSpan(color), start, start + span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        return spannableString;
    }
    
    /**
     * Fills the community card from content: title, description with region, counts, and the
     * follow, authenticate and post buttons. It runs from onCreateView, or from the fetch callback
     * when the card was deferred or the item reloaded.
     */
    private void setupCommunityCard()
    {
        final Community community = (Community) this.content;

		if (community.isAuthenticated()) {
			setTitleColor(R.color.turquoise);
		}

		setTitle(community.getTag(), true);
		// Each card setup sets the title and then asks the canvas to refresh it, which replaces
		// the "loading..." title set by the factories.
		getCanvas().refreshTitle();

		final LandevikTextView descriptionTv = (LandevikTextView) mContentContainer
				.findViewById(R.id.feed_card_community_description);
		final LandevikTextView authenticatedCountTv = (LandevikTextView) mContentContainer
				.findViewById(R.id.feed_card_community_authenticated_count_tv);
		final LandevikTextView fessRankTv = (LandevikTextView) mContentContainer
				.findViewById(R.id.feed_card_community_fessrank_tv);
		final LandevikTextView pinCountTv = (LandevikTextView) mContentContainer
				.findViewById(R.id.feed_card_community_pins_count_tv);

		final LandevikButton followBtn = (LandevikButton) mContentContainer
				.findViewById(R.id.feed_card_community_follow_btn);
		final LandevikButton authenticateBtn = (LandevikButton) mContentContainer
				.findViewById(R.id.feed_card_community_authenticate_btn);
		final LandevikButton postBtn = (LandevikButton) mContentContainer
				.findViewById(R.id.feed_card_community_post_btn);

        // A region adds a second line such as "\nin SG". Without a region, only the description is
        // shown.
        String visibilityStatement = community.getRegion() != null ? "\nin " + community.getRegion() : "";
		SpannableString spannableString = new SpannableString(community.getDescription() + visibilityStatement);

		// region should be highlighted on this point onwards...
		int regionColor = Core.context.getResources().getColor(R.color.turquoise);

		spannableString = highlightText(spannableString, visibilityStatement, regionColor);
		descriptionTv.setText(spannableString);

		authenticatedCountTv.setText(StringUtil.coolFormat(community.getTotalModerators(), 0));
		fessRankTv.setText(StringUtil.coolFormat(community.getFessScore(), 0));
		pinCountTv.setText(StringUtil.coolFormat(community.getTotalFollowers(), 0));

		if (community.isFollowed()) {
			followBtn.setText(R.string.unfollow);
		} else
			followBtn.setText(R.string.follow);

		// The button label holds the follow state: a label of "unfollow" means the community is
		// followed. Local state and the explorer page list change at once, before the server
		// answers. ToggleButtonCallback receives the button and both labels, the new label first.
		followBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (followBtn.getText().toString().equals(Core.context.getResources().getString(R.string.unfollow)))
				{
					community.setFollowed(false);

					// Unfollowing removes the community's page from the static explorer page list;
					// following adds it.
					ExplorerCanvasFragment.removePage(getContent());

					CommunityAPI.getInstance().unfollow(community.getId(), new ToggleButtonCallback(followBtn, Core.context.getResources().getString(R.string.follow),
									Core.context.getResources().getString(R.string.unfollow), new ToggleButtonCallback.BasicOnFinishCallback() {

										@Override
										public void onSuccess() {

										}
									}));
				} else
				{
					community.setFollowed(true);

					ExplorerCanvasFragment.addPage(getContent());

					CommunityAPI.getInstance().follow(community.getId(), new ToggleButtonCallback(followBtn, Core.context.getResources().getString(R.string.unfollow),
									Core.context.getResources().getString(R.string.follow), new ToggleButtonCallback.BasicOnFinishCallback() {

										@Override
										public void onSuccess() {

										}
									}));
				}
			}
		});

        // This listener opens authentication and passes the community as JSON under
        // "target_community". For an already authenticated community it is replaced below, because
        // a view keeps only its last click listener.
        authenticateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getActivity(), AuthenticateActivity.class).putExtra("target_community",
                        toJson(community)));
            }
        });
        
        if (community.isAuthenticated()) {
            authenticateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                	Toast.makeText(getActivity(), "You are already authenticated.", Toast.LENGTH_LONG).show();
                }
            });
        }
        
        // A community with no domains offers no authentication, so the button is hidden.
        if (community.getDomains().size() == 0) {
        	authenticateBtn.setVisibility(View.GONE);
        }
        
        postBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	getCanvas().postToCommunity(community);


            }
        });
    }

    /**
     * Fills the topic card with counts and the pin button. Pinning works like community following,
     * and its failure handlers undo the change to the explorer page list.
     */
    private void setupTopicCard()
    {
        final Topic topic = (Topic) this.content;

        setTitle(topic.getTag(), true);
        getCanvas().refreshTitle();

		LandevikTextView pins = (LandevikTextView) mContentContainer.findViewById(R.id.feed_card_topic_pins);
		pins.setText(StringUtil.coolFormat(topic.getPins(), 0));

		LandevikTextView fessRank = (LandevikTextView) mContentContainer.findViewById(R.id.feed_card_topic_fess_rank);
		fessRank.setText(StringUtil.coolFormat(topic.getFessScore(), 0));

		LandevikTextView truths = (LandevikTextView) mContentContainer.findViewById(R.id.feed_card_topic_truths);
		truths.setText(StringUtil.coolFormat(topic.getTruths(), 0));

		LandevikTextView falses = (LandevikTextView) mContentContainer.findViewById(R.id.feed_card_topic_falses);
		falses.setText((StringUtil.coolFormat(topic.getFalses(), 0)));

		LandevikTextView refesses = (LandevikTextView) mContentContainer.findViewById(R.id.feed_card_topic_refesses);
		refesses.setText((StringUtil.coolFormat(topic.getRefesses(), 0)));

		final LandevikButton pinBtn = (LandevikButton) mContentContainer.findViewById(R.id.feed_card_topic_pin_btn);
		// The topic counts as pinned if its own flag says so or if the session user's topic list
		// contains it, which relies on Topic equality. Otherwise the button keeps the label from
		// the layout.
		if (topic.isPinned() || FesserSession.current().fesser().getTopics().contains(topic)) {
			pinBtn.setText(R.string.unpin);
		}
        pinBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Pin state is read from the button label. After the base onFailure runs, a failed
                // unpin adds the page back and a failed pin removes it again.
                if(pinBtn.getText().toString().equals(Core.context.getResources().getString(R.string.unpin)))
                {
                    topic.setPinned(false);

                    ExplorerCanvasFragment.removePage(getContent());

                    TopicAPI.getInstance().unpinTopic(
                            topic.getId(),
                            new ToggleButtonCallback(pinBtn, Core.context.getResources().getString(R.string.pin), Core.context.getResources()
                                    .getString(R.string.unpin), new ToggleButtonCallback.BasicOnFinishCallback()
                            {
                                @Override
                                public void onSuccess()
                                {

                                }

                                @Override
                                public void onFailure(String message)
                                {
                                    super.onFailure(message);
                                    ExplorerCanvasFragment.addPage(getContent());
                                }
                            }));
                }
                else
                {
                    topic.setPinned(true);

                    ExplorerCanvasFragment.addPage(getContent());

                    TopicAPI.getInstance().pinTopic(topic.getId(), new ToggleButtonCallback(pinBtn, Core.context.getResources().getString(R.string.unpin), Core.context.getResources()
                            .getString(R.string.pin), new ToggleButtonCallback.BasicOnFinishCallback()
                    {
                        @Override
                        public void onSuccess()
                        {
                            
                        }

                        @Override
                        public void onFailure(String message)
                        {
                            super.onFailure(message);
                            ExplorerCanvasFragment.removePage(getContent());
                        }
                    }));
                }

            }
        });
    }

    /**
     * Fills the profile card. The session user's own profile gets the shoutout editor, connections
     * and fredits; any other profile gets follow, mute, message and block actions.
     */
    private void setupFesserCard()
    {
        final Fesser fesser = (Fesser) this.content;

        setTitle(fesser.getTag(), true);
        getCanvas().refreshTitle();
        
        // A deactivated or banned account still gets its card filled, along with a toast naming
        // the status. No toast appears if the fragment is detached.
        if(getActivity() != null)
        {
            if (fesser.getStatus() == Fesser.AccountStatus.DEACTIVATED || fesser.getStatus() == Fesser.AccountStatus.BANNED)
            {
                Toast.makeText(getActivity(), "Account " + fesser.getStatus(), Toast.LENGTH_LONG).show();
            }
        }

        final LandevikButton btnConnections = (LandevikButton) mContentContainer.findViewById(R.id.btn_profile_connections);
        final LandevikButton btnFollow = (LandevikButton) mContentContainer.findViewById(R.id.btn_profile_follow);
        final LandevikButton btnMute = (LandevikButton) mContentContainer.findViewById(R.id.btn_profile_mute);
        final LandevikButton btnMessage = (LandevikButton) mContentContainer.findViewById(R.id.btn_profile_message);
        final LandevikButton btnEditShoutout = (LandevikButton) mContentContainer.findViewById(R.id.btn_profile_edit_shoutout);

        // The own profile is detected by comparing ids with the session fesser.
        boolean isLoggedInUser = FesserSession.current().fesser().getId() == fesser.getId();

        // For shoutout
        LandevikTextView fesserShoutout = (LandevikTextView) mContentContainer.findViewById(R.id.profile_fesser_shoutout);
		fesserShoutout.setText(fesser.getShoutout() != null && !fesser.getShoutout().isEmpty() ? fesser.getShoutout() : "No shoutout.");

        LandevikTextView fesserFollowers = (LandevikTextView) mContentContainer.findViewById(R.id.profile_followers);
        // The counts arrive as strings and go through Integer.parseInt, which throws
        // NumberFormatException for null or non-numeric values.
        fesserFollowers.setText(StringUtil.coolFormat(Integer.parseInt(fesser.getFollowersCount()), 0));
        
        LandevikTextView fesserFollowing = (LandevikTextView) mContentContainer.findViewById(R.id.profile_following);
        fesserFollowing.setText(StringUtil.coolFormat(Integer.parseInt(fesser.getFolloweesCount()), 0));

        LandevikTextView fesserTruths = (LandevikTextView) mContentContainer.findViewById(R.id.profile_truths);        
        fesserTruths.setText(StringUtil.coolFormat(Integer.parseInt(fesser.getPostsTruthCount()), 0));

        LandevikTextView fesserFalses = (LandevikTextView) mContentContainer.findViewById(R.id.profile_false);
        fesserFalses.setText(StringUtil.coolFormat(Integer.parseInt(fesser.getPostsFalseCount()), 0));
        
        LandevikTextView fesserRefesses= (LandevikTextView) mContentContainer.findViewById(R.id.profile_refesses);
        fesserRefesses.setText(StringUtil.coolFormat(Integer.parseInt(fesser.getPostsRefessesCount()), 0));
		
        // Each branch sets the visibility of both the others-only and the own-only views, so a
        // card filled again after a reload matches the current profile.
        if(isLoggedInUser)
        {
            mContentContainer.findViewById(R.id.layout_profile_others).setVisibility(View.GONE);
            mContentContainer.findViewById(R.id.fredits).setVisibility(View.VISIBLE);
            
            btnEditShoutout.setVisibility(View.VISIBLE);
            btnConnections.setVisibility(View.VISIBLE);

            // When an EditShoutoutEvent arrives, onEvent updates the shoutout text on this card.
            btnEditShoutout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startActivity(new Intent(MainActivity.getInstance(), EditShoutoutActivity.class));
                }
            });

            LandevikTextView fesserFredits = (LandevikTextView) mContentContainer.findViewById(R.id.profile_fredits);
            fesserFredits.setText(StringUtil.coolFormat(fesser.getFredits(), 0));
        }
        else
        {
            btnEditShoutout.setVisibility(View.GONE);
            btnConnections.setVisibility(View.GONE);
            mContentContainer.findViewById(R.id.fredits).setVisibility(View.GONE);
            
            mContentContainer.findViewById(R.id.layout_profile_others).setVisibility(View.VISIBLE);

            if (fesser.isFollowed())
                btnFollow.setText(Core.context.getResources().getString(R.string.unfollow));
            else
                btnFollow.setText(Core.context.getResources().getString(R.string.follow));

            if (fesser.isMuted())
                btnMute.setText(Core.context.getResources().getString(R.string.unmute));
            else
                btnMute.setText(Core.context.getResources().getString(R.string.mute));
        }
        
        mContentContainer.findViewById(R.id.btn_profile_block).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // blocking is not available yet
                        Toast.makeText(v.getContext(), "Coming soon", Toast.LENGTH_LONG).show();
                    }
                });

        btnConnections.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The connections screen receives the fesser id under "FESSER_ID".
                startActivity(new Intent(MainActivity.getInstance(), ConnectionsActivity.class)
                        .putExtra("FESSER_ID", fesser.getId()));
            }
        });

        btnMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				Toast.makeText(getActivity().getBaseContext(), "Coming soon", Toast.LENGTH_LONG).show();
            }
        });

        btnMute.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Mute state is read from the button label. ToggleButtonCallback receives the
                // label for the new state first.
                if(btnMute.getText().toString().equals(Core.context.getResources().getString(R.string.mute)))
                {
                    Core.getInstance()
                    .getFesserAPI()
                    .muteUser(fesser.getId(), new ToggleButtonCallback(btnMute, 
                            Core.context.getResources().getString(R.string.unmute),
                            Core.context.getResources().getString(R.string.mute)));
                }
                else
                {
                    Core.getInstance()
                    .getFesserAPI()
                    .unmuteUser(fesser.getId(), new ToggleButtonCallback(btnMute, 
                            Core.context.getResources().getString(R.string.mute),
                            Core.context.getResources().getString(R.string.unmute)));
                }
            }

        });

        btnFollow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Following or unfollowing changes the session user's followings list and passes
                // the fesser to PostStore.updateAuthor before the request is sent, so local state
                // changes before the server answers.
                if (btnFollow.getText().toString().equals(Core.context.getResources().getString(R.string.unfollow)))
                {
                	FesserSession.current().fesser().getFollowings().remove(fesser);
                	PostStore.updateAuthor(fesser);
                    Core.getInstance().getFesserAPI().unfollowUser(
                            fesser.getId(),
                            new ToggleButtonCallback(btnFollow, 
                                    Core.context.getResources().getString(R.string.follow),
                                    Core.context.getResources().getString(R.string.unfollow)));
                }
                else
                {
                	FesserSession.current().fesser().getFollowings().add(fesser);
                	PostStore.updateAuthor(fesser);
                    Core.getInstance()
                    .getFesserAPI()
                    .followUser(fesser.getId(), new ToggleButtonCallback(btnFollow, 
                                    Core.context.getResources().getString(R.string.unfollow),
                                    Core.context.getResources().getString(R.string.follow)));
                }
            }
        });
    }
    
    /**
     * EventBus delivers EditShoutoutEvent here by the onEvent method name while the fragment is
     * registered, from onCreate to onDetach. Every item fragment gets the event, so the guard
     * below lets through only the own profile card. A null or empty shoutout shows the same
     * placeholder as setupFesserCard.
     */
    public void onEvent(EditShoutoutEvent evt)
    {
        // Only the session user's own profile card shows the shoutout.
        if (getType() != CanvasItemType.FESSER || ((Fesser) content).getId() != FesserSession.current().fesser().getId())
        {
            return;
        }
        LandevikTextView fesserShoutout = (LandevikTextView) mContentContainer.findViewById(R.id.profile_fesser_shoutout);
        
        fesserShoutout.setText(evt.shoutout != null && !evt.shoutout.isEmpty() ? evt.shoutout : "No shoutout.");
    }
    
    /**
     * Returns whether a request was made. A null lastPostId gives nothing to page from, so the
     * first page is loaded again. Newer posts are always requested. Older ones stop once a short
     * page has arrived: 80 posts allow another request, 57 do not. No request is made while
     * isDimissing is true.
     */
    @Override
    public boolean loadMore(String lastPostId, boolean older)
    {   
        // older posts are only requested while the feed holds a multiple of 40 posts
        if (lastPostId == null)
        {
           loadFeed();
        }
        else if ((!older || getFeedAdapter().getCount() % 40 == 0) && !isDimissing())
        {
           loadFeedMore(lastPostId, older);
        }
        else
        {
           // No request is sent, so the adapter is not left loading.
           return false;
        }

        return true;
    }   
    
    @Override
    public void onDetach()
    {
        // Only the feed request is cancelled here. cancel(true) runs in an AsyncTask, on a
        // background thread rather than the main thread.
        if(feedLoadingHandle != null)
        {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params)
                {
                   return feedLoadingHandle.cancel(true);
                }
            }.execute();
        }
        // Unregistering stops onEvent delivery to the detached fragment. It pairs with the guarded
        // register in onCreate.
        EventBus.getDefault().unregister(this);
        
        super.onDetach();
    }
}
