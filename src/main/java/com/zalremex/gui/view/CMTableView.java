/*
 * Maps each tab view to an index by its position in TAB_IDS. A click on a tab other than the
 * current one picks that tab's fragment, marks the tab selected through changeTab and hands the
 * fragment to MainActivity.switchContent. changeTab alone only updates the selection, so screens
 * can call it without switching content.
 */
package com.zalremex.gui.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.ui.answerquestion.CMAnswerquestionFragment;
import com.zalremex.gui.ui.service.CMServiceFragment;
import com.zalremex.gui.ui.shouye.CMContentFragment;
import com.zalremex.gui.ui.wo.CMWoFragment;

/**
 * Bottom tab bar of MainActivity: 0 首页, 1 问答, 2 服务, 3 我的. Tapping a tab that is not the
 * current one shows its screen; each tab screen marks itself current through changeTab.
 */
public class CMTableView extends LinearLayout implements View.OnClickListener {
	/**
	 * The order fixes the tab indexes used by changeTab and by the switch in onClick.
	 */
	private static final int[] TAB_IDS = { R.id.tab_home, R.id.tab_answer, R.id.tab_service, R.id.tab_wo };

	/**
	 * Stays -1 until changeTab runs, so the first click on any tab switches content.
	 */
	private int current = -1;

	public CMTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.cm_table_view, this);
		for (int id : TAB_IDS) {
			findViewById(id).setOnClickListener(this);
		}
	}

	/**
	 * Exactly one tab view is selected for an index in 0..3; any other index clears every
	 * selection.
	 */
	public void changeTab(int index) {
		current = index;
		for (int i = 0; i < TAB_IDS.length; i++) {
			findViewById(TAB_IDS[i]).setSelected(i == index);
		}
	}

	@Override
	public void onClick(View v) {
		int index = 0;
		// Finds the clicked tab's index by matching its id against TAB_IDS.
		while (TAB_IDS[index] != v.getId()) {
			index++;
		}
		if (index == current) {
			return;
		}
		Fragment fragment;
		switch (index) {
		case 0:
			fragment = CMContentFragment.getInstance();
			break;
		case 1:
			fragment = CMAnswerquestionFragment.getInstance();
			break;
		case 2:
			fragment = CMServiceFragment.getInstance();
			break;
		default:
			// Index 3 creates a new CMWoFragment on every switch, while the other tabs use
			// getInstance.
			fragment = new CMWoFragment();
			break;
		}
		changeTab(index);
		MainActivity.getInstance().switchContent(fragment, false);
	}
}
