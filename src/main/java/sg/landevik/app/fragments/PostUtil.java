/*
 * Wires a post's action row and renders its text with tappable links. prepareActionView binds the
 * refess, bookmark, follow, copy-URL, flag and true/false buttons. The refess, bookmark and follow
 * handlers change the Post object first, post a PostEvent on the default EventBus, then call the
 * API with a ToggleButtonCallback tied to the button. Voting keeps the local tallies through
 * judgePost and swaps the panel between plain True/False labels (displayTrueFalse) and a count
 * meter (displayMeter). A failed vote is rolled back with a second judgePost call. addLinks turns
 * parsed mentions, topics and URLs into colored clickable spans.
 */
package sg.landevik.app.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import sg.landevik.app.LandevikApplication;
import sg.landevik.app.R;
import sg.landevik.app.activities.MainActivity;
import sg.landevik.app.activities.WebBrowserActivity;
import sg.landevik.app.adapters.feed.FeedListAdapter;
import sg.landevik.app.fragments.canvas.content.ExplorerCanvasFragment;
import sg.landevik.app.widget.PostFlaggingDialog;
import sg.landevik.app.widget.button.LandevikButton;
import sg.landevik.app.widget.button.LandevikImageButton;
import sg.landevik.core.Core;
import sg.landevik.core.Parseable;
import sg.landevik.core.Taggable;
import sg.landevik.core.ToggleButtonCallback;
import sg.landevik.core.community.Community;
import sg.landevik.core.post.Post;
import sg.landevik.core.post.PostAPI;
import sg.landevik.core.post.PostStore;
import sg.landevik.core.topic.Topic;
import sg.landevik.core.util.events.PostEvent;
import sg.landevik.core.util.text.StringUtil;
import sg.landevik.core.util.text.TagsExtractor;

public class PostUtil {
	private static TagsExtractor extractor = new TagsExtractor();

	/**
	 * Updates the local tallies when the user's own judgement changes, moving one count from the
	 * old side to the new one. Callers only pass a judgement that differs from the current one,
	 * since a repeated TRUE or FALSE would add to its count again. Example: truths 5, falses 2,
	 * current TRUE, new FALSE gives falses 3, truths 4 and judgement FALSE. Only the NONE branch
	 * posts a JUDGED event.
	 */
	private static void judgePost(Post post, Post.Judgement judgement) {
		switch(judgement){
			case FALSE:
                post.setFalses(post.getFalses() + 1);
                if (post.getJudgement() == Post.Judgement.TRUE) {
                    post.setTruths(post.getTruths() - 1);
                }
                post.setJudgement(judgement);
				break;

			case TRUE:
                post.setTruths(post.getTruths() + 1);
                if (post.getJudgement() == Post.Judgement.FALSE) {
                    post.setFalses(post.getFalses() - 1);
                }
                post.setJudgement(judgement);
				break;

			case NONE:
                if (post.getJudgement() == Post.Judgement.TRUE) {
                    post.setTruths(post.getTruths() - 1);
                } else if (post.getJudgement() == Post.Judgement.FALSE) {
                    post.setFalses(post.getFalses() - 1);
                }
                post.setJudgement(Post.Judgement.NONE);
				EventBus.getDefault().post(new PostEvent(PostEvent.Type.JUDGED, post));
				break;
		}
	}
	
	public static boolean canModeratePost(Post post) {
		// open, undecided post in at least one moderated community
		for(final Community community : post.getTargets().getCommunities() ) {
			if( community.isModerated() && post.isOpen() && post.getVerdict() == Post.Verdict.NONE ) {
				return true;
			}
		}

		// Also reached when the target community list is empty, so such a post can never be
		// moderated.
		return false;
	}

	/**
	 * Binds the row without a list adapter, so vote changes are not pushed back to a feed item.
	 */
	public static void prepareActionView(final Post post, final View actionView, final FragmentActivity activity) {
		prepareActionView(post, actionView, null, activity);
	}

	/**
	 * Binds every action button of one row to the given post. The handlers capture post, so a
	 * reused view has to be bound again for its new post. A null actionView makes the call do
	 * nothing.
	 */
	public static void prepareActionView(final Post post, final View actionView, final FeedListAdapter adapter, final FragmentActivity activity){
		if(actionView == null){
			return;
		}
		final EventBus bus = EventBus.getDefault();
		final Resources resources = actionView.getResources();

		// REFESS BUTTON
		final LandevikImageButton refessButton = (LandevikImageButton) actionView.findViewById(R.id.btn_refess);
		// Own posts get a listener that only explains why refessing is refused.
		if (post.isMine()) {
			refessButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(v.getContext(), "You cannot refess your own post.", Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			refessButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Refessing is one-way: a selected button ignores taps, and the count is
					// raised before the server call so the row updates at once.
					if (!v.isSelected()) {
						post.setRefessed(true);
						post.setRefesses(post.getRefesses() + 1);
						bus.post(new PostEvent(PostEvent.Type.REFESS, post));
						PostAPI.getInstance().refess(post.getId(), new ToggleButtonCallback(refessButton));
					}
				}
			});
		}
		// Runs after the listeners above and replaces them, so an already refessed post always
		// shows this message, whether or not it is the user's own.
		if (post.isRefessed()) {
			refessButton.setSelected(true);
			refessButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(v.getContext(), "You already refessed this.", Toast.LENGTH_SHORT).show();
				}
			});
		}else{
			refessButton.setSelected(false);
		}

		// BOOKMARK BUTTON
		final LandevikImageButton bookmarkButton = (LandevikImageButton) actionView.findViewById(R.id.btn_bookmark);
		if (post.isSaved()) {
			bookmarkButton.setSelected(true);
		}else{
			bookmarkButton.setSelected(false);
		}
		// The handler chooses between bookmarking and unbookmarking from the button's selected
		// state, not from post.isSaved(), so the two must start in step as set just above.
		bookmarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!v.isSelected()){
					post.setSaved(true);
					bus.post(new PostEvent(PostEvent.Type.BOOKMARK, post));
					PostAPI.getInstance().bookmark(post.getId(), new ToggleButtonCallback(bookmarkButton));
				} else {
					post.setSaved(false);
					bus.post(new PostEvent(PostEvent.Type.UNBOOKMARK, post));
					PostAPI.getInstance().unbookmark(post.getId(), new ToggleButtonCallback(bookmarkButton));
				}
			}
		});

		// FOLLOW AUTHOR BUTTON
		final LandevikImageButton followButton = (LandevikImageButton) actionView.findViewById(R.id.btn_follow);
		// With no author the selected state is left as it was, which on a reused view may still
		// reflect a previous post.
		if (post.getAuthor() != null) {
			if (!post.getAuthor().isFollowed()) {
				followButton.setSelected(false);
			}else{
				followButton.setSelected(true);
			}
		}
		followButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Own posts and anonymous posts (null author) get a toast instead of a follow
				// request.
				if (!post.isMine()) {
					if(post.getAuthor() == null){
						Toast.makeText(v.getContext(), "You cannot follow an Anonymous user.", Toast.LENGTH_LONG).show();
					}else {
						if (!v.isSelected()) {
							post.getAuthor().setFollowed(true);
							bus.post(new PostEvent(PostEvent.Type.AUTHOR_FOLLOW, post));
							Core.getInstance().getFesserAPI().followUser(post.getAuthor().getId(), new ToggleButtonCallback(followButton));
						} else {
							post.getAuthor().setFollowed(false);
							bus.post(new PostEvent(PostEvent.Type.AUTHOR_UNFOLLOW, post));
							Core.getInstance().getFesserAPI().unfollowUser(post.getAuthor().getId(), new ToggleButtonCallback(followButton));
						}
					}
				} else {
					Toast.makeText(v.getContext(), "You cannot follow your self.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		final View copyUrlBtn = actionView.findViewById(R.id.btn_copy_url);
		copyUrlBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) v.getContext()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				// The clip label is the app name; the clip text is the post's share URL.
				ClipData clip = ClipData.newPlainText(v.getResources().getString(
						R.string.app_name), post.getShareUrl());
				clipboard.setPrimaryClip(clip);
				Toast.makeText(v.getContext(), "URL copied", Toast.LENGTH_SHORT).show();
			}
		});
        final View flagButton = actionView.findViewById(R.id.btn_flag_post);
        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is looked up through the application's current activity rather than
                // the activity argument. Any open dialog under the same tag is dismissed first, so
                // a second tap does not stack another one.
                PostFlaggingDialog flaggingDialog = (PostFlaggingDialog)
                        LandevikApplication.getInstance().getCurrentActivity().getSupportFragmentManager()
                                .findFragmentByTag("post_flagging_dialog");
                if( flaggingDialog != null ){
                    flaggingDialog.dismissAllowingStateLoss();
                }
                flaggingDialog = new PostFlaggingDialog();
                flaggingDialog.setArguments(post, flagButton);
                flaggingDialog.show(LandevikApplication.getInstance().getCurrentActivity().getSupportFragmentManager(),
                        "post_flagging_dialog");
            }
        });
        // As with refess, this later listener overrides the dialog launcher for an already flagged
        // post. The inner icon is marked selected only when the button is a layout containing it.
        if(post.isFlagged()){
            flagButton.setSelected(true);
            if( flagButton instanceof ViewGroup) {
                View icon = ((ViewGroup) flagButton).findViewById(R.id.flag_post_btn);
                icon.setSelected(true);
            }
            flagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(v.getContext(), "You have already flagged this post.", Toast.LENGTH_LONG).show();
                }
            });
        }

		// VOTING
		final View votingPanel = actionView.findViewById(R.id.post_voting_buttons);
		final LandevikButton trueButton = (LandevikButton) actionView.findViewById(R.id.btn_true);
		final LandevikButton falseButton = (LandevikButton) actionView.findViewById(R.id.btn_false);

		trueButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The button's label picks the mode. When it reads the Accept string, a tap sends
				// a moderator accept instead of a vote. On success the post is closed with verdict
				// ACCEPT and the panel goes back to True/False labels.
				if( trueButton.getText().toString().equals(resources.getString(R.string.Accept)) ) {
					PostAPI.getInstance().acceptPost(post.getId(), new ToggleButtonCallback(trueButton, null, null, new ToggleButtonCallback.BasicOnFinishCallback() {
						@Override
						public void onSuccess() {
							post.setOpen(false);
							post.setVerdict(Post.Verdict.ACCEPT);
							EventBus.getDefault().post(new PostEvent(PostEvent.Type.JUDGED, post));
							displayTrueFalse(votingPanel);
						}
					}));

				} else if (post.getJudgement() != Post.Judgement.TRUE) {
					// Kept so a failed request can be undone: from NONE the undo is
					// judgePost(NONE), from FALSE it is judgePost(FALSE). Example: truths 5,
					// falses 2, current FALSE; the tap gives 6 and 1, and the failure path
					// restores 5 and 2 with judgement FALSE.
					final boolean wasUnjudged = (post.getJudgement()==Post.Judgement.NONE);

					// The vote is applied locally and shown as a meter before the server answers.
					PostUtil.judgePost(post, Post.Judgement.TRUE);

					PostUtil.displayMeter(post, votingPanel);
					if(adapter != null) {
						adapter.refreshItem(post);
					}

					PostAPI.getInstance().judgePost(post.getId(), Post.Judgement.TRUE, new ToggleButtonCallback(trueButton, null, null, new ToggleButtonCallback.BasicOnFinishCallback () {
						@Override
						public void onFailure(String error) {
							super.onFailure(error);
							PostUtil.judgePost(post, wasUnjudged ? Post.Judgement.NONE : Post.Judgement.FALSE);
							if(adapter != null) {
								adapter.refreshItem(post);
							}
							Toast.makeText(v.getContext(), "Failed to vote.", Toast.LENGTH_SHORT).show();
							displayTrueFalse(votingPanel);
						}
					}));
				} else {
					// Tapping the side already chosen only shows the counts again.
					PostUtil.displayMeter(post, votingPanel);
				}
			}
		});

		falseButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Mirrors the true button: the Reject label means a moderator reject, otherwise a
				// FALSE vote with the same local update and rollback.
				if( falseButton.getText().toString().equals(resources.getString(R.string.Reject)) ) {
					PostAPI.getInstance().rejectPost(post.getId(), new ToggleButtonCallback(falseButton, null, null, new ToggleButtonCallback.BasicOnFinishCallback() {
						@Override
						public void onSuccess() {
							post.setOpen(false);
							post.setVerdict(Post.Verdict.REJECT);
							EventBus.getDefault().post(new PostEvent(PostEvent.Type.JUDGED, post));
							displayTrueFalse(votingPanel);
						}
					}));
				} else if (post.getJudgement() != Post.Judgement.FALSE) {
					final boolean wasUnjudged = (post.getJudgement()==Post.Judgement.NONE);

					PostUtil.judgePost(post, Post.Judgement.FALSE);

					PostUtil.displayMeter(post, votingPanel);
					if(adapter != null) {
						adapter.refreshItem(post);
					}

					PostAPI.getInstance().judgePost(post.getId(), Post.Judgement.FALSE, new ToggleButtonCallback(falseButton, null, null, new ToggleButtonCallback.BasicOnFinishCallback () {
						@Override
						public void onFailure(String error) {
							super.onFailure(error);
							PostUtil.judgePost(post, wasUnjudged ? Post.Judgement.NONE : Post.Judgement.TRUE);
							if(adapter != null) {
								adapter.refreshItem(post);
							}
							Toast.makeText(v.getContext(), "Failed to vote", Toast.LENGTH_SHORT).show();
							displayTrueFalse(votingPanel);
						}
					}));
				} else {
					PostUtil.displayMeter(post, votingPanel);
				}
			}
		});

		// Initial state: posts without a vote show True/False labels, voted posts show the counts.
		if (post.getJudgement() == Post.Judgement.NONE) {
			displayTrueFalse(votingPanel);
		} else {
			displayMeter(post, votingPanel);
		}
	}


	/**
	 * Puts the panel in a disabled state: taps are off, the labels read True/False and the panel
	 * is dimmed to 25% opacity.
	 */
	private static void hideVotingPanel(View votingPanel) {
		LandevikButton trueButton = (LandevikButton) votingPanel.findViewById(R.id.btn_true);
		LandevikButton falseButton = (LandevikButton) votingPanel.findViewById(R.id.btn_false);
		votingPanel.setClickable(false);
		trueButton.setClickable(false);
		falseButton.setClickable(false);
		trueButton.setText(trueButton.getResources().getString(R.string.True));
		falseButton.setText(votingPanel.getResources().getString(R.string.False));
		votingPanel.setAlpha(0.25f);
	}

	/**
	 * Switches back to voting labels at full opacity. setPaintFlags replaces all flags, which
	 * clears any underline left by the meter. Clickability is left as it is, so buttons turned off
	 * by displayMeter stay off until its panel listener turns them back on.
	 */
	private static void displayTrueFalse(View votingPanel) {
		LandevikButton trueButton = (LandevikButton) votingPanel.findViewById(R.id.btn_true);
		LandevikButton falseButton = (LandevikButton) votingPanel.findViewById(R.id.btn_false);
		trueButton.setPaintFlags(Paint.DEV_KERN_TEXT_FLAG);
		falseButton.setPaintFlags(Paint.DEV_KERN_TEXT_FLAG);
		votingPanel.setAlpha(1);
		trueButton.setText(trueButton.getResources().getString(R.string.True));
		falseButton.setText(votingPanel.getResources().getString(R.string.False));
	}

	/**
	 * Shows the current tallies in place of the labels and makes both buttons unclickable, so taps
	 * reach the panel instead.
	 */
	private static void displayMeter(final Post post, final View votingPanel) {
		final LandevikButton trueButton = (LandevikButton) votingPanel.findViewById(R.id.btn_true);
		final LandevikButton falseButton = (LandevikButton) votingPanel.findViewById(R.id.btn_false);

		trueButton.setText(StringUtil.coolFormat(post.getTruths(), 0));
		falseButton.setText(StringUtil.coolFormat(post.getFalses(), 0));

		trueButton.setClickable(false);
		falseButton.setClickable(false);

		// The chosen side is underlined; any judgement other than TRUE, including NONE, underlines
		// the false count.
		if (post.getJudgement() == Post.Judgement.TRUE) {
			trueButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
			falseButton.setPaintFlags(Paint.DEV_KERN_TEXT_FLAG);
		}else{
			falseButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
			trueButton.setPaintFlags(Paint.DEV_KERN_TEXT_FLAG);
		}

		// Tapping the meter restores the True/False labels and re-enables the buttons so the user
		// can change the vote.
		votingPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trueButton.setText(trueButton.getResources().getString(R.string.True));
				falseButton.setText(votingPanel.getResources().getString(R.string.False));
				votingPanel.setAlpha(1);
				votingPanel.setClickable(true);
				trueButton.setClickable(true);
				falseButton.setClickable(true);
				trueButton.setPaintFlags(Paint.DEV_KERN_TEXT_FLAG);
				falseButton.setPaintFlags(Paint.DEV_KERN_TEXT_FLAG);
			}
		});
	}

	/**
	 * Builds a styled copy of the text's content, parsing it first if needed. It adds one tap
	 * handler and one link color for each embedded mention, topic and URL. Entity start and end
	 * are used as given and must lie within the content, since SpannableStringBuilder rejects
	 * out-of-range spans.
	 */
	public static SpannableStringBuilder addLinks(final Parseable text) {
		if(!text.isParsed()){
			PostStore.parse(text);
		}

		SpannableStringBuilder content = new SpannableStringBuilder(text.getContent());

		// Mentions Segment
		for(final TagsExtractor.Entity mention : text.getEmbeddedMentions()){
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View textView) {
					ExplorerCanvasFragment.getInstance()
							.showPage(new Taggable() {
								@Override
								public String getTag() {
									return "@" + mention.getValue();
								}
							});
				}
				@Override
				public void updateDrawState(TextPaint ds) {
					// we do nothing, this removes the underline style from spans
				}
			};
			// SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the link.
			content.setSpan(clickableSpan, mention.getStart(), mention.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Because updateDrawState skips the default link styling, the link color comes from
			// this separate span over the same range.
			content.setSpan(new ForegroundColorSpan(Core.context.getResources().getColor(R.color.text_link_belize)), mention.getStart(), mention.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// Topics Segment
		for(final TagsExtractor.Entity topic : text.getEmbeddedTopics()){
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View textView) {
					// The topic value serves as both constructor arguments of the Topic page.
					ExplorerCanvasFragment.getInstance().showPage(new Topic(topic.getValue(),
							topic.getValue()));
				}
				@Override
				public void updateDrawState(TextPaint ds) {
					// we do nothing, this removes the underline style from spans
				}
			};
			content.setSpan(clickableSpan, topic.getStart(), topic.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			content.setSpan(new ForegroundColorSpan(Core.context.getResources().getColor(R.color.text_link_belize)), topic.getStart(), topic.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// Url Segment
		for(final TagsExtractor.Entity url : text.getEmbeddedUrls()){
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View textView) {
					// Opens the in-app browser through MainActivity's instance, with the URL under
					// the extra key "url".
					MainActivity.getInstance().startActivity(new Intent(MainActivity.getInstance(), WebBrowserActivity.class).putExtra("url", url.getValue()));
				}
				@Override
				public void updateDrawState(TextPaint ds) {
					// we do nothing, this removes the underline style from spans
				}
			};
			content.setSpan(clickableSpan , url.getStart(), url.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			content.setSpan(new ForegroundColorSpan(Core.context.getResources().getColor(R.color.text_link_belize)), url.getStart(), url.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return content;
	}
}
