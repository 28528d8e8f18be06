/*
 * Splits MultiAutoCompleteTextView input into tokens at any character in a separator list, which
 * is a comma by default. findTokenStart and findTokenEnd find the token around the cursor.
 * terminateToken adds a separator and a space after a finished token, unless one already ends it.
 */
package sg.landevik.app.widget.text.autocomplete;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;

public class CharacterTokenizer implements MultiAutoCompleteTextView.Tokenizer
{
    /**
     * Index 0 supplies the separator that terminateToken appends, or index 1 when index 0 is a
     * space and a second entry exists.
     */
    ArrayList<Character> splitChar;

    CharacterTokenizer()
    {
        this.splitChar = new ArrayList<Character>(1);
        this.splitChar.add(',');
    }

    CharacterTokenizer(char[] splitChar)
    {
        this.splitChar = new ArrayList<Character>(splitChar.length);
        for(char chr : splitChar)
        {
            this.splitChar.add(chr);
        }
    }

    CharacterTokenizer(char splitChar)
    {
        this.splitChar = new ArrayList<Character>(1);
        this.splitChar.add(splitChar);
    }

    @Override
    public int findTokenStart(CharSequence text, int cursor)
    {
        int i = cursor;

        // Walks left until the previous character is a separator or the text begins, so "a, bc"
        // with cursor 5 stops at 2, just after the comma.
        while (i > 0 && !splitChar.contains(text.charAt(i - 1)))
        {
            i--;
        }
        // Skips the spaces after the separator, so the example above yields 3, the start of "bc".
        // It never moves past the cursor.
        while (i < cursor && text.charAt(i) == ' ')
        {
            i++;
        }

        return i;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor)
    {
        int i = cursor;
        int len = text.length();

        // A separator at the cursor itself ends the token there. If no separator follows, the
        // token runs to the end of the text.
        while (i < len)
        {
            if (splitChar.contains(text.charAt(i)))
            {
                return i;
            }
            else
            {
                i++;
            }
        }

        return len;
    }

    @Override
    public CharSequence terminateToken(CharSequence text)
    {
        int i = text.length();

        while (i > 0 && text.charAt(i - 1) == ' ')
        {
            i--;
        }

        // Trailing spaces are ignored in this check, so "a, " is returned unchanged instead of
        // gaining a second comma.
        if (i > 0 && splitChar.contains(text.charAt(i - 1)))
        {
            return text;
        }
        else
        {
            // Use the second separator when the first one is a space
            char firstSplitChar = splitChar.get(0);
            if (!(splitChar.size() > 1) || !(firstSplitChar == ' '))
            {
                firstSplitChar = splitChar.get(0);
            }
            else
            {
                firstSplitChar = splitChar.get(1);
            }

            String suffix = firstSplitChar + " ";
            // Copies the original spans onto the new text so that styling on the completed token
            // survives the appended suffix.
            if (text instanceof Spanned)
            {
                SpannableString sp = new SpannableString(text + suffix);
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                        Object.class, sp, 0);
                return sp;
            }
            else
            {
                return text + suffix;
            }
        }
    }
}
