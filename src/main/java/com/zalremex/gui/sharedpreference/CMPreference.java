/*
 * Stores the user's chosen car (series, name, mode, brand, ids, URL), several vehicle detail
 * strings, first-use flags, channel, client version and a photo path in one private preferences
 * file. Each setter commits at once, but the getters fall back to different defaults.
 * clearCacheBrandInfo wipes the chosen-car group while the detail strings stay.
 */
package com.zalremex.gui.sharedpreference;

import android.content.Context;
import android.content.SharedPreferences;

public class CMPreference {

    private SharedPreferences preferences;

    /**
     * Renaming the class or changing the suffix changes the file name, and values saved under the
     * old name are no longer read.
     */
    public CMPreference(Context paramContext) {
        preferences = paramContext.getSharedPreferences(CMPreference.class.getSimpleName() + _CM, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to a single space rather than null, so a null check never detects a missing series
     * id; it must be detected by comparing with the space or by trimming.
     */
    public String getChooseCarSeriesId() {
        return preferences.getString(getChooseCarId, " ");
    }

    public void setChooseCarSeriesId(String id) {
        preferences.edit().putString(getChooseCarId, id).commit();
    }

    public String getChooseCarName() {
        return preferences.getString(getChooseCarName, null);
    }

    public void setChooseCarName(String carName) {
        preferences.edit().putString(getChooseCarName, carName).commit();
    }

    public void setChooseCarModeId(String id) {
        preferences.edit().putString(setChooseCarModeId, id).commit();
    }

    public String getChooseCarModeId() {
        return preferences.getString(setChooseCarModeId, null);
    }

    public void setCurrentPhotoPath(String currentPhotoPath) {
        preferences.edit().putString(mCurrentPhotoPath, currentPhotoPath).commit();
    }

    public String getCurrentPhotoPath() {
        return preferences.getString(mCurrentPhotoPath, null);
    }

    /**
     * Defaults to 1, so with nothing stored it reads as first use until setFirstUse stores another
     * value.
     */
    public int isFirstUse() {
        return preferences.getInt(isFirstUse, 1);
    }

    public void setFirstUse(int isFirst) {
        preferences.edit().putInt(isFirstUse, isFirst).commit();
    }

    public String get_Channel() {
        return preferences.getString(get_Channel, null);
    }

    /**
     * Defaults to the string "0", not null, when no client version has been stored.
     */
    public String get_clientVersion() {
        return preferences.getString(get_clientVersion, "0");
    }

    public void set_Channel(String channel) {
        preferences.edit().putString(get_Channel, channel).commit();
    }

    public void set_clientVersion(String clientVersion) {
        preferences.edit().putString(get_clientVersion, clientVersion).commit();
    }


    public void setChooseCarBrandId(String chooseCarBrandId) {
        preferences.edit().putString(setChooseCarBrandId, chooseCarBrandId).commit();
    }

    public String getChooseCarBrandId() {
        return preferences.getString(setChooseCarBrandId, null);
    }
    /**
     * Stored as an int under the key setChooseCarId, separate from the string key getChooseCarId
     * that holds the series id. Reading either key with the other type's getter throws
     * ClassCastException.
     */
    public void setChooseCarId(int chooseCarId) {
        preferences.edit().putInt(setChooseCarId, chooseCarId).commit();
    }
    /**
     * Returns -1 when no id is stored.
     */
    public int getChooseCarId() {
        return preferences.getInt(setChooseCarId, -1);
    }

    /**
     * Removes the name, brand id, series id, car URL, mode id, brand name and int car id together.
     * Area, color, price, buy time, plate and the other detail strings stay, as do the photo path,
     * channel, client version and first-use flags. Afterward, getChooseCarSeriesId returns its
     * single-space default again.
     */
    public void clearCacheBrandInfo() {
        preferences.edit().remove(getChooseCarName).remove(setChooseCarBrandId).remove(getChooseCarId).remove(getCarUrl).remove(setChooseCarModeId).remove(setChooseBrandName).remove(setChooseCarId).commit();
    }

    public String getCarUrl() {
        return preferences.getString(getCarUrl, null);
    }

    public void setCarUrl(String carUrl) {
        preferences.edit().putString(getCarUrl, carUrl).commit();
    }
    public String getChooseBrandName() {
        return preferences.getString(setChooseBrandName, null);
    }

    public void setChooseBrandName(String brandName) {
        preferences.edit().putString(setChooseBrandName, brandName).commit();
    }

    public void setAreaId(String AreaId) {
        preferences.edit().putString(setAreaId, AreaId).commit();
    }

    public String getAreaId() {
        return preferences.getString(setAreaId, null);
    }

    public void setAreaName(String AreaId) {
        preferences.edit().putString(setAreaName, AreaId).commit();
    }

    public String getAreaName() {
        return preferences.getString(setAreaName, null);
    }

    public void setCarColor(String AreaId) {
        preferences.edit().putString(setCarColor, AreaId).commit();
    }

    public String getCarColor() {
        return preferences.getString(setCarColor, null);
    }

    public void setPrice(String price) {
        preferences.edit().putString(setPrice, price).commit();
    }

    public String getPrice() {
        return preferences.getString(setPrice, null);
    }

    public String getCarBuyTime() {
        return preferences.getString(setCarBuyTime, null);
    }

    public void setCarBuyTime(String CarBuyTime) {
        preferences.edit().putString(setCarBuyTime, CarBuyTime).commit();
    }


    public void setChePai(String chePai) {
        preferences.edit().putString(setChePai, chePai).commit();
    }

    public String getChePai() {
        return preferences.getString(setChePai, null);
    }

    public void setFadongji(String fadongji) {
        preferences.edit().putString(setFadongji, fadongji).commit();
    }

    public String getFadongji() {
        return preferences.getString(setFadongji, null);
    }

    public void setCheJia(String cheJia) {
        preferences.edit().putString(setCheJia, cheJia).commit();
    }

    public String getCheJia() {
        return preferences.getString(setCheJia, null);
    }

    public void setLicheng(String licheng) {
        preferences.edit().putString(setLicheng, licheng).commit();
    }

    public String getLicheng() {
        return preferences.getString(setLicheng, null);
    }

    /**
     * Defaults to 0, the opposite of isFirstUse's default of 1, so the two flags start in
     * different states.
     */
    public int isFirstUseShow() {
        return preferences.getInt(setFirstUseShow, 0);
    }

    public void setFirstUseShow(int isFirst) {
        preferences.edit().putInt(setFirstUseShow, isFirst).commit();
    }

    /**
     * Stores the given string as it is under saveCarDefault; nothing here parses it, and
     * clearCacheBrandInfo leaves it in place.
     */
    public void saveCarDefault(String backString) {
        preferences.edit().putString(saveCarDefault, backString).commit();
    }

    public String getSaveCarDefault() {
        return preferences.getString(saveCarDefault, null);
    }

    /**
     * The key strings are the names persisted in the file. Changing any value leaves existing
     * entries unread, and two constants must keep distinct values or their entries would collide.
     */
    static final transient String _CM = "_cm";
    static final transient String getChooseCarId = "getChooseCarId";
    static final transient String getChooseCarName = "getChooseCarName";
    static final transient String mCurrentPhotoPath = "mCurrentPhotoPath";
    static final transient String isFirstUse = "isFirstUse";
    static final transient String setChooseCarModeId = "setChooseCarModeId";
    static final transient String saveCarDefault = "saveCarDefault";
    static final transient String get_Channel = "get_Channel";
    static final transient String get_clientVersion = "get_clientVersion";
    static final transient String setChooseCarBrandId = "setChooseCarBrandId";
    static final transient String setChooseCarId = "setChooseCarId";
    static final transient String getCarUrl = "getCarUrl";
    static final transient String setChooseBrandName = "setChooseBrandName";
    static final transient String setChePai = "setChePai";
    static final transient String setFadongji = "setFadongji";
    static final transient String setCheJia = "setCheJia";
    static final transient String setLicheng = "setLicheng";
    static final transient String setFirstUseShow = "setFirstUseShow";
    static final transient String setAreaId = "setAreaId";
    static final transient String setAreaName = "setAreaName";
    static final transient String setCarColor = "setCarColor";
    static final transient String setPrice = "setPrice";
    static final transient String setCarBuyTime = "setCarBuyTime";
}
