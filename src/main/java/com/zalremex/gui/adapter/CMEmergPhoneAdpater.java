/*
 * Turns offline emergency entries into the brand-phone rows that CMEmergencyPinPaiAdapter already
 * draws and dials. Conversion happens once, in the constructor, before the parent adapter sees the
 * list.
 */
package com.zalremex.gui.adapter;

import android.content.Context;

import com.zalremex.gui.mode.CMEmergency;
import com.zalremex.gui.mode.CarBrandItemData;
import com.zalremex.gui.mode.CarItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 应急电话列表: 行和点击拨号同 CMEmergencyPinPaiAdapter 的品牌电话行 (名称, 说明, 号码; 点击确认"呼叫"后拨第一个号码).
 */
public class CMEmergPhoneAdpater extends CMEmergencyPinPaiAdapter {

	public CMEmergPhoneAdpater(Context context, List<CMEmergency> list) {
		// The conversion has to be static because it runs inside the super(...) call, before this
		// object exists.
		super(context, toPhoneRows(list));
	}

	// 与 CMEmergencyPinpaiFragment 存品牌电话的方式相同: name, desc, 号码
	private static List<CarItem> toPhoneRows(List<CMEmergency> list) {
		// Each entry maps to one row, in the same order. An empty list gives an empty adapter, and
		// a null list throws here.
		List<CarItem> rows = new ArrayList<CarItem>();
		for (CMEmergency emergency : list) {
			CarBrandItemData row = new CarBrandItemData();
			row.setBrand_name(emergency.getName());
			row.setBrand_id(emergency.getDesc());
			row.setVendor_id(emergency.getContent());
			rows.add(row);
		}
		return rows;
	}
}
