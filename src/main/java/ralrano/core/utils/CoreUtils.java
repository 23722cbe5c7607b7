/*
 * Static helpers only; the private constructor prevents instances. convertHtmlToText passes
 * straight through to Html.fromHtml.
 */
package ralrano.core.utils;

import android.text.Html;
import android.text.Spanned;

/**
 * Text helpers shared by the library's views.
 */
public class CoreUtils {

    private CoreUtils() {
    }

    /**
     * Parses HTML into styled text: tags become spans and entities are decoded, so toString() gives
     * the plain text.
     */
    @SuppressWarnings("deprecation")
    public static Spanned convertHtmlToText(String html) {
        return Html.fromHtml(html);
    }
}
