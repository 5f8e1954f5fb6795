/*
 * Turns a Geolocation fix into a JSON string with snake_case keys. It combines the fix with the
 * stored "uuid" and with device fields parsed from the stored "userData" JSON.
 */
package e.a.util;

import app.model.DeviceInfo;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import jp.lordarex.entity.Geolocation;

public final class LocationJson {

    public static String toJson(Geolocation location) {
        // Because of this naming policy, a key such as "device_model" in userData fills the
        // deviceModel field and "login_type" fills loginType.
        DeviceInfo info = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create()
                .fromJson(AppPreferences.getString("userData"), DeviceInfo.class);
        if (info == null) {
            // The page has not stored its userData yet: the fix goes without the device fields.
            info = new DeviceInfo();
        }
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("uuid", AppPreferences.getString("uuid"));
        jsonObject.addProperty("account_type", info.loginType);
        // The acquisition time is written in UTC with the yyyy-MM-dd'T'HH:mm:ss'Z' pattern. The
        // formatter is a clone made for this call.
        jsonObject.addProperty("acqired_datetime", DateFormats.getIsoFormat().format(location.getAcquiredDatetime()));
        jsonObject.addProperty("latitude", location.getLatitude());
        jsonObject.addProperty("longitude", location.getLongitude());
        jsonObject.addProperty("altitude", location.getAltitude());
        jsonObject.addProperty("speed", location.getSpeed());
        // The vertical and horizontal accuracies come from getVAccuracy and getHAccuracy.
        jsonObject.addProperty("v_accuracy", location.getVAccuracy());
        jsonObject.addProperty("h_accuracy", location.getHAccuracy());
        jsonObject.addProperty("device_type", info.deviceType);
        jsonObject.addProperty("device_model", info.deviceModel);
        jsonObject.addProperty("device_os", info.deviceOs);
        return jsonObject.toString();
    }
}
