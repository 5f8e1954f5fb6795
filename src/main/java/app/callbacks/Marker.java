package app.callbacks;

/**
 * Receives each location update for the page.
 */
public interface Marker {
    void sendGeolocationUpdate(String latitude, String longitude, String trigger);
}
