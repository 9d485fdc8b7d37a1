package app.core.helper;

import android.content.Context;
import android.text.Html;

public class StringFormatter {

    /** Plain text of a name the forum sends with HTML entities in it. */
    public static String format(Context context, String text) {
        if (text == null) {
            return "";
        }
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString();
    }
}
