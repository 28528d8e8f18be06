/*
 * Groups the communities one user moderates, belongs to and follows, and marks each Community
 * passed in with matching flags when built from three lists. Only the three-list constructor sets
 * these flags; the setters store a list without touching any flag.
 */
package sg.landevik.core.community;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents user's related communities.
 */
public class FesserCommunities {
    private List<Community> communitiesModerated;
    private List<Community> communitiesMemberOf;
    private List<Community> communitiesFollowed;

    /**
     * Starts with three empty lists, so the getters return null only after a setter is given null.
     */
    public FesserCommunities() {
        communitiesModerated = new ArrayList<>();
        communitiesMemberOf = new ArrayList<>();
        communitiesFollowed = new ArrayList<>();
    }

    /**
     * The lists are kept as given, not copied, and each Community in them is changed in place; a
     * null list throws NullPointerException in its loop.
     */
    public FesserCommunities(List<Community> communitiesModerated, List<Community> communitiesMemberOf, List<Community> communitiesFollowed) {
        this.communitiesModerated = communitiesModerated;
        for (Community community: this.communitiesModerated) {
            // A moderated community also counts as authenticated, so both flags are set here.
            community.setAuthenticated(true);
            community.setModerated(true);
        }
        this.communitiesMemberOf = communitiesMemberOf;
        for (Community community: this.communitiesMemberOf) {
            community.setAuthenticated(true);
        }
        this.communitiesFollowed = communitiesFollowed;
        for (Community community: this.communitiesFollowed){
            community.setFollowed(true);
        }
    }

    public List<Community> getCommunitiesModerated() {
        return communitiesModerated;
    }

    public void setCommunitiesModerated(List<Community> communitiesModerated) {
        this.communitiesModerated = communitiesModerated;
    }

    public List<Community> getCommunitiesMemberOf() {
        return communitiesMemberOf;
    }

    public void setCommunitiesMemberOf(List<Community> communitiesMemberOf) {
        this.communitiesMemberOf = communitiesMemberOf;
    }

    public List<Community> getCommunitiesFollowed() {
        return communitiesFollowed;
    }

    public void setCommunitiesFollowed(List<Community> communitiesFollowed) {
        this.communitiesFollowed = communitiesFollowed;
    }

    @Override
    public String toString() {
        return "FesserCommunities{" +
                "communitiesModerated=" + communitiesModerated +
                ", communitiesMemberOf=" + communitiesMemberOf +
                ", communitiesFollowed=" + communitiesFollowed +
                "}";

    }
}
