/*
 * Runnable that calls a named JavaScript function in the page's web view with one string argument,
 * through a javascript: URL.
 */
package app.ui;


public class CallJsOneArg implements Runnable {

    public final WebViewFragment page;

    public final String functionName;

    public final String arg;

    public CallJsOneArg(WebViewFragment page, String functionName, String arg) {
        this.page = page;
        this.functionName = functionName;
        this.arg = arg;
    }

    @Override
    public void run() {
        // For functionName "f" and arg "x" this loads "javascript:f('x')"; the argument is placed
        // inside single quotes as given.
        page.webView.loadUrl(
                new StringBuilder("javascript:")
                        .append(functionName)
                        .append("('").append(arg).append("')")
                        .toString()
        );
    }
}
