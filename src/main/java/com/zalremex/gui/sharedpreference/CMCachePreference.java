/*
 * Persists a time-stamped brand list cache and the currently chosen car (brand, series, URL) in
 * its own private preferences file. The brand cache is written together with a timestamp and read
 * back only while it is less than a day old. The chosen-car entries are independent strings that
 * clearChooseCar removes together.
 */
package com.zalremex.gui.sharedpreference;

import android.content.Context;
import android.content.SharedPreferences;

public class CMCachePreference {

    private SharedPreferences preferences;

    public CMCachePreference(Context ctx) {
        preferences = ctx.getSharedPreferences(CMCachePreference.class.getSimpleName() + _CHEMIMAIAPP,
                Context.MODE_PRIVATE);
    }

    /**
     * The timestamp is committed before the content, in a separate commit, so the stored time
     * marks the moment caching began; each commit is a synchronous write to disk.
     */
    public void setCarBrandCache(String info) {
        preferences.edit().putLong(setCarBrandCacheTime, System.currentTimeMillis()).commit();
        preferences.edit().putString(setCarBrandCache, info).commit();
    }

    public String getCarBrandCache() {
        // With no stored time, the default 0 makes the difference the full epoch time, far beyond
        // a day, so the method returns null. Example: if the list was cached at 10:00 and is read
        // at 09:00 the next day, 23 hours have passed, which is under 86,400,000 ms, so the string
        // is returned; at 11:00, 25 hours have passed and it returns null, while the stale string
        // stays stored.
        long cacheTime = preferences.getLong(setCarBrandCacheTime, 0);
        // cached brand list is valid for one day
        if ((System.currentTimeMillis() - cacheTime) < (24 * 60 * 60 * 1000L)) {
            return preferences.getString(setCarBrandCache, null);
        }
        return null;
    }

    public void setChooseCarBrandId(String brandId) {
        preferences.edit().putString(setChooseCarBrandId, brandId).commit();
    }

    public String getChooseCarBrandId() {
        return preferences.getString(setChooseCarBrandId, null);
    }

    public void setChooseCarBrandName(String brandName) {
        preferences.edit().putString(setChooseCarBrandName, brandName).commit();
    }

    public String getChooseCarBrandName() {
        return preferences.getString(setChooseCarBrandName, null);
    }

    public void setChooseCarSeriesId(String seriesId) {
        preferences.edit().putString(setChooseCarSeriesId, seriesId).commit();
    }

    public String getChooseCarSeriesId() {
        return preferences.getString(setChooseCarSeriesId, null);
    }

    public void setChooseCarSeriesName(String seriesName) {
        preferences.edit().putString(setChooseCarSeriesName, seriesName).commit();
    }

    public String getChooseCarSeriesName() {
        return preferences.getString(setChooseCarSeriesName, null);
    }

    /**
     * Removes the brand id, URL, series id, brand name and series name, but not the brand cache,
     * its timestamp or the int stored by setClearChooseCar.
     */
    public void clearChooseCar() {
        preferences.edit().remove(setChooseCarBrandId).remove(setChooseCarUrl).remove(setChooseCarSeriesId).
                remove(setChooseCarBrandName).remove(setChooseCarSeriesName).commit();
    }

    public void setClearChooseCar(int id) {
        preferences.edit().putInt(setClearChooseCar, id).commit();
    }

    /**
     * Returns 0 when nothing has been stored.
     */
    public int getClearChooseCar() {
        return preferences.getInt(setClearChooseCar, 0);
    }

    public void setChooseCarUrl(String carUrl) {
        preferences.edit().putString(setChooseCarUrl, carUrl).commit();
    }

    public String getChooseCarUrl() {
        return preferences.getString(setChooseCarUrl, null);
    }


    static final transient String _CHEMIMAIAPP = "_chemimaiapp";
    static final transient String setCarBrandCache = "setCarBrandCache";
    static final transient String setCarBrandCacheTime = "setCarBrandCacheTime";
    static final transient String setChooseCarBrandId = "setChooseCarBrandId";
    static final transient String setChooseCarBrandName = "setChooseCarBrandName";
    static final transient String setChooseCarSeriesId = "setChooseCarSeriesId";
    static final transient String setChooseCarSeriesName = "setChooseCarSeriesName";
    static final transient String setClearChooseCar = "setClearChooseCar";
    static final transient String setChooseCarUrl = "setChooseCarUrl";

}
