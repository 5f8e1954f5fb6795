/*
 * Exchanges a Google ID token for a new jwt and uuid, then either finishes the social-login page
 * or shows an error. run() needs a stored "jwt" and a non-null token, and sends {"id_token":
 * token} through loginWithGoogle with a blocking execute(). On HTTP 200 it saves the result, sets
 * shouldSendToken and calls sendToken(). Success loads the finished URL in the fragment's webView
 * on the UI thread; any other outcome calls showErrorDialog().
 */
package app.ui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiClient;
import app.model.AuthResponse;
import e.a.util.AppPreferences;

public class SocialLoginTask implements Runnable {
        public final WebViewFragment fragment;
        public final String token;

        public SocialLoginTask(WebViewFragment fragment, String token) {
            this.fragment = fragment;
            this.token = token;
        }

        @Override
        public void run() {
            ApiClient api = ApiClient.getInstance();
            // Only the full 200 path sets this; any exception or other status leaves it false.
            boolean succeeded = false;

            // Log in only when a JWT is stored and an ID token was given
            String jwt = AppPreferences.getString("jwt");
            if (jwt != null && token != null) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("id_token", token);
                    // Gson reparses the org.json string into the JsonObject the service takes;
                    // token "abc" gives {"id_token":"abc"}.
                    JsonObject body = (JsonObject) new JsonParser().parse(object.toString());
                    try {
                        Response<AuthResponse> response = api.mService.loginWithGoogle(body).execute();
                        // Only 200 counts; a 201 or a 401 alike ends in the error dialog.
                        if (response.code() == 200) {
                            AuthResponse result = response.body();
                            AppPreferences.putString("jwt", result.jwt);
                            AppPreferences.putString("uuid", result.uuid);
                            AppPreferences.putBoolean("shouldSendToken", Boolean.TRUE);
                            ApiClient.getInstance().sendToken();
                            succeeded = true;
                        }
                    } catch (Exception e) {
                    }
                } catch (JSONException e) {
                }
            }

            // If login failed, show the error dialog
            if (!succeeded) {
                // Unlike the success path, this call is not posted to the UI thread; it runs on
                // the thread that called run().
                fragment.showErrorDialog();
            } else {
                // On success, fragment.getActivity() must be non-null here, or this line throws.
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.webView.loadUrl("https://app-host.example/social_login.html?finished=1");
                    }
                });
            }
        }
    }
