/*
 * Turns HTML markup into styled text for the share screens, using the legacy mode of
 * Html.fromHtml, which separates block elements such as paragraphs with blank lines.
 */
package ralrano.core.utils;

import android.text.Html;
import android.text.Spanned;

/**
 * Small text helpers shared by the share screens.
 */
public final class CoreUtils {

    private CoreUtils() {
    }

    /**
     * Parses HTML markup into styled text, e.g. "a&lt;br&gt;b" gives "a", a line break, "b", and
     * "&amp;amp;" gives "&amp;". A null source gives empty text.
     */
    public static Spanned convertHtmlToText(String html) {
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }
}
