package sg.landevik.core;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import org.json.JSONObject;

import sg.landevik.core.util.DialogUtils;

/**
 * All asynchronous methods use callbacks extending {@link Callback}.
 */
public abstract class Callback<G> {
	private Context mContext;
	private boolean mShowErrors;

	/**
	 * With no context, mShowErrors stays false, so failure shows nothing and loadingContext()
	 * returns null.
	 */
	public Callback() {}

	/**
	 * Constructor.
	 * @param context the context (in an Activity, use {@code this}; in a fragment, use{@code getContext()}.
	 */
	public Callback(Context context) {
		// When a context is given, errors are shown as a toast by default.
		mContext = context;
		mShowErrors = true;
	}

	public Callback(Context context, boolean showErrors) {
		mContext = context;
		mShowErrors = showErrors;
	}

	/**
	 * Callback for successful API requests.
	 * @param data the data served in the successful request. may be null.
	 * @param response the raw JSON response from the request.
	 */
	public void success(G data, JSONObject response) {}

	/**
	 * Callback for unsuccessful API requests.
	 * @param error an error string describing what happened.
	 */
	public void failure(String error) {
		if (mContext != null && mShowErrors) {
			Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * No progress indicator is shown unless this is overridden to return true.
	 */
	public boolean showLoading() {
		return false;
	}

	/**
	 * If you want the animated progress to show in a view instead of the whole
	 * app, return the instance of that view here. {@code null} returns will
	 * show the progress indicator in the app.
	 * @return the view to show the progress in, or {@code null}
	 */
	public View inView() {
		return null;
	}

	/**
	 * Gravity position of the progress indicator. Defaults to {@link Gravity#BOTTOM}
	 * @return the gravity of the progress indicator
	 */
	public int indicatorPosition() {
		return Gravity.BOTTOM;
	}

	public Context loadingContext() {
		return mContext;
	}

	/**
	 * inView() is called twice, so an override should return the same view both times.
	 */
	public void onStart() {
		if (showLoading()) {
			// if inView() != null, then it will be shown in a view; else
			// it be shown using a full screen progress indicator
			if (inView() != null) {
				DialogUtils.showProgressLoadingInView(inView());
			} else {
				DialogUtils.showProgressLoading(loadingContext(), indicatorPosition());
			}
		}
	}

	/**
	 * showLoading() must give the same answer here as in onStart, or the indicator is left up or
	 * hidden without having been shown. If standalone() returns false, the indicator stays up for
	 * another caller to hide.
	 */
	public void onFinish() {
		if (showLoading() && standalone()) {
			DialogUtils.hideProgressLoading();
		}
	}

	protected boolean standalone() {
		// override with some boolean value for whether to show or hide progress indicator
		// e.g. in some adapters where there are progress indicators appearing in more than one row
		// and some method calls
		return true;
	}
}
