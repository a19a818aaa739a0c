/*
 * A single-method callback for a confirmed choice; it takes no arguments.
 */
package app.ui.dialog;

public interface ConfirmCallback {
    void onConfirm();
}
