package sg.landevik.app.widget.button;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import sg.landevik.app.R;
import sg.landevik.app.widget.text.TypefaceCache;

/**
 * Button in one of the app's fonts, chosen like LandevikEditText's.
 */
public class LandevikButton extends Button {

    public LandevikButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray vals = context.obtainStyledAttributes(attrs, R.styleable.LandevikTextView);
        // First styleable attribute holds the typeface code, OPEN_SANS by default
        int typefaceCode = vals.getInt(0, 1);
        vals.recycle();

        // Layout previews skip loading font assets.
        if (!isInEditMode()) {
            setTypeface(TypefaceCache.get(context.getAssets(), typefaceCode));
        }
    }
}
