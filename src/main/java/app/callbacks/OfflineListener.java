/*
 * Callback whose retry() OfflineDialog calls from its OK button.
 */
package app.callbacks;

public interface OfflineListener {
    void retry();
}
