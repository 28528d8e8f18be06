package sg.landevik.app.widget.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Strip of tabs that share its width, each at least as wide as its title. Tapping a tab selects it
 * and tells its listener; the selected tab's view is selected and the others are dimmed.
 */
public class LandevikTabHost extends LinearLayout {

    public static interface TabListener {
        void onTabSelected(LandevikTab tab);

        void onTabUnselected(LandevikTab tab);

        void onTabReselected(LandevikTab tab);
    }

    private final List<LandevikTab> mTabs = new ArrayList<LandevikTab>();
    private int mSelected;

    public LandevikTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LandevikTab newTab() {
        return new LandevikTab();
    }

    public void addTab(final LandevikTab tab) {
        tab.mPosition = mTabs.size();
        mTabs.add(tab);
        TextView view = new TextView(getContext());
        view.setText(tab.mText);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(10);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedNavigationItem(tab.mPosition);
            }
        });
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
        showSelection();
    }

    /**
     * A position with no tab yet is remembered and shown once that tab is added.
     */
    public void setSelectedNavigationItem(int position) {
        int previous = mSelected;
        mSelected = position;
        if (position >= mTabs.size()) {
            return;
        }
        LandevikTab tab = mTabs.get(position);
        if (previous == position) {
            tab.mListener.onTabReselected(tab);
        } else {
            if (previous < mTabs.size()) {
                mTabs.get(previous).mListener.onTabUnselected(mTabs.get(previous));
            }
            tab.mListener.onTabSelected(tab);
        }
        showSelection();
    }

    private void showSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == mSelected);
            getChildAt(i).setAlpha(i == mSelected ? 1f : 0.5f);
        }
    }
}
