/*
 * Runnable that calls a named JavaScript function with no arguments in the page's web view, by
 * loading a javascript: URL.
 */
package app.ui;


public class CallJsNoArgs implements Runnable {

    public final WebViewFragment page;

    public final String functionName;

    public CallJsNoArgs(WebViewFragment page, String functionName) {
        this.page = page;
        this.functionName = functionName;
    }

    @Override
    public void run() {
        // For functionName "refresh" this loads "javascript:refresh()".
        page.webView.loadUrl(new StringBuilder("javascript:").append(functionName).append("()").toString());
    }
}
