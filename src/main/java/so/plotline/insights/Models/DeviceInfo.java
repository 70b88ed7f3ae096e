/*
 * Holds device and app details for reporting: `userId`, `deviceId`, `appVersion` and the Android
 * version are set through setters. `sdkVersion` and `platform` are fixed initial values that have
 * getters only.
 */
package so.plotline.insights.Models;

public class DeviceInfo {
    public String sdkVersion = "2.9.8";
    public String platform = "Android";
    public String userId;
    public String deviceId;
    public String appVersion;
    public String androidVersion;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Returns the `androidVersion` field, which is set through `setAndroidVersion`.
     */
    public String getOsVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getPlatform() {
        return platform;
    }

}
