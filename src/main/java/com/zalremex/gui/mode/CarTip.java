/*
 * Holder for a tip or dialog item. The int type is 0 until set, and callers choose what to show by
 * it. The three strings are stored as given.
 */
package com.zalremex.gui.mode;

/**
 * Tip or dialog item: type tells which tip it is (as the callers branch on it).
 */
public class CarTip {
	/**
	 * This defaults to 0, so an unset tip is read as type 0.
	 */
	private int type;
	private String content;
	private String questionContent;
	private String url;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getQuestionContent() {
		return questionContent;
	}

	public void setQuestionContent(String questionContent) {
		this.questionContent = questionContent;
	}

	public String getUrl() {
		return url;
	}

	public void seturl(String url) {
		this.url = url;
	}
}
