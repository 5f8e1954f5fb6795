package app.core.callbacks;

/**
 * The fragment that JSI is given; JSI casts it back to WebViewFragment.
 */
public interface FragmentHost {
}
