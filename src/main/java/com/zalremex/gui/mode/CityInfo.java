/*
 * Holder for one city option: province and city ids as strings, a display name, and a selection
 * flag.
 */
package com.zalremex.gui.mode;

/**
 * City choice for bookings.
 */
public class CityInfo {
	private String provinceId;
	private String cityId;
	private String cityName;
	/**
	 * This is false until setSelect is called.
	 */
	private boolean select;

	public String getProvinceId() {
		return provinceId;
	}

	public void setProvinceId(String provinceId) {
		this.provinceId = provinceId;
	}

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
