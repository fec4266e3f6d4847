/*
 * Shows an alphabetically grouped list of brand entries from a JSON file in the offline cache,
 * with a letter bar for jumping between groups. The first onCreateView inflates the layout, wires
 * the views and the handler, then getData reads <cache>/json/<path>.json. parseContent flattens
 * each letter group into a title item followed by its entries in cmAssistants, which backs a
 * CMEmergencyPinPaiAdapter. Touching a letter shows it in a centered label and scrolls the list to
 * that letter's title row. The handler hides the label one second after the last touch.
 */
package com.zalremex.gui.ui.emergency;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.adapter.CMEmergencyPinPaiAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.common.Gloable;
import com.zalremex.gui.mode.CarBrandItemData;
import com.zalremex.gui.mode.CarBrandItemTitleData;
import com.zalremex.gui.mode.CarItem;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.RecuLetterView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to the letter bar through RecuLetterView's touch callback.
 */
public class CMEmergencyPinpaiFragment extends BaseFragment implements
		RecuLetterView.OnTouchingLetterChangedListener {
	private View view;
	private Context context;
	private String path;
	private String title;
	private ListView listView;
	private TextView carbrand_center_tv;
	private RecuLetterView car_brand_letter;
	private CMLoginPreference preference;
	/**
	 * Flat display-order list mixing CarBrandItemTitleData headers and CarBrandItemData rows; its
	 * indexes are the list positions passed to setSelection. It is null until parseContent runs.
	 */
	private List<CarItem> cmAssistants;
	/**
	 * Created in initView; message 0 hides the centered letter label.
	 */
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		Bundle arguments = getArguments();
		// "path" names the JSON file without its extension.
		path = arguments.getString("path");
		title = arguments.getString("title");
		preference = new CMLoginPreference(context);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("OffLine_JiuYuanPinPai");
		MainActivity.getInstance().mContent = this;
		MainActivity.getInstance().hideTableView(true, 0);
	}

	@Override
	public void onPause() {
		MobclickAgent.onPageEnd("OffLine_JiuYuanPinPai");
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is built and the data read only on the first call; later calls detach and
		// return the kept view.
		if (view == null) {
			view = inflater
					.inflate(R.layout.cm_emergency_pinpai_list, null);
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
		String pathString = Gloable.ZIPCACHEFILE.getAbsolutePath() + File.separator + preference.getCacheName() + "/json/" + path + ".json";
		String contentString = Util.file2String(pathString);
		parseContent(contentString);
	}

	private void parseContent(String jsonObject) {
		CMLog.i("TAG", "=====content=====" + jsonObject);
		try {
			JSONObject object2 = new JSONObject(jsonObject);
			cmAssistants = new ArrayList<CarItem>();
			// Expects
			// {"data":[{"initial":"A","vendor_list":[{"name":…,"desc":…,"telphone":…},…]},…]}.
			JSONArray data = object2.getJSONArray("data");
			 int size = data.length();
			for (int i = 0; i < size; i++) {
				JSONObject jsonObject2 = data.getJSONObject(i);
				JSONArray vendor_list = jsonObject2.getJSONArray("vendor_list");
				 int sizs = vendor_list.length();
				// Groups with an empty vendor_list add no header, so every header is followed by
				// at least one row.
				if (sizs > 0) {
					CarBrandItemTitleData arg1 = new CarBrandItemTitleData();
	               String letter = jsonObject2.getString("initial");
	               arg1.setTitleName(letter);
	               cmAssistants.add(arg1);
	           	for (int j = 0; j < sizs; j++) {
					JSONObject object = vendor_list.getJSONObject(j);
					
					CarBrandItemData zhushou = new CarBrandItemData();
					// Each row records its group's letter.
					zhushou.setBrand_pinyin(letter);
					zhushou.setBrand_name(object.getString("name"));
					// "desc" is stored through setBrand_id and "telphone" through setVendor_id.
					zhushou.setBrand_id(object.getString("desc"));
					zhushou.setVendor_id(object.getString("telphone"));
					cmAssistants.add(zhushou);
				}
				}
			}

			CMEmergencyPinPaiAdapter adapterZhushou = new CMEmergencyPinPaiAdapter(
					context, cmAssistants);
			
			listView.setAdapter(adapterZhushou);
		} catch (JSONException e) {
			e.printStackTrace();
			CMLog.i("TAG", "=====JSONException=====" + e.getLocalizedMessage());
		}
	}

	private void initView() {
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
		car_brand_letter = (RecuLetterView) view.findViewById(R.id.car_brand_letter);
        car_brand_letter.setOnTouchingLetterChangedListener(this);
        carbrand_center_tv = (TextView) view.findViewById(R.id.carbrand_center_tv);
        initHandler();
	}
	private void initHandler() {
        // A Handler built without a Looper binds to the current thread's looper, which is the main
        // thread here because initView runs from onCreateView.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                	carbrand_center_tv.setVisibility(View.GONE);
                }
            };
        };

    }

	public static CMEmergencyPinpaiFragment getInstance() {
		return new CMEmergencyPinpaiFragment();
	}
	@Override
    public void onTouchingLetterChanged(String s) {
		// Touches are ignored until data has been parsed into a non-empty list.
		if (cmAssistants == null || cmAssistants.size() == 0) {
			return;
		}
        carbrand_center_tv.setText(s);
        carbrand_center_tv.setVisibility(View.VISIBLE);
        // Removing any pending message 0 before reposting restarts the 1000 ms timer, so the label
        // stays visible until one second after the last letter change.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 1000);

        for (int i = 0; i < cmAssistants.size(); i++) {
        	CarItem carItem = cmAssistants.get(i);
			// Only header items take part in the search; rows are skipped.
			if (carItem instanceof CarBrandItemTitleData) {
				CarBrandItemTitleData new_name = (CarBrandItemTitleData)carItem;
				String key = new_name.getTitleName();
            CMLog.i("TAG",i+"==========key--------"+key);
            // An empty header title ends the whole search, so headers after it are never matched.
            if(Util.isEmpty(key)){
                return;
            }
            // Case-insensitive match. Example: a header "B" at index 5 selects position 4, one row
            // above it, and a header at index 0 selects 0. The loop continues after a match, so a
            // later header with the same letter wins.
            if (key.equalsIgnoreCase(s)) {
                if (i == 0) {
                	listView.setSelection(0);
                } else {
                	listView.setSelection(i - 1);
                }
            }
        }
        }
    }
}
