/*
 * Runnable that calls a named JavaScript function in the page's web view with two string
 * arguments, through a javascript: URL.
 */
package app.ui;


public class CallJsTwoArgs implements Runnable {

    public final WebViewFragment page;

    public final String functionName;

    public final String arg1;

    public final String arg2;

    public CallJsTwoArgs(WebViewFragment page, String functionName, String arg1, String arg2) {
        this.page = page;
        this.functionName = functionName;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public void run() {
        // For "f", "a" and "b" this loads "javascript:f('a', 'b')"; each argument is placed inside
        // single quotes as given.
        page.webView.loadUrl(new StringBuilder("javascript:")
                .append(functionName)
                .append("('").append(arg1).append("', '").append(arg2).append("')")
                .toString());
    }
}
