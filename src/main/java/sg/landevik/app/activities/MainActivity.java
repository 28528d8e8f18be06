package sg.landevik.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;

import eu.inloop.easygcm.GcmHelper;

import java.util.ArrayList;
import java.util.List;

import sg.landevik.app.R;
import sg.landevik.app.adapters.CustomizeFeedAdapter;
import sg.landevik.app.fragments.canvas.content.ExplorerCanvasFragment;
import sg.landevik.core.Taggable;
import sg.landevik.core.member.FesserCanvas;

/**
 * Main screen: the explorer canvas, and a drawer that opens the other screens and lists the canvas
 * pages for reordering. DisplayActivity reuses it for a single page over the main screen.
 */
public class MainActivity extends BaseActivity {

    public enum DrawerDragSize {
        EDGE, DISABLE
    }

    /**
     * Live instances, oldest first. A DisplayActivity shown over the main screen is the newest, so
     * pages and links inside it use it as their activity; when it is gone the main screen is used
     * again.
     */
    private static final List<MainActivity> sInstances = new ArrayList<MainActivity>();

    protected ExplorerCanvasFragment mCanvas;
    private DrawerLayout mDrawer;
    private CustomizeFeedAdapter mPagesAdapter;

    public static MainActivity getInstance() {
        return sInstances.isEmpty() ? null : sInstances.get(sInstances.size() - 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved fragments are not restored: the canvas and its pages are built again from the
        // session and the intent.
        super.onCreate(null);
        // Registered first, since canvas pages look the instance up as soon as they are built.
        sInstances.add(this);
        setContentView(R.layout.activity_main);

        // The commit runs after onCreate, so a subclass can still choose the canvas pages.
        mCanvas = new ExplorerCanvasFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.canvas_container, mCanvas).commit();

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        initDrawer();

        GcmHelper.init(this);
        route(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sInstances.remove(this);
    }

    /**
     * Each text entry opens one screen. The page list below them reorders the canvas pages by
     * their drag handles, and a tap on a page shows it.
     */
    private void initDrawer() {
        int[] entries = { R.id.drawer_settings, R.id.drawer_directory, R.id.drawer_bookmarks,
                R.id.drawer_activity, R.id.drawer_connections, R.id.drawer_store };
        Class<?>[] screens = { SettingActivity.class, DirectoryActivity.class, BookmarksActivity.class,
                UserActivity.class, ConnectionsActivity.class, StoreActivity.class };
        for (int i = 0; i < entries.length; i++) {
            final Class<?> screen = screens[i];
            findViewById(entries[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawer.closeDrawers();
                    startActivity(new Intent(MainActivity.this, screen));
                }
            });
        }

        DynamicListView pages = (DynamicListView) findViewById(R.id.drawer_pages);
        mPagesAdapter = new CustomizeFeedAdapter(this, new ArrayList<Taggable>());
        pages.setAdapter(mPagesAdapter);
        pages.enableDragAndDrop();
        pages.setDraggableManager(new TouchViewDraggableManager(R.id.customizefeeditem_dragger));
        pages.setOnItemMovedListener(new OnItemMovedListener() {
            @Override
            public void onItemMoved(int from, int to) {
                // The adapter has saved the new order; the canvas reads it back.
                mCanvas.refreshPages();
            }
        });
        pages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawer.closeDrawers();
                mCanvas.selectPage(position);
            }
        });
        mDrawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                mPagesAdapter.setItems(mCanvas.getPageItems());
            }
        });
    }

    /**
     * Opens what a tapped notification points at (extras put by LandevikApplication.onMessage).
     * The ids arrive as strings; DisplayActivity reads the fesser and community ids as ints.
     */
    private void route(Intent intent) {
        Intent target = null;
        if (intent.hasExtra("EXTRA_POST_ID")) {
            target = new Intent(this, PostActivity.class)
                    .putExtra("post_id", intent.getStringExtra("EXTRA_POST_ID"))
                    .putExtra("comment_id", intent.getLongExtra("EXTRA_COMMENT_ID", 0));
        } else if (intent.hasExtra("EXTRA_USER_ID")) {
            target = new Intent(this, DisplayActivity.class).putExtra(DisplayActivity.EXTRA_FESSER_ID,
                    Integer.parseInt(intent.getStringExtra("EXTRA_USER_ID")));
        } else if (intent.hasExtra("EXTRA_TOPIC_ID")) {
            target = new Intent(this, DisplayActivity.class).putExtra(DisplayActivity.EXTRA_TOPIC_ID,
                    intent.getStringExtra("EXTRA_TOPIC_ID"));
        } else if (intent.hasExtra("EXTRA_COMMUNITY_ID")) {
            target = new Intent(this, DisplayActivity.class).putExtra(DisplayActivity.EXTRA_COMMUNITY_ID,
                    Integer.parseInt(intent.getStringExtra("EXTRA_COMMUNITY_ID")));
        } else if (intent.hasExtra("EXTRA_STORE_ID")) {
            target = new Intent(this, StoreActivity.class);
        }
        if (target != null) {
            startActivity(target);
        }
    }

    /**
     * DISABLE locks the drawer closed, so a swipe-to-dismiss gesture is not taken for a drawer
     * drag.
     */
    protected void setDrawerDragMode(DrawerDragSize mode) {
        mDrawer.setDrawerLockMode(mode == DrawerDragSize.DISABLE
                ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Posted when the followed communities or pinned topics no longer match the canvas.
     */
    public void onEventMainThread(FesserCanvas.RefreshCanvasEvent event) {
        mCanvas.refreshPages();
    }

    @Override
    public void onBackPressed() {
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }
}
