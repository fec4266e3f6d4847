/*
 * Title row for a CarItem list: isCarBrandTitle returns true and isAnswer false, and it carries a
 * title string plus the list of CarBrandItem rows under it.
 */
package com.zalremex.gui.mode;

import java.util.List;

public class CarBanner implements CarItem {
	private List<CarBrandItem> carBrandItems;
	private String carTitle;

	@Override
	public boolean isCarBrandTitle() {
		return true;
	}

	public List<CarBrandItem> getCarBrandItems() {
		return carBrandItems;
	}

	public void setCarBrandItems(List<CarBrandItem> carBrandItems) {
		this.carBrandItems = carBrandItems;
	}

	public String getCarTitle() {
		return carTitle;
	}

	public void setCarTitle(String carTitle) {
		this.carTitle = carTitle;
	}

	@Override
	public boolean isAnswer() {
		return false;
	}

}
