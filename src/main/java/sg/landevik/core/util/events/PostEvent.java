package sg.landevik.core.util.events;

import sg.landevik.core.member.FesserSession;
import sg.landevik.core.post.Post;
import sg.landevik.core.post.PostStore;

/**
 * Event signalling an action on a post. Following or unfollowing the author also updates
 * the current user's followings; the post is stored in every case.
 */
public class PostEvent {

    public Type type;
    public Post post;

    public PostEvent(Type type, Post post) {
        this.type = type;
        this.post = post;
        // Building the event has side effects. For follow and unfollow it changes the current
        // user's followings and the stored author, and it needs a logged-in session.
        switch (type) {
            case AUTHOR_FOLLOW:
                FesserSession.current().fesser().getFollowings().add(post.getAuthor());
                PostStore.updateAuthor(post.getAuthor());
                break;
            case AUTHOR_UNFOLLOW:
                FesserSession.current().fesser().getFollowings().remove(post.getAuthor());
                PostStore.updateAuthor(post.getAuthor());
                break;
            default:
        }
        // This runs for every type, and for follow and unfollow it runs after the author is
        // updated.
        PostStore.store(post);
    }

    public enum Type {
        BOOKMARK,
        UNBOOKMARK,
        REFESS,
        AUTHOR_FOLLOW,
        AUTHOR_UNFOLLOW,
        FLAG,
        JUDGED,
        COMMENT
    }
}
