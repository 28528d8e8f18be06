/*
 * Keeps a single ProgressBar in a static field shared by both show methods. Whichever show runs
 * first attaches it, either as a child of a given ViewGroup or over an activity's decor view. Any
 * later show call does nothing until hideProgressLoading detaches the bar and clears the field.
 */
package sg.landevik.core.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The one progress indicator of the app: shown over an activity or inside a view, never twice.
 */
public class DialogUtils {
    private static ProgressBar progress;

    public static void showProgressLoadingInView(View view) {
        // A view that is not a ViewGroup can't hold the bar, so nothing is shown and the field
        // stays null.
        if (progress == null && view instanceof ViewGroup) {
            progress = new ProgressBar(view.getContext());
            ((ViewGroup) view).addView(progress);
        }
    }

    public static void showProgressLoading(Context context, int gravity) {
        if (progress == null && context instanceof Activity && !((Activity) context).isFinishing()) {
            progress = new ProgressBar(context);
            ViewGroup decor = (ViewGroup) ((Activity) context).getWindow().getDecorView();
            decor.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, gravity | android.view.Gravity.CENTER_HORIZONTAL));
        }
    }

    public static void hideProgressLoading() {
        if (progress != null) {
            if (progress.getParent() != null) {
                ((ViewGroup) progress.getParent()).removeView(progress);
            }
            progress = null;
        }
    }
}
