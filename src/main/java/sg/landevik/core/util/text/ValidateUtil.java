/*
 * A shared singleton whose one check is true for null or zero-length strings; whitespace counts as
 * content.
 */
package sg.landevik.core.util.text;

public class ValidateUtil {
    private static final ValidateUtil instance = new ValidateUtil();

    public static ValidateUtil getInstance() {
        return instance;
    }

    public boolean isEmptyOrNull(String s) {
        return s == null || s.isEmpty();
    }
}
