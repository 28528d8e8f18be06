/*
 * Feeds a list view of a post's comments, with row 0 always a header built from a placeholder
 * Comment and every later row one comment. The constructor fetches the post's comments
 * asynchronously and, when given one comment id, fetches that comment separately if the merged
 * list lacks it. Fetched pages go through addComments, which inserts them right after the
 * placeholder, and loadEarlierComments uses the comment at index 1 as the cursor for the next
 * page. getView builds the header from the post's refessers and comment totals, and each comment
 * row wires heart and flag buttons that call the comment API and update the Comment objects held
 * in the shared list.
 */
package sg.landevik.app.adapters.post;

import android.content.Context;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import sg.landevik.app.R;
import sg.landevik.app.fragments.PostUtil;
import sg.landevik.app.fragments.canvas.content.ExplorerCanvasFragment;
import sg.landevik.app.widget.layout.FlowLayout;
import sg.landevik.app.widget.text.LandevikTextView;
import sg.landevik.app.widget.text.TypefaceCache;
import sg.landevik.core.Callback;
import sg.landevik.core.Core;
import sg.landevik.core.ToggleButtonCallback;
import sg.landevik.core.comment.Comment;
import sg.landevik.core.comment.CommentAPI;
import sg.landevik.core.post.Post;
import sg.landevik.core.util.text.DateUtil;

public class CommentListAdapter extends ArrayAdapter<Comment> {
    /**
     * Index 0 always holds an empty placeholder Comment that stands for the header row; real
     * comments occupy index 1 onward, so the loaded comment count is size minus 1.
     */
    private List<Comment> comments;
    private Context mContext;
    private Post mPost;

    /**
     * loadComment is a comment id that should end up shown, or 0 for none. The placeholder is
     * added before the fetch starts so the header row exists while loading and addComments can
     * insert at index 1.
     */
    public CommentListAdapter(final Context context, Post post, final long loadComment) {
        super(context, R.layout.layout_comment_item);

        mContext = context;
        mPost = post;
        comments = new ArrayList<>();
        comments.add(new Comment());

        Core.getInstance().getCommentAPI().getPostComments(mPost.getId(), new Callback<List<Comment>>(context) {
            @Override
            public void success(List<Comment> fetched, JSONObject response) {
                addComments(fetched);
                // When a specific comment was asked for, the freshly merged list is scanned for
                // its id; only if it is absent is it fetched on its own and appended by addComment
                // at the end, after every paged comment.
                if(loadComment != 0) {
                    boolean loaded = false;
                    for(Comment commment : comments) {
                        if(commment.getId() == loadComment) {
                            loaded = true;
                            break;
                        }
                    }

                    if(!loaded) {
                        CommentAPI.getInstance().getComment(loadComment, new Callback<Comment>(context) {
                            @Override
                            public void success(Comment fetchedComment, JSONObject response) {
                                addComment(fetchedComment);
                            }

                            @Override
                            public boolean showLoading() {
                                return true;
                            }

                            @Override
                            public int indicatorPosition() {
                                return Gravity.CENTER_VERTICAL;
                            }
                        });
                    }
                }
            }

            @Override
            public void failure(String error) {
                super.failure(error);
            }

            @Override
            public boolean showLoading() {
                return true;
            }

            @Override
            public int indicatorPosition() {
                return Gravity.CENTER_VERTICAL;
            }
        });
    }

    /**
     * Includes the header placeholder, so an adapter with no comments still reports 1 row.
     */
    @Override
    public int getCount() {
        return comments.size();
    }

    public void loadEarlierComments() {
        // Guarded on size > 1 because with only the placeholder there is no comment id to page
        // from.
        if(comments.size() > 1) {
            // The oldest loaded comment's id, right after the header placeholder, is passed as
            // the cursor for the next page.
            Core.getInstance().getCommentAPI().getPostCommentsMore(mPost.getId(),comments.get(1).getId(), new Callback<List<Comment>>(mContext) {
                // The callback's comments parameter shadows the field, so addComments receives
                // only the new page.
                @Override
                public void success(List<Comment> comments, JSONObject response) {
                    addComments(comments);
                }

                // Every failure reported to this callback shows this same message.
                @Override
                public void failure(String error) {
                    Toast.makeText(mContext, "No more comments to load", Toast.LENGTH_LONG).show();
                }

                @Override
                public boolean showLoading() {
                    return true;
                }
            });
        }
    }

    /**
     * Appends after all existing rows, unlike addComments, which inserts right after the header.
     */
    public void addComment(Comment comment) {
        comments.add(comment);
        notifyDataSetChanged();
    }

    /**
     * Reverses the caller's list in place, then inserts it at index 1 so the placeholder stays
     * first. Example: with [header, c3, c4] and a page [a, b], the list becomes [header, b, a, c3,
     * c4], so the next loadEarlierComments pages from b.
     */
    public void addComments(List<Comment> comments) {
        Collections.reverse(comments);
        this.comments.addAll(1, comments);
        notifyDataSetChanged();
    }

    /**
     * Position 0 returns the placeholder Comment, not a real comment.
     */
    @Override
    public Comment getItem(int i) {
        return comments.get(i);
    }

    /**
     * Each call inflates a fresh layout and a new ViewHolder, so no state carries over from an
     * earlier row; position 0 gets the header layout and every other position a comment row.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        View v;
        final LayoutInflater mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(position == 0) {
            v = mInflater.inflate(R.layout.layout_comment_header, null);

            ViewHolder holder = new ViewHolder();
            v.setTag(holder);

            holder.refesses = (FlowLayout) v.findViewById(R.id.comment_header_refesses);
            holder.loadMoreTV        = (LandevikTextView) v.findViewById(R.id.comment_header_load_more);
            holder.commentsHeader    = (LandevikTextView) v.findViewById(R.id.comments_header);
            holder.refessTV        = (LandevikTextView) v.findViewById(R.id.comment_header_refesstv);
            // When the post's known refessers are null or empty, both the label and the flow
            // layout are hidden.
            if(mPost.getKnownRefessers() != null && mPost.getKnownRefessers().size() > 0) {

                for (int r = 0 ; r < mPost.getKnownRefessers().size() ; r++) {
                    // Copied into a final local so each click listener opens the profile of its
                    // own refesser.
                    final int refesserIndex = r;
                    LandevikTextView user = new LandevikTextView(mContext);
                    user.setTextColor(mContext.getResources().getColor(R.color.black));
                    user.setTypeFace(TypefaceCache.FontFace.VARELA_ROUND);

                    // At most ten refessers are listed by name (r 0–9). At r == 10 the loop writes
                    // "and N others", where N = size − 10, then stops. For example, 15 refessers
                    // gives N = 5.
                    if(r > 9) {
                        user.setText("and " + Integer.toString(mPost.getKnownRefessers().size()-10) + " others refessed this.");
                        holder.refesses.addView(user);
                        break;
                    }

                    // A lone refesser gets no separator. Otherwise each but the last gets ", ", and
                    // the last listed, at most the tenth, gets " ".
                    if(mPost.getKnownRefessers().size() == 1 && r == 0) {
                        user.setText(mPost.getKnownRefessers().get(r).getTag());
                    } else {
                        if(r < 9 && r < mPost.getKnownRefessers().size() - 1) {
                            user.setText(mPost.getKnownRefessers().get(r).getTag() + ", ");
                        } else {
                            user.setText(mPost.getKnownRefessers().get(r).getTag() + " ");
                        }
                    }

                    user.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ExplorerCanvasFragment.showProfile(mPost.getKnownRefessers().get(refesserIndex));
                        }
                    });

                    holder.refesses.addView(user);
                }
            } else {
                holder.refessTV.setVisibility(View.GONE);
                holder.refesses.setVisibility(View.GONE);
            }

            // Shows the load-more link while the post's total exceeds the loaded count. Example:
            // 25 total with 20 loaded (size 21) gives 25 > 20, so it is visible.
            if(mPost.getTotalComments() > comments.size() - 1) {
                holder.loadMoreTV.setVisibility(View.VISIBLE);
                holder.loadMoreTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadEarlierComments();
                    }
                });
            } else {
                holder.loadMoreTV.setVisibility(View.GONE);
            }

            // With only the placeholder present, the same view is forced visible with an
            // empty-state message, overriding the choice above; otherwise, for 20 loaded of 25,
            // the header reads "20 of 25 comments", and it is left unchanged when the total is 0.
            if(comments == null || comments.isEmpty() || comments.size() == 1) {
                holder.loadMoreTV.setVisibility(View.VISIBLE);
                holder.loadMoreTV.setText("No comments yet. Be the first!");
            } else {
                if(mPost.getTotalComments() > 0) {
                    holder.commentsHeader.setText((comments.size() - 1) + " of " + mPost.getTotalComments() + " comments");
                }
            }
        }
        else
        {
            v = mInflater.inflate(R.layout.layout_comment_item, null);

            final ViewHolder holder = new ViewHolder();
            v.setTag(holder);

            holder.user              = (LandevikTextView) v.findViewById(R.id.comment_userTV);
            holder.timeStamp         = (LandevikTextView) v.findViewById(R.id.comment_timestamp);
            holder.comment           = (LandevikTextView) v.findViewById(R.id.comment_comment);
            holder.heartCount        = (LandevikTextView) v.findViewById(R.id.comment_heartCount);
            holder.heartImg          = (ImageButton) v.findViewById(R.id.comment_heartImg);
            holder.flagImg           = (ImageButton) v.findViewById(R.id.comment_flagImg);
            holder.flagCount         = (LandevikTextView) v.findViewById(R.id.comment_flag_count);

            // Links that PostUtil.addLinks puts into the text respond to taps only because
            // LinkMovementMethod is set on the view.
            holder.timeStamp.setText(DateUtil.timeElapsed(comments.get(position).getCreatedAt()));
            holder.comment.setText(PostUtil.addLinks(comments.get(position)));
            holder.comment.setMovementMethod(LinkMovementMethod.getInstance());
            holder.heartCount.setText(comments.get(position).getHearts() + " hearts");
            holder.flagCount.setText("Flag");

            holder.user.setTypeFace(TypefaceCache.FontFace.VARELA_ROUND);
            // A comment with no author is shown as Anonymous with a colored badge and gets no
            // profile click listener.
            if(comments.get(position).getAuthor() == null) {
                holder.user.setText("Anonymous");
                holder.user.setBackgroundColor(mContext.getResources().getColor(R.color.alizarin));
                holder.user.setTextColor(mContext.getResources().getColor(R.color.white));
            } else {
                holder.user.setText(comments.get(position).getAuthor().getTag());
                holder.user.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ExplorerCanvasFragment.showProfile(comments.get(position).getAuthor());
                    }
                });

                // Highlight comments written by the post's author
                if(mPost.getAuthor() != null && comments.get(position).getAuthor().getId() == mPost.getAuthor().getId()) {
                    holder.user.setTextColor(mContext.getResources().getColor(R.color.white));
                    holder.user.setBackgroundColor(mContext.getResources().getColor(R.color.belize));
                } else {
                    holder.user.setBackgroundColor(Color.TRANSPARENT);
                    holder.user.setTextColor(mContext.getResources().getColor(R.color.asphalt_blue));
                }
            }

            // Captured as final so the heart listeners and their callbacks update this Comment
            // object, which stays in the list, so a row built again shows the new heart state.
            final Comment comment = comments.get(position);

            holder.heartCount.setText(comment.getHearts() + " hearts");

            if(comment.isHearted()) {
                holder.heartImg.setSelected(true);
            } else {
                holder.heartImg.setSelected(false);
            }

            // Chooses unheart or heart from the Comment's state at click time; the flag and count
            // change only in onSuccess, so a failed request leaves them as they were.
            holder.heartImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    if (comment.isHearted()) {
                        // Unhearting lowers the count by one, so 5 hearts becomes 4; hearting
                        // raises it by one and plays a 400 ms zoom-in on the button.
                        Core.getInstance().getCommentAPI().unheartComment(comment.getId(), new ToggleButtonCallback(v, new ToggleButtonCallback.BasicOnFinishCallback() {
                            @Override
                            public void onSuccess() {
                                comment.setHearted(false);
                                comment.setHearts(comment.getHearts() - 1);

                                holder.heartCount.setText(comment.getHearts() + " hearts");
                            }
                        }));
                    } else {
                        Core.getInstance().getCommentAPI().heartComment(comment.getId(), new ToggleButtonCallback(v, new ToggleButtonCallback.BasicOnFinishCallback() {
                            @Override
                            public void onSuccess() {
                                comment.setHearted(true);
                                comment.setHearts(comment.getHearts() + 1);
                                YoYo.with(Techniques.ZoomIn)
                                        .duration(400)
                                        .playOn(holder.heartImg);

                                holder.heartCount.setText(comment.getHearts() + " hearts");
                            }
                        }));
                    }
                }
            });

            // Tapping the count behaves like tapping the heart button.
            holder.heartCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.heartImg.performClick();
                }
            });

            // An already flagged comment shows the selected flag button and is made unclickable,
            // and no flag listener is attached to it.
            if(comments.get(position).isFlagged()) {
                holder.flagImg.setSelected(true);
                holder.flagImg.setClickable(false);
            } else {
                holder.flagImg.setSelected(false);
                holder.flagImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Core.getInstance().getCommentAPI().flagComment(comments.get(position).getId(), new ToggleButtonCallback(v, new ToggleButtonCallback.BasicOnFinishCallback() {
                            @Override
                            public void onSuccess() {
                                super.onSuccess();

                                // Drops the listener after a successful flag so that neither
                                // the button nor the "Flag" label can flag it twice; a row built
                                // again shows it flagged.
                                v.setOnClickListener(null);
                                comments.get(position).setFlagged(true);
                            }
                        }));
                    }
                });
            }

            holder.flagCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.flagImg.performClick();
                }
            });
        }

        return v;
    }

    /**
     * One holder type serves both layouts: header rows fill the first four fields and comment rows
     * the remaining seven, and each new view gets its own holder in its tag.
     */
    class ViewHolder {

        public FlowLayout refesses;
        public LandevikTextView loadMoreTV;
        public LandevikTextView commentsHeader;
        public LandevikTextView refessTV;

        public LandevikTextView user;
        public LandevikTextView timeStamp;
        public LandevikTextView comment;
        public LandevikTextView heartCount;
        public ImageButton heartImg;
        public ImageButton flagImg;
        public LandevikTextView flagCount;
    }
}
