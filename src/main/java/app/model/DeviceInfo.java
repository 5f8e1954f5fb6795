package app.model;

import c.c.c.s.b_2;

/**
 * Each camelCase field is keyed by its snake_case form, e.g. deviceOs under device_os.
 */
public class DeviceInfo {
    @b_2("device_type")
    public String deviceType;

    @b_2("device_model")
    public String deviceModel;

    @b_2("device_os")
    public String deviceOs;

    @b_2("choice_language")
    public String choiceLanguage;

    @b_2("login_type")
    public String loginType;
}
