// Stand-in for the Umeng social share content shared by all platforms; toString gives the
// title, text and link that were set.
package com.umeng.socialize.media;

public abstract class BaseShareContent implements UMediaObject {
	private String title;
	private String text;
	private String targetUrl;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setShareContent(String text) {
		this.text = text;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	/**
	 * Ignored here, so shares carry no image, unlike Umeng.
	 */
	public void setShareImage(UMImage image) {
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		for (String part : new String[] { title, text, targetUrl }) {
			if (part != null && part.trim().length() > 0) {
				s.append(s.length() > 0 ? "\n" : "").append(part.trim());
			}
		}
		return s.toString();
	}
}
