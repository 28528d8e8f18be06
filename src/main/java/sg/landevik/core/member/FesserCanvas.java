/*
 * Builds and stores the ordered list of a logged-in member's followed communities and pinned
 * topics. loadItems reads both lists from the session and puts each item that has a saved entry at
 * its saved index. It appends every other item in alphabetical order, communities before topics,
 * then numbers the result from 1 and writes it back through the session. The static canvas field
 * holds the last saved order between calls and is read from the session on first use. addItem and
 * removeItem edit the freshly loaded list and save it the same way.
 */
package sg.landevik.core.member;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import sg.landevik.core.AbstractEntity;
import sg.landevik.core.Callback;
import sg.landevik.core.Taggable;
import sg.landevik.core.community.Community;
import sg.landevik.core.topic.Topic;

public class FesserCanvas {
    private static List<Community> communitiesFollowed;
    private static List<Topic> topicsPinned;
    /**
     * Last saved order. It stays null until the first logged-in load or a save, and after that
     * loadItems reuses it instead of reading the session again.
     */
    private static SavedCanvas canvas;

    private FesserCanvas() {}

    /**
     * Same as loadItems(true), so a count mismatch can start a remote refresh.
     */
    public static List<Taggable> loadItems() {
        return loadItems(true);
    }

    /**
     * Example: saved pages are TopicA at 1 and CommB at 2, followed communities are CommB and
     * CommC, and TopicA is pinned. The map then holds 1→TopicA and 2→CommB, CommC goes to
     * newPages, and the result is TopicA, CommB, CommC. When not logged in, nothing is read or
     * saved and an empty list is returned.
     */
    public static List<Taggable> loadItems(boolean checkForRefresh) {
        HashMap<Integer, Taggable> sortedMap = new HashMap<>();
        List<Taggable> sortedList = new ArrayList<>();
        List<Taggable> newPages = new ArrayList<>();

        if (FesserSession.current().isLoggedIn()) {
            communitiesFollowed = FesserSession.current().fesser().getCommunities().getCommunitiesFollowed();
            topicsPinned = FesserSession.current().fesser().getTopics();

            if (canvas == null)
                canvas = FesserSession.current().loadCanvas();

            // Sorting first fixes the order in which items with no saved place are appended.
            Collections.sort(communitiesFollowed, new Comparator<Community>() {
                @Override
                public int compare(Community lhs, Community rhs) {
                    return lhs.getNickname().compareTo(rhs.getNickname());
                }
            });

            // With no saved pages every item counts as new, so the whole sorted list is appended.
            if (canvas.pages.size() != 0) {
                for (Community community : communitiesFollowed) {
                    boolean ordered = false;
                    for (CanvasEntry saved : canvas.pages) {
                        // A saved entry matches by type and id; the first match's index is used.
                        if (saved.entity instanceof Community && ((Community) saved.entity).getId() == community.getId()) {
                            ordered = true;
                            // Saved indices come from saveItems, numbered 1..n, so keys in this
                            // map do not collide.
                            sortedMap.put(saved.index, community);
                            break;
                        }
                    }
                    if (!ordered)
                        newPages.add(community);
                }
            } else {
                newPages.addAll(communitiesFollowed);
            }


            Collections.sort(topicsPinned, new Comparator<Topic>() {
                @Override
                public int compare(Topic lhs, Topic rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });

            if (canvas.pages.size() != 0) {
                for (Topic topic : topicsPinned) {
                    boolean ordered = false;
                    for (CanvasEntry saved : canvas.pages) {
                        if (saved.entity instanceof Topic && ((Topic) saved.entity).getId().equals(topic.getId())) {
                            ordered = true;
                            sortedMap.put(saved.index, topic);
                            break;
                        }
                    }
                    if (!ordered)
                        newPages.add(topic);
                }
            } else {
                newPages.addAll(topicsPinned);
            }

            // HashMap keys have no order, so they are sorted to restore saved positions; gaps left
            // by dropped items close up.
            List<Integer> sortedKeys = new ArrayList<>(sortedMap.keySet());
            Collections.sort(sortedKeys);

            for (int i : sortedKeys) {
                sortedList.add(sortedMap.get(i));
            }

            sortedList.addAll(newPages);

            // Checked before the save, against the canvas as last built.
            boolean refresh = checkForRefresh && needsRefresh();
            // Saving renumbers the list, so the next load sees indices 1..n for exactly this list.
            saveItems(sortedList);

            // After a successful remote user refresh, a RefreshCanvasEvent is posted so listeners
            // can reload.
            if (refresh) {
                FesserAPI.getInstance().refreshUser(new Callback<Boolean>() {
                    @Override
                    public void success(Boolean t, JSONObject response) {
                        EventBus.getDefault().post(new RefreshCanvasEvent());
                    }
                });
            }
        }

        return sortedList;
    }

    /**
     * True when the session's topic and community counts differ from the saved page count, e.g. 1
     * topic + 2 communities against 2 pages. canvas must be non-null, as it is after a logged-in
     * load.
     */
    public static boolean needsRefresh() {
        Fesser fesser = FesserSession.current().fesser();
        return fesser.getTopics().size() + fesser.getCommunities().getCommunitiesFollowed().size() != canvas.pages.size();
    }

    /**
     * Positions start at 1 in list order. The new canvas replaces the cached one and is written to
     * session preferences.
     */
    public static void saveItems(List<Taggable> feed) {
        List<CanvasEntry> sortedList = new ArrayList<>();
        int i = 1;
        for (Taggable feedItem : feed) {
            sortedList.add(new CanvasEntry(i, feedItem));
            i++;
        }

        canvas = new SavedCanvas(sortedList);
        FesserSession.current().saveCanvas(canvas);
    }

    /**
     * Loads without the refresh check, replaces an equal item in place or appends it at the end,
     * then saves. Later loads keep its position only while it is among followed communities or
     * pinned topics.
     */
    public static void addItem(Taggable item) {
        List<Taggable> items = loadItems(false);
        if (items.contains(item))
            items.set(items.indexOf(item), item);
        else
            items.add(item);
        saveItems(items);
    }

    /**
     * Removes every equal occurrence, then saves, so the remaining items are renumbered from 1.
     */
    public static void removeItem(Taggable item) {
        List<Taggable> items = loadItems(false);
        while (items.indexOf(item) != -1) {
            items.remove(item);
        }
        saveItems(items);
    }

    public static class SavedCanvas {
        public List<CanvasEntry> pages = new ArrayList<>();

        public SavedCanvas(List<CanvasEntry> sortedList) {
            this.pages = sortedList;
        }
    }

    /**
     * One saved position. The item must be an AbstractEntity, or the constructor's cast throws
     * ClassCastException.
     */
    public static class CanvasEntry {
        private AbstractEntity entity;
        private int index;

        public CanvasEntry(int position, Taggable feedItem) {
            this.entity = (AbstractEntity) feedItem;
            this.index = position;
        }
    }

    /**
     * Carries no data; posted after a successful user refresh started by loadItems.
     */
    public static class RefreshCanvasEvent {

    }
}
