package sg.landevik.app.widget.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import sg.landevik.app.R;

/**
 * TextView in one of the app's fonts, chosen like LandevikEditText's.
 */
public class LandevikTextView extends TextView {

    public LandevikTextView(Context context) {
        super(context);
    }

    public LandevikTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(this, attrs);
    }

    /**
     * Sets the font of the view's typeface attribute, shared with LandevikButton.
     */
    public static void applyTypeface(TextView view, AttributeSet attrs) {
        TypedArray vals = view.getContext().obtainStyledAttributes(attrs, R.styleable.LandevikTextView);
        // First styleable attribute holds the typeface code, OPEN_SANS by default
        int typefaceCode = vals.getInt(R.styleable.LandevikTextView_typeface, 1);
        vals.recycle();

        // Layout previews skip loading font assets.
        if (!view.isInEditMode()) {
            view.setTypeface(TypefaceCache.get(view.getContext().getAssets(), typefaceCode));
        }
    }

    public void setTypeFace(TypefaceCache.FontFace font) {
        setTypeface(TypefaceCache.get(getContext().getAssets(), font.getValue()));
    }
}
