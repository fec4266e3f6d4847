/*
 * Brand or series row in a CarItem list, with both type flags false so it can be told apart from
 * CarBanner titles and CMAnswer entries. It stores ids, names and a URL as plain strings plus a
 * nested list of CarBrandItemData, all null until set.
 */
package com.zalremex.gui.mode;

import java.util.List;

public class CarBrandItem implements CarItem {
	private String carId;
	private String brandName;
	private String brandUrl;
	private String seriesName;
	private String chooseBrandCategory;
	private String brand_id;
	private List<CarBrandItemData> list;

	public String getCarId() {
		return carId;
	}

	public void setCarId(String carId) {
		this.carId = carId;
	}

	public String getBrandUrl() {
		return brandUrl;
	}

	public void setBrandUrl(String brandUrl) {
		this.brandUrl = brandUrl;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public List<CarBrandItemData> getList() {
		return list;
	}

	public void setList(List<CarBrandItemData> list) {
		this.list = list;
	}

	/**
	 * The setter and getter are named CarBrandId while the field is brand_id, so callers must use
	 * these names; there is no accessor named after the field.
	 */
	public void setCarBrandId(String brand_id) {
		this.brand_id = brand_id;
	}

	public String getCarBrandId() {
		return brand_id;
	}

	public void setSeriesName(String seriesName) {
		this.seriesName = seriesName;
	}

	public String getSeriesName() {
		return seriesName;
	}

	public void setChooseBrandCategory(String chooseBrandCategory) {
		this.chooseBrandCategory = chooseBrandCategory;

	}

	public String getChooseBrandCategory() {
		return chooseBrandCategory;
	}

	@Override
	public boolean isCarBrandTitle() {
		return false;
	}

	@Override
	public boolean isAnswer() {
		return false;
	}
}
