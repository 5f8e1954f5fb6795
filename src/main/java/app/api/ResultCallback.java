/*
 * Receives a request outcome together with the caller's callbackStr.
 */
package app.api;

public interface ResultCallback {
    void onSuccess(String result, String callbackStr);

    void onError(String message, String callbackStr);
}
