package app.core.callbacks;

/**
 * The fragment that NetworkStateReceiver is given; NetworkStateReceiver casts it back to WebViewFragment.
 */
public interface NetworkListener {
}
