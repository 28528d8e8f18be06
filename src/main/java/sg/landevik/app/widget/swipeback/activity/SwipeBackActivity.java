package sg.landevik.app.widget.swipeback.activity;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import sg.landevik.app.widget.swipeback.SwipeBackLayout;

/**
 * Activity whose content can be dragged down to close it. The gesture is on while the
 * SwipeBackLayout is enabled. The theme must set android:windowIsTranslucent, or a drag shows
 * black instead of the activity below.
 */
public class SwipeBackActivity extends FragmentActivity implements SwipeBackActivityBase {

    private SwipeBackLayout mSwipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made here so subclasses can configure it right after super.onCreate.
        mSwipeBackLayout = new SwipeBackLayout(this, null);
    }

    /**
     * Once the subclass has set its content, moves the window's root view into the swipe layout.
     * The window background goes onto that view and the window itself turns transparent.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        View content = decor.getChildAt(0);
        content.setBackgroundDrawable(a.getDrawable(0));
        a.recycle();
        decor.removeView(content);
        mSwipeBackLayout.addView(content);
        decor.addView(mSwipeBackLayout);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public SwipeBackLayout getSwipeBackLayout() {
        return mSwipeBackLayout;
    }

    @Override
    public void setSwipeBackEnable(boolean enable) {
        mSwipeBackLayout.setEnabled(enable);
    }

    @Override
    public void scrollToFinishActivity() {
        mSwipeBackLayout.scrollToFinishActivity();
    }
}
