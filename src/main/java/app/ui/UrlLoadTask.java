package app.ui;

public class UrlLoadTask implements Runnable {

    public final WebViewFragment page;

    public final String url;

    public UrlLoadTask(WebViewFragment pg, String base) {
        this.page = pg;
        this.url = base;
    }

    @Override
    public void run() {
        page.webView.getSettings();
        try {
            page.webView.loadUrl(this.url);
        } catch (Throwable throwable) {
            // load failures are ignored
        }
    }
}
