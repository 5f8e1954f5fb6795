package app.ui;


public class CallJsNoArgs implements Runnable {

    public final WebViewFragment page;

    public final String functionName;

    public CallJsNoArgs(WebViewFragment fr, String method) {
        this.page = fr;
        this.functionName = method;
    }

    @Override
    public void run() {
        page.webView.loadUrl(new StringBuilder("javascript:").append(functionName).append("()").toString());
    }
}
