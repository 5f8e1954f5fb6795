/*
 * Gson mapping of a token and a uuid, each stored under a JSON key of the same name.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public class PushTokenBody {
    @SerializedName("token")
    public String token;

    @SerializedName("uuid")
    public String uuid;
}
