/*
 * Gson mapping of device details under snake_case JSON keys: device type, model, OS, chosen
 * language and login type.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public class DeviceInfo {
    @SerializedName("device_type")
    public String deviceType;

    @SerializedName("device_model")
    public String deviceModel;

    @SerializedName("device_os")
    public String deviceOs;

    @SerializedName("choice_language")
    public String choiceLanguage;

    @SerializedName("login_type")
    public String loginType;
}
