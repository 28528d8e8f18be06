/*
 * Asks for one or more flag reasons and an optional comment, then reports the flag through PostAPI
 * and updates the post and its button. The post and button come only from setArguments, so
 * onCreate closes the dialog when they are missing. In onCreateDialog, the checked reason indexes
 * are kept in one list that three listeners share: the item listener changes it, and the show
 * listener and the send button read it. On a successful call, flag marks the post, posts a FLAG
 * PostEvent and changes what the flag button does when tapped.
 */
package sg.landevik.app.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import sg.landevik.app.R;
import sg.landevik.core.Callback;
import sg.landevik.core.post.Post;
import sg.landevik.core.post.PostAPI;
import sg.landevik.core.util.events.PostEvent;

/**
 * Asks why a post is flagged and sends the flag. The reason codes are the indexes of
 * R.array.flag_reasons; the comment is optional. Once flagged, the post's flag button shows it
 * and only tells the user so.
 */
public class PostFlaggingDialog extends DialogFragment {

    /**
     * Set only through setArguments and not saved in any Bundle, so it is null after the fragment
     * is recreated.
     */
    private Post mPost;
    private View mFlagButton;

    /**
     * Unlike Fragment.setArguments(Bundle), this takes the post and the button that opened the
     * dialog, and it must be called before the fragment is created.
     */
    public void setArguments(Post post, View flagButton) {
        mPost = post;
        mFlagButton = flagButton;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The post lives only in a field, so a dialog restored after recreation closes at once.
        if (mPost == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reason indexes in the order they were checked, for example [2, 0] after checking item 2
        // and then item 0.
        final List<Integer> reasons = new ArrayList<Integer>();
        final EditText comment = new EditText(getActivity());
        comment.setHint(R.string.flag_comment_hint);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.flag_title)
                .setMultiChoiceItems(R.array.flag_reasons, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which, boolean isChecked) {
                        if (isChecked) {
                            reasons.add(which);
                        } else {
                            // Boxing makes this remove(Object), which drops the value. With [2,
                            // 0], remove(2) as an int would look for position 2 and fail, while
                            // remove(Integer 2) leaves [0].
                            reasons.remove(Integer.valueOf(which));
                        }
                        // Sending needs at least one reason.
                        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!reasons.isEmpty());
                    }
                })
                .setView(comment)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.flag_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // An empty comment is sent as null, not as "".
                        String text = comment.getText().toString();
                        flag(reasons, TextUtils.isEmpty(text) ? null : text);
                    }
                })
                .create();
        // The buttons exist only once the dialog is shown. Nothing is checked at start, so Send
        // starts disabled here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!reasons.isEmpty());
            }
        });
        return dialog;
    }

    private void flag(List<Integer> reasons, String comment) {
        // Copied into finals so the callback uses the post and button as they were when Send was
        // tapped.
        final Post post = mPost;
        final View flagButton = mFlagButton;
        PostAPI.getInstance().flag(post.getId(), reasons, comment, new Callback<Boolean>(getActivity()) {
            @Override
            public void success(Boolean flagged, JSONObject response) {
                post.setFlagged(true);
                EventBus.getDefault().post(new PostEvent(PostEvent.Type.FLAG, post));
                // Same state as PostUtil gives an already flagged post
                flagButton.setSelected(true);
                // When the button is a container, the inner flag_post_btn view is also marked
                // selected.
                if (flagButton instanceof ViewGroup) {
                    flagButton.findViewById(R.id.flag_post_btn).setSelected(true);
                }
                // Replaces the listener that opened this dialog, so later taps only show a toast.
                flagButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(v.getContext(), R.string.flag_already_flagged, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
