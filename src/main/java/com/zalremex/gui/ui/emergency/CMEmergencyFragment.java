/*
 * Shows one of two lists from the offline cache's config.json, chosen by the "index" argument: 0
 * selects "emergency_assistant" and any other value "novice_necessary", which also picks the title
 * string. The first onCreateView inflates the layout, sets the title and back button, then getData
 * reads the file and parseContent builds CMEmergency items for a CMEmergencyAdapter. The inflated
 * view is kept and reused on later calls. While resumed, the fragment registers as MainActivity's
 * content, hides the tab bar and reports an "OffLine" analytics page.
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
import com.zalremex.gui.adapter.CMEmergencyAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.common.Gloable;
import com.zalremex.gui.mode.CMEmergency;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应急助手 / 新手必备
 * 
 * 
 */

public class CMEmergencyFragment extends BaseFragment implements View.OnClickListener {
	private View view = null;
	private Context context;
	/**
	 * 0 means the emergency assistant list and any other value the novice list; the value is also
	 * passed to the adapter.
	 */
	private int index;
	private ListView lvListZhushou;
	/**
	 * Stays null until the first successful parse; after that a parse only calls
	 * notifyDataSetChanged on it.
	 */
	private CMEmergencyAdapter adapterZhushou = null;
	private CMLoginPreference preference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		Bundle arguments = getArguments();
		// Bundle.getInt returns 0 for a missing key, so without "index" the emergency list is
		// shown.
		index = arguments.getInt("index");
		preference = new CMLoginPreference(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.cm_emergency, null);
			initView();
			getData();
		} else {
			// Detaches the reused view from its previous parent, because a view can be attached to
			// only one parent.
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			return view;
		}

		return view;
	}

	@Override
	public void onResume() {
		// Here super.onResume runs before registration and analytics, whereas the web fragments
		// call it last.
		super.onResume();
		MobclickAgent.onPageStart("OffLine");
		MainActivity.getInstance().mContent = this;
		MainActivity.getInstance().hideTableView(true, 0);
	}
	@Override
	public void onPause() {
		MobclickAgent.onPageEnd("OffLine");
		super.onPause();
	}

	private void getData() {
		// Exceptions that escape parseContent, which itself catches only JSONException, are
		// swallowed here, so a failed read leaves the list empty.
		try {
			String contentString = Util.file2String(Gloable.ZIPCACHEFILE.getAbsolutePath()
					+ File.separator + preference.getCacheName() + "/json/config.json");
			parseContent(contentString);
		} catch (Exception e) {
		}
	}

	private void parseContent(String jsonObject) {
		CMLog.i("TAG", "=====content=====" + jsonObject);
		try {
			// Expects {"data":{"emergency_assistant":[…],"novice_necessary":[…]}}, where each item
			// carries "img2", "content" and "id".
			JSONObject object2 = new JSONObject(jsonObject);
			JSONArray data;
			
			if (index == 0) {
				data = object2.getJSONObject("data")
						.getJSONArray("emergency_assistant");
			} else {
				data = object2.getJSONObject("data")
						.getJSONArray("novice_necessary");
			}
			List<CMEmergency> cmAssistants = new ArrayList<CMEmergency>();
			for (int i = 0; i < data.length(); i++) {
				
				JSONObject object = data.getJSONObject(i);
				CMEmergency zhushou = new CMEmergency();
				// The image path is relative to the cache: cache name "c" and img2 "a.png" give
				// "c/icon/a.png".
				zhushou.setImageUrl(preference.getCacheName()+"/icon/"+object.getString("img2"));
				zhushou.setContent(object.getString("content"));
				// The item's "id" is stored in the description field.
				zhushou.setDesc(object.getString("id"));
				cmAssistants.add(zhushou);
			}
			// getData runs only on first inflation, so the first parse creates the adapter with
			// this list and attaches it.
			if (adapterZhushou == null) {
				adapterZhushou = new CMEmergencyAdapter(context, cmAssistants,
						index);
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
		view.findViewById(R.id.ivABack).setOnClickListener(this);
		// The same index also chooses the title string.
		if (index == 0) {
			TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			tvTitle.setText(getString(R.string.yingjizhushou));
		} else {
			TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			tvTitle.setText(getString(R.string.xinshoubibei));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivABack:
			getFragmentManager().popBackStack();
			break;
		}
	}

	/**
	 * The caller must attach an arguments bundle, even one without "index", because onCreate reads
	 * it directly.
	 */
	public static CMEmergencyFragment getInstance() {
		return new CMEmergencyFragment();
	}

}
