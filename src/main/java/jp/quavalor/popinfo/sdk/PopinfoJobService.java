/*
 * Runs SDK background work through JobIntentService. enqueueWorkStart queues an intent under a job
 * ID read from the popinfo_job_id setting. onHandleWork, which runs on a worker thread, logs the
 * intent and passes it to JobManager.handleWork.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.content.Intent;
import androidx.core.app.JobIntentService;

import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.SdkUtils;

public final class PopinfoJobService extends JobIntentService {
    // CHECKSTYLE:OFF
    public static void enqueueWorkStart(final Context context, final Intent intent) {
        int jobId;
        try {
            // A null or non-numeric setting raises NumberFormatException, and the code falls back
            // to 9000.
            jobId = Integer.valueOf(SdkUtils.getSetting(context, "popinfo_job_id"));
        } catch (NumberFormatException e) {
            PLog.d("[PopinfoJobService] JobID value is invalied. Using Default JobID 9000.");
            jobId = 9000;
        }
        PLog.d("[PopinfoJobService] enqueueWork JobID: " + jobId);
        enqueueWork(context, PopinfoJobService.class, jobId, intent);
    }
    // CHECKSTYLE:ON

    @Override
    protected void onHandleWork(final Intent intent) {
        PLog.d("[PopinfoJobService] onHandleWork()");
        PLog.i("[PopinfoJobService] Intent: " + intent.getAction());
        // Extras are dumped at verbose level only for a debug SDK build and only when extras
        // exist.
        if (!PLog.isDebugSdk(this)) {
            // do nothing
        } else if (intent.getExtras() == null) {
            // do nothing
        } else {
            for (String key : intent.getExtras().keySet()) {
                PLog.v(key + ": " + intent.getExtras().get(key));
            }
        }

        jp.quavalor.popinfo.sdk.manager.JobManager.handleWork(this, PopinfoJobService.class, intent);
    }
}
