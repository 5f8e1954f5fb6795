package app.ui;

public class LoadUrlTask implements Runnable {

    public final WebViewFragment page;

    public final String url;

    public LoadUrlTask(WebViewFragment pg, String in) {
        this.page = pg;
        this.url = in;
    }

    @Override
    public void run() {
        page.webView.loadUrl(this.url);
    }
}
