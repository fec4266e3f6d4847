/*
 * Remembers one post image URL and an index page in a private preferences file named after the
 * class. clearInfo removes only the image URL and leaves the index page, whose getter returns -1
 * when nothing is set.
 */
package com.zalremex.gui.sharedpreference;

import android.content.Context;
import android.content.SharedPreferences;

public class CMPostPreference {

    private SharedPreferences preferences;

    public CMPostPreference(Context ctx) {
        preferences = ctx.getSharedPreferences(CMPostPreference.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public String getRecordPostImageUrl() {
        return preferences.getString(getRecordPostImageUrl, null);
    }

    public void setRecordPostImageUrl(String imageUrl) {
        preferences.edit().putString(getRecordPostImageUrl, imageUrl).commit();
    }

    public void clearInfo() {
        preferences.edit().remove(getRecordPostImageUrl).commit();
    }

    public void setIndexPage(int indexPage) {
        preferences.edit().putInt(setIndexPage, indexPage).commit();
    }

    /**
     * Using -1 as the default tells a value that was never stored apart from a stored 0.
     */
    public int getIndexPage() {
        return preferences.getInt(setIndexPage, -1);
    }

    static final transient String getRecordPostImageUrl = "getRecordPostImageUrl";
    static final transient String setIndexPage = "setIndexPage";
}
