/*
 * Rounds half up on the double's exact binary value, so round(2.675, 2) gives 2.67.
 */
package sg.landevik.core.util.text;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DecimalUtil {
    public static double round(double value, int places) {
        return new BigDecimal(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
}
