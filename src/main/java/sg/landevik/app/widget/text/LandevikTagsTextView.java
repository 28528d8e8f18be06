/*
 * A token-completion field that draws each token as an inflated chip view and shares
 * LandevikEditText's back-key listener contract. Taggable objects show their tag, and
 * authenticated communities get white text on a turquoise chip. Free text typed by the user
 * becomes a String token shown as-is.
 */
package sg.landevik.app.widget.text;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sg.landevik.app.R;
import sg.landevik.app.widget.text.autocomplete.TokenCompleteTextView;
import sg.landevik.core.Taggable;
import sg.landevik.core.community.Community;

public class LandevikTagsTextView extends TokenCompleteTextView {

    // Local Listeners
    private LandevikEditText.KeyboardListener mKeyboardListener;

    public LandevikTagsTextView(Context context) {
        super(context);
    }

    public LandevikTagsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LandevikTagsTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View getViewForObject(Object object) {
        LayoutInflater l = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed so the chip gets matching layout params, while attachToRoot false
        // returns the chip unattached.
        LandevikTextView token = (LandevikTextView)l.inflate(R.layout.layout_tag_chip, (ViewGroup)getParent(), false);
        if (object instanceof Taggable) {
            token.setText(((Taggable) object).getTag());

            // Communities that are not authenticated keep the chip layout's default colors and
            // background.
            if (object instanceof Community) {
                Community comm = ((Community) object);

                if (comm.isAuthenticated()) {
                    token.setTextColor(getResources().getColor(R.color.white));

                    // setBackground exists from API 16 (Jelly Bean); older devices need the
                    // deprecated setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        token.setBackground(getResources().getDrawable(R.drawable.background_tag_chip_turqoise));
                    } else {
                        token.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_tag_chip_turqoise));
                    }

                }
            }
        } else {
            // Reached for the Strings made by defaultObject, so typed text appears unchanged.
            token.setText(object.toString());
        }

        return token;
    }

    @Override
    protected Object defaultObject(String completionText) {
        // The raw completion text itself is the token object, so getViewForObject labels it
        // through toString.
        return completionText;
    }

    /**
     * Same back-key handling as LandevikEditText.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP
                && mKeyboardListener != null
                && mKeyboardListener.onKeyboardBackPress()) {
            return true;
        } else {
            return super.onKeyPreIme(keyCode, event);
        }
    }

    /**
     * The stored listener is consulted by onKeyPreIme; passing null turns the interception off.
     */
    public void setKeyboardListener(LandevikEditText.KeyboardListener listener) {
        this.mKeyboardListener = listener;
    }

}
