package app.base.util;

import android.graphics.Color;

public class ColorUtils {

    /** -1 for a dark colour (light text and icons on it), 1 for a light one. */
    public static int getContrastLevel(String color) {
        int c = Color.parseColor(color);
        double luminance = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return luminance < 0.5 ? -1 : 1;
    }

    public static int makeOpaque(int color) {
        return color | 0xFF000000;
    }
}
