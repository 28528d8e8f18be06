package sg.landevik.app.widget.text;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * Message field that reports the mention being typed: a word starting with '@' or '#' that ends
 * at the cursor.
 */
public class LandevikMentionEditText extends LandevikEditText {

    /**
     * Also receives every text change of the field.
     */
    public interface OnMentionListener extends TextWatcher {
        /**
         * The mention at the cursor is now sequence, trigger character included, e.g. "@ab".
         */
        void OnMentionStarted(String sequence);

        /**
         * The cursor left the mention, or the suggestions are shown without one.
         */
        void OnMentionFinished();
    }

    private OnMentionListener mListener;
    private boolean mSelectorShown;
    // The mention last reported, or null
    private String mMention;

    public LandevikMentionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMentionListener(OnMentionListener listener) {
        mListener = listener;
        addTextChangedListener(listener);
    }

    /**
     * Records whether the suggestions for a mention are on screen.
     */
    public void setSelectorShown(boolean shown) {
        mSelectorShown = shown;
    }

    /**
     * Replaces the mention being typed with the tag and a space, which ends the mention.
     */
    public void setSelectedMention(String tag) {
        int end = getSelectionEnd();
        int start = mentionStart(getText(), end);
        if (start >= 0) {
            getText().replace(start, end, tag + " ");
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        checkMention();
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        checkMention();
    }

    /**
     * Both text and cursor changes come here, so a mention is reported once per change of its text.
     */
    private void checkMention() {
        if (mListener == null) {
            return;
        }
        int end = getSelectionEnd();
        int start = mentionStart(getText(), end);
        String mention = start >= 0 ? getText().subSequence(start, end).toString() : null;
        if (mention != null && !mention.equals(mMention)) {
            mListener.OnMentionStarted(mention);
        } else if (mention == null && (mMention != null || mSelectorShown)) {
            mListener.OnMentionFinished();
        }
        mMention = mention;
    }

    /**
     * Start of the word that ends at the cursor if it begins with '@' or '#', otherwise -1.
     */
    private static int mentionStart(CharSequence text, int cursor) {
        int i = cursor;
        while (i > 0 && !Character.isWhitespace(text.charAt(i - 1))) {
            i--;
        }
        if (i < cursor && (text.charAt(i) == '@' || text.charAt(i) == '#')) {
            return i;
        }
        return -1;
    }
}
