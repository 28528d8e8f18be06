/*
 * Contract for activities with swipe-back: expose their SwipeBackLayout, toggle the gesture per
 * activity, and scroll the layout away to finish.
 */
package sg.landevik.app.widget.swipeback.activity;

import sg.landevik.app.widget.swipeback.SwipeBackLayout;

public interface SwipeBackActivityBase {

    /**
     * 返回SwipeBackLayout
     */
    SwipeBackLayout getSwipeBackLayout();

    /**
     * 设置当前activity是否可以滑动返回
     *
     * @param enable
     */
    void setSwipeBackEnable(boolean enable);

    /**
     * 需要实现滑动效果，调用scrollToFinishActivity()
     */
    void scrollToFinishActivity();

}
