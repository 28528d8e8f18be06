/*
 * Adds no behaviour to ImageButton. Both constructors pass straight to the superclass, so it
 * inflates from XML and is built in code just like ImageButton.
 */
package sg.landevik.app.widget.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class LandevikImageButton extends ImageButton {

	public LandevikImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LandevikImageButton(Context context) {
		super(context);
	}
}
