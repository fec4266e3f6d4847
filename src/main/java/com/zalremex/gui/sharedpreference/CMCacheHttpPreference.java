/*
 * Stores a cached IP address and a user agent string in a private SharedPreferences file named
 * from the class's simple name plus a suffix. Each setter commits at once, and each getter returns
 * null when nothing is stored.
 */
package com.zalremex.gui.sharedpreference;

import android.content.Context;
import android.content.SharedPreferences;

public class CMCacheHttpPreference {

    private SharedPreferences preferences;

    public CMCacheHttpPreference(Context ctx) {
        preferences = ctx.getSharedPreferences(CMCacheHttpPreference.class.getSimpleName() + _COM, Context.MODE_PRIVATE);
    }

    public void setCacheIpAddress(String ipAdress) {
        preferences.edit().putString(cacheIpAddress, ipAdress).commit();
    }

    public String getCacheIpAddress() {
        return preferences.getString(cacheIpAddress, null);
    }

    /**
     * Clears the whole file, so the stored user agent string is removed along with the IP address.
     */
    public void removeUselessIp() {
        preferences.edit().clear().commit();
    }

    public void setUserAgantString(String agent) {
        preferences.edit().putString(setUserAgantString, agent).commit();
    }

    public String getUserAgantString() {
        return preferences.getString(setUserAgantString, null);
    }

    static final transient String _COM = "_com.zalremex.gui";

    static final transient String cacheIpAddress = "cacheIpAddress";

    static final transient String setUserAgantString ="setUserAgantString";

}
