/*
 * Events that can start a sync, each carrying a lowercase string label that matches its constant's
 * name.
 */
package app.types;

public enum SyncTrigger {
    BOOT("boot"),
    TIMER("timer"),
    RESUME("resume")
    ;
    public final String label;

    SyncTrigger(String label) {
        this.label = label;
    }
}
