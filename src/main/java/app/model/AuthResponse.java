/*
 * Gson mapping of an auth reply that holds the jwt, the uuid and a migration flag read from
 * is_migration.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public class AuthResponse {
    @SerializedName("jwt")
    public String jwt;

    @SerializedName("uuid")
    public String uuid;

    @SerializedName("is_migration")
    public boolean migration;
}
