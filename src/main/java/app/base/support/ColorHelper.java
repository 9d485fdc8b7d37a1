package app.base.support;

import android.graphics.Color;

public class ColorHelper {

    /** The colour with the given alpha, from 0 (clear) to 1 (opaque). */
    public static int withAlpha(int color, double alpha) {
        return Color.argb((int) Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }
}
