/*
 * Hosts a titled screen that switches one content area between a list and a map of nearby places.
 * onCreate reads the title and category arguments, and initView adds both child fragments to the
 * same container under fixed tags and starts on the list. The map button toggles between the two
 * through showMap, which also swaps the button's background. The inflated view is cached in a
 * field, so the child fragments are set up only on the first onCreateView of each instance.
 */
package com.zalremex.gui.ui.service;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;

public class CMBaiduFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Inflated once and reused; onCreateView detaches it from any old parent before returning it
	 * again.
	 */
	private View		view = null;

	private TextView		tvTitleView;
	private FragmentManager	fragmentManager;
	private ImageView		mapBg;

	private CMBaiduListFragment	listFragment;
	private CMBaiduMapFragment	mapFragment;

	private String title;
	private String category;

	@Override
	public void onResume() {
		super.onResume();
		// Marks this fragment as the activity's current content every time it returns to the
		// front.
		MainActivity.getInstance().mContent = this;
		MainActivity.getInstance().hideTableView(true, 0);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Expects "title" and "category" arguments; initView passes both on to the list and map
		// fragments.
		Bundle bundle = getArguments();
		title = bundle.getString("title");
		category = bundle.getString("category");
		fragmentManager = getChildFragmentManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.cm_baidu_view, null);
			initView();
			return view;
		} else {
			// A view can have only one parent, so the cached view is removed from its old
			// container before it is returned again.
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			return view;
		}
	}

	private void initView() {
		view.findViewById(R.id.ivABack).setOnClickListener(this);
		view.findViewById(R.id.btMap).setOnClickListener(this);

		tvTitleView = (TextView) view.findViewById(R.id.tvTitle);
		mapBg = (ImageView) view.findViewById(R.id.mapBg);

		listFragment = CMBaiduListFragment.getInstance(title, category);
		mapFragment = CMBaiduMapFragment.getInstance(title, category);

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Children under these tags can survive from a saved state; removing them in the same
		// transaction leaves one list and one map instead of duplicates.
		Fragment restoredList = fragmentManager.findFragmentByTag("baiduList");
		Fragment restoredMap = fragmentManager.findFragmentByTag("baiduMap");
		if (restoredList != null) {
			transaction.remove(restoredList);
		}
		if (restoredMap != null) {
			transaction.remove(restoredMap);
		}
		// Both children share one container, so showMap decides which is visible by hiding the
		// other.
		transaction.add(R.id.lllContent, listFragment, "baiduList")
		.add(R.id.lllContent, mapFragment, "baiduMap")
		.commit();

		tvTitleView.setText(title);

		// The list header is added only when the title contains "4S" or "4s", and after the
		// transaction above has given the list fragment its view.
		if (title.contains("4S") || title.contains("4s"))
			view.post(new Runnable() {
				@Override
				public void run() {
					listFragment.addHeader(CMBaiduFragment.this);
				}
			});

		// Starts on the list, with the map hidden.
		showMap(false);
	}

	/**
	 * True hides the list, shows the map and asks it to reload through getDataByChangeWay; false
	 * hides the map and shows the list, with no reload.
	 */
	public void showMap(boolean isShowMap) {
		if(isShowMap) {
			mapBg.setBackgroundResource(R.drawable.liebiao);
			fragmentManager.beginTransaction()
			.hide(listFragment)
			.show(mapFragment)
			.commit();
			mapFragment.getDataByChangeWay();
		} else {
			mapBg.setBackgroundResource(R.drawable.mapbg);
			fragmentManager.beginTransaction()
			.hide(mapFragment)
			.show(listFragment)
			.commit();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivABack:
			// Leaves this screen by popping the parent's back stack.
			getFragmentManager().popBackStack();
			break;
		case R.id.btMap:
			// Acts as a toggle: while the map is hidden the button shows it, otherwise it returns
			// to the list.
			showMap(mapFragment.isHidden());
			break;
		default:
			break;
		}
	}

	public static CMBaiduFragment getInstance(){
		return new CMBaiduFragment();
	}

}
