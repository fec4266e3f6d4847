/*
 * Serializable holder of five strings, so a whole item can be put into a Bundle. The fields are
 * stored as given, with no parsing or checks.
 */
package com.zalremex.gui.mode;

import java.io.Serializable;

/**
 * Article to open; id is the page link, url the image. Passed in a Bundle as "url".
 */
public class CMHotItem implements Serializable {
	private String id;
	private String title;
	private String name;
	/**
	 * The time is kept as the server's text and is never parsed here.
	 */
	private String time;
	private String url;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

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

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
