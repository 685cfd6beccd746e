/*
 * Converts density-independent pixels to whole screen pixels, rounding to the nearest pixel.
 */
package app.hotspot;

import android.content.Context;

public final class DensityUtils {
    private DensityUtils() {
    }

    /**
     * At a display density of 2.75, 8 dp gives 8 × 2.75 = 22 px.
     */
    public static int dpToPx(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
