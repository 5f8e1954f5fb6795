/*
 * Adds the stored JWT and a fixed set of client headers to every request that passes through an
 * OkHttp chain. The token is read from preferences on each call, so a changed token applies to the
 * next request.
 */
package app.api;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import e.a.util.AppPreferences;

public
class AuthHeaderInterceptor implements
        Interceptor {

    @Override public
    Response
    intercept(
            Chain chain
    ) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();
        String prefJwt
                = AppPreferences.getString("jwt");
        String jwt = "bearer " + prefJwt;
        // header() replaces any value the caller already set under these names, so these values
        // always win over earlier ones.
        builder.header("Authorization", jwt);
        builder.header("Accept-Device-Type", "android");
        builder.header("Accept-Recipient-Id", "2");
        builder.header("Content-Type", "application/json");
        Response response = chain.proceed(builder.build());
        return response;
    }
}
