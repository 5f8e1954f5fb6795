package jp.lordarex.entity;

import io.realm.RealmObject;

import java.util.Date;

/**
 * Realm-stored record of one location fix. Every field is boxed, so any value may be null;
 * vAccuracy stays null below API 26. Units are metres and metres per second.
 */
public class Geolocation extends RealmObject {

    /**
     * Fields are public, but the getters and setters are what ForegroundService uses to fill them.
     */
    public Double latitude, longitude, speed, altitude, hAccuracy, vAccuracy;
    /**
     * Set to the device clock when the fix is processed, not to the fix's own time.
     */
    public Date acquiredDatetime;

    /**
     * latitude
     * @return  latitude
     */
    public Double getLatitude() {
        return latitude;
    }

    /**
     * latitude
     * @param latitude
     */
    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    /**
     * longitude
     * @return  longitude
     */
    public Double getLongitude() {
        return longitude;
    }

    /**
     * longitude
     * @param longitude
     */
    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /**
     * transport's speed
     * @return  Speed(m/s)
     */
    public Double getSpeed() {
        return speed;
    }

    /**
     * transport's speed
     * @param speed Speed(m/s)
     */
    public void setSpeed(Double speed) {
        this.speed = speed;
    }

    /**
     * transport's altitude
     * @return  Altitude(m)
     */
    public Double getAltitude() {
        return altitude;
    }

    /**
     * transport's altitude
     * @param altitude  Altitude(m)
     */
    public void setAltitude(Double altitude) {
        this.altitude = altitude;
    }

    /**
     * transport's horizontal accuracy
     * @return  H accuracy(m)
     */
    public Double getHAccuracy() {
        return hAccuracy;
    }

    /**
     * transport's horizontal accuracy
     * @param accuracy  H Accuracy(m)
     */
    public void setHAccuracy(Double accuracy) {
        hAccuracy = accuracy;
    }

    /**
     * transport's vertical accuracy
     * @return  V accuracy(m)
     */
    public Double getVAccuracy() {
        return vAccuracy;
    }

    /**
     * transport's vertical accuracy
     * @param accuracy  V accuracy(m)
     */
    public void setVAccuracy(Double accuracy) {
        vAccuracy = accuracy;
    }

    /**
     * point acquired datetime
     * @return  Acquired datetime
     */
    public Date getAcquiredDatetime() {
        return acquiredDatetime;
    }

    /**
     * point acquired datetime
     * @param datetime  acquired datetime
     */
    public void setAcquiredDatetime(Date datetime) {
        acquiredDatetime = datetime;
    }
}
