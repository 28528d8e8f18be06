package sg.landevik.app.widget.tabs;

/**
 * One tab of a LandevikTabHost, made by newTab and placed by addTab.
 */
public class LandevikTab {

    CharSequence mText;
    LandevikTabHost.TabListener mListener;
    int mPosition = -1;

    public LandevikTab setText(CharSequence text) {
        mText = text;
        return this;
    }

    public LandevikTab setTabListener(LandevikTabHost.TabListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Index in the host, or -1 before addTab.
     */
    public int getPosition() {
        return mPosition;
    }
}
