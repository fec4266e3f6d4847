/*
 * Serializable draft of a question: the car's brand, series and model ids, the title, and the
 * text. It can travel in a Bundle between the question-writing pages.
 */
package com.zalremex.gui.mode;

import java.io.Serializable;

/**
 * Question being posted; passed as "cmQuestionContent".
 */
public class CMQuestionContent implements Serializable {
	/**
	 * The ids stay strings here, and any conversion to numbers happens in callers.
	 */
	private String brandId;
	private String seriesId;
	private String modelId;
	private String title;
	private String content;
	private String contentAn;
	/**
	 * This is an int and is 0 until setChooseCarId is called.
	 */
	private int chooseCarId;

	public String getBrandId() {
		return brandId;
	}

	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}

	public String getSeriesId() {
		return seriesId;
	}

	public void setSeriesId(String seriesId) {
		this.seriesId = seriesId;
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContentAn() {
		return contentAn;
	}

	public int getChooseCarId() {
		return chooseCarId;
	}

	public void setChooseCarId(int chooseCarId) {
		this.chooseCarId = chooseCarId;
	}
}
