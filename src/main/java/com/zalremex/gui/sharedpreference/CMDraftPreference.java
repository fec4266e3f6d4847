/*
 * Saves drafts keyed by a question id and image URLs keyed by a picture file name in one
 * preferences file. Both share a key space, so a qid equal to a picFile makes one value overwrite
 * the other.
 */
package com.zalremex.gui.sharedpreference;

import android.content.Context;
import android.content.SharedPreferences;

public class CMDraftPreference {

    private SharedPreferences preferences;

    public CMDraftPreference(Context ctx) {
        preferences = ctx.getSharedPreferences(CMDraftPreference.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public void setDraft(String qid, String string) {
        preferences.edit().putString(qid, string).commit();
    }

    public String getDraft(String qid) {
        return preferences.getString(qid, null);
    }

    /**
     * Clears the whole file, removing stored image URLs as well as drafts.
     */
    public void clearDraft() {
        preferences.edit().clear().commit();
    }

    public void setImageUrl(String picFile, String picUrl) {
        preferences.edit().putString(picFile, picUrl).commit();
    }

    public String getImageUrl(String picFile) {
        return preferences.getString(picFile, null);
    }
}
