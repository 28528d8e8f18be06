package sg.landevik.core.util.text;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

public class StringUtil {
    private static final char[] SUFFIXES = {'k', 'm', 'b', 't'};

    /**
     * Counts and scores in short form: 999, 1.5k, 12k, 3.2m. Below 1000 a whole number shows no
     * decimals and a fraction shows one. iteration is the suffix to start from.
     */
    public static String coolFormat(double n, int iteration) {
        if (iteration == 0 && Math.abs(n) < 1000) {
            long whole = Math.round(n * 10);
            return whole % 10 == 0 ? Long.toString(whole / 10) : Double.toString(whole / 10.0);
        }
        double d = n / 1000;
        if (Math.abs(d) < 1000 || iteration == SUFFIXES.length - 1) {
            double rounded = Math.round(d * 10) / 10.0;
            return (rounded == (long) rounded || Math.abs(d) >= 100 ? Long.toString(Math.round(d)) : Double.toString(rounded)) + SUFFIXES[iteration];
        }
        return coolFormat(d, iteration + 1);
    }

    /**
     * Makes the first linkText in the view's text a link to url, keeping links added before.
     */
    public static void addLink(TextView textView, String linkText, String url) {
        SpannableString text = new SpannableString(textView.getText());
        int start = text.toString().indexOf(linkText);
        if (start >= 0) {
            text.setSpan(new URLSpan(url), start, start + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
