/*
 * Plain holder for a link's display name and its target string.
 */
package com.zalremex.gui.mode;

/**
 * Link shown in a detail page: name and address.
 */
public class CMLinkMode {
	private String link;
	private String name;

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
