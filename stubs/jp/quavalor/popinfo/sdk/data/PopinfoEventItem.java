package jp.quavalor.popinfo.sdk.data;

/*
 * Stand-in for the popinfo push SDK (vendor code not in this repository): the members the app
 * calls, doing their work locally; there is no popinfo server.
 */
public class PopinfoEventItem {
    public final String key;
    public final String value;

    public PopinfoEventItem(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
