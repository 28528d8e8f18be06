package sg.landevik.app.widget.swipeback;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds an activity's content and lets the user drag it down from the top edge zone to close the
 * activity. The gesture works while the layout is enabled (SwipeBackActivity.setSwipeBackEnable).
 * Only the top edge (ViewDragHelper.EDGE_TOP, 4) is supported.
 */
public class SwipeBackLayout extends FrameLayout {

    /**
     * Share of the height past which a released drag closes the activity.
     */
    private static final float SCROLL_THRESHOLD = 0.3f;

    public static interface SwipeListener {
        /**
         * A drag has started from the given edge.
         */
        void onEdgeTouch(int edgeFlag);

        /**
         * The drag has just passed the closing threshold.
         */
        void onScrollOverThreshold();

        /**
         * state is ViewDragHelper's: 0 idle, 1 dragging, 2 settling.
         */
        void onScrollStateChange(int state, float scrollPercent);
    }

    private final ViewDragHelper mDragHelper;
    private final List<SwipeListener> mListeners = new ArrayList<SwipeListener>();

    private int mEdgeFlags;
    private int mEdgeSize;
    private int mContentTop;
    private float mScrollPercent;
    private float mDownX;
    private float mDownY;

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragHelper = ViewDragHelper.create(this, new DragCallback());
    }

    public void addSwipeListener(SwipeListener listener) {
        mListeners.add(listener);
    }

    public void setEdgeTrackingEnabled(int edgeFlags) {
        mEdgeFlags = edgeFlags;
    }

    /**
     * Height in pixels, from the top, of the zone where a drag may start.
     */
    public void setEdgeSize(int size) {
        mEdgeSize = size;
    }

    /**
     * Slides the content off the bottom; reaching it closes the activity.
     */
    public void scrollToFinishActivity() {
        mDragHelper.smoothSlideViewTo(getChildAt(0), 0, getHeight());
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        }
        return mDragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        mDragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A layout pass during a drag keeps the content where the drag left it.
        if (getChildCount() > 0) {
            getChildAt(0).offsetTopAndBottom(mContentTop);
        }
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * True if the view under (x, y), or one of its descendants there, is scrolled away from its
     * top. The drag then belongs to that view, so lists can still be scrolled back up.
     */
    private static boolean canScrollUp(View view, int x, int y) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                int childX = x + group.getScrollX() - child.getLeft();
                int childY = y + group.getScrollY() - child.getTop();
                if (child.getVisibility() == VISIBLE && childX >= 0 && childX < child.getWidth()
                        && childY >= 0 && childY < child.getHeight() && canScrollUp(child, childX, childY)) {
                    return true;
                }
            }
        }
        return ViewCompat.canScrollVertically(view, -1);
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // A mostly vertical drag that starts in the top zone, over content that is at its top.
            return (mEdgeFlags & ViewDragHelper.EDGE_TOP) != 0 && mDownY < mEdgeSize
                    && !mDragHelper.checkTouchSlop(ViewDragHelper.DIRECTION_HORIZONTAL, pointerId)
                    && !canScrollUp(child, (int) mDownX - child.getLeft(), (int) mDownY - child.getTop());
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            for (SwipeListener listener : mListeners) {
                listener.onEdgeTouch(ViewDragHelper.EDGE_TOP);
            }
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return child.getHeight();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Downward only: from its place to just off the bottom.
            return Math.min(child.getHeight(), Math.max(top, 0));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            float previous = mScrollPercent;
            mContentTop = top;
            mScrollPercent = (float) top / changedView.getHeight();
            if (previous < SCROLL_THRESHOLD && mScrollPercent >= SCROLL_THRESHOLD
                    && mDragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING) {
                for (SwipeListener listener : mListeners) {
                    listener.onScrollOverThreshold();
                }
            }
            // The content has left the screen: close without the usual exit animation.
            Activity activity = (Activity) getContext();
            if (mScrollPercent >= 1 && !activity.isFinishing()) {
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // Past the threshold the content slides out, otherwise it goes back.
            mDragHelper.settleCapturedViewAt(0, mScrollPercent > SCROLL_THRESHOLD ? releasedChild.getHeight() : 0);
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            for (SwipeListener listener : mListeners) {
                listener.onScrollStateChange(state, mScrollPercent);
            }
        }
    }
}
