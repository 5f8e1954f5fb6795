/*
 * Gson mapping of a uuid and a token, each stored under a JSON key of the same name.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public class DeviceRegistration {

    @SerializedName("uuid")
    public String uuid;

    @SerializedName("token")
    public String token;
}
