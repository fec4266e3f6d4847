/*
 * Serializable wrapper around one list of CarBrandItemData; serializing it succeeds only if that
 * list and each of its elements are serializable.
 */
package com.zalremex.gui.mode;

import java.io.Serializable;
import java.util.List;

public class CMQuestionBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<CarBrandItemData> carBrandItemDatas;

	public List<CarBrandItemData> getCarBrandItemDatas() {
		return carBrandItemDatas;
	}

	public void setCarBrandItemDatas(List<CarBrandItemData> carBrandItemDatas) {
		this.carBrandItemDatas = carBrandItemDatas;
	}
}
