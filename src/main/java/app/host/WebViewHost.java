package app.host;

/**
 * The fragment that GuideWebViewClient is given; GuideWebViewClient casts it back to WebViewFragment.
 */
public interface WebViewHost {
}
