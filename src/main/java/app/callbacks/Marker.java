package app.callbacks;

/**
 * Marker interface; declares no methods.
 */

public interface Marker {


}
