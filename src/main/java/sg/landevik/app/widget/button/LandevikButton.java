package sg.landevik.app.widget.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import sg.landevik.app.widget.text.LandevikTextView;

/**
 * Button in one of the app's fonts, chosen like LandevikEditText's.
 */
public class LandevikButton extends Button {

    public LandevikButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LandevikTextView.applyTypeface(this, attrs);
    }
}
