package sg.landevik.app.fragments;

import android.support.v4.app.Fragment;

import com.google.gson.Gson;

import sg.landevik.core.Core;

/**
 * Base for the app's fragments: Back handling through BaseActivity, and the app's Gson.
 */
public class BaseFragment extends Fragment {

    protected static Gson gson = Core.getInstance().getGson();

    /**
     * BaseActivity offers Back to its fragments first. Returning true consumes it.
     */
    public boolean onBackPressed() {
        return false;
    }

    protected String toJson(Object o) {
        return gson.toJson(o);
    }
}
