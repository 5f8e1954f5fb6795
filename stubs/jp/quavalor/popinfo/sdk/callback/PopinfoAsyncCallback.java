package jp.quavalor.popinfo.sdk.callback;

/*
 * Stand-in for the popinfo push SDK (vendor code not in this repository): the members the app
 * calls, doing their work locally; there is no popinfo server.
 */
public interface PopinfoAsyncCallback<T> {
    void onResult(T result);
}
