/*
 * Runnable that loads a stored URL into the page's web view when it is run.
 */
package app.ui;

public class UrlLoadTask implements Runnable {

    public final WebViewFragment page;

    public final String url;

    public UrlLoadTask(WebViewFragment page, String url) {
        this.page = page;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            page.webView.loadUrl(this.url);
        } catch (Throwable throwable) {
            // load failures are ignored
        }
    }
}
