package app.ui;

import common.text.strings.builder.JsStrings;

public class CallJsNoArgs implements Runnable {

    public final WebViewFragment page;

    public final String functionName;

    public CallJsNoArgs(WebViewFragment fr, String method) {
        this.page = fr;
        this.functionName = method;
    }

    @Override
    public void run() {
        page.webView.loadUrl(JsStrings.startBuilder("javascript:").append(functionName).append("()").toString());
    }
}
