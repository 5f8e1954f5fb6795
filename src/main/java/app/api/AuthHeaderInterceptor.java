package app.api;

import f.f0;
import f.k0;
import f.z;

import e.a.util.AppPreferences;

public
class AuthHeaderInterceptor implements
        z{

    @Override public
    k0
    a(
            a_2 chain
    ) {
        f.p0.h.f_2 c
                = (f.p0.h.f_2) chain;
        f0 request = c.e;
        f0.a_2 builder = new f0.a_2(request);
        String prefJwt
                = AppPreferences.getString("jwt");
        // The jwt is read from AppPreferences on every request, so a newly saved token applies to
        // the next call.
        String jwt = "bearer " + prefJwt;
        builder.b("Authorization", jwt);
        builder.b("Accept-Device-Type", "android");
        builder.b("Accept-Recipient-Id", "2");
        builder.b("Content-Type", "application/json");
        k0 response = c.b(builder.a()
                , c.b
                , c.c_4
        );
        return response;
    }
}
