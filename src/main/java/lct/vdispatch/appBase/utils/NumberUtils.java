package lct.vdispatch.appBase.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtils {

    /**
     * Rounds half up to the given number of decimals, e.g. round(0.695, 2) is 0.7.
     */
    public static double round(double value, int decimals) {
        // Going through Double.toString keeps 0.695 as written. new BigDecimal(0.695) is slightly
        // below that value and would round to 0.69.
        return new BigDecimal(Double.toString(value)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    public static int valueOf(Integer value, int defaultValue) {
        return value != null ? value : defaultValue;
    }
}
