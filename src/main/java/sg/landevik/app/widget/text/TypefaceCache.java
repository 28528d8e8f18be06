/*
 * Maps integer typeface codes to bundled font asset paths and, through get, loads each font once
 * per path. The loaded font is kept in a shared table for all text views.
 */
package sg.landevik.app.widget.text;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceCache {

    public static final Hashtable<String, Typeface> CACHE = new Hashtable<String, Typeface>();

    public static final String HELVETICA_NEUE = "fonts/Helvetica-Neue-Regular.ttf";
    public static final String OPEN_SANS = "fonts/OpenSans-Regular.ttf";
    public static final String QUICKSAND = "fonts/Quicksand-Regular.ttf";
    public static final String VARELA_ROUND = "fonts/VarelaRound-Regular.ttf";

    /**
     * The enum values match the cases in getTypefaceName, so getValue can be passed straight to
     * get.
     */
    public static enum FontFace {
        HELVETICA_NEUE(0),
        OPEN_SANS(1),
        QUICKSAND(2),
        VARELA_ROUND(3);

        private final int value;

        FontFace(int newValue) {
            value = newValue;
        }

        public int getValue() {
            return value;
        }
    }

    public static Typeface get(AssetManager assetManager, int typefaceCode) {
        // Holding the table's lock across check and insert stops two threads from both creating
        // the same font.
        synchronized(CACHE) {
            String typefaceName = getTypefaceName(typefaceCode);
            if (!CACHE.containsKey(typefaceName)) {
                CACHE.put(typefaceName, Typeface.createFromAsset(assetManager, typefaceName));
            }

            return CACHE.get(typefaceName);
        }
    }

    private static String getTypefaceName(int typefaceCode) {
        // Codes outside 0 to 3, say 7, fall through the switch and keep this Helvetica Neue
        // default.
        String name = HELVETICA_NEUE;

        switch(typefaceCode) {
            case 0:
                name = HELVETICA_NEUE;
                break;
            case 1:
                name = OPEN_SANS;
                break;
            case 2:
                name = QUICKSAND;
                break;
            case 3:
                name = VARELA_ROUND;
                break;
        }

        return name;
    }

}
