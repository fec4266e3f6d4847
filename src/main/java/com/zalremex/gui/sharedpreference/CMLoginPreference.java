/*
 * Keeps login identity, location, unread count, global config and assorted user values in one
 * private preferences file, and each setter commits immediately. Getters return null for missing
 * strings, 0 for the last read time and unread count, and -1 for the config and offline versions,
 * so callers treat those values as not stored. Config content is returned only while a config
 * version is present, which ties getGloaleConfig to setGloaleConfig or setGloaleConfigVersion.
 */
package com.zalremex.gui.sharedpreference;

import android.content.Context;
import android.content.SharedPreferences;

public class CMLoginPreference {

    private SharedPreferences preferences;

    public CMLoginPreference(Context ctx) {
        // The file name is the class's simple name plus the suffix, so renaming the class points
        // to a new, empty file and earlier values are no longer found.
        preferences = ctx.getSharedPreferences(CMLoginPreference.class.getSimpleName() + _CHEMI, Context.MODE_PRIVATE);
    }

    public void setLastReadTime(long lastbread) {
        preferences.edit().putLong(setLastReadTime, lastbread).commit();
    }

    public long getLastReadTime() {
        return preferences.getLong(setLastReadTime, 0);
    }

    public String getLoginToken() {
        return getLoginUid();
    }

    public void setLoginToken(String Token) {
        preferences.edit().putString(getLoginToken, Token).commit();
    }

    public void setLoginSid(String Sid) {
        preferences.edit().putString(setLoginSid, Sid).commit();
    }

    public String getLoginSid() {
        return preferences.getString(setLoginSid, null);
    }

    public void setLoginUid(String uid) {
        preferences.edit().putString(setLoginUid, uid).commit();
    }

    public String getLoginUid() {
        return preferences.getString(setLoginUid, null);
    }

    public void setLoginNickName(String nickName) {
        preferences.edit().putString(setLoginNickName, nickName).commit();
    }

    public String getLoginNickName() {
        return preferences.getString(setLoginNickName, null);
    }

    /**
     * Removes only the uid and the nickname; the sid, the value written by setLoginToken, the
     * token uid, the mobile number, location and config keys all stay in the file.
     */
    public void clearInfo() {
        preferences.edit().remove(setLoginUid).remove(setLoginNickName).commit();
    }

    /**
     * Stored under the key atitude; that constant string is the name persisted on disk, so
     * changing it would lose values already saved.
     */
    public void setLatitude(String latitude) {
        preferences.edit().putString(atitude, latitude).commit();
    }

    public String getLatitude() {
        return preferences.getString(atitude, null);
    }

    public void setLongtitude(String longtitude) {
        preferences.edit().putString(setLongtitude, longtitude).commit();
    }

    public String getLongtitude() {
        return preferences.getString(setLongtitude, null);
    }

    public void setUnReadMessage(int num) {
        preferences.edit().putInt(unread_msg_num, num).commit();
    }

    public int getUnReadMessage() {
        return preferences.getInt(unread_msg_num, 0);
    }

    public String getTokenUid() {
        return preferences.getString(loginInfoData, null);
    }

    public void setTokenUid(String tokenUid) {
        preferences.edit().putString(loginInfoData, tokenUid).commit();
    }

    /**
     * Writes the version and the content in one edit and one commit, so both land together.
     * Passing -1 as the version makes getGloaleConfig return null even though the content was
     * stored.
     */
    public void setGloaleConfig(int version, String config) {
        preferences.edit().putInt(configVersion, version).putString(setUserConfigContent, config).commit();
    }

    /**
     * Updates only the version and keeps content from an earlier setGloaleConfig; if no content
     * was ever stored, getGloaleConfig returns null despite a valid version.
     */
    public void setGloaleConfigVersion(int version) {
        preferences.edit().putInt(configVersion, version).commit();
    }

    public int getGloaleConfigVersion() {
        return preferences.getInt(configVersion, -1);
    }

    /**
     * Example: after setGloaleConfig(3, "x") this returns "x"; with no version stored, the -1
     * default makes it return null without reading the content key.
     */
    public String getGloaleConfig() {
        int configVersionpre = preferences.getInt(configVersion, -1);
        if (configVersionpre != -1) {
            return preferences.getString(setUserConfigContent, null);
        } else {
            return null;
        }
    }

    public int getGloaleOffLineVersion() {
        return preferences.getInt(getGloaleOffLineVersion, -1);
    }

    public void setGloaleOffLineVersion(int version) {
        preferences.edit().putInt(getGloaleOffLineVersion, version).commit();
    }

    public void setProvince(String province) {
        preferences.edit().putString(setProvince, province).commit();
    }

    public String getProvince() {
        return preferences.getString(setProvince, null);
    }

    public String getCacheName() {
        return preferences.getString(setCacheName, null);
    }

    public void setCacheName(String cacheName) {
        preferences.edit().putString(setCacheName, cacheName).commit();
    }

    public void setCityInfo(String info) {
        preferences.edit().putString(setCityInfo, info).commit();
    }

    public String getCityInfo() {
        return preferences.getString(setCityInfo, null);
    }

    /**
     * Returns a fixed, comma-separated list of number=character pairs built into the code; it
     * reads nothing from preferences and no setter changes it.
     */
    public String getConfigCarPlate() {
        return "11=京,12=津,13=冀,14=晋,15=蒙,21=辽,22=吉,23=黑,31=沪,32=苏,33=浙,34=皖,35=闽,36=赣,37=鲁,41=豫,42=鄂,43=湘,44=粤,45=桂,46=海,50=渝,51=川,52=贵,53=云,54=藏,61=陕,62=甘,63=青,64=宁,65=新";
    }

    public void setUserMobile(String text) {
        preferences.edit().putString(setUserMobile, text).commit();
    }

    public String getUserMobile() {
        return preferences.getString(setUserMobile, null);
    }

    /**
     * Each key constant's string is the name persisted on disk; changing a value leaves existing
     * entries unread.
     */
    static final transient String _CHEMI = "_chemi";
    static final transient String setLastReadTime = "setLastReadTime";
    static final transient String getLoginToken = "getLoginToken";
    static final transient String setLoginSid = "setLoginSid";
    static final transient String setLoginUid = "setLoginUid";
    static final transient String setLoginNickName = "setLoginNickName";
    static final transient String setProvince = "setProvince";
    static final transient String setCityInfo = "setCityInfo";
    static final transient String loginInfoData = "loginInfoData";
    static final transient String setUserMobile = "setUserMobile";
    static final transient String setUserConfigContent = "setUserConfigContent";
    static final transient String getGloaleOffLineVersion = "getGloaleOffLineVersion";
    static final transient String setCacheName = "setCacheName";
    static final transient String atitude = "atitude";
    static final transient String setLongtitude = "setLongtitude";
    static final transient String unread_msg_num = "unread_msg_num";
    static final transient String configVersion = "configVersion";
}
