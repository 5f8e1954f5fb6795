/*
 * Callback whose confirm() ExitConfirmDialog calls from its OK button.
 */
package app.callbacks;

public interface ExitConfirmListener {
    void confirm();
}
