/*
 * Wraps the private "app_preferences" store, which holds setup state, app version, login
 * credentials, member number, SID, device id and push registration. Every instance opens the same
 * store, so values written through one are seen by the others. Each setter commits with apply,
 * which updates memory at once and writes to disk later. Getters fall back to false, "0" or null
 * when a key was never set.
 */
package com.quamelia.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AppPreferences {

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public boolean isSetupDone() {
        return preferences.getBoolean("setupDone", false);
    }

    public void setSetupDone() {
        preferences.edit().putBoolean("setupDone", true).apply();
    }

    // home.plist's appVersion, "0" when it gives none
    public String getAppVersion() {
        return preferences.getString("appVersion", "0");
    }

    /**
     * Passing null removes the key, so getAppVersion falls back to "0".
     */
    public void setAppVersion(String appVersion) {
        preferences.edit().putString("appVersion", appVersion).apply();
    }

    public String getUsername() {
        return preferences.getString("username", null);
    }

    public String getPassword() {
        return preferences.getString("password", null);
    }

    public void updateUsernamePassword(String username, String password) {
        preferences.edit().putString("username", username).putString("password", password).apply();
    }

    public void removeLoginCredential() {
        preferences.edit().remove("username").remove("password").apply();
    }

    public String getMemberNumber() {
        return preferences.getString("memberNumber", null);
    }

    public void setMemberNumber(String memberNumber) {
        preferences.edit().putString("memberNumber", memberNumber).apply();
    }

    public String getSID() {
        return preferences.getString("SID", null);
    }

    public void setSID(String sid) {
        preferences.edit().putString("SID", sid).apply();
    }

    public boolean isDeviceRegistered() {
        return preferences.getBoolean("deviceRegistered", false);
    }

    public String getRegId() {
        return preferences.getString("regId", null);
    }

    /**
     * Sets the flag and the token in one edit, so they change together.
     */
    public void updateDeviceRegistration(String regId) {
        preferences.edit().putBoolean("deviceRegistered", true).putString("regId", regId).apply();
    }

    // Made once and kept
    public String getDeviceId() {
        String deviceId = preferences.getString("deviceId", null);
        // The first call makes a random UUID and stores it, so later calls and later runs return
        // the same id until the app's data is cleared.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("deviceId", deviceId).apply();
        }
        return deviceId;
    }
}
