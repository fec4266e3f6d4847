// Stand-in for the Umeng feedback agent: one conversation per agent, the contact kept in
// SharedPreferences.
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FeedbackAgent {
	private final SharedPreferences prefs;
	private final Conversation conversation = new Conversation();

	public FeedbackAgent(Context context) {
		prefs = context.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE);
	}

	public Conversation getDefaultConversation() {
		return conversation;
	}

	public UserInfo getUserInfo() {
		String stored = prefs.getString("contact", null);
		if (stored == null) {
			return null;
		}
		Map<String, String> contact = new HashMap<String, String>();
		try {
			JSONObject json = new JSONObject(stored);
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				contact.put(key, json.getString(key));
			}
		} catch (JSONException e) {
			return null;
		}
		UserInfo info = new UserInfo();
		info.setContact(contact);
		return info;
	}

	public void setUserInfo(UserInfo info) {
		Map<String, String> contact = info.getContact();
		prefs.edit().putString("contact", new JSONObject(contact == null ? new HashMap<String, String>() : contact)
				.toString()).apply();
	}

	/**
	 * Sends nothing and always reports success, unlike Umeng's agent, which uploads the stored
	 * user info to its server.
	 */
	public boolean updateUserInfo() {
		return true;
	}
}
