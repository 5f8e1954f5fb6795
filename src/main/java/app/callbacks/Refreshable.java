/*
 * Callback interface with a single refresh() for implementers to run.
 */
package app.callbacks;

public interface Refreshable {
    void refresh();
}
