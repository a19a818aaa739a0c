package shared.text;

import android.text.Spanned;

import androidx.core.text.HtmlCompat;

public class TextHelper {

    /**
     * Parses html with HtmlCompat; flags are HtmlCompat.FROM_HTML_* values (63 = compact mode).
     */
    public static Spanned fromHtml(String html, int flags) {
        return HtmlCompat.fromHtml(html, flags);
    }
}
