package util.text.html;

import android.text.Spanned;

import androidx.core.text.HtmlCompat;

public class TextFormatter {

    /**
     * Parses html with HtmlCompat; flags are HtmlCompat.FROM_HTML_* values (63 = compact mode).
     */
    public static Spanned format(String html, int flags) {
        return HtmlCompat.fromHtml(html, flags);
    }
}
