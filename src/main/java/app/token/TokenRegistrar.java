/*
 * Fetches the Firebase instance-ID token and reports it through ApiClient, depending on the
 * "notificationIsGranted" preference. refreshToken either clears the stored token and reports at
 * once, or starts FirebaseInstanceId.getInstanceId(), whose task completes on the main thread into
 * onTokenTask. onTokenTask stores the token and calls sendToken() only if permission is still
 * granted when the task completes. In web-view mode with permission, the instance ID is deleted
 * first, and no request is made if a token is already stored.
 */
package app.token;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import app.api.ApiClient;
import e.a.util.AppPreferences;

import java.io.IOException;

public class TokenRegistrar {

    /**
     * Handles the result of the token request.
     */
    public static void onTokenTask(Task<InstanceIdResult> task) {
        // A failed task stores and sends nothing.
        if (task.isSuccessful()) {
            String newToken = task.getResult().getToken();
            // Permission is checked again here, so a token that arrives after permission was
            // withdrawn is dropped.
            if (AppPreferences.getBoolean("notificationIsGranted")) {
                // Save inside preferences
                AppPreferences.putString("registrationToken", newToken);
                AppPreferences.putBoolean("shouldSendToken", Boolean.FALSE);
                // Report the token via the API client
                ApiClient.getInstance().sendToken();
            }
        }
    }

    public void refreshToken(boolean isWebView) {
        // With isWebView false, there is no permission check and no deletion, and a token is
        // always requested.
        if (isWebView) {
            // Check permission
            if (!AppPreferences.getBoolean("notificationIsGranted")) {
                // Save inside preferences
                AppPreferences.putString("registrationToken", null);
                AppPreferences.putBoolean("shouldSendToken", Boolean.FALSE);
                // Report the token via the API client
                ApiClient.getInstance().sendToken();
            } else {
                try {
                    FirebaseInstanceId firebaseObj = FirebaseInstanceId.getInstance();
                    // The deletion runs on every permitted web-view call, even when the
                    // stored-token check below then returns.
                    firebaseObj.deleteInstanceId();
                } catch (IOException e) {
                    // On IOException nothing is requested and the preferences stay unchanged.
                    return;
                }
                // Check if token already stored in preferences
                if (AppPreferences.getString("registrationToken") != null) {
                    return;
                } else {
                    // Get token
                    FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
                    Task<InstanceIdResult> task = instanceId.getInstanceId();
                    OnCompleteListener<InstanceIdResult> listener = TokenRegistrar::onTokenTask;
                    // onTokenTask runs later on the main thread, after refreshToken has returned.
                    task.addOnCompleteListener(TaskExecutors.MAIN_THREAD, listener);
                }
            }
        } else {
            // Get token
            FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
            Task<InstanceIdResult> task = instanceId.getInstanceId();
            OnCompleteListener<InstanceIdResult> listener = TokenRegistrar::onTokenTask;
            task.addOnCompleteListener(TaskExecutors.MAIN_THREAD, listener);
        }

    }
}
