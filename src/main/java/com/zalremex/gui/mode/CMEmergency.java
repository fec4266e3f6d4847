/*
 * Plain holder for one offline guide entry. In the shown adapters, content is the row title or
 * phone number, desc is the page path or description, and imageUrl is a path relative to
 * Gloable.ZIPCACHEFILE.
 */
package com.zalremex.gui.mode;

/**
 * Entry of the offline emergency/beginner guides.
 */
public class CMEmergency {
	private String title;
	/**
	 * CMEmergPhoneAdpater shows this as the row name.
	 */
	private String name;
	private String content;
	private String desc;
	/**
	 * This is a relative path, not a network URL, as CMEmergencyAdapter resolves it against the
	 * offline cache directory.
	 */
	private String imageUrl;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
