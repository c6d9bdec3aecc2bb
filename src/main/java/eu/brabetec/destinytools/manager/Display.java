/*
 * Converts dp to pixels by multiplying with the screen density, e.g. 16 dp is 48 px at density 3.
 */
package eu.brabetec.destinytools.manager;

import android.content.Context;

public class Display {

    public static float pxFromDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
