package eu.brabetec.destinytools.manager;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class M {

    /**
     * Rounds half up to the given number of decimal places, e.g. round(1.235, 2) gives 1.24.
     */
    public static double round(double value, int places) {
        return new BigDecimal(String.valueOf(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
}
