/*
 * Runnable that calls a named page JavaScript function in the fragment's WebView with a status and
 * a payload, each as a single-quoted string argument, and is meant to be posted to the UI thread.
 */
package app.ui;

public class JavascriptCaller implements Runnable {

    public final WebViewFragment webFragment;
    public final String functionName;
    public final String status;
    public final String payload;

    public JavascriptCaller(final WebViewFragment webFragment, final String functionName, final String status, final String payload) {
        this.webFragment = webFragment;
        this.functionName = functionName;
        this.status = status;
        this.payload = payload;
    }

    @Override
    public void run() {

        // Only payload goes through escapeJs, so functionName and status must not hold quotes or
        // backslashes; for example, function cb, status OK and payload a'b give
        // javascript:cb('OK', 'a\'b').
        webFragment.webView.loadUrl(
                new StringBuilder().append("javascript:")
                        .append(functionName).append("('")
                        .append(status).append("', '")
                        .append(webFragment.escapeJs(payload))
                        .append("')")
                        .toString());
    }
}
