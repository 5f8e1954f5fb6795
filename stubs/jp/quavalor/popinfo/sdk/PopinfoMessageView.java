package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.webkit.WebView;

import jp.quavalor.popinfo.sdk.common.MessageUriProvider;

/*
 * Stand-in for the popinfo push SDK (vendor code not in this repository): the members the app
 * calls, doing their work locally; there is no popinfo server.
 */
public class PopinfoMessageView extends Activity {
    protected WebView webView;

    /** Shows the message of extra "message_id" and marks it read, or lists every message. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        long id = getIntent().getLongExtra("message_id", -1);
        String where = id < 0 ? null : "_id=?";
        String[] args = id < 0 ? null : new String[]{String.valueOf(id)};
        StringBuilder html = new StringBuilder("<html><body>");
        try (Cursor c = getContentResolver().query(MessageUriProvider.getMessagesUri(this),
                new String[]{"_id", "title", "content", "url"}, where, args, null)) {
            while (c != null && c.moveToNext()) {
                html.append("<h3>").append(Html.escapeHtml(String.valueOf(c.getString(1)))).append("</h3><p>")
                        .append(Html.escapeHtml(String.valueOf(c.getString(2)))).append("</p>");
                if (c.getString(3) != null) {
                    html.append("<a href=\"").append(Html.escapeHtml(c.getString(3))).append("\">")
                            .append(Html.escapeHtml(c.getString(3))).append("</a>");
                }
            }
        }
        if (id >= 0) {
            PopinfoMessageProvider.updateReadFlag(this, String.valueOf(id), 1);
        }
        webView.loadDataWithBaseURL(null, html.append("</body></html>").toString(), "text/html", "UTF-8", null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
