/*
 * An EditText with a transparent background whose font comes from the typeface attribute via
 * TypefaceCache. It can hand the back key to a listener before the keyboard sees it, or swallow
 * Enter presses.
 */
package sg.landevik.app.widget.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import sg.landevik.app.R;

public class LandevikEditText extends EditText {

    /**
     * Set only by disableEnterKey and never reset, so once set Enter stays blocked for this view.
     */
    private boolean mDisableEnter;

    // Local Listeners
    private KeyboardListener mKeyboardListener;

    /**
     * Returning true from onKeyboardBackPress consumes the back release; false lets the default
     * handling run.
     */
    public interface KeyboardListener {
        public boolean onKeyboardBackPress();
    }

    public LandevikEditText(Context context) {
        super(context);
    }

    public LandevikEditText(Context context, AttributeSet attrs){
        super(context, attrs);
        if(attrs != null) {
            // Without the attribute the code defaults to 1, which TypefaceCache maps to Open Sans.
            TypedArray vals = context.obtainStyledAttributes(attrs,
                    R.styleable.LandevikTextView);
            // First styleable attribute holds the typeface code
            int typefaceCode = vals.getInt(R.styleable.LandevikTextView_typeface, 1);
            vals.recycle();

            // In the layout editor the constructor returns here, skipping both font loading from
            // assets and the transparent background below.
            if (isInEditMode()) {
                return;
            }

            this.setTypeface(TypefaceCache.get(context.getAssets(), typefaceCode));
        }

        this.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
    }

    public void setTypeFace(TypefaceCache.FontFace font) {
        this.setTypeface(TypefaceCache.get(this.getContext().getAssets(), font.getValue()));
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of back is offered to the listener; the press always goes to the
        // superclass.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP
                && mKeyboardListener != null
                && mKeyboardListener.onKeyboardBackPress()) {
            return true;
        } else {
            return super.onKeyPreIme(keyCode, event);
        }
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.mKeyboardListener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only key-down for Enter is consumed; the matching key-up still reaches the superclass.
        if(keyCode == KeyEvent.KEYCODE_ENTER && mDisableEnter) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void disableEnterKey() {
        this.mDisableEnter = true;
    }

}
