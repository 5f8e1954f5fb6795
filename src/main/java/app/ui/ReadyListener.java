/*
 * Callback for the offline-coupon request that marks the page's coupon sync as done on both
 * success and error, so that LocationPollTask can proceed.
 */
package app.ui;

import app.api.ResultCallback;

public class ReadyListener implements ResultCallback {

    public final WebViewFragment page;

    public ReadyListener(WebViewFragment fr) {
        this.page = fr;
    }

    @Override
    public void onSuccess(String result, String callbackStr) {
        this.page.couponSyncDone = true;
    }

    @Override
    public void onError(String message, String callbackStr) {
        this.page.couponSyncDone = true;
    }
}
