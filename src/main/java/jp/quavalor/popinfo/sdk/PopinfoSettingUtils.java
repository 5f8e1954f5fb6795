/*
 * Public static settings facade of the SDK. Each getter and setter forwards to SettingsManager,
 * except the Bluetooth scan interval, which goes to BluetoothScanConfig and is exposed in seconds.
 * The push, location and location-source setters take a PopinfoAsyncCallback<Boolean> and report
 * through it, while the other setters return nothing or a boolean from the manager. Event tracking
 * is gated by the POPINFO_USES_EVENT_TRACKING_METHOD feature flag in both directions.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;

import jp.quavalor.popinfo.sdk.bluetooth.BluetoothScanConfig;
import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.FeatureFlags;
import jp.quavalor.popinfo.sdk.manager.SettingsManager;

public final class PopinfoSettingUtils {

    /**
     * Private constructor, because the class has only static members and is not instantiated.
     */
    private PopinfoSettingUtils() {
    }

    public static boolean isVibrationEnabled(final Context context) {
        return SettingsManager.isVibrationEnabled(context);
    }

    public static boolean isSoundEnabled(final Context context) {
        return SettingsManager.isSoundEnabled(context);
    }

    public static boolean isShowOnLockScreenEnabled(final Context context) {
        return SettingsManager.isShowOnLockScreenEnabled(context);
    }

    public static void setVibrationEnabled(final Context context, final boolean enabled) {
        SettingsManager.setVibrationEnabled(context, enabled);
    }

    public static void setSoundEnabled(final Context context, final boolean enabled) {
        SettingsManager.setSoundEnabled(context, enabled);
    }

    public static void setShowOnLockScreenEnabled(final Context context, final boolean enabled) {
        SettingsManager.setShowOnLockScreenEnabled(context, enabled);
    }

    public static boolean isPushEnabled(final Context context) {
        return SettingsManager.isPushEnabled(context);
    }

    public static void setPushEnabled(final Context context, final boolean enabled,
            final PopinfoAsyncCallback<Boolean> callback) {
        // The result comes back through the callback instead of a return value, as with the other
        // callback setters here.
        SettingsManager.setPushEnabled(context, enabled, callback);
    }

    public static boolean isLocationEnabled(final Context context) {
        return SettingsManager.isLocationEnabled(context);
    }

    public static void setLocationEnabled(final Context context, final boolean enabled,
            final PopinfoAsyncCallback<Boolean> callback) {
        SettingsManager.setLocationEnabled(context, enabled, callback);
    }

    public static boolean isPopupEnabled(final Context context) {
        return SettingsManager.isPopupEnabled(context);
    }

    public static void setPopupEnabled(final Context context, final boolean enabled) {
        SettingsManager.setPopupEnabled(context, enabled);
    }

    public static boolean setGetInfoInterval(final Context context, final int seconds) {
        // The interval is given in seconds, and the boolean is SettingsManager's answer for that
        // value.
        return SettingsManager.setGetInfoInterval(context, seconds);
    }

    public static int getGetInfoInterval(final Context context) {
        return SettingsManager.getGetInfoInterval(context);
    }

    public static int getBluetoothScanInterval(final Context context) {
        // Converts milliseconds to whole seconds by integer division, so 90500 ms gives 90.
        return  (int)(BluetoothScanConfig.getScanIntervalMs(context) / 1000L);
    }

    public static boolean setBluetoothScanInterval(final Context context, final int seconds) {
        // Takes seconds, the same unit the getter returns.
        return BluetoothScanConfig.setScanInterval(context, seconds);
    }

    public static boolean isEventTrackingEnabled(final Context context) {
        // With the flag off, tracking is reported as enabled without reading the stored setting.
        if (!FeatureFlags.isFeatureEnabled(context, "POPINFO_USES_EVENT_TRACKING_METHOD")) {
            return true;
        }
        return SettingsManager.isEventTrackingEnabled(context);
    }

    public static void setEventTrackingEnabled(final Context context, final boolean enabled) {
        // With the flag off the call is ignored, so isEventTrackingEnabled keeps returning true.
        if (FeatureFlags.isFeatureEnabled(context, "POPINFO_USES_EVENT_TRACKING_METHOD")) {
            SettingsManager.setEventTrackingEnabled(context, enabled);
        }
    }

    // CHECKSTYLE:OFF
    public static void setLocationSource(final Context context,
            final boolean gps,
            final boolean wifi,
            final boolean lbs,
            final boolean ble,
            final PopinfoAsyncCallback<Boolean> callback) {
        // Takes each source as a separate switch: gps, wifi, lbs and ble.
        SettingsManager.setLocationSource(context, gps, wifi, lbs, ble, callback);
    }

    public static void setLocationSource(final Context context,
            final String locationMode,
            final PopinfoAsyncCallback<Boolean> callback) {
        // Sets the same thing as a single mode string, whose accepted values are decided by
        // SettingsManager; getLocationMode returns the mode string from SettingsManager.
        SettingsManager.setLocationSource(context, locationMode, callback);
    }

    public static String getLocationMode(final Context context) {
        return SettingsManager.getLocationMode(context);
    }
    // CHECKSTYLE:ON
}
