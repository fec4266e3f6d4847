// Stand-in for Baidu's place search server: answers nearby searches from the classpath data file
// /stubsdk/pois.json (places whose name or keywords match, within the radius, nearest first,
// 10 a page), with one posted callback per search.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.utils.DistanceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;

public class PoiSearch {
	private static final int PAGE_SIZE = 10;
	private static JSONArray places;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Always returns true and answers on the main thread from local data, where Baidu's search
	 * sends a request to its server.
	 */
	public boolean searchNearby(PoiNearbySearchOption option) {
		final PoiResult result = new PoiResult(find(option));
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onGetPoiResult(result);
				}
			}
		});
		return true;
	}

	private static List<PoiInfo> find(final PoiNearbySearchOption option) {
		List<PoiInfo> found = new ArrayList<PoiInfo>();
		if (option.location == null) {
			return found;
		}
		JSONArray all = places();
		for (int i = 0; i < all.length(); i++) {
			JSONObject place = all.optJSONObject(i);
			if (!matches(place, option.keyword)) {
				continue;
			}
			PoiInfo info = new PoiInfo();
			info.name = place.optString("name");
			info.address = place.optString("address");
			info.phoneNum = place.optString("phone");
			info.location = new LatLng(place.optDouble("lat"), place.optDouble("lng"));
			if (DistanceUtil.getDistance(option.location, info.location) <= option.radius) {
				found.add(info);
			}
		}
		Collections.sort(found, new Comparator<PoiInfo>() {
			public int compare(PoiInfo a, PoiInfo b) {
				return Double.compare(DistanceUtil.getDistance(option.location, a.location),
						DistanceUtil.getDistance(option.location, b.location));
			}
		});
		int from = Math.max(0, option.pageNum) * PAGE_SIZE;
		if (from >= found.size()) {
			return new ArrayList<PoiInfo>();
		}
		return new ArrayList<PoiInfo>(found.subList(from, Math.min(from + PAGE_SIZE, found.size())));
	}

	private static boolean matches(JSONObject place, String keyword) {
		if (keyword == null || keyword.isEmpty() || place.optString("name").contains(keyword)) {
			return true;
		}
		JSONArray words = place.optJSONArray("keywords");
		for (int i = 0; words != null && i < words.length(); i++) {
			String word = words.optString(i);
			if (word.contains(keyword) || keyword.contains(word)) {
				return true;
			}
		}
		return false;
	}

	private static synchronized JSONArray places() {
		if (places == null) {
			try (InputStream in = PoiSearch.class.getResourceAsStream("/stubsdk/pois.json");
					Scanner scanner = new Scanner(in, "UTF-8")) {
				places = new JSONArray(scanner.useDelimiter("\\A").next());
			} catch (Exception e) {
				places = new JSONArray();
			}
		}
		return places;
	}
}
