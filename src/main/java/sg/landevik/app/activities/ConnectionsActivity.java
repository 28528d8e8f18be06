/*
 * Shows a member's connection lists as swipeable pages with a matching tab strip. The member id
 * comes from the intent and defaults to the current session's member. That member gets six pages:
 * followers, following, muted, blocked, communities and topics; any other member gets only the
 * first two. Swiping a page selects its tab and tapping a tab sets the page, so both stay in step.
 */
package sg.landevik.app.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import sg.landevik.app.R;
import sg.landevik.app.fragments.ConnectionsFragment;
import sg.landevik.app.widget.tabs.LandevikTab;
import sg.landevik.app.widget.tabs.LandevikTabHost;
import sg.landevik.core.member.FesserSession;

public class ConnectionsActivity extends BaseActivity implements LandevikTabHost.TabListener {
  public static final String EXTRA_FESSER_ID = "FESSER_ID";

  SectionsPagerAdapter mSectionsPagerAdapter;
  ViewPager mViewPager;
  LandevikTabHost tabHost;

  private int fesserID;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_connections);

    enableSwipeToDismiss(ViewDragHelper.EDGE_TOP);

    // With no id in the intent, the connections shown are the current member's own.
    this.fesserID = getIntent().getIntExtra(EXTRA_FESSER_ID, FesserSession.current().fesser().getId());

    mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

    tabHost = (LandevikTabHost) findViewById(R.id.tab_host);

    // Set up the ViewPager with the sections adapter.
    mViewPager = (ViewPager) findViewById(R.id.pager);
    // A limit of 6 covers every page, so all fragments stay alive and switching tabs does not
    // rebuild them.
    mViewPager.setOffscreenPageLimit(6);
    mViewPager.setAdapter(mSectionsPagerAdapter);

    mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        tabHost.setSelectedNavigationItem(position);
      }
    });
    tabHost.setSelectedNavigationItem(0);

    // One tab per reachable page: 6 for the current member, 2 for anyone else, titled from
    // getPageTitle.
    for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
      tabHost.addTab(tabHost.newTab().setText(mSectionsPagerAdapter.getPageTitle(i)).setTabListener(this));
    }
  }

  @Override
  public void onTabSelected(LandevikTab tab) {
    // Tab position maps directly to page index, since the tabs were added in page order.
    mViewPager.setCurrentItem(tab.getPosition());
  }

  @Override
  public void onTabUnselected(LandevikTab tab) {
    // Not needed
  }

  @Override
  public void onTabReselected(LandevikTab tab) {
    // Not needed
  }

  /**
   * Builds all six fragments up front in a fixed order; getCount decides how many of them can be
   * reached.
   */
  public class SectionsPagerAdapter extends FragmentPagerAdapter {
    List<ConnectionsFragment> fragments = new ArrayList<>();

    public SectionsPagerAdapter(FragmentManager fm) {
      super(fm);

      fragments.add(ConnectionsFragment.newInstance(
          ConnectionsActivity.this,
          ConnectionsFragment.Type.FOLLOWERS));
      fragments.add(ConnectionsFragment.newInstance(
          ConnectionsActivity.this,
          ConnectionsFragment.Type.FOLLOWING));
      fragments.add(ConnectionsFragment.newInstance(
          ConnectionsActivity.this,
          ConnectionsFragment.Type.MUTED));
      fragments.add(ConnectionsFragment.newInstance(
          ConnectionsActivity.this,
          ConnectionsFragment.Type.BLOCKED));
      fragments.add(ConnectionsFragment.newInstance(
          ConnectionsActivity.this,
          ConnectionsFragment.Type.COMMUNITIES));
      fragments.add(ConnectionsFragment.newInstance(
          ConnectionsActivity.this,
          ConnectionsFragment.Type.TOPICS));

    }

    @Override
    public Fragment getItem(int position) {
      return fragments.get(position);
    }

    @Override
    public int getCount() {
      // For example, viewing another member's id gives 2, so only the followers and following
      // pages exist.
      return (fesserID == FesserSession.current().fesser().getId()) ? 6 : 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      Locale l = Locale.getDefault();
      String title = null;
      // Positions outside 0 to 5 match no case and return a null title.
      switch (position) {
        case 0:
          title = getString(R.string.title_section_followers).toUpperCase(l);
          break;
        case 1:
          title = getString(R.string.title_section_following).toUpperCase(l);
          break;
        case 2:
          title = getString(R.string.title_section_muted).toUpperCase(l);
          break;
        case 3:
          title = getString(R.string.title_section_blocked).toUpperCase(l);
          break;
        case 4:
          title = getString(R.string.title_section_communities).toUpperCase(l);
          break;
        case 5:
          title = getString(R.string.title_section_topics).toUpperCase(l);
          break;
      }
      return title;
    }
  }
}
