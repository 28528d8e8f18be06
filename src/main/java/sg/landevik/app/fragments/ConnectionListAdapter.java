/*
 * Renders one row per entry of a connections list, where the fixed connection type decides both
 * how each entry is read and what its action button does. Person types (followers, following,
 * blocked, muted) show a follow, block or mute toggle, communities a follow toggle, and topics a
 * pin toggle. Each tap picks its request from the label the button currently shows and hands the
 * button to a ToggleButtonCallback, together with the label and background for the requested state
 * and the current label. Following or unfollowing a community also adds or removes its explorer
 * page at once, and reverses that if the request fails.
 */
package sg.landevik.app.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import sg.landevik.app.R;
import sg.landevik.app.fragments.canvas.content.ExplorerCanvasFragment;
import sg.landevik.app.widget.button.LandevikButton;
import sg.landevik.core.Core;
import sg.landevik.core.ToggleButtonCallback;
import sg.landevik.core.community.Community;
import sg.landevik.core.member.Fesser;
import sg.landevik.core.topic.Topic;

/**
 * Class handles the list mapping for connection lists
 * How to use:
 * Pass in the type of connection and the list of entities. The type cannot be changed once the
 * initializer fires
 */
class ConnectionListAdapter extends ArrayAdapter<Object> {

    /**
     * This is the same list handed to the ArrayAdapter constructor, so the count and items the
     * superclass reports match the entries that getView reads by position.
     */
    private final List<Object> connections;
    /**
     * Decides how every entry is cast and which button a row gets; it is final, so showing a list
     * of another type needs a new adapter.
     */
    private final ConnectionsFragment.Type type;
    private final Context mContext;

    public ConnectionListAdapter(Context context, ConnectionsFragment.Type type, List<Object> entities) {
        super(context, R.layout.layout_connection_item, entities);
        this.type = type;
        connections = entities;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh holder is only kept when a row is inflated; for a recycled row it is replaced by
        // the holder stored in the view's tag.
        ViewHolder holder = new ViewHolder();

        LayoutInflater mInflater = (LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            // Passing the parent with attachToRoot false gives the row the list's layout params
            // without adding it to the list, which the adapter view does itself.
            convertView = mInflater.inflate(R.layout.layout_connection_item, parent, false);
            holder.connectionName = (TextView) convertView.findViewById(R.id.connection_user_name);
            holder.actionButton = (LandevikButton) convertView.findViewById(R.id.connection_action_button);
            convertView.setTag(holder);
        } else {
            // The tag holds the holder filled when this row view was inflated, so findViewById
            // runs once per row view rather than on every bind.
            holder = (ViewHolder) convertView.getTag();
        }

        // All four person types share one row shape, and their entries must be Fesser objects,
        // otherwise the cast below throws ClassCastException.
        if (type == ConnectionsFragment.Type.FOLLOWERS || type == ConnectionsFragment.Type.FOLLOWING
                || type == ConnectionsFragment.Type.BLOCKED || type == ConnectionsFragment.Type.MUTED) {
            final Fesser fesser = (Fesser) connections.get(position);
            holder.connectionName.setText(fesser.getTag());

            // A final copy lets the anonymous click listener reach the holder; setOnClickListener
            // replaces any listener from an earlier bind, so a recycled row acts on this
            // position's entity.
            final ViewHolder finalHolder = holder;

            if (type == ConnectionsFragment.Type.FOLLOWERS || type == ConnectionsFragment.Type.FOLLOWING) {
                if (fesser.isFollowed()) {
                    holder.actionButton.setText("Following");
                    holder.actionButton.setBackgroundResource(R.drawable.card_button_turqoise_rounded);
                } else {
                    holder.actionButton.setText("Follow");
                    holder.actionButton.setBackgroundResource(R.drawable.card_button_red_rounded);
                }

                // define button click listener, changes the follow button
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The request is chosen from the label shown right now, not from
                        // fesser.isFollowed(), so it follows whatever state the button currently
                        // shows rather than the flag read when the row was bound.
                        LandevikButton theButton = (LandevikButton) v;
                        if (theButton.getText().toString().equals("Follow")) {
                            // Example: a row bound for a user not yet followed shows "Follow", so
                            // a tap sends followUser with "Following" and the turquoise
                            // background, the same pair the binding above uses for a followed
                            // user.
                            Core.getInstance().getFesserAPI().followUser(fesser.getId(), new ToggleButtonCallback(
                                    finalHolder.actionButton,
                                    "Following",
                                    "Follow",
                                    R.drawable.card_button_turqoise_rounded,
                                    new ToggleButtonCallback.BasicOnFinishCallback()));
                        } else {
                            Core.getInstance().getFesserAPI().unfollowUser(fesser.getId(), new ToggleButtonCallback(
                                    finalHolder.actionButton,
                                    "Follow",
                                    "Following",
                                    R.drawable.card_button_red_rounded,
                                    new ToggleButtonCallback.BasicOnFinishCallback()));
                        }
                    }
                });

            } else {
                // The outer condition leaves only BLOCKED and MUTED here; BLOCKED is handled first
                // and the final else is MUTED.
                if (type == ConnectionsFragment.Type.BLOCKED) {

                    if (fesser.isBlocked()) {
                        holder.actionButton.setText("Blocked");
                        holder.actionButton.setBackgroundResource(R.drawable.card_button_turqoise_rounded);
                    } else {
                        holder.actionButton.setText("Block");
                        holder.actionButton.setBackgroundResource(R.drawable.card_button_red_rounded);
                    }

                    // define button click listener, changes the block button
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LandevikButton theButton = (LandevikButton) v;
                            // Only the exact label "Blocked" sends unblockUser; any other label,
                            // including "Block", sends blockUser.
                            if (theButton.getText().toString().equals("Blocked")) {
                                Core.getInstance().getFesserAPI().unblockUser(fesser.getId(),
                                        new ToggleButtonCallback(
                                                finalHolder.actionButton,
                                                "Block",
                                                "Blocked",
                                                R.drawable.card_button_red_rounded,
                                                new ToggleButtonCallback.BasicOnFinishCallback()));
                            } else {
                                Core.getInstance().getFesserAPI().blockUser(fesser.getId(),
                                        new ToggleButtonCallback(
                                                finalHolder.actionButton,
                                                "Blocked",
                                                "Block",
                                                R.drawable.card_button_turqoise_rounded,
                                                new ToggleButtonCallback.BasicOnFinishCallback()));
                            }
                        }
                    });

                } else {

                    // Only MUTED reaches this branch, because the outer condition lists just four
                    // types and the other three are handled above.
                    if (fesser.isMuted()) {
                        holder.actionButton.setText("Muted");
                        holder.actionButton.setBackgroundResource(R.drawable.card_button_turqoise_rounded);
                    } else {
                        holder.actionButton.setText("Mute");
                        holder.actionButton.setBackgroundResource(R.drawable.card_button_red_rounded);
                    }

                    // define button click listener, changes the mute button
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LandevikButton theButton = (LandevikButton) v;
                            // Only the exact label "Muted" sends unmuteUser; anything else sends
                            // muteUser with the "Muted" label and turquoise background.
                            if (theButton.getText().toString().equals("Muted")) {
                                Core.getInstance().getFesserAPI().unmuteUser(fesser.getId(), new ToggleButtonCallback(
                                        finalHolder.actionButton,
                                        "Mute",
                                        "Muted",
                                        R.drawable.card_button_red_rounded,
                                        new ToggleButtonCallback.BasicOnFinishCallback()));
                            } else {
                                Core.getInstance().getFesserAPI().muteUser(fesser.getId(), new ToggleButtonCallback(
                                        finalHolder.actionButton,
                                        "Muted",
                                        "Mute",
                                        R.drawable.card_button_turqoise_rounded,
                                        new ToggleButtonCallback.BasicOnFinishCallback()));
                            }
                        }
                    });
                }
            }
        } else if (type == ConnectionsFragment.Type.COMMUNITIES) {
            // Under COMMUNITIES every entry must be a Community, or the cast throws.
            final Community community = (Community) connections.get(position);
            holder.connectionName.setText(community.getTag());

            final ViewHolder finalHolder = holder;

            if (community.isFollowed()) {
                holder.actionButton.setText("Following");
                holder.actionButton.setBackgroundResource(R.drawable.card_button_turqoise_rounded);
            } else {
                holder.actionButton.setText("Follow");
                holder.actionButton.setBackgroundResource(R.drawable.card_button_red_rounded);
            }

            // define button click listener, changes the follow button
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LandevikButton theButton = (LandevikButton) v;
                    if (theButton.getText().toString().equals("Follow")) {

                        // The explorer page is added before the request is sent, and removed
                        // again if it fails.
                        ExplorerCanvasFragment.addPage(community);

                        Core.getInstance().getCommunityAPI().follow(community.getId(), new ToggleButtonCallback(
                                finalHolder.actionButton,
                                "Following",
                                "Follow",
                                R.drawable.card_button_turqoise_rounded,
                                new ToggleButtonCallback.BasicOnFinishCallback() {
                                    @Override
                                    public void onFailure(String error) {
                                        super.onFailure(error);
                                        // On failure, removing the page undoes the addPage made
                                        // before the request, so the explorer again matches the
                                        // unfollowed state; on success the page stays.
                                        ExplorerCanvasFragment.removePage(community);
                                    }
                                }));
                    } else {

                        // The explorer page is removed before the request is sent, and added
                        // again if it fails.
                        ExplorerCanvasFragment.removePage(community);

                        Core.getInstance().getCommunityAPI().unfollow(community.getId(), new ToggleButtonCallback(
                                finalHolder.actionButton,
                                "Follow",
                                "Following",
                                R.drawable.card_button_red_rounded,
                                new ToggleButtonCallback.BasicOnFinishCallback() {
                                    @Override
                                    public void onFailure(String error) {
                                        super.onFailure(error);
                                        // Restores the page removed before the unfollow request,
                                        // keeping the explorer in step with a community that is
                                        // still followed.
                                        ExplorerCanvasFragment.addPage(community);
                                    }
                                }));
                    }
                }
            });

        } else if (type == ConnectionsFragment.Type.TOPICS) {
            // Under TOPICS every entry must be a Topic, or the cast throws.
            final Topic topic = (Topic) connections.get(position);
            holder.connectionName.setText(topic.getTag());
            final ViewHolder finalHolder = holder;

            if (topic.isPinned()) {
                holder.actionButton.setText("Pinned");
                holder.actionButton.setBackgroundResource(R.drawable.card_button_turqoise_rounded);
            } else {
                holder.actionButton.setText("Pin");
                holder.actionButton.setBackgroundResource(R.drawable.card_button_red_rounded);
            }

            // define button click listener, changes the pin button
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LandevikButton theButton = (LandevikButton) v;
                    // Only the exact label "Pin" sends pinTopic; any other label, such as "Pinned"
                    // set during binding or "Unpin" passed to the callback, sends unpinTopic.
                    if (theButton.getText().toString().equals("Pin")) {
                        Core.getInstance().getTopicAPI().pinTopic(topic.getId(), new ToggleButtonCallback(
                                finalHolder.actionButton,
                                "Unpin",
                                "Pin",
                                R.drawable.card_button_turqoise_rounded,
                                new ToggleButtonCallback.BasicOnFinishCallback()));
                    } else {
                        Core.getInstance().getTopicAPI().unpinTopic(topic.getId(), new ToggleButtonCallback(
                                finalHolder.actionButton,
                                "Pin",
                                "Unpin",
                                R.drawable.card_button_red_rounded,
                                new ToggleButtonCallback.BasicOnFinishCallback()));
                    }
                }
            });
        }
        // The same view object is returned whether it was inflated or recycled, now bound to this
        // position's entity.
        return convertView;
    }

    // View holder class for listview recycling
    class ViewHolder {
        /**
         * Both fields are looked up once when the row is inflated and reused on every later bind
         * of that row view.
         */
        public LandevikButton actionButton;
        public TextView connectionName;
    }
}
