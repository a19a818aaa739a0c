/*
 * Static view helpers for inflating layouts and for writing a count with a suffix into a TextView.
 */
package shared.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ViewHelper {

    /**
     * Inflates layoutId with the inflater of parent's context.
     */
    public static View inflate(ViewGroup parent, int layoutId, ViewGroup root, boolean attachToRoot) {
        // root and attachToRoot are passed through unchanged; parent only supplies the context.
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, root, attachToRoot);
    }

    /**
     * For example, (new StringBuilder(), 12, " Chapters", view) shows "12 Chapters".
     */
    public static void appendAndSetText(StringBuilder builder, int count, String suffix, TextView view) {
        // The text is appended to the caller's builder. A builder already holding "Total: " shows
        // "Total: 12 Chapters" and keeps that text afterwards.
        builder.append(count);
        builder.append(suffix);
        view.setText(builder.toString());
    }
}
