/*
 * Callback for PushConfirmDialog: onConfirm for OK, onDecline for the other.
 */
package app.callbacks;

public interface PushConfirmListener {
    void onConfirm();
    void onDecline();
}
