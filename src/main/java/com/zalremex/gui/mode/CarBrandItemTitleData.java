/*
 * CarItem row that marks a section header. It is the shown CarItem type whose isCarBrandTitle
 * returns true. Besides the header text it can carry a name, a link, a time and an image for
 * header variants.
 */
package com.zalremex.gui.mode;

/**
 * Title row (letter group or coupon header) in a CarItem list.
 */
public class CarBrandItemTitleData implements CarItem {
	private String titleName;
	private String cainaName;
	private String caiNaUrl;
	private String cainaTime;
	private String imageUrl;
	/**
	 * This is an int and defaults to 0 when never set.
	 */
	private int type;

	public String getTitleName() {
		return titleName;
	}

	public void setTitleName(String titleName) {
		this.titleName = titleName;
	}

	public String getCainaName() {
		return cainaName;
	}

	public void setCainaName(String cainaName) {
		this.cainaName = cainaName;
	}

	public String getCaiNaUrl() {
		return caiNaUrl;
	}

	public void setCaiNaUrl(String caiNaUrl) {
		this.caiNaUrl = caiNaUrl;
	}

	public String getCainaTime() {
		return cainaTime;
	}

	public void setCainaTime(String cainaTime) {
		this.cainaTime = cainaTime;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Returning true is what lets a mixed CarItem list treat this object as a header.
	 */
	@Override
	public boolean isCarBrandTitle() {
		return true;
	}

	@Override
	public boolean isAnswer() {
		return false;
	}
}
