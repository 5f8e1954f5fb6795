package app.model;

import c.c.c.s.b_2;

/**
 * Carries the same uuid and token keys as PushTokenBody, declared in the opposite order.
 */
public class DeviceRegistration {

    @b_2("uuid")
    public String uuid;

    @b_2("token")
    public String token;
}
