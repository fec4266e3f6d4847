/*
 * Shows a titled list built from a JSON file in the local cache. onCreate reads the "path" and
 * "title" arguments. onCreateView inflates the layout once and calls initView to bind the list and
 * header, then getData reads the cached file and passes its text to parseContent. parseContent
 * turns each element of the "data" array into a CMEmergency and hands the list to the adapter.
 */
package com.zalremex.gui.ui.emergency;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.adapter.CMEmergenTagAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.common.Gloable;
import com.zalremex.gui.mode.CMEmergency;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @描述 应急演练fragment
 */
public class CMEmergencyTagFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Header text taken from the "title" argument and applied by initView.
	 */
	private String title;
	private ListView lvListZhushou;

	private CMEmergenTagAdapter adapterZhushou = null;
	
	private View view = null;
	private Context context;
	
	private CMLoginPreference preference;
	/**
	 * File name, without the ".json" extension, of the cached JSON to show; taken from the "path"
	 * argument in onCreate before getData uses it.
	 */
	private String path = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = getActivity();
		
		// Bundle.getString returns null for an absent key, so a missing argument leaves the field
		// null.
		path = getArguments().getString("path");
		title = getArguments().getString("title");
		
		preference = new CMLoginPreference(context);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The view is inflated and filled only on the first call. Later calls remove the kept view
		// from its old parent so it can be attached again.
		if(view == null) {
			view = inflater.inflate(R.layout.cm_emergency, null);
			
			initView();
			
			getData();
			
		} else {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		MainActivity.getInstance().mContent = this;
		MainActivity.getInstance().hideTableView(true, 0);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	//读取缓存中该路径对应的json
	private void getData() {
		// The path joins the cache root, the cache name from the login preference, "json" and path
		// plus ".json"; with cache name "c" and path "a" it ends in c/json/a.json.
		String content = Util.file2String(Gloable.ZIPCACHEFILE.getAbsolutePath()+File.separator+preference.getCacheName()+"/json/" + path + ".json");
		parseContent(content);
	}

	private void parseContent(String content) {
		
		CMLog.i("TAG", "=====content=====" + content);
		
		try {
			// Content that is not valid JSON, or that has no "data" array, throws JSONException,
			// which the catch below only logs.
			JSONObject object = new JSONObject(content);
			JSONArray array = object.getJSONArray("data");
			List<CMEmergency> cmEmergencyBeans = new ArrayList<CMEmergency>();
			for (int i = 0; i < array.length(); i++) {
				object = array.getJSONObject(i);
				CMEmergency emergencyBean = new CMEmergency();
				emergencyBean.setContent(object.getString("content"));
				emergencyBean.setDesc(object.getString("id"));	//用来标明id
				// For example {"type":3} gives the title "3".
				emergencyBean.setTitle(object.getInt("type") + "");	//用来标明类型
				cmEmergencyBeans.add(emergencyBean);
			}
			
			// On the first parse the adapter is created with the new list and attached to the
			// ListView.
			if(adapterZhushou == null) {
				adapterZhushou = new CMEmergenTagAdapter(context, cmEmergencyBeans);
				lvListZhushou.setAdapter(adapterZhushou);
			} else {
				adapterZhushou.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			CMLog.i("TAG", "=====JSONException=====" + e.getLocalizedMessage());
		}

	}

	private void initView() {
		lvListZhushou = (ListView) view.findViewById(R.id.lvListZhushou);
		//设置标题
		view.findViewById(R.id.ivABack).setOnClickListener(this);
		TextView textView = (TextView) view.findViewById(R.id.tvTitle);
		textView.setText(title);
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivABack:
			getFragmentManager().popBackStack();
			break;
		default:
			break;
		}
	}

	public static CMEmergencyTagFragment getInstance() {
		return new CMEmergencyTagFragment();
	}
}
