package app.model;

import c.c.c.s.b_2;

/**
 * Same two keys as DeviceRegistration. The fields stay null until assigned.
 */
public class PushTokenBody {
    @b_2("token")
    public String token;

    @b_2("uuid")
    public String uuid;
}
