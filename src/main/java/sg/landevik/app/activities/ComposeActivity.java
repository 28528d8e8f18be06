/*
 * Lets the current session's member write a post and send it to one target community. onCreate
 * makes a fresh Post and wires the views in init. It then takes a target community from the intent
 * and fills the text from a refess, a topic or the saved draft. A search adapter drives a mention
 * picker under the message field, and typing saves the draft while the field has focus. Touching
 * the message hides the navigation and targets bars, and the post button becomes "+" until
 * showBars restores it. postMessage checks length and target, fills the post with text, hashtag
 * topics and the anonymity switch, and sends it through PostAPI; on success it clears the draft
 * and returns the community and post as JSON.
 */
package sg.landevik.app.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import sg.landevik.app.R;
import sg.landevik.app.adapters.SearchAdapter;
import sg.landevik.app.fragments.PostUtil;
import sg.landevik.app.widget.button.LandevikSwitch;
import sg.landevik.app.widget.text.LandevikMentionEditText;
import sg.landevik.app.widget.text.LandevikTagsTextView;
import sg.landevik.app.widget.text.LandevikTextView;
import sg.landevik.app.widget.text.autocomplete.TagInputFilter;
import sg.landevik.app.widget.text.autocomplete.TokenCompleteTextView;
import sg.landevik.core.Taggable;
import sg.landevik.core.community.Community;
import sg.landevik.core.member.Fesser;
import sg.landevik.core.member.FesserAPI;
import sg.landevik.core.member.FesserSession;
import sg.landevik.core.post.Post;
import sg.landevik.core.post.PostAPI;
import sg.landevik.core.topic.Topic;
import sg.landevik.core.util.hardware.KeyboardUtil;
import sg.landevik.core.util.text.TagsExtractor;

public class ComposeActivity extends BaseActivity {
  public static final String EXTRA_TARGET_COMMUNITY = "target_community";
  public static final String EXTRA_NEW_POST = "new_post";
  public static final String EXTRA_TOPIC = "topic";
  public static final String EXTRA_REFESS_NEW_POST = "new_refess";

  private LandevikMentionEditText mMessageET;
  private LandevikTagsTextView mCommunityTargetET;
  private ListView mGroupsListView;
  private LandevikTextView mBtnPost;
  private LandevikSwitch mSwitchButton;
  private View mNavigationBar;
  private View mTargetsBar;
  private ObservableScrollView mPostScroller;
  private ViewGroup mMentionListContainer;

  private Post post;
  private ListView mMentionList;
  private ImageButton targetBtn;
  /**
   * True while the navigation and targets bars are visible; hideBars and showBars act only when it
   * differs from what they want, so their return value tells whether anything changed.
   */
  private boolean barsShown = true;
  private Fesser me;
  /**
   * Last createPost call; a new one starts only when this is null or finished, so a second tap
   * while one is in flight sends nothing.
   */
  private RequestHandle request;
  /**
   * Button whose target panel was last active: set when targetBtn is clicked, or when the message
   * field gains focus while targetBtn is selected, and clicked again when the message field loses
   * focus.
   */
  private ImageButton currentTargetBtn;
  private Community initialTarget;
  /**
   * Communities and topics the post goes to; the token listener clears the communities before each
   * add, so it holds only the latest community.
   */
  private Post.Target targets = new Post.Target();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_compose);

    // The post must exist before init, since the listeners installed there read and fill it.
    post = new Post();
    init();

    // A community passed in as JSON becomes both the stored target and a visible token in the
    // target field.
    if (getIntent().hasExtra(EXTRA_TARGET_COMMUNITY)) {
      Community community = Community.fromJson(getIntent().getStringExtra(EXTRA_TARGET_COMMUNITY));
      initialTarget = community;
      this.targets.addCommunity(community);
      mCommunityTargetET.addObject(community);
    }

    if (getIntent().hasExtra(EXTRA_TOPIC)) {
      Topic topic = Topic.fromJson(getIntent().getStringExtra(EXTRA_TOPIC));
      mMessageET.setText(topic.getTag());
    }

    // A refess sets the text; otherwise the saved draft does, unless a topic already set it.
    if (getIntent().hasExtra(EXTRA_REFESS_NEW_POST)) {
      mMessageET.setText(getIntent().getStringExtra(EXTRA_REFESS_NEW_POST));
    } else if (!getIntent().hasExtra(EXTRA_TOPIC)) {
      mMessageET.setText(FesserSession.current().getDraft());
    }

    // Mention suggestions: overriding notifyDataSetChanged shows the list and the field's selector
    // only while results exist, so a search with no hits hides them again.
    final SearchAdapter adapter = new SearchAdapter(this, FesserAPI.SearchType.ALL) {
      @Override
      public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (getCount() == 0) {
          mMessageET.setSelectorShown(false);
          mMentionListContainer.setVisibility(View.GONE);
        } else {
          mMessageET.setSelectorShown(true);
          mMentionListContainer.setVisibility(View.VISIBLE);
        }
      }
    };
    adapter.disableAuto();

    // The adapter's override reads this field when results arrive, not when the adapter is built,
    // so assigning it here, after the adapter, is enough.
    mMentionListContainer = (ViewGroup) findViewById(R.id.mention_list_container);
    mMentionList = (ListView) findViewById(R.id.mention_list);
    mMentionList.setAdapter(adapter);
    mMentionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Choosing a suggestion closes the picker and hands the item's tag to the field to replace
        // the mention being typed.
        Taggable mention = adapter.getItem(position);
        mMessageET.setSelectorShown(false);
        mMentionListContainer.setVisibility(View.GONE);
        mMessageET.setSelectedMention(mention.getTag());
      }
    });

    findViewById(R.id.cancel_mention).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mMessageET.setSelectorShown(false);
        mMentionListContainer.setVisibility(View.GONE);

      }
    });

    mMessageET.setMentionListener(new LandevikMentionEditText.OnMentionListener() {
      @Override
      public void OnMentionStarted(String sequence) {
        // Searches start from two characters; a one-character sequence leaves any current list
        // unchanged.
        if (sequence.length() >= 2) {
          adapter.search(sequence);
        }
      }

      @Override
      public void OnMentionFinished() {
        mMessageET.setSelectorShown(false);
        mMentionListContainer.setVisibility(View.GONE);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Emptying the field closes the picker, since no mention is left to complete.
        if (s.length() == 0) {
          mMessageET.setSelectorShown(false);
          mMentionListContainer.setVisibility(View.GONE);
        }
      }
    });
  }

  /**
   * Rebuilds the field from the post with links applied, parsed again for the text of this
   * attempt. setText puts the cursor at the start, so it is moved back to the end.
   */
  private void refreshContent() {
    post.setContent(mMessageET.getText().toString());
    post.setParsed(false);
    mMessageET.setText(PostUtil.addLinks(post));
    mMessageET.setSelection(mMessageET.getText().length());
  }

  /**
   * Called from onCreate after setContentView; it looks up the views and installs the listeners.
   * mMessageET is looked up here and again further down, both times by the same id.
   */
  public void init() {
    me = FesserSession.current().fesser();

    mMessageET = ((LandevikMentionEditText) findViewById(R.id.post_message));
    ((TextView) findViewById(R.id.title_navbar)).setText(me.getPseudonym());

    mSwitchButton = ((LandevikSwitch) findViewById(R.id.compose_anonymous_switch));
    mSwitchButton.setOnCheckedChangeListener(new LandevikSwitch.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(LandevikSwitch button, boolean isChecked) {
        // The title shows the pseudonym when the switch is off and "Anonymous" when it is on;
        // postMessage later copies the same switch state into the post's hideName.
        if (!isChecked) {
          ((TextView) findViewById(R.id.title_navbar)).setText(FesserSession.current().fesser().getPseudonym());
        } else {
          ((TextView) findViewById(R.id.title_navbar)).setText("Anonymous");
        }
      }
    });

    mBtnPost = (LandevikTextView) findViewById(R.id.btn_post);
    mBtnPost.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        postMessage();
      }
    });

    findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });

    final ViewGroup targetsInputLayout = (ViewGroup) findViewById(R.id.post_enter_targets_layout);
    targetBtn = (ImageButton) findViewById(R.id.btn_target);

    mCommunityTargetET = (LandevikTagsTextView) findViewById(R.id.post_targets);
    mCommunityTargetET.setAdapter(new SearchAdapter(this, FesserAPI.SearchType.COMMUNITY));
    // A comma or a space ends a target token, and suggestions start after two typed characters.
    mCommunityTargetET.setSplitChar(new char[]{',', ' '});
    mCommunityTargetET.setThreshold(2);
    mCommunityTargetET.setTokenListener(new TokenCompleteTextView.TokenListener() {
      // Each new token replaces the stored community. A plain string token such as "@food" becomes
      // Community "food" once "@" is removed.
      public void onTokenAdded(Object token) {
        targets.clearCommunities();
        if (token instanceof Community) {
          targets.addCommunity((Community) token);
        } else {
          targets.addCommunity(new Community(((String) token).replace("@", "")));
        }

        // setBackground exists from API 16 (JELLY_BEAN), and older versions use
        // setBackgroundDrawable. A null background drops the field's frame while a token is
        // present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          mCommunityTargetET.setBackground(null);
        } else {
          mCommunityTargetET.setBackgroundDrawable(null);
        }
      }

      // Removing a token removes its community, built from the token the same way as when it was
      // added, and restores the field's background drawable.
      public void onTokenRemoved(Object token) {
        if (token instanceof Community) {
          targets.removeCommunity((Community) token);
        } else {
          targets.removeCommunity(new Community(((String) token).replace("@", "")));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          mCommunityTargetET.setBackground(
              getResources().getDrawable(
                  R.drawable.background_target_field));
        } else {
          mCommunityTargetET.setBackgroundDrawable(
              getResources().getDrawable(
                  R.drawable.background_target_field));
        }
      }
    });

    mCommunityTargetET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Next or Done on the keyboard moves focus to the message; returning true consumes the
        // action only in those two cases.
        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
          mMessageET.requestFocus();
          handled = true;
        }
        return handled;
      }
    });

    mCommunityTargetET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          // Focusing the target field clicks targetBtn, which shows the targets layout, unless it
          // is already the current button or already selected.
          if (currentTargetBtn != targetBtn && !targetBtn.isSelected()) {
            targetBtn.performClick();
          }
        }
      }
    });

    mCommunityTargetET.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.SelectDeselect);
    mCommunityTargetET.setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.Clear);
    // The tag filter is appended to the field's existing filters rather than replacing them. The
    // token limit of 1 keeps the field to one community, as the token listener expects.
    List<InputFilter> filterst = new ArrayList<>(Arrays.asList(mCommunityTargetET.getFilters()));
    filterst.add(new TagInputFilter("@", true, true));
    mCommunityTargetET.setFilters(filterst.toArray(new InputFilter[filterst.size()]));
    mCommunityTargetET.setTokenLimit(1);
    // The suggestion dropdown spans mMetrics.widthPixels.
    mCommunityTargetET.setDropDownWidth(mMetrics.widthPixels);

    // targetBtn starts selected, so the target panel counts as active before any click.
    targetBtn.setSelected(true);
    targetBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        currentTargetBtn = targetBtn;
        targetBtn.setSelected(true);
        mCommunityTargetET.requestFocus();
        targetsInputLayout.setVisibility(View.VISIBLE);
      }
    });
    mMessageET = (LandevikMentionEditText) findViewById(R.id.post_message);
    // Gaining focus records targetBtn as current if it was selected, then deselects it; losing
    // focus clicks the current button to bring its panel back.
    mMessageET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          if (targetBtn.isSelected()) {
            currentTargetBtn = targetBtn;
          }
          targetBtn.setSelected(false);
        } else {
          currentTargetBtn.performClick();
        }
      }
    });

    mNavigationBar = findViewById(R.id.navigation_bar);

    mTargetsBar = findViewById(R.id.targets_bar);

    mPostScroller = (ObservableScrollView) findViewById(R.id.post_message_scroller);
    // Touches hide the bars only while the message has focus; returning false lets the scroller
    // and the field still handle the touch.
    mPostScroller.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (mMessageET.hasFocus()) {
          hideBars();
        }
        return false;
      }
    });

    mMessageET.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (mMessageET.hasFocus()) {
          hideBars();
        }
        return false;
      }
    });

    mMessageET.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        String text = mMessageET.getText().toString();
        // The draft is what the user types; a topic or refess text set on opening is none.
        if (mMessageET.hasFocus()) {
          FesserSession.current().saveDraft(text);
        }

        // The warning fires from 5000 characters on, but postMessage rejects only above 5000, so
        // text of exactly 5000 warns yet still posts.
        if (text.length() >= 5000) {
          Toast.makeText(ComposeActivity.this, "Maximum post length reached", Toast.LENGTH_LONG).show();
        }
      }
    });
  }

  @Override
  public void onBackPressed() {
    // Each press undoes one layer: first the mention list, then hidden bars through showBars. The
    // activity closes only when neither applies and the bars are not both gone.
    if (mMentionListContainer.getVisibility() == View.VISIBLE) {
      mMentionListContainer.setVisibility(View.GONE);
    } else if (!showBars()) {
      if (mNavigationBar.getVisibility() == View.GONE && mTargetsBar.getVisibility() == View.GONE) {
        KeyboardUtil.hideSoftKeyboard(this);
        showBars();
      } else {
        super.onBackPressed();
      }
    }
  }

  /**
   * Turns the post button into "+" whose click shows the bars instead of posting; returns true
   * only if the bars were showing.
   */
  private boolean hideBars() {
    boolean change = false;
    if (barsShown) {
      mBtnPost.setText("+");
      mBtnPost.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showBars();
        }
      });
      mNavigationBar.setVisibility(View.GONE);
      mTargetsBar.setVisibility(View.GONE);
      barsShown = false;
      change = true;
    }
    return change;
  }

  /**
   * Restores the "Post" label and the postMessage click, and returns true only if the bars were
   * hidden.
   */
  private boolean showBars() {
    boolean change = false;
    if (!barsShown) {
      mBtnPost.setText("Post");
      mBtnPost.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          postMessage();
        }
      });
      mNavigationBar.setVisibility(View.VISIBLE);
      mTargetsBar.setVisibility(View.VISIBLE);
      // Chained assignment sets barsShown and the return value to true together.
      change = barsShown = true;
    }
    return change;
  }

  public void postMessage() {
    // The button is made unclickable from the request's onStart until onFinish, so a call in that
    // window does nothing.
    if (!mBtnPost.isClickable()) {
      return;
    }

    // The limit includes 5000: 5000 characters pass, 5001 shows a toast and stops.
    if (mMessageET.getText().toString().length() > 5000) {
      Toast.makeText(ComposeActivity.this, "Confession too long. 5000 characters or less", Toast.LENGTH_LONG).show();
      return;
    }
    
    // At least one community is required; the token listener keeps it to at most one.
    if (targets.getCommunities().size() > 0) {

      // refreshContent rewrites the field with links, and the next lines read that rewritten text
      // back into the post.
      refreshContent();

      post.setAuthor(me);
      post.setContent(mMessageET.getText().toString());

      // Each embedded hashtag becomes a target topic with "#" removed, e.g. "#food" becomes
      // "food". Those of an earlier, failed attempt are dropped first.
      targets.clearTopics();
      for (TagsExtractor.Entity topic : post.getEmbeddedTopics()) {
        String topicName = topic.getValue().replace("#", "");
        targets.getTopics().add(new Topic(topicName));
      }

      // Targets are set after the topic list is rebuilt, so the post carries this attempt's
      // hashtags.
      post.setTargets(targets);

      post.setHideName(mSwitchButton.isChecked());

      KeyboardUtil.hideSoftKeyboard(this);

      if (request == null || request.isFinished()) {

        request = PostAPI.getInstance().createPost(post, new sg.landevik.core.Callback<Boolean>(this) {

          @Override
          public void onStart() {
            super.onStart();
            // Disabling the button here blocks postMessage until onFinish re-enables it.
            mBtnPost.setClickable(false);
          }

          @Override
          public void success(Boolean t, JSONObject response) {
            // An empty draft means the next compose opens with no leftover text.
            FesserSession.current().saveDraft("");

            Answers.getInstance().logCustom(new CustomEvent("New confession")
              .putCustomAttribute("Pseudonym", FesserSession.current().fesser().getPseudonym()));

            // Called here so the button is clickable again before the activity closes.
            onFinish();
            // The result uses the same community key as the input extra, holding the first and
            // only community, plus the post itself, both as JSON.
            setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_TARGET_COMMUNITY, toJson(targets.getCommunities().get(0)))
                .putExtra(EXTRA_NEW_POST, toJson(post)));

            finish();

          }

          @Override
          public void failure(String error) {
            // On failure the draft and targets stay, so a retry rebuilds the topics from the same
            // text.
            Toast.makeText(ComposeActivity.this, error, Toast.LENGTH_SHORT).show();
          }

          @Override
          public void onFinish() {
            super.onFinish();
            mBtnPost.setClickable(true);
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
    } else {
      // With no community, the toast is paired with a click on targetBtn that opens the target
      // field.
      Toast.makeText(this, "Set a target community", Toast.LENGTH_SHORT).show();
      targetBtn.performClick();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning false means no options menu is shown for this activity.
    return false;
  }
}
