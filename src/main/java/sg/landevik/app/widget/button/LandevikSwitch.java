package sg.landevik.app.widget.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * On/off switch whose listener receives the LandevikSwitch itself. Both a tap and setChecked
 * notify the listener when the state changes.
 */
public class LandevikSwitch extends Switch {

    public static interface OnCheckedChangeListener {
        void onCheckedChanged(LandevikSwitch button, boolean isChecked);
    }

    public LandevikSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                listener.onCheckedChanged(LandevikSwitch.this, isChecked);
            }
        });
    }
}
