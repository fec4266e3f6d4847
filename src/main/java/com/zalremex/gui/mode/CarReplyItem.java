/*
 * Two-string pair used for a reply or a related question. CMSimilarAdapter shows username as the
 * row text and passes uid on as "url".
 */
package com.zalremex.gui.mode;

/**
 * Reply or similar-question link: uid holds the id, username the text.
 */
public class CarReplyItem {
	private String uid;
	private String username;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
