package sg.landevik.app.widget.text.autocomplete;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Text field whose entries become tokens, each drawn as the view from getViewForObject. An entry
 * is completed by picking a suggestion, typing a split char or leaving the field; typed text with
 * no suggestion becomes defaultObject(text). Deleting any part of a token removes the whole token.
 */
public abstract class TokenCompleteTextView extends MultiAutoCompleteTextView {

    public static interface TokenListener {
        void onTokenAdded(Object token);

        void onTokenRemoved(Object token);
    }

    /**
     * SelectDeselect: a tap selects a token or deselects it, and Backspace deletes a selected
     * token. Without a style taps on tokens do nothing.
     */
    public enum TokenClickStyle {
        SelectDeselect
    }

    /**
     * Clear: a deleted token leaves no text. Without a style it leaves the token's toString().
     */
    public enum TokenDeleteStyle {
        Clear
    }

    private char[] mSplitChars = {','};
    private CharacterTokenizer mTokenizer;
    private TokenListener mListener;
    private TokenClickStyle mTokenClickStyle;
    private TokenDeleteStyle mDeletionStyle;
    private int mTokenLimit = -1;
    // The object behind the text passed to replaceText
    private Object mSelectedObject;
    // Tokens touched by the edit in progress
    private final List<TokenImageSpan> mSpansToRemove = new ArrayList<TokenImageSpan>();

    public TokenCompleteTextView(Context context) {
        super(context);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The view that stands for the object in the field.
     */
    protected abstract View getViewForObject(Object object);

    /**
     * The object for typed text that matches no suggestion.
     */
    protected abstract Object defaultObject(String completionText);

    private void init() {
        setSplitChar(mSplitChars);
        setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // A typed split char completes the current entry instead of being entered.
                if (end - start == 1 && isSplitChar(source.charAt(start))) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            performCompletion();
                        }
                    });
                    return "";
                }
                // Nothing more can be typed once the token limit is reached.
                return end > start && isFull(dest) ? "" : null;
            }
        }});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (count > 0) {
                    Spanned text = getText();
                    int end = start + count;
                    // Deleting the space after a token also deletes the token.
                    if (start > 0 && text.charAt(start) == ' ') {
                        start--;
                    }
                    for (TokenImageSpan span : text.getSpans(start, end, TokenImageSpan.class)) {
                        if (text.getSpanStart(span) < end && start < text.getSpanEnd(span)) {
                            mSpansToRemove.add(span);
                        }
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                List<TokenImageSpan> spans = new ArrayList<TokenImageSpan>(mSpansToRemove);
                mSpansToRemove.clear();
                for (TokenImageSpan span : spans) {
                    int start = text.getSpanStart(span);
                    int end = text.getSpanEnd(span);
                    text.removeSpan(span);
                    // Unless the edit deleted all of it, drops the token's split chars and leaves
                    // the text of the deletion style.
                    if (end > start) {
                        if (end - 1 > start && isSplitChar(text.charAt(end - 1))) {
                            text.delete(end - 1, end);
                        }
                        if (isSplitChar(text.charAt(start))) {
                            text.delete(start, start + 1);
                        }
                    }
                    if (mListener != null) {
                        mListener.onTokenRemoved(span.token);
                    }
                }
            }
        });
    }

    /**
     * Adds the object as a token at the end of the text.
     */
    public void addObject(Object object) {
        Editable text = getText();
        if (!isFull(text)) {
            insertToken(object, textForObject(object), text.length(), text.length());
        }
    }

    public void setSplitChar(char[] splitChars) {
        mSplitChars = splitChars;
        mTokenizer = new CharacterTokenizer(splitChars);
        setTokenizer(mTokenizer);
    }

    public void setTokenListener(TokenListener listener) {
        mListener = listener;
    }

    public void setTokenClickStyle(TokenClickStyle style) {
        mTokenClickStyle = style;
    }

    public void setDeletionStyle(TokenDeleteStyle style) {
        mDeletionStyle = style;
    }

    /**
     * At most max tokens; -1 means no limit.
     */
    public void setTokenLimit(int max) {
        mTokenLimit = max;
    }

    /**
     * With nothing picked from the list, the first suggestion or else the typed text becomes the
     * token.
     */
    @Override
    public void performCompletion() {
        if (getListSelection() == ListView.INVALID_POSITION) {
            ListAdapter adapter = getAdapter();
            Object guess;
            if (adapter != null && adapter.getCount() > 0 && enoughToFilter()) {
                guess = adapter.getItem(0);
            } else {
                Editable text = getText();
                int end = getSelectionEnd();
                guess = defaultObject(TextUtils.substring(text, mTokenizer.findTokenStart(text, end), end));
            }
            replaceText(convertSelectionToString(guess));
        } else {
            super.performCompletion();
        }
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        mSelectedObject = selectedItem;
        return textForObject(selectedItem);
    }

    /**
     * Turns the entry being typed into a token for the object passed to convertSelectionToString.
     */
    @Override
    protected void replaceText(CharSequence text) {
        clearComposingText();
        Editable editable = getText();
        // Empty entries make no token.
        if (mSelectedObject == null || mSelectedObject.toString().equals("") || isFull(editable)) {
            return;
        }
        int end = getSelectionEnd();
        insertToken(mSelectedObject, text, mTokenizer.findTokenStart(editable, end), end);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Leaving the field completes what was typed.
        if (!focused) {
            performCompletion();
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        Editable text = getText();
        if (text != null) {
            // A cursor inside a token moves past it.
            for (TokenImageSpan span : text.getSpans(selStart, selStart, TokenImageSpan.class)) {
                int end = text.getSpanEnd(span);
                if (text.getSpanStart(span) < selStart && selStart < end) {
                    setSelection(Math.min(end + 1, text.length()));
                    return;
                }
            }
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (mTokenClickStyle == TokenClickStyle.SelectDeselect && event.getActionMasked() == MotionEvent.ACTION_UP
                && getLayout() != null) {
            int offset = getOffsetForPosition(event.getX(), event.getY());
            TokenImageSpan[] spans = getText().getSpans(offset, offset, TokenImageSpan.class);
            if (spans.length > 0) {
                boolean select = !spans[0].view.isSelected();
                for (TokenImageSpan span : getText().getSpans(0, getText().length(), TokenImageSpan.class)) {
                    span.view.setSelected(false);
                }
                spans[0].view.setSelected(select);
                invalidate();
            }
        }
        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return (keyCode == KeyEvent.KEYCODE_DEL && deleteSelectedToken()) || super.onKeyDown(keyCode, event);
    }

    /**
     * Soft keyboards delete through the input connection rather than key events.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new InputConnectionWrapper(super.onCreateInputConnection(outAttrs), true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                return deleteSelectedToken() || super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }

    private boolean deleteSelectedToken() {
        Editable text = getText();
        for (TokenImageSpan span : text.getSpans(0, text.length(), TokenImageSpan.class)) {
            if (span.view.isSelected()) {
                // The token's text and the space after it
                text.delete(text.getSpanStart(span), Math.min(text.getSpanEnd(span) + 1, text.length()));
                return true;
            }
        }
        return false;
    }

    /**
     * The text under a token, which is what remains if the token is deleted.
     */
    private CharSequence textForObject(Object object) {
        return mDeletionStyle == TokenDeleteStyle.Clear ? "" : object.toString();
    }

    private void insertToken(Object object, CharSequence text, int start, int end) {
        // A leading split char lets the tokenizer start a new entry right after a token. The
        // span covers all but the trailing space of the terminated text.
        SpannableStringBuilder token = new SpannableStringBuilder(mSplitChars[0] + mTokenizer.terminateToken(text).toString());
        Editable editable = getText();
        editable.replace(start, end, token);
        editable.setSpan(new TokenImageSpan(getViewForObject(object), object), start, start + token.length() - 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (mListener != null) {
            mListener.onTokenAdded(object);
        }
    }

    private boolean isFull(Spanned text) {
        return mTokenLimit != -1 && text.getSpans(0, text.length(), TokenImageSpan.class).length >= mTokenLimit;
    }

    private boolean isSplitChar(char c) {
        for (char split : mSplitChars) {
            if (split == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws a token's view in place of its text.
     */
    private class TokenImageSpan extends ReplacementSpan {
        final View view;
        final Object token;

        TokenImageSpan(View view, Object token) {
            this.view = view;
            this.token = token;
        }

        private void prepView() {
            int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            view.measure(maxWidth > 0 ? MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            prepView();
            if (fm != null) {
                // Makes the line tall enough for the view, growing it evenly above and below.
                int extra = view.getMeasuredHeight() - (fm.descent - fm.ascent);
                if (extra > 0) {
                    fm.ascent -= extra / 2;
                    fm.top -= extra / 2;
                    fm.descent += extra - extra / 2;
                    fm.bottom += extra - extra / 2;
                }
            }
            return view.getMeasuredWidth();
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            prepView();
            canvas.save();
            // Centred vertically in the line
            canvas.translate(x, top + (bottom - top - view.getMeasuredHeight()) / 2);
            view.draw(canvas);
            canvas.restore();
        }
    }
}
