/*
 * Filters typed text so each tag holds only a to z, 0 to 9 and underscore, with an optional
 * leading prefix character. A tag starts at the beginning of the field or after a space or comma.
 * Other letters and digits are lowercased and anything else is dropped. With enforcement on, the
 * first prefix is inserted before a tag's first character. A SpannableStringBuilder is edited in
 * place, while other input is rebuilt as a String.
 */
package sg.landevik.app.widget.text.autocomplete;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagInputFilter implements InputFilter
{
    /**
     * When true, a tag that starts with a non-prefix character gets mPrefixes.get(0) inserted
     * before it.
     */
    boolean mEnforcePrefix;
    List<String> mPrefixes;
    /**
     * When true, spaces and commas pass through and separate tags. When false, they fail the tag
     * pattern and are removed.
     */
    boolean mAllowSpaces;

    public TagInputFilter(String prefixes)
    {
        this(prefixes, false);
    }

    public TagInputFilter(String prefixes, boolean enforcePrefix, boolean allowSpaces)
    {
        mEnforcePrefix = enforcePrefix;
        // For example, "#,@" gives ["#","@"]. Entries are trimmed only when matched, and get(0) is
        // inserted as stored.
        mPrefixes = Arrays.asList(prefixes.split(","));
        mAllowSpaces = allowSpaces;
    }

    public TagInputFilter(String prefixes, boolean enforcePrefix)
    {
        this(prefixes, enforcePrefix, false);
    }

    /**
     * Leaves mPrefixes null, so isCharAPrefix matches nothing and prefix enforcement stays off.
     */
    public TagInputFilter()
    {

    }

    private boolean isCharAPrefix(char c)
    {
        if(mPrefixes != null)
        {
            Iterator<String> iterator = mPrefixes.iterator();
            while (iterator.hasNext())
            {
                String prefix = iterator.next();
                // Trimming lets " @" from "#, @" still match '@'.
                if (prefix.trim().equals(String.valueOf(c)))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     *  ' InputFilter' ensures that only numbers, letters or other prefixes
     may be entered
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end,
            Spanned dest, int dstart, int dend)
    {

        // The builder is changed in place and returned as the replacement text.
        if (source instanceof SpannableStringBuilder)
        {
            SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
            // Runs backwards so that an edit at i leaves the indices of the characters still to
            // visit, all before i, unchanged.
            for (int i = end - 1; i >= start; i--)
            {
                char currentChar = source.charAt(i);
                if ((isFirstCharInTag(source, start, i, dest) && isCharAPrefix(currentChar))
                        || (mAllowSpaces && (Character.isSpaceChar(currentChar) || currentChar == ',' )))
                {
                    // Kept as typed; the characters before i are filtered in turn.
                    continue;
                }

                if (!isCharAllowedInTags(currentChar))
                {

                    // Uppercase and non-ASCII letters or digits fail the pattern but are kept in
                    // lowercase. Anything else is deleted.
                    if (Character.isLetterOrDigit(currentChar) && !Character.isSpaceChar(currentChar))
                    {
                        sourceAsSpannableBuilder.replace(i, i + 1,
                                String.valueOf(Character.toLowerCase(currentChar)));
                        if (isFirstCharInTag(source, start, i, dest) && mEnforcePrefix)
                        {
                            // Goes before the lowered character, so "A" typed first becomes "#a"
                            // when the first prefix is "#".
                            sourceAsSpannableBuilder.insert(i, mPrefixes.get(0));
                        }

                    }
                    else
                    {
                        sourceAsSpannableBuilder.delete(i, i + 1);
                    }


                } else if (isFirstCharInTag(source, start, i, dest) && mEnforcePrefix) {
                    sourceAsSpannableBuilder.insert(i, mPrefixes.get(0));

                }
            }
            return source;
        }
        else
        {
            StringBuilder filteredStringBuilder = new StringBuilder();
            for (int i = start; i < end; i++) {
                char currentChar = source.charAt(i);
                // Example: typing "Ab#" into an empty field with prefix "#" enforced. 'A' starts a
                // tag, so "#" and then "a" are appended. 'b' is allowed and is not first, so it is
                // kept. '#' no longer starts a tag and fails the pattern, so it is dropped, giving
                // "#ab".
                if ((mAllowSpaces && (Character.isSpaceChar(currentChar) || currentChar == ','))
                        || (isCharAPrefix(currentChar) && isFirstCharInTag(source, start, i, dest)))
                {
                    filteredStringBuilder.append(currentChar);
                } else if (isCharAllowedInTags(currentChar) && isFirstCharInTag(source, start, i, dest) && mEnforcePrefix)
                {
                    filteredStringBuilder.append(mPrefixes.get(0));
                    filteredStringBuilder.append(currentChar);
                } else if (!isCharAllowedInTags(currentChar))
                {
                    if (Character.isLetterOrDigit(currentChar) && !Character.isSpaceChar(currentChar))
                    {
                        if (isFirstCharInTag(source, start, i, dest) && mEnforcePrefix)
                        {
                            filteredStringBuilder.append(mPrefixes.get(0));
                        }
                        filteredStringBuilder.append(String.valueOf(Character.toLowerCase(currentChar)));
                    }
                }
                else
                {
                    filteredStringBuilder.append(currentChar);
                }
            }
            // The result is a plain String, so spans on the source are not carried over.
            return filteredStringBuilder.toString();

        }
    }

    private boolean isCharAllowedInTags(char c) {
        // The input is a single character, so this accepts only one lowercase ASCII letter, digit
        // or underscore.
        String expression = "^[a-z0-9_]*$";
        CharSequence inputStr = String.valueOf(c);
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(inputStr);
        return matcher.matches();
    }

    /**
     * The character at i of the source starts a tag when the one before it ends one: the last of
     * dest for the first character, else the one before it in the source.
     */
    private boolean isFirstCharInTag(CharSequence source, int start, int i, Spanned dest)
    {
        if (i == start)
        {
            return isFirstCharInTag(dest);
        }
        char lastChar = source.charAt(i - 1);
        return Character.isSpaceChar(lastChar) || lastChar == ',';
    }

    private boolean isFirstCharInTag(Spanned dest)
    {
        boolean isFirst = true;
        // An empty dest counts as the start of a tag, as does one ending in a space or comma.
        if (dest.length() != 0)
        {
            char lastChar=  dest.charAt(dest.length() - 1);
            if (!Character.isSpaceChar(lastChar) && lastChar!=',' )
            {
                isFirst = false;
            }
        }
        return isFirst;
    }
}
