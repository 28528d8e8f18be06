/*
 * Shows one post full screen: an author header, community and topic tags, a relative timestamp
 * that updates live, a bottom bar of actions, and a comments screen that takes the place of the
 * post body. The post arrives as JSON in the fragment arguments and is parsed in onCreate.
 * onViewCreated keeps the root view, and init binds the widgets and listeners, so the methods that
 * use views assume init has already run. Three overlapping UI layers (the more-options list, the
 * comments screen, and the header with the bottom bar) are switched by clicks, scroll gestures and
 * back presses, with visibility checks deciding which layer to show or dismiss. A Timer drives the
 * timestamp refresh through a Handler, and new comments go through the core comment API and are
 * announced on the EventBus.
 */
package sg.landevik.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ShareEvent;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.nineoldandroids.animation.Animator;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import sg.landevik.app.R;
import sg.landevik.app.activities.PostActivity;
import sg.landevik.app.adapters.post.CommentListAdapter;
import sg.landevik.app.fragments.canvas.content.ExplorerCanvasFragment;
import sg.landevik.app.widget.layout.FlowLayout;
import sg.landevik.app.widget.swipeback.activity.SwipeBackActivity;
import sg.landevik.app.widget.text.LandevikTextView;
import sg.landevik.core.Callback;
import sg.landevik.core.Core;
import sg.landevik.core.comment.Comment;
import sg.landevik.core.community.Community;
import sg.landevik.core.member.FesserSession;
import sg.landevik.core.post.Post;
import sg.landevik.core.post.PostAPI;
import sg.landevik.core.topic.Topic;
import sg.landevik.core.util.events.PostEvent;
import sg.landevik.core.util.hardware.KeyboardUtil;
import sg.landevik.core.util.text.DateUtil;
import sg.landevik.core.util.text.TagsExtractor;

public class PostDisplayFragment extends BaseFragment implements ObservableScrollViewCallbacks{
    /**
     * Argument key for the post JSON. newInstance writes it and onCreate reads it back.
     */
    private static String EXTRA_POST = "post";
    /**
     * Refresh period for the timestamp, in milliseconds: 60000 is one minute.
     */
    private static int timerDelay = 60000;


    //Layout elements
    private LandevikTextView tvTitle;
    private LandevikTextView tvFeedSource;
    private LandevikTextView tvTimeStamp;
    private LandevikTextView tvSharedTarget;
    private LandevikTextView tvPostContent;
    private ImageButton addCommentBtn;
    private EditText addCommentET;

    private FrameLayout frameLayout;
    private ObservableScrollView mScroller;
    private LinearLayout llPostHeader;
    private View bottomBar;
    private View mCommentsView;
    private ListView mCommentListView;
    private View mMoreOptionsList;
    private View view;

    //Logic elements
    private Post mPost;
    /**
     * Static, so it is created once and shared by every instance. onActivityResult forwards
     * results to it so the share dialogs registered in sharePost receive their outcome.
     */
    private static CallbackManager fbCallbackManager = CallbackManager.Factory.create();
    /**
     * Non-null only while a refresh schedule exists. onPause cancels it and sets it back to null
     * so that onResume's null check can start a new one.
     */
    private Timer mTimer;
    private CommentListAdapter mCommentAdapter;
    /**
     * Id of a comment to open the comments screen at, with 0 meaning none. Only the two-argument
     * newInstance sets it, in a plain field rather than the arguments bundle. loadComments passes
     * it to the adapter and then resets it to 0.
     */
    private long loadComment;

    /**
     * The TimerTask runs on the Timer's own thread. This Handler is bound to the looper of the
     * thread that constructs the fragment, so setTimeStamp touches the TextView there. The message
     * content is ignored.
     */
    private Handler minuteHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            setTimeStamp();
            return true;
        }

    });

    /**
     * The post travels as JSON inside the arguments, which the framework keeps when it recreates
     * the fragment. onCreate parses it back.
     */
    public static PostDisplayFragment newInstance(Post post) {
        PostDisplayFragment frag = new PostDisplayFragment();

        Bundle args = new Bundle();
        args.putString(EXTRA_POST, post.toJson());

        frag.setArguments(args);
        System.out.println("In PostDisplayFragment new instance post");
        return frag;
    }

    /**
     * Builds the plain instance first and then adds the comment id. The id is kept only in the
     * loadComment field.
     */
    public static PostDisplayFragment newInstance(Post post, long commentId) {
        PostDisplayFragment frag = PostDisplayFragment.newInstance(post);
        frag.loadComment = commentId;
        System.out.println("In PostDisplayFragment new instance comment");
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("In PostDisplayFragment on Create");
        // mPost is always replaced here with the post parsed from the arguments, so a post given
        // earlier through setPost is overwritten when onCreate runs.
        mPost = Post.fromJson(getArguments().getString(EXTRA_POST));
    }

    /**
     * Reached only through minuteHandler, whose messages start in onResume. That comes after
     * onViewCreated has run init and bound tvTimeStamp.
     */
    private void setTimeStamp() {
        tvTimeStamp.setText(DateUtil.timeElapsed(mPost.getCreatedAt()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container. Finding widgets and wiring them happens
        // later in init, called from onViewCreated.
        return inflater.inflate(R.layout.fragment_post_display, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("In PostDisplayFragment onResume");
        // A non-zero loadComment means the fragment was opened for a specific comment.
        // toggleCommentsScreen calls loadComments, which resets the field to 0, so later resumes
        // do not open the comments again.
        if(loadComment != 0)
            toggleCommentsScreen();

        // The timestamp refreshes once a minute only while the post is under an hour old. The
        // initial delay of 0 updates it at once. The timer stops on pause, and a resume starts it
        // again.
        if(mTimer == null && DateUtil.minutesLapsed(mPost.getCreatedAt()) < 60) {
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread and only posts message 1, so the text update
                    // happens on the handler's thread. The initial delay of 0 refreshes the
                    // timestamp at once.
                    minuteHandler.obtainMessage(1).sendToTarget();
                }

            }, 0, timerDelay); // period in milliseconds
        } else if(DateUtil.minutesLapsed(mPost.getCreatedAt()) > 60  && mTimer !=null){
            mTimer.cancel();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Kept in a field because init and refreshActionView look up widgets from it later. Both
        // do nothing while it is null.
        this.view = view;
        init();
    }

    public void init() {
        System.out.println("In PostDisplayFragment init");
        if(view != null){
            //find views
            tvFeedSource = (LandevikTextView) view.findViewById(R.id.tv_feed_item_source);
            tvTitle = (LandevikTextView) view.findViewById(R.id.tv_feed_item_author);
            tvPostContent = (LandevikTextView) view.findViewById(R.id.post_title);
            tvTimeStamp = (LandevikTextView) view.findViewById(R.id.post_timestamp);
            tvSharedTarget = (LandevikTextView) view.findViewById(R.id.post_shared_target);
            llPostHeader = (LinearLayout) view.findViewById(R.id.post_header);
            bottomBar = view.findViewById(R.id.bottom_bar);
            mMoreOptionsList = view.findViewById(R.id.post_more_options_list);
            mScroller = (ObservableScrollView) view.findViewById(R.id.post_scrollview);
            mCommentsView = view.findViewById(R.id.comments_screen);
            mScroller.setScrollViewCallbacks(this);
            // Casts the host to SwipeBackActivity, so any other host activity throws
            // ClassCastException here. It gives the scroll view the swipe-back layout as the
            // parent view group that may intercept its touches.
            mScroller.setTouchInterceptionViewGroup(((SwipeBackActivity)getActivity()).getSwipeBackLayout());
            // The list, the input and the send button sit inside the comments screen, so they are
            // looked up under mCommentsView rather than the root.
            mCommentListView = (ListView) mCommentsView.findViewById(R.id.post_comments_listview);
            addCommentBtn = (ImageButton) mCommentsView.findViewById(R.id.new_comment_btn);
            addCommentET = (EditText) mCommentsView.findViewById(R.id.new_comment_et);

            // With ADJUST_RESIZE the window shrinks when the soft keyboard opens, which keeps the
            // comment input above it.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            addCommentBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addComment();

                }
            });

            addCommentET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    boolean handled = false;
                    // Only the Done action submits. Any other action returns false, leaving it to
                    // the editor's default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        hideKeyboard();
                        addComment();
                        handled = true;
                    }
                    return handled;
                }
            });

            // LinkMovementMethod is what makes the link spans added by PostUtil.addLinks respond
            // to taps.
            tvPostContent.setText(PostUtil.addLinks(mPost));
            tvPostContent.setMovementMethod(LinkMovementMethod.getInstance());

            tvPostContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isMoreOptionsListShown()){
                        hideMoreOptionsList(true);
                    }
                    // Because of short-circuiting, fullScroll runs only when the bars are hidden.
                    // It scrolls the body to the top, and the bars come back only if that call
                    // returns false.
                    if(!barsShown() && !mScroller.fullScroll(ScrollView.FOCUS_UP)) {
                        showBars();
                    }
                }
            });

            layoutTopicTags();
            layoutPostTargets();
            bottomBar.findViewById(R.id.post_tags).setVisibility(View.GONE);

            // Joins the community tags with commas. For example, with three communities A, B and
            // C, indexes 0 and 1 get ", " and index 2 (index+1 == count) gets none, giving "A, B,
            // C". Each pass replaces the click listener, so tapping the source opens only the last
            // community.
            int count = mPost.getTargets().getCommunities().size();
            int index = 0;
            // Cleared first because the loop appends to getText(). Without this, running init
            // again would repeat the tags.
            tvFeedSource.setText(null);
            for(final Community community : mPost.getTargets().getCommunities()){
                tvFeedSource.setText(tvFeedSource.getText() + community.getTag() +
                        ((count > 1 && (index +1) != count)? ", " : "")
                );
                tvFeedSource.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ExplorerCanvasFragment.showCommunity(community);
                    }
                });
                index++;
            }
            // Reset to transparent on every init. The turquoise background below replaces it only
            // for authenticated posts.
            llPostHeader.setBackgroundResource(android.R.color.transparent);
            // There are three header cases. A known author opens that profile. An anonymous post
            // of one's own is underlined and opens the user's own profile. Someone else's
            // anonymous post only shows a toast.
            if(mPost.getAuthor() != null) {
                tvTitle.setText(mPost.getAuthor().getPseudonym());
                llPostHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ExplorerCanvasFragment.showProfile(mPost.getAuthor());
                    }
                });
            } else {
                tvTitle.setText("Anonymous");
                if(mPost.isMine()){
                    // setPaintFlags replaces all paint flags with UNDERLINE_TEXT_FLAG alone
                    // instead of adding it to the flags already set.
                    tvTitle.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                    llPostHeader.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ExplorerCanvasFragment.showMyProfile();
                        }
                    });
                }
                else {
                    llPostHeader.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(v.getContext(), "Cannot view Anonymous profile.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

            if(mPost.isAuthenticated()){
                llPostHeader.setBackgroundResource(R.drawable.button_turquoise);
            }


            view.findViewById(R.id.btn_more_bottom_bar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the options list based on its current visibility, the same test that
                    // isMoreOptionsListShown uses.
                    if(mMoreOptionsList.getVisibility() == View.VISIBLE){
                        hideMoreOptionsList(true);

                    } else {
                        showMoreOptionsList();
                    }

                }
            });

            view.findViewById(R.id.btn_comment_bottom_bar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleCommentsScreen();
                }
            });

            view.findViewById(R.id.btn_sharefacebook_bottom_bar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sharePost(mPost);
                }
            });

            view.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shares only the post's share URL as plain text through the system chooser,
                    // separately from the Facebook path in sharePost.
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Landevik confession");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, mPost.getShareUrl());
                    startActivity(Intent.createChooser(sharingIntent, "Share via"));
                }
            });

            // refreshActionView repeats this call later so the action view can be rebuilt after
            // the post changes.
            PostUtil.prepareActionView(mPost, view, getActivity());

            // The Accept and Reject labels put the voting buttons in moderation mode (PostUtil).
            if(PostUtil.canModeratePost(mPost)) {
                view.setBackgroundColor(getResources().getColor(R.color.asphalt_blue));
                tvTitle.setTextColor(getResources().getColor(R.color.white));
                tvFeedSource.setTextColor(getResources().getColor(R.color.white));
                tvPostContent.setTextColor(getResources().getColor(R.color.white));
                ((TextView) view.findViewById(R.id.btn_true)).setText(R.string.Accept);
                ((TextView) view.findViewById(R.id.btn_false)).setText(R.string.Reject);
            }
        }
    }


    /**
     * Converts density-independent pixels to pixels using the screen's display metrics. For
     * example, 16dp at a density of 2.0 gives 32px.
     */
    public static float dpToPx(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook dialog's result never reaches the callback
        // registered in sharePost, and onSuccess would not log the share.
        fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void sharePost(final Post post){
        String title = "Fesser ";
        final String id = post.getId();
        if(post.getAuthor() == null) {
            title += "Anonymous";
        } else {
            title += post.getAuthor().getTag().substring(1,
                    post.getAuthor().getTag().length());
        }
        // The first community counts as the main one, so a post with no communities throws
        // IndexOutOfBoundsException here.
        Community mainCommunity = post.getTargets().getCommunities().get(0);
        title += " posted to " + mainCommunity.getFullName() + "...";
        String description = mainCommunity.getTag() + ": " + post.getContent();
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(title)
                .setContentDescription(description)
                .setContentUrl(Uri.parse(post.getShareUrl()))
                .build();
        ShareDialog dialog = new ShareDialog(this);
        // title is reassigned above, so it is copied into a final local that the anonymous
        // callback can capture.
        final String finalTitle = title;
        // Only a successful share is recorded, both through PostAPI and in Answers with the
        // current user's pseudonym. Cancel and error do nothing.
        dialog.registerCallback(fbCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                PostAPI.getInstance().logShare(id, PostAPI.PostShareNetwork.FACEBOOK);
                Answers.getInstance().logShare(new ShareEvent()
                        .putMethod("Facebook")
                        .putContentName(finalTitle)
                        .putContentType("Post")
                        .putContentId(id)
                        .putCustomAttribute("Pseudonym", FesserSession.current().fesser().getPseudonym()));
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {

            }
        });
        dialog.show(content);
    }

    /**
     * Builds a new adapter on every call, replacing the previous one, and hands it the pending
     * comment id. Resetting loadComment to 0 means later reloads, such as the one after posting a
     * comment, do not target that comment again.
     */
    public void loadComments(){
        mCommentAdapter = new CommentListAdapter(getActivity(), mPost, loadComment);
        mCommentListView.setAdapter(mCommentAdapter);
        loadComment = 0;
    }

    /**
     * Slides out whichever view fills the bottom area (the comments screen if it is visible,
     * otherwise the tags) and slides the options list in. The list becomes visible when its
     * animation starts, and the more button is marked selected when it ends. Focus and keyboard
     * are dropped because the comment input is being covered.
     */
    private void showMoreOptionsList() {
        if(isCommentsShown()) {
            YoYo.with(Techniques.SlideOutLeft).duration(300).playOn(mCommentsView);
            bottomBar.findViewById(R.id.btn_comment_bottom_bar).setSelected(false);
        } else {
            YoYo.with(Techniques.SlideOutLeft).duration(300).playOn(bottomBar.findViewById(R.id.post_tags));
        }

        YoYo.with(Techniques.SlideInRight).duration(300)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mMoreOptionsList.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        bottomBar.findViewById(R.id.btn_more_bottom_bar).setSelected(true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).playOn(mMoreOptionsList);
        addCommentET.clearFocus();
        hideKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops refresh messages while paused. Setting the field to null lets onResume's null
        // check create a fresh timer.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Slides the options list out and sets it GONE only when the animation ends. With animate
     * false the duration is 0. It then brings back what was underneath: the comments screen if it
     * is still visible, otherwise the tags. The null checks allow calls before init has bound the
     * views.
     */
    public void hideMoreOptionsList(boolean animate) {
        if(mMoreOptionsList != null) {
            YoYo.with(Techniques.SlideOutRight).duration(animate ? 300 : 0)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mMoreOptionsList.setVisibility(View.GONE);
                            bottomBar.findViewById(R.id.btn_more_bottom_bar).setSelected(false);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).playOn(mMoreOptionsList);
        }
        // showMoreOptionsList only animates the comments screen out and leaves its visibility as
        // VISIBLE. This check therefore still finds it shown and slides it back in.
        if(isCommentsShown()) {
            YoYo.with(Techniques.SlideInLeft).duration(animate ? 300 : 0).playOn(mCommentsView);
            bottomBar.findViewById(R.id.btn_comment_bottom_bar).setSelected(true);
        } else if (bottomBar != null){
            YoYo.with(Techniques.SlideInRight).duration(animate ? 300 : 0).playOn(bottomBar.findViewById(R.id.post_tags));
        }
    }

    private void layoutTopicTags(){

        // Explicit topics come first, then the topics found in the text. LinkedHashSet keeps that
        // order and drops duplicates as judged by Topic's equals and hashCode. An embedded topic
        // uses the entity value for both constructor arguments.
        if( mPost.getTargets().getTopics().size() > 0 ||
                mPost.getEmbeddedTopics().size() > 0){

            LinkedHashSet<Topic> topics = new LinkedHashSet<>(mPost.getTargets().getTopics());

            for(final TagsExtractor.Entity entity: mPost.getEmbeddedTopics()) {
                topics.add(new Topic(entity.getValue(), entity.getValue()));
            }
            FlowLayout tagsContainer = (FlowLayout) bottomBar.findViewById(R.id.topics_tags_container);
            for(final Topic topic : topics) {
                LandevikTextView tag = (LandevikTextView) LayoutInflater.from(tagsContainer.getContext()).inflate(R.layout.layout_topic_tag, null);
                tag.setText(topic.getTag() + " ");
                tag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ExplorerCanvasFragment.showTopic(topic);
                    }
                });
                tagsContainer.addView(tag);
            }

        } else {
            // With no topics of either kind, the tag container is hidden.
            bottomBar.findViewById(R.id.topics_tags_container).setVisibility(View.GONE);
        }
    }

    /**
     * Creates one tappable tag per community, with the same comma rule as the header text. Unlike
     * the header, each tag keeps its own listener, so each one opens its own community.
     */
    private void layoutPostTargets() {
        int count = mPost.getTargets().getCommunities().size();
        int index = 0;
        FlowLayout tagsContainer = (FlowLayout) bottomBar.findViewById(R.id.post_targets_container);
        for (final Community community : mPost.getTargets().getCommunities()) {
            LandevikTextView tag = (LandevikTextView) LayoutInflater.from(tagsContainer.getContext())
                    .inflate(R.layout.layout_topic_tag, null);
            tag.setText(community.getTag() +
                    ((count > 1) && (index + 1) != count ? ", " : "")
            );
            tag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExplorerCanvasFragment.showCommunity(community);
                }
            });
            tagsContainer.addView(tag);
            index++;
        }

    }

    /**
     * Switches between the post body and the comments screen. Visibility flips at once and the
     * slide animations play on top. Opening reloads the comments each time and moves the timestamp
     * and tags out. Closing reverses every animation.
     */
    private void toggleCommentsScreen() {
        hideKeyboard();
        if(isMoreOptionsListShown()) {
            hideMoreOptionsList(true);
        }
        if(!isCommentsShown()){
            loadComments();
            mScroller.setVisibility(View.GONE);
            mCommentsView.setVisibility(View.VISIBLE);
            bottomBar.findViewById(R.id.btn_comment_bottom_bar).setSelected(true);
            YoYo.with(Techniques.SlideOutLeft).duration(300).playOn(bottomBar.findViewById(R.id.post_timestamp));
            YoYo.with(Techniques.SlideOutRight).duration(300).playOn(bottomBar.findViewById(R.id.post_tags));
            YoYo.with(Techniques.SlideInRight).duration(300).playOn(mCommentsView.findViewById(R.id.post_comments_listview));
            YoYo.with(Techniques.SlideOutRight).duration(300).playOn(mScroller);
            YoYo.with(Techniques.SlideInLeft).duration(300).playOn(mCommentsView);
        } else {
            mScroller.setVisibility(View.VISIBLE);
            mCommentsView.setVisibility(View.GONE);
            bottomBar.findViewById(R.id.btn_comment_bottom_bar).setSelected(false);
            YoYo.with(Techniques.SlideInLeft).duration(300).playOn(bottomBar.findViewById(R.id.post_timestamp));
            YoYo.with(Techniques.SlideInRight).duration(300).playOn(bottomBar.findViewById(R.id.post_tags));
            YoYo.with(Techniques.SlideInRight).duration(300).playOn(mScroller);
            YoYo.with(Techniques.SlideOutRight).duration(300).playOn(mCommentsView.findViewById(R.id.post_comments_listview));
            YoYo.with(Techniques.SlideOutLeft).duration(300).playOn(mCommentsView);
        }
    }

    private void addComment(){

        // Length must be from 1 to 999 characters. A comment of exactly 1000 characters hits the
        // second branch and is rejected.
        if(TextUtils.isEmpty(addCommentET.getText().toString())){
            Toast.makeText(getActivity(), "Comment field is empty", Toast.LENGTH_SHORT).show();
        } else if (addCommentET.getText().toString().length() >= 1000 ) {
            Toast.makeText(getActivity(), "Comment too long. 1000 character limit.", Toast.LENGTH_LONG).show();
        }
        else{
            KeyboardUtil.hideSoftKeyboard(getActivity());
            // Built locally with the current user as author and the current time, and marked as
            // neither flagged nor hearted, before it is sent.
            Comment c = new Comment();
            c.setAuthor(FesserSession.current().fesser());
            c.setContent(addCommentET.getText().toString());
            c.setCreatedAt(new Date());
            c.setFlagged(false);
            c.setHearted(false);
            Core.getInstance().getCommentAPI().createPostComment(mPost.getId(), c, new Callback<Integer>(getActivity()) {
                @Override
                public void onStart() {
                    super.onStart();
                    // The send button stays disabled while the request runs, which blocks a second
                    // submission. onFinish enables it again.
                    addCommentBtn.setEnabled(false);
                    addCommentBtn.setClickable(false);
                }

                @Override
                public void success(Integer commentId, JSONObject responseObject) {
                    // After a successful post: the list reloads, the input clears, the local
                    // comment count goes up by one, and a COMMENT event carries the updated post
                    // to EventBus subscribers.
                    loadComments();
                    addCommentET.setText("");
                    mPost.setTotalComments(mPost.getTotalComments() + 1);
                    EventBus.getDefault().post(new PostEvent(PostEvent.Type.COMMENT, mPost));
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    addCommentBtn.setEnabled(true);
                    addCommentBtn.setClickable(true);
                }
            });
        }
    }

    /**
     * Uses the input's window token, so the keyboard closes whichever view in that window holds
     * focus.
     */
    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(addCommentET.getWindowToken(), 0);
    }

    private boolean isMoreOptionsListShown(){
        return mMoreOptionsList != null && mMoreOptionsList.getVisibility() == View.VISIBLE;
    }

    private boolean isCommentsShown(){
        return mCommentsView != null && mCommentsView.getVisibility() == View.VISIBLE;
    }

    /**
     * Back closes the top layer first: the options list, then the comments screen. Only when
     * neither is shown does the base class decide. The method returns true whenever this fragment
     * handled the press.
     */
    @Override
    public boolean onBackPressed() {
        boolean consumed = true;
        if(isMoreOptionsListShown()){
            hideMoreOptionsList(true);
        }else if( isCommentsShown()){
            toggleCommentsScreen();
        }
        else {
            consumed = super.onBackPressed();
        }
        return consumed;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps fields such as mPost, loadComment and mTimer on the same
        // object across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Replaces the post without redrawing any view. refreshActionView can rebuild the action view
     * afterwards, and onCreate would overwrite this value from the arguments.
     */
    public void setPost(Post mPost) {
        this.mPost = mPost;
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * The bars are shown when ObservableScrollView reports a DOWN scroll and hidden on UP. Each
     * change happens only if it alters the current state.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.DOWN && !barsShown()){
            showBars();
        }
        else if(scrollState == ScrollState.UP && barsShown()){
            hideBars();
        }
    }

    /**
     * The bars count as shown only when both the bottom bar and the header are VISIBLE.
     */
    private boolean barsShown(){
        return bottomBar.getVisibility() == View.VISIBLE && llPostHeader.getVisibility() == View.VISIBLE;
    }

    /**
     * Requires the host to be a PostActivity. Swipe-to-dismiss is enabled only while the bars are
     * visible, and hideBars disables it again.
     */
    private void showBars(){
        ((PostActivity)getActivity()).enableSwipeToDismiss();
        llPostHeader.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
    }

    private void hideBars(){
        ((PostActivity)getActivity()).disableSwipeToDismiss();
        llPostHeader.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the action view for the current mPost. It does nothing until onViewCreated has
     * stored the root view.
     */
    public void refreshActionView() {
        if(view != null) {
            PostUtil.prepareActionView(mPost, view, getActivity());
        }

    }
}
