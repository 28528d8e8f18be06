package sg.landevik.app.widget.card;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontally scrolling row of cards.
 */
public class CardScrollView extends HorizontalScrollView {

    private final LinearLayout mPages;

    public CardScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPages = new LinearLayout(context);
        addView(mPages, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public int getPageCount() {
        return mPages.getChildCount();
    }

    public void removeAllPages() {
        mPages.removeAllViews();
    }

    /**
     * Appends the card, which gets wrap-content layout params. The flag is not used; callers pass
     * false.
     */
    public void addPage(View page, boolean flag) {
        mPages.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
