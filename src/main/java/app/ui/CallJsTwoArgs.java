package app.ui;


public class CallJsTwoArgs implements Runnable {

    public final WebViewFragment page;

    public final String functionName;

    public final String arg1;

    public final String arg2;

    public CallJsTwoArgs(WebViewFragment fr, String method, String st1, String st2) {
        this.page = fr;
        this.functionName = method;
        this.arg1 = st1;
        this.arg2 = st2;
    }

    @Override
    public void run() {
        page.webView.loadUrl(new StringBuilder("javascript:")
                .append(functionName)
                .append("('").append(arg1).append("', '").append(arg2).append("')")
                .toString());
    }
}
