/*
 * Base for the JavaScript bridge APIs. execute finds a subclass method by its ApplicanMethod
 * annotation and calls it reflectively, and the subclass answers through the sendSuccessCallback
 * and sendFailCallback overloads. Those overloads build a call to applican._successCallback or
 * applican._failCallback with the callback ID and an optional argument. sendJS then hands that
 * call, prefixed with "javascript:", to the WebActivity. The activity is held only through a weak
 * reference, so once it has been collected every response is dropped without error.
 */
package jp.co.seltazo.html5app.applican.api;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import jp.co.seltazo.html5app.WebActivity;
import jp.co.seltazo.html5app.applican.api.annotation.ApplicanMethod;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApplicanAPI {

    private static final String TAG = "ApplicanAPI";
    private final WeakReference<WebActivity> web;

    public ApplicanAPI(WebActivity web) {
        super();
        this.web = new WeakReference<WebActivity>(web);
    }

    /**
     * Prepares text for a single-quoted JavaScript literal. Backslashes are doubled first so that
     * the backslashes added for quotes and line breaks are not doubled again. CRLF is replaced
     * before a lone CR so that the pair becomes a single \n; for example, a'b CRLF c becomes
     * a\'b\nc. Null is returned as null.
     */
    private final static String escape(String orig) {
        if( null == orig) return orig;
        return orig
                .replace("\\", "\\\\")
                .replace("'", "\\\'")
                .replace("\r\n", "\\n")
                .replace("\r", "\\n")
                .replace("\n", "\\n");
    }

    protected synchronized boolean checkCaller() {
        StackTraceElement[] caller2 = Thread.currentThread().getStackTrace();
        for (StackTraceElement caller:caller2) {
            try {
                Class.forName(caller.getClassName());
            } catch (ClassNotFoundException ignore) {}
        }
        return false;
    }

    /**
     * The first declared method whose annotation matches methodName, ignoring case, is invoked
     * with (param, callbackId). If the method itself throws, the page gets a fail callback with
     * code 0 and the exception. When nothing matches, the call does nothing.
     */
    public final void execute(String methodName, JSONObject param, Integer callbackId) {
        // getDeclaredMethods sees only the methods declared by the runtime subclass, not inherited
        // ones, so handlers must be declared on that class itself.
        Method[] method = this.getClass().getDeclaredMethods();
        for (Method m:method) {
            ApplicanMethod a = m.getAnnotation(ApplicanMethod.class);
            if( null != a && methodName.equalsIgnoreCase(a.value())) {
                try {
                    // Handlers must take (JSONObject, Integer). A signature or access mismatch is
                    // ignored, and the loop moves on to the next declared method.
                    m.invoke(this, param, callbackId);
                    return;
                } catch (IllegalAccessException e) {
                } catch (IllegalArgumentException e) {
                } catch (InvocationTargetException e) {
                    // The cause's toString, such as java.lang.IllegalStateException: busy, becomes
                    // the message of a {"code":0,"message":...} object.
                    sendFailCallback(callbackId, 0, String.valueOf(e.getCause()));
                    return;
                }
            }
        }
        // not match !
    }

    /**
     * Returns null once the activity has been collected.
     */
    protected WebActivity getWebActivity() {
        return web.get();
    }

    protected void sendFailCallback(int callbackId) {
        // The null argument produces a script with no second argument, for example
        // applican._failCallback(7).
        sendFailCallback(callbackId, null, false);
    }

    protected void sendFailCallback(int callbackId,int code)
    {
        sendFailCallback(callbackId, code, null);
    }

    /**
     * The message is left out of the object when it is null, and a JSONException from put is
     * ignored. For example, ID 5 with code 3 and message x sends
     * applican._failCallback(5,{"code":3,"message":"x"}).
     */
    protected void sendFailCallback(int callbackId, int code, String message) {

        JSONObject obj = new JSONObject();
        try {
            obj.put("code", code);
        } catch (JSONException e) {}
        if (null != message) {
            try {
                obj.put("message", message);
            } catch (JSONException e) {}
        }
        sendFailCallback(callbackId, obj);
    }

    protected void sendFailCallback(int callbackId, String resultJsonString) {
        sendFailCallback(callbackId, resultJsonString, false);
    }

    /**
     * With str set to true, the text is escaped and single-quoted so the page receives a string.
     * With str set to false, the text is inserted as it is and must already be a valid JavaScript
     * expression, such as JSON.
     */
    protected void sendFailCallback(int callbackId, String resultJsonString, boolean str) {
        StringBuilder script = new StringBuilder("applican._failCallback(").append(callbackId);
        if (null != resultJsonString) {
            script.append(",");
            if (str)
                script.append(String.format(Locale.getDefault(), "'%s'", escape(resultJsonString)));
            else
                script.append(resultJsonString);
        }
        sendJS(script.append(")").toString());
    }

    protected void sendFailCallback(int callbackId, JSONObject resultJsonObj) {
        sendFailCallback(callbackId, resultJsonObj.toString(), false);
    }

    protected void sendJS(final String script) {
        final WebActivity activity = web.get();
        if (null != activity) {
            activity.sendResponse("javascript:" + script);
        }
    }

    protected void sendSuccessCallback(int callbackId) {
        sendSuccessCallback(callbackId, null, false);
    }

    protected void sendSuccessCallback(int callbackId, String resultJsonString) {
        sendSuccessCallback(callbackId, resultJsonString, false);
    }

    /**
     * Builds the same script shape as the fail variant; for example, ID 4 with text abc and str
     * set to true gives applican._successCallback(4,'abc').
     */
    protected void sendSuccessCallback(int callbackId, String resultJsonString, boolean str) {
        StringBuilder script = new StringBuilder("applican._successCallback(").append(callbackId);
        if (null != resultJsonString) {
            script.append(",");
            if (str)
                script.append(String.format(Locale.getDefault(), "'%s'", escape(resultJsonString)));
            else
                script.append(resultJsonString);
        }
        sendJS(script.append(")").toString());
    }
}
