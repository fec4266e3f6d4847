/*
 * Hosts a list child fragment and a map child fragment in one container and switches between them
 * with a button, showing the list first. Both children get this fragment as their callback
 * listener, and onCMBack passes each callback bundle on to whichever child is visible. The root
 * view is inflated once and reused on later onCreateView calls, so the children are created only
 * once per instance.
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
import com.zalremex.gui.cminterface.OnCmbackListener;
import com.zalremex.gui.ui.ssmap.CMSSListFragment;
import com.zalremex.gui.ui.ssmap.CMSSMapFragment;
import com.zalremex.gui.ui.wo.CMSSFragment;

public class CMSSSSListFragment extends BaseFragment implements View.OnClickListener,OnCmbackListener {

	private View view = null;
	private CMSSMapFragment mapFragment;
	private CMSSListFragment listFragment;
	private FragmentManager fragmentManager;
	private CMSSFragment cmssFragment;
	private TextView tvTitleView;
	private ImageView mapBg;

	public CMSSSSListFragment(){
		
	}
	
	public CMSSSSListFragment(CMSSFragment cmssFragment){
		this.cmssFragment = cmssFragment;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MainActivity.getInstance().mContent = this;
		MainActivity.getInstance().hideTableView(true, 0);
	}

	public static CMSSSSListFragment getInstance() {
		return new CMSSSSListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentManager = getChildFragmentManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.cm_baidu_view, null);
			initView();
		} else {
			// A view kept from an earlier call is detached from its old parent before being
			// returned, since a view can have only one parent.
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}
		return view;
	}

	// 清除地图上的所有数据
	public void clearMap() {
		// Works only after onCreateView, because mapFragment is created in initView.
		mapFragment.clearMap();
	}

	private void initView() {
		view.findViewById(R.id.ivABack).setOnClickListener(this);
		view.findViewById(R.id.btMap).setOnClickListener(this);
		tvTitleView = (TextView) view.findViewById(R.id.tvTitle);
		tvTitleView.setText("我的4S店");
		mapBg = (ImageView) view.findViewById(R.id.mapBg);
		this.listFragment = CMSSListFragment.getInstance(this);
		this.mapFragment = CMSSMapFragment.getInstance(this);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Children with these tags that the child manager still holds, such as ones recreated
		// after a state restore, are removed before fresh ones are added, so each tag names one
		// fragment.
		Fragment restoredList = fragmentManager.findFragmentByTag("cmssList");
		Fragment restoredMap = fragmentManager.findFragmentByTag("cmssMap");
		if (restoredList != null) {
			transaction.remove(restoredList);
		}
		if (restoredMap != null) {
			transaction.remove(restoredMap);
		}
		transaction.add(R.id.lllContent, listFragment, "cmssList")
				.add(R.id.lllContent, mapFragment, "cmssMap").commit();
		showMap(false);
	}

	/**
	 * true shows the map, sets the toggle image to the list icon and has the map load its data;
	 * false shows the list and refreshes its title.
	 */
	public void showMap(boolean isShowMap) {
		if (isShowMap) {
			mapBg.setBackgroundResource(R.drawable.liebiao);
			fragmentManager.beginTransaction().hide(listFragment)
					.show(mapFragment).commit();
			mapFragment.getDataByChangeWay();
		} else {
			mapBg.setBackgroundResource(R.drawable.mapbg);
			fragmentManager.beginTransaction().hide(mapFragment)
					.show(listFragment).commit();
			listFragment.changeTitle();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivABack:
			getFragmentManager().popBackStack();
			break;
		case R.id.btMap: // 地图列表的切换
			// isHidden is true while the list is showing, so each tap switches to the other view.
			showMap(mapFragment.isHidden());
			break;
		}
	}

	@Override
	public void onCMBack(Bundle bundle) {
		// A hidden list means the map is visible, so the bundle goes to the map child; otherwise
		// it goes to the list.
		if(listFragment.isHidden()){
			mapFragment.changeDataByCallBack(bundle);
		}else{
			listFragment.changeDataByCallBack(bundle);
		}
	}
	
	public static CMSSSSListFragment getInstance(CMSSFragment cmssFragment){
		return new CMSSSSListFragment(cmssFragment);
	}

}
