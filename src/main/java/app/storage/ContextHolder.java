/*
 * A plain holder that keeps one Context behind a static instance field.
 */
package app.storage;

import android.content.Context;

public class ContextHolder {
    public Context context;

    public static ContextHolder instance;
}
