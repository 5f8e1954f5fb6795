package app.api;

/**
 * One API request as the cache sees it; getCacheKey() is the t_api_cache.request key.
 */
public class RequestInfo {
    public final String url;
    public final String method;
    public final String headersString;
    public final String content;

    public RequestInfo(String url, String method, String headersString, String content) {
        this.url = url;
        this.method = method;
        this.headersString = headersString;
        this.content = content;
    }

    public String getCacheKey() {
        return method + " " + url + "\n" + headersString + "\n" + content;
    }
}
