/*
 * Splits a URL string into the parts the SDK reads as a command: the scheme, the host as module,
 * the first path segment as method, the remaining segments as arguments, and the query parameters.
 * For example, with host m, path /open/a/b and query x=1, the module is m, the method is open, the
 * arguments are a and b, and getPopinfoJsCmd for x gives 1.
 */
package jp.quavalor.popinfo.sdk;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class PopinfoJsUrlParser {

    private Uri uri;

    /**
     * Constructor.
     */
    public PopinfoJsUrlParser(final String url) {
        // Null is rejected here, so uri is never null afterwards.
        if (url == null) {
            throw new IllegalArgumentException("Argument Error.");
        }
        uri = Uri.parse(url);
    }

    /**
     * 解析され、パスを'/'で分割した引数が返却されます。
     * 第一階層は含まれないので、何のメソッドかを知るためには
     * getPopinfoMethod()等を使用してください。
     *
     * @return List 引数.
     */
    public List<String> getPopinfoArguments() {
        List<String> arguments = uri.getPathSegments();
        if (arguments != null) {
            // With no path segments, the empty list is returned as is, and getPopinfoMethod
            // returns null for the same input.
            if (arguments != null && arguments.size() == 0) {
                return arguments;
            }
            // getPathSegments()は変更不可のリストを返すため複製してから削除する
            arguments = new ArrayList<String>(arguments);
            // Drops the method segment.
            arguments.remove(0);
        }

        return arguments;
    }

    /**
     * 解析されたhost部分を返却します。
     *
     * @return String Host.
     */
    public String getPopinfoModule() {
        return uri.getAuthority();
    }

    /**
     * 解析されたスキーム部分を返却します。
     *
     * @return String Scheme.
     */
    public String getPopinfoScheme() {
        return uri.getScheme();
    }

    /**
     * 解析された第一階層のスキームを返却します。
     *
     * @return String Method.
     */
    public String getPopinfoMethod() {
        List<String> arguments = uri.getPathSegments();
        if (arguments != null) {
            if (arguments != null && arguments.size() == 0) {
                return null;
            }
            return arguments.get(0);
        }
        return null;
    }

    /**
     * 'key=value'の構造のキーを指定して値を取得します。
     *
     * @return String パラメータ
     */
    public String getPopinfoJsCmd(final String param) {
        return uri.getQueryParameter(param);
    }
}
