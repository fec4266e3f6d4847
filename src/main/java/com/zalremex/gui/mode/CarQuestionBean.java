/*
 * Serializable draft of a question's car (brand, series and model ids), its text and its category.
 * It can be handed between pages in a Bundle. All values are strings, stored as given.
 */
package com.zalremex.gui.mode;

import java.io.Serializable;

/**
 * Car and category of a question being written; passed as "addQuestion".
 */
public class CarQuestionBean implements Serializable {
	/**
	 * Ids are kept as strings, and callers convert them if the server needs numbers.
	 */
	private String brand_id;
	private String series_id;
	private String model_id;
	private String content;
	private String category;

	public String getBrand_id() {
		return brand_id;
	}

	public void setBrand_id(String brand_id) {
		this.brand_id = brand_id;
	}

	public String getSeries_id() {
		return series_id;
	}

	public void setSeries_id(String series_id) {
		this.series_id = series_id;
	}

	public void setModel_id(String model_id) {
		this.model_id = model_id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
