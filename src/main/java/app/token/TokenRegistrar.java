package app.token;

import c.c.a.b.k.c_2;
import c.c.a.b.k.d0;
import c.c.a.b.k.g_2;
import c.c.a.b.k.i;
import c.c.b.o.a_2;
import c.c.b.o.k;

import com.google.firebase.iid.FirebaseInstanceId;

import app.api.ApiClient;
import e.a.util.AppPreferences;

import java.io.IOException;

/**
 * Keeps the stored registrationToken in step with the notificationIsGranted flag and reports it
 * through ApiClient.
 */
public class TokenRegistrar {

    /**
     * Handles the result of the token request.
     */
    public static void onTokenTask(g_2 task) {
        // A failed task leaves preferences untouched and sends nothing.
        if (task.k()) {
            String newToken = ((a_2) task.h()).a();
            // Even when a token arrives, it is stored and reported only while
            // notificationIsGranted is true.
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
        // Only the web-view path checks the permission first; the other path always requests a
        // token and relies on onTokenTask's check.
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
                    FirebaseInstanceId firebaseObj = FirebaseInstanceId.b();
                    firebaseObj.a();
                } catch (IOException e) {
                    // An IOException here ends the call with no token request and nothing
                    // reported.
                    return;
                }
                // Check if token already stored in preferences
                if (AppPreferences.getString("registrationToken") != null) {
                    return;
                } else {
                    // Get token
                    FirebaseInstanceId instanceId = FirebaseInstanceId.b();
                    g_2<a_2> task = instanceId.c(k.c(instanceId.b), "*");
                    // The result is handled asynchronously by onTokenTask, so preferences are not
                    // yet updated when refreshToken returns.
                    c_2 listener = TokenRegistrar::onTokenTask;
                    ((d0) task).m(i.a, listener);
                }
            }
        } else {
            // Get token
            FirebaseInstanceId instanceId = FirebaseInstanceId.b();
            g_2<a_2> task = instanceId.c(k.c(instanceId.b), "*");
            c_2 listener = TokenRegistrar::onTokenTask;
            ((d0) task).m(i.a, listener);
        }

    }
}
