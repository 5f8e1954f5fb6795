/*
 * Handles navigation and load errors for a WebView whose host must be a WebViewFragment. When the
 * main page fails to load it replaces the R.id.webview container with NetworkErrorFragment. URLs
 * starting with one of four listed prefixes open in an external activity through ACTION_VIEW, and
 * every other URL loads in the WebView itself.
 */
package app.web;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.host.WebViewHost;
import app.ui.NetworkErrorFragment;
import app.ui.WebViewFragment;

import java.util.Arrays;
import java.util.List;

import jp.dorrinia.jguidest.R;

public class GuideWebViewClient extends WebViewClient {
    public static final String TAG = GuideWebViewClient.class.getSimpleName();
    public WebViewHost host;

    public GuideWebViewClient(WebViewHost host) {
        this.host = host;
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, final WebResourceError error) {
        // Errors on subresources such as images or scripts are ignored, so the page stays shown.
        if (request.isForMainFrame()) {
            // メインフレームの読み込みに失敗したらエラー画面に差し替える
            FragmentTransaction transaction = ((WebViewFragment) host).getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.webview, new NetworkErrorFragment(), null);
            transaction.commit();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Without a URL there is nothing to match, so the WebView handles it.
        if (request == null || request.getUrl() == null) {
            return false;
        }
        final String urlString = request.getUrl().toString();

        // 外部ブラウザで開くURL
        List<String> ignoreList = Arrays.asList(
                "https://m.facebook.com/reg-no-deeplink/",
                "https://m.facebook.com/recover/initiate/",
                "https://m.facebook.com/help/",
                "https://twitter.com/signup"
        );

        for (String ignoreString : ignoreList) {
            if (urlString.startsWith(ignoreString)) {
                Fragment fragment = (WebViewFragment) host;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                fragment.getActivity().startActivity(intent);
                return true;
            }
        }
        // Returning false lets the WebView load the URL itself.
        return false;
    }
}
