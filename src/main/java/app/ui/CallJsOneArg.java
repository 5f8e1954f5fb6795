package app.ui;


public class CallJsOneArg implements Runnable {

    public final WebViewFragment page;

    public final String functionName;

    public final String arg;

    public CallJsOneArg(WebViewFragment fr, String method, String a1) {
        this.page = fr;
        this.functionName = method;
        this.arg = a1;
    }

    @Override
    public void run() {
        page.webView.loadUrl(
                new StringBuilder("javascript:")
                        .append(functionName)
                        .append("('").append(arg).append("')")
                        .toString()
        );
    }
}
