package app.callbacks;

/**
 * Implemented by WebViewFragment; declares no methods.
 */
public interface LoginListener {
}
