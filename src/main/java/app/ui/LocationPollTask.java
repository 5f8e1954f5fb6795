/*
 * Timer task that runs on each tick of the page's refreshTimer and reports a location to the page
 * once. If the page needs a coupon sync, the first tick starts it and later ticks return early
 * until ReadyListener sets couponSyncDone. After that, a tick reports no position if permission is
 * missing, or reports a recent fix if one exists. Either way it posts "__requestLoadingCallback"
 * and cancels the timer.
 */
package app.ui;

import java.util.TimerTask;

import app.api.ApiRequestHandler;
import app.types.SyncTrigger;
import e.a.util.AppPreferences;

import jp.lordarex.entity.Geolocation;

public class LocationPollTask extends TimerTask {

    public final WebViewFragment page;

    public LocationPollTask(WebViewFragment fragment) {
        this.page = fragment;
    }

    @Override
    public void run() {
        // Every report from this task carries the BOOT label.
        SyncTrigger trigger = SyncTrigger.BOOT;

        if (page.couponSyncNeeded) {

            if (!page.couponSyncStarted) {
                // The flag is set before the request so that later ticks do not send it again.
                page.couponSyncStarted = true;
                if (ApiRequestHandler.instance == null) {
                    ApiRequestHandler.instance = new ApiRequestHandler();
                }
                ApiRequestHandler.instance.sendOfflineUseCoupons(new ReadyListener(page));
                return;
            }

            // The tick waits here until ReadyListener marks the sync done.
            if (!page.couponSyncDone) {
                return;
            }
        }

        // without location permission, report no position and stop polling
        if (!AppPreferences.getBoolean("locationIsGranted")) {
            page.sendGeolocationUpdate(null, null, trigger.label);
            WebViewFragment.postToUiThread(page, "__requestLoadingCallback");

            // The field is cleared after cancelling so the page can see that polling has stopped.
            page.refreshTimer.cancel();
            page.refreshTimer = null;
            return;
        }

        Geolocation point = page.getRecentGeolocation();
        if (point != null) {
            page.sendGeolocationUpdate(String.valueOf(point.getLatitude()), String.valueOf(point.getLongitude()), trigger.label);

            WebViewFragment.postToUiThread(page, "__requestLoadingCallback");

            page.refreshTimer.cancel();
            page.refreshTimer = null;
            return;
        }

        // Each tick without a fix adds one to the count; starting from 0, the sixth miss reaches
        // 6, reports no position and stops the timer.
        page.retryCount++;
        if (page.retryCount > 5) {
            page.sendGeolocationUpdate(null, null, trigger.label);
            WebViewFragment.postToUiThread(page, "__requestLoadingCallback");

            page.refreshTimer.cancel();
            page.refreshTimer = null;
        }
    }
}
