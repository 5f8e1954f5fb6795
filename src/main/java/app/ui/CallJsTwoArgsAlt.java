package app.ui;


public class CallJsTwoArgsAlt implements Runnable {

    public final WebViewFragment page;

    public final String functionName;

    public final String arg1;

    public final String arg2;

    public CallJsTwoArgsAlt(WebViewFragment fr, String method, String a1, String a2) {
        this.page = fr;
        this.functionName = method;
        this.arg1 = a1;
        this.arg2 = a2;
    }

    @Override
    public void run() {
        page.webView.loadUrl(new StringBuilder("javascript:")
                .append(functionName)
                .append("('").append(arg1).append("', '").append(arg2).append("')")
                .toString());
    }
}
