/*
 * Switches a button to its "success" look as soon as a request starts, and puts the earlier look
 * back if the request fails. onStart applies the changes and blocks clicks, failure undoes them
 * and passes the error on, and onFinish makes the button clickable again. The optional
 * OnFinishCallback hears about success, failure and finish. The constructor used decides what
 * changes: the forms without texts toggle the selected state, the text forms swap the label, and
 * the form with successBg also swaps the background resource.
 */
package sg.landevik.core;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class ToggleButtonCallback extends Callback<Boolean> {
    private View mButton;
    private Drawable mFailureBg;
    /**
     * -1 means no background swap, so onStart leaves the background alone and mFailureBg stays
     * null.
     */
    private int mSuccessBg = -1;
    private String mSuccessText, mFailureText;
    private boolean mInitiallySelected, mSwitchText, mToggleSelectionState;
    private OnFinishCallback mCalback;

    public ToggleButtonCallback(View button) {
        super(button.getContext());
        mButton = button;
        mToggleSelectionState = true;
        // The state to restore is captured here at construction, not when the request starts.
        mInitiallySelected = mButton.isSelected();
    }

    public ToggleButtonCallback(View button, String successText, String failureText) {
        super(button.getContext());
        mButton = button;
        mSwitchText = true;
        mSuccessText = successText;
        mFailureText = failureText;
    }

    public ToggleButtonCallback(View button, OnFinishCallback onFinish) {
        this(button);
        mCalback = onFinish;
    }

    public ToggleButtonCallback(View button, String successText, String failureText,
            OnFinishCallback onFinish) {
        this(button, successText, failureText);
        mCalback = onFinish;
    }

    public ToggleButtonCallback(View button, String successText, String failureText,
            int successBg, OnFinishCallback onFInish) {
        this(button, successText, failureText, onFInish);
        mSuccessBg = successBg;
        mCalback = onFInish;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mToggleSelectionState) {
            mButton.setSelected(!mInitiallySelected);
        }
        if (mSuccessBg != -1) {
            // The current background is saved before it is replaced, so failure can put it back.
            mFailureBg = mButton.getBackground();
            mButton.setBackgroundResource(mSuccessBg);
        }
        if (mSwitchText && mSuccessText != null) {
            // With no failure text given, the label shown before the request is kept as the text
            // to restore. The text modes need the view to be a TextView.
            if (mFailureText == null) {
                mFailureText = ((TextView) mButton).getText().toString();
            }
            ((TextView) mButton).setText(mSuccessText);
        }
        // The button ignores taps until onFinish.
        mButton.setClickable(false);
    }

    @Override
    public void success(Boolean t, JSONObject response) {
        if (mCalback != null) {
            mCalback.onSuccess();
        }
    }

    @Override
    public void failure(String error) {
        super.failure(error);
        if (mToggleSelectionState) {
            mButton.setSelected(mInitiallySelected);
        }
        if (mFailureBg != null) {
            mButton.setBackground(mFailureBg);
        }
        if (mSwitchText) {
            ((TextView) mButton).setText(mFailureText);
        }
        if (mCalback != null) {
            mCalback.onFailure(error);
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        mButton.setClickable(true);
        if (mCalback != null) {
            mCalback.onFinish();
        }
    }

    /**
     * Default listener that ignores success and finish and shows the error as a short toast, using
     * Core.context.
     */
    public static class BasicOnFinishCallback implements OnFinishCallback {
        @Override
        public void onSuccess() { }
        @Override
        public void onFinish() { }
        @Override
        public void onFailure(String error) {
            Toast.makeText(Core.context, error, Toast.LENGTH_SHORT).show();
        }
    }

    public static interface OnFinishCallback {
        void onSuccess();
        void onFinish();
        void onFailure(String error);
    }
}
