/*
 * Shows a list of phone entries read from a JSON file in the unpacked offline cache. onCreate
 * takes a file name ("path") and a title from the arguments. The first onCreateView inflates the
 * layout, wires the title and back button, then getData reads the file and parseContent turns its
 * "data" array into CMEmergency items for a CMEmergPhoneAdpater. The inflated view is kept in a
 * field and reused by later onCreateView calls, so the file is read once per fragment instance.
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
import com.zalremex.gui.adapter.CMEmergPhoneAdpater;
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
 * 应急列表
 * 
 * 
 */

public class CMEmerListFragment extends BaseFragment {
	/**
	 * Inflated once and reused across view recreations, for example when the fragment returns from
	 * the back stack.
	 */
	private View view;
	private Context context;
	private String path;
	private String title;
	private ListView listView;
	private CMLoginPreference preference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		Bundle arguments = getArguments();
		// "path" is a file name without its ".json" extension.
		path = arguments.getString("path");
		title = arguments.getString("title");
		preference = new CMLoginPreference(context);

	}

	@Override
	public void onResume() {
		// The page name "OffLineList" pairs with the onPageEnd call in onPause.
		MobclickAgent.onPageStart("OffLineList");
		MainActivity.getInstance().hideTableView(true, 0);
		super.onResume();
	}

	@Override
	public void onPause() {
		MobclickAgent.onPageEnd("OffLineList");
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// On reuse the kept view is detached from its old parent first; Android allows a view only
		// one parent, and adding it again while attached throws IllegalStateException.
		if (view == null) {
			view = inflater.inflate(R.layout.cm_emergency_list, null);
			initView();
			getData();
		} else {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			return view;
		}

		return view;
	}

	private void getData() {
        // Example: cache root "/r", cache name "c" and path "p" give "/r/c/json/p.json".
        String pathString = Gloable.ZIPCACHEFILE.getAbsolutePath() + File.separator + preference.getCacheName() + "/json/" + path + ".json";
        String contentString = Util.file2String(pathString);
		parseContent(contentString);
	}

	private void parseContent(String jsonObject) {
		CMLog.i("TAG", "=====content=====" + jsonObject);
		try {
			// Expects {"data":[{"telphone":…,"desc":…,"name":…},…]}; any missing key throws
			// JSONException, which is logged and leaves the list without an adapter.
			JSONObject object2 = new JSONObject(jsonObject);
			JSONArray data = object2.getJSONArray("data");
			List<CMEmergency> cmAssistants = new ArrayList<CMEmergency>();
			for (int i = 0; i < data.length(); i++) {

				JSONObject object = data.getJSONObject(i);
				CMEmergency zhushou = new CMEmergency();
				// The "telphone" value is stored as the item's content.
				zhushou.setContent(object.getString("telphone"));
				zhushou.setDesc(object.getString("desc"));
				zhushou.setName(object.getString("name"));
				cmAssistants.add(zhushou);
			}

			CMEmergPhoneAdpater adapterZhushou = new CMEmergPhoneAdpater(context,
					cmAssistants);
			listView.setAdapter(adapterZhushou);
		} catch (JSONException e) {
			e.printStackTrace();
			CMLog.i("TAG", "=====JSONException=====" + e.getLocalizedMessage());
		}
	}

	/**
	 * 初始化控件
	 * 
	 * 
	 */
	private void initView() {
		// The back button simply pops this fragment off the back stack.
		view.findViewById(R.id.ivABack).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						getFragmentManager().popBackStack();
					}
				});
		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		tvTitle.setText(title);
		listView = (ListView) view.findViewById(R.id.lvListZhushou);
	}

	/**
	 * The caller must attach "path" and "title" arguments.
	 */
	public static CMEmerListFragment getInstance() {
		return new CMEmerListFragment();
	}
}
