/*
 * Builds the account summary screen: it fetches the signed-in user's profile from "v2/user/info",
 * then fills the name, avatar, car, question, answer and favourite counts and the unread-message
 * marker, and routes taps to other screens. onCreate reads the arguments and sets up the
 * preferences and image options. onCreateView inflates the layout once and reuses it. onResume
 * reloads the data unless a car selection has just come back empty. onCMBack receives a chosen
 * car, stores its fields in CMPreference and posts it to add or edit the car. A successful reply
 * can then trigger a config refresh and an offline-resource update.
 */
package com.zalremex.gui.ui.wo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.cminterface.OnCmbackListener;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.sharedpreference.CMPreference;
import com.zalremex.gui.ui.about.CMAboutFragment;
import com.zalremex.gui.ui.answer.CMAnswerFragment;
import com.zalremex.gui.ui.book.CMBookingListFragment;
import com.zalremex.gui.ui.carlist.CMCarListFragment;
import com.zalremex.gui.ui.feedback.CMCustomActivity;
import com.zalremex.gui.ui.jifenshangcheng.CMJiFenShangChengFragment;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.ui.message.CMMessageInfoFragment;
import com.zalremex.gui.ui.service.CMCardFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.CircleImageView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnCmbackListener so it can be handed to CMLoginFragment.getInstance and
 * CMCarListFragment.getInstance as the listener. Car results arrive through onCMBack.
 */
public class CMWoFragment extends BaseFragment implements View.OnClickListener,
		OnCmbackListener

{
	/**
	 * Kept across onCreateView calls, so the layout, its listeners and its filled-in values are
	 * built only once per fragment instance.
	 */
	private View view = null;
	private TextView tvName, tvTiwenCountUnread, tvAnswerCountUnread,
			tvCarName, tvTiwen, tvAnswer, tvGuanzhu, tvYuyue, tvSSSS,
			tvTiwen1qq;
	private CircleImageView ivAvartar;
	private ImageView ivImageView;
	private CMLoginPreference loginPreference;
	private CMPreference preference;
	/**
	 * Set by onCMBack when it gets a null bundle and cleared by the next onResume, which then
	 * skips one reload.
	 */
	private boolean isChooseCar = false;
	private Context context;
	private DisplayImageOptions options;
	/**
	 * Filled by configData from "events_url" and "more_events_url" on each successful profile
	 * load.
	 */
	private String youhuiUrl, moreEventsUrl;
	/**
	 * When true, the first inflation jumps straight to the question list.
	 */
	private boolean isPostQuestion = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();

		Bundle bundle = getArguments();
		if (bundle != null) {
			// Only the key's presence matters. A bundle holding "isPostQuestion" with any value,
			// even false, sets the flag to true.
			if (bundle.containsKey("isPostQuestion")) {
				isPostQuestion = true;
			} else {
				isPostQuestion = false;
			}
		} else {
			isPostQuestion = false;
		}
		preference = new CMPreference(context);
		loginPreference = new CMLoginPreference(context);
		// Used by configData for the avatar. Empty or failed URIs fall back to default_pic, and
		// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_pic)
				.showImageOnFail(R.drawable.default_pic).cacheOnDisk(true)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// When the fragment comes back from the back stack, onCreateView runs again. The cached
		// view must first be detached from its old parent, because Android refuses to add a view
		// that already has one.
		if (view == null) {
			view = inflater.inflate(R.layout.cm_wo_view, null);
			initView(view);

			// Runs only on the first inflation, so the redirect to CMAnswerFragment with index 0
			// happens at most once per instance.
			if (isPostQuestion && context instanceof MainActivity) {
				CMAnswerFragment fragment = CMAnswerFragment.getInstance();
				Bundle bundle = new Bundle();
				bundle.putInt("index", 0);
				fragment.setArguments(bundle);
				((MainActivity) context).switchContent(fragment, true);
			}

		} else {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}
		return view;
	}

	@Override
	public void onResume() {
		MainActivity.getInstance().hideTableView(false, 3);
		// Registers this fragment as MainActivity's current content before the base onResume runs.
		MainActivity.getInstance().mContent = this;
		super.onResume();
		// Only a placeholder; getData below will then open the login screen because the uid is
		// still empty.
		if (Util.isEmpty(loginPreference.getLoginUid())) {
			tvName.setText("请先登录");
		}
		MobclickAgent.onPageStart("WO");
		// Example: after onCMBack(null) the next resume clears the flag without fetching, and the
		// resume after that fetches again.
		if (isChooseCar) {
			isChooseCar = false;
		} else {
			getData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("WO");

	}

	@Override
	public void onClick(View v) {
		// When signed out, only About, feedback and messages open their own screens, and any other
		// registered view opens CMLoginFragment with this fragment as the listener.
		if (Util.isEmpty(loginPreference.getLoginUid())) {
			if (v.getId() == R.id.AboutNext) {
				if (context instanceof MainActivity) {
					CMAboutFragment fragment = CMAboutFragment.getInstance();
					((MainActivity) context).switchContent(fragment, true);
				}
			} else if (v.getId() == R.id.fankui) {// 意见反馈
				startFeedBack();
			} else if (v.getId() == R.id.btMessageNext) {
				if (context instanceof MainActivity) {
					CMMessageInfoFragment fragment = CMMessageInfoFragment
							.getInstance();
					((MainActivity) context).switchContent(fragment, true);
				}
			} else {

				if (context instanceof MainActivity) {
					CMLoginFragment fragment = CMLoginFragment.getInstance(this);
					((MainActivity) context).switchContent(fragment, true);
				}

			}
		} else {
			// When signed in, btQuestionNext, btAnswerNext and btGuanzhuNext all open
			// CMAnswerFragment and differ only in the "index" argument: 0, 1 and 2. A view with no
			// matching case, such as btAnquanNext, reaches default and does nothing.
			switch (v.getId()) {
			case R.id.btQuestionNext:
				if (context instanceof MainActivity) {
					MobclickAgent.onEvent(context, "MyQuestion");
					CMAnswerFragment fragment = CMAnswerFragment.getInstance();
					Bundle bundle = new Bundle();
					bundle.putInt("index", 0);
					fragment.setArguments(bundle);
					((MainActivity) context).switchContent(fragment, true);
				}
				break;
			case R.id.btAnswerNext:
				if (context instanceof MainActivity) {
					MobclickAgent.onEvent(context, "MyAnswer");
					CMAnswerFragment fragment = CMAnswerFragment.getInstance();
					Bundle bundle = new Bundle();
					bundle.putInt("index", 1);
					fragment.setArguments(bundle);
					((MainActivity) context).switchContent(fragment, true);
				}
				break;
			case R.id.btGuanzhuNext:
				if (context instanceof MainActivity) {
					MobclickAgent.onEvent(context, "MyFocus");
					CMAnswerFragment fragment = CMAnswerFragment.getInstance();
					Bundle bundle = new Bundle();
					bundle.putInt("index", 2);
					fragment.setArguments(bundle);
					((MainActivity) context).switchContent(fragment, true);
				}
				break;
			case R.id.btAvartarNext:
				if (context instanceof MainActivity) {
					((MainActivity) context).switchContent(
							CMProfileFragment.getInstance(), true);// 个人信息
				}
				break;
			case R.id.btCarNext:
				if (context instanceof MainActivity) {
					CMCarListFragment fragment = CMCarListFragment
							.getInstance(this);
					Bundle bundle = new Bundle();
					bundle.putString("isMyCarList", "11");
					fragment.setArguments(bundle);
					((MainActivity) context).switchContent(fragment, true);
				}
				break;
			case R.id.btVipNext:
				if (context instanceof MainActivity) {
					MobclickAgent.onEvent(context, "VipCard");
					if (context instanceof MainActivity) {
						CMCardFragment fragment = CMCardFragment.getInstance();
						Bundle bundle = new Bundle();
						// The card takes the uid as its id and the stored nickname as its name.
						// configData refreshes that nickname on each successful profile load.
						bundle.putString("cardId",
								loginPreference.getLoginUid());
						bundle.putString("cardName",
								loginPreference.getLoginNickName());
						fragment.setArguments(bundle);
						((MainActivity) context).switchContent(fragment, true);
					}
				}
				break;
			case R.id.btYouhuiNext:
				if (context instanceof MainActivity) {
					CMJiFenShangChengFragment fragment = CMJiFenShangChengFragment
							.getInstance();
					((MainActivity) context).switchContent(fragment, true);
				}
				break;
			case R.id.btYuyueNext:
				if (context instanceof MainActivity) {
					CMBookingListFragment fragment = CMBookingListFragment
							.getInstance();
					((MainActivity) context).switchContent(fragment, true);
				}
				break;
			case R.id.btSSSSNext:
				if (context instanceof MainActivity) {
					((MainActivity) context).switchContent(
							CMSSFragment.getInstance(), true);
				}
				break;
			case R.id.btMessageNext:
				if (context instanceof MainActivity) {
					CMMessageInfoFragment fragment = CMMessageInfoFragment
							.getInstance();
					((MainActivity) context).switchContent(fragment, true);
				}
				break;
			case R.id.fankui:// 意见反馈
				startFeedBack();
				break;
			case R.id.AboutNext:
				if (context instanceof MainActivity) {
					CMAboutFragment fragment = CMAboutFragment.getInstance();
					((MainActivity) context).switchContent(fragment, true);
				}
				break;
			default:
				break;
			}
		}

	}

	private void startFeedBack() {
		Intent feedBack = new Intent(context, CMCustomActivity.class);
		startActivity(feedBack);
	}

	/**
	 * A null bundle only marks that the next resume must skip its reload. Otherwise the car fields
	 * are read, sent to the server and copied into CMPreference.
	 */
	@Override
	public void onCMBack(final Bundle bundle) {
		try {
			if (bundle == null) {
				isChooseCar = true;
			} else {

				String brand_logo = bundle.getString("car_url");
				String carBrand = bundle.getString("carBrand");
				String model_id = bundle.getString("model_id");
				String series_id = bundle.getString("series_id");
				String brand_id = bundle.getString("brand_id");
				String vendor_name = bundle.getString("vendor_name");
				String color = bundle.getString("color");
				String area_id = bundle.getString("area_id");
				String area_name = bundle.getString("area_name");
				String price = bundle.getString("price");
				String purchase_time = bundle.getString("purchase_time");
				String engine_number = bundle.getString("engine_number");
				String plate_number = bundle.getString("plate_number");
				String chassis_number = bundle.getString("chassis_number");
				RequestParams params = new RequestParams();
				String url;
				// If "isChange" is present, the car is being edited. Its full config is posted,
				// and it is saved at once as {"config":{"default_car":{...}}} before any reply
				// arrives. Otherwise only model_id is posted to add a car.
				if (bundle.containsKey("isChange")) {
					// 编辑

					url = "v2/user/edit";
					JSONObject obj = new JSONObject();
					obj.put("brand_id", Integer.parseInt(brand_id));
					obj.put("series_id", Integer.parseInt(series_id));
					obj.put("model_id", Integer.parseInt(model_id));
					// carBrand is split on spaces. Example: "A B C" gives brand_name "A" and
					// series_name "B". A name with no space, or an id that parseInt cannot read,
					// throws; the outer catch then swallows it, so nothing is saved or posted.
					obj.put("brand_name", carBrand.split(" ")[0]);
					obj.put("series_name", carBrand.split(" ")[1]);
					obj.put("car_id",
							Integer.parseInt(bundle.getString("id")));
					obj.put("brand_logo", brand_logo);
					obj.put("color", color);
					obj.put("area_id", area_id);
					obj.put("area_name", area_name);
					obj.put("price", price);
					obj.put("purchase_time", purchase_time);
					obj.put("engine_number", engine_number);
					obj.put("plate_number", plate_number);
					obj.put("chassis_number", chassis_number);

					JSONObject object = new JSONObject();
					object.put("default_car", obj);
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("config", object);
					preference.saveCarDefault(jsonObject.toString());
					params.put("config", obj);
				} else {
					params.put("model_id",
							bundle.getString("model_id"));

					url = "v2/user/add_car";
				}

				// These preference writes happen for both add and edit, before the request and
				// whatever the server later answers.
				preference.setChooseCarBrandId(brand_id);
				preference.setChooseBrandName(vendor_name);
				preference.setChooseCarSeriesId(series_id);
				preference.setChooseCarModeId(model_id);
				preference.setCarUrl(brand_logo);
				preference.setChooseCarName(carBrand);
				preference.setAreaId(area_id);
				preference.setAreaName(area_name);
				preference.setCarColor(color);
				preference.setPrice(price);
				preference.setCarBuyTime(purchase_time);
				preference.setChePai(plate_number);
				preference.setFadongji(engine_number);
				preference.setCheJia(chassis_number);

				CMLog.i("TAG", "==========PARAMS============"
						+ params.toString());
				// Only a reply with error code 0 continues. On success the chosen car id comes
				// from the bundle's "id" when editing, or from data.id when adding. The reply's
				// config block then drives the config and offline version checks. Any other code
				// shows the server's message. A malformed reply is only logged.
				CMHttpClient.getInstance().post(url, params,
						new CMHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] responseBody) {
								super.onSuccess(statusCode, headers,
										responseBody);
								try {
									CMLog.i("TAG", "======ADDCAR------------"
											+ new String(responseBody));
									JSONObject jsonObject = new JSONObject(
											new String(responseBody));
									int code = jsonObject.getJSONObject("error")
											.getInt("code");
									if (code == 0) {

										// The bundle is captured as final by this callback, so the
										// edit check is repeated here to pick where the new car id
										// comes from.
										if (bundle.containsKey("isChange")) {
											preference.setChooseCarId(Integer
													.parseInt(bundle
															.getString("id")));
										} else {
											preference.setChooseCarId(jsonObject
													.getJSONObject("data")
													.getInt("id"));
										}
										getConfigData(jsonObject.getJSONObject(
												"config").getInt(
												"config_version"));
										getOffLineata(
												jsonObject.getJSONObject(
														"config").getInt(
														"offline_version"),
												jsonObject.getJSONObject(
														"config").getString(
														"resource_url"));
									} else {
										String msg = jsonObject.getJSONObject(
												"error").getString("msg");
										showToast(context, msg);

									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								super.onFailure(statusCode, headers,
										responseBody, error);
							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Any difference in version starts the service, not just a higher one. Example: stored 3 and
	 * server 5 starts it; stored 5 and server 5 does nothing. The resource URL is passed along
	 * unchanged.
	 */
	private void getOffLineata(int offline_version, String resource_url) {
		int OffLineversion = loginPreference.getGloaleOffLineVersion();
		if (OffLineversion != offline_version) {
			MainActivity
					.getInstance()
					.startOffLineService(offline_version, resource_url);
		}
	}

	/**
	 * Fetches "v2/config/system" only when the stored config version differs from the one the car
	 * reply reported. Only a reply with error code 0 is saved to loginPreference.
	 */
	private void getConfigData(final int version) {
		int versionValue = loginPreference.getGloaleConfigVersion();
		if (versionValue != version) {
			RequestParams params = new RequestParams();
			CMHttpClient.getInstance().post(
					"v2/config/system", params,
					new CMHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							super.onSuccess(statusCode, headers, responseBody);
							try {
								JSONObject jsonObject = new JSONObject(
										new String(responseBody));
								int code = jsonObject.getJSONObject("error")
										.getInt("code");
								if (code == 0) {
									loginPreference.setGloaleConfig(statusCode,
											jsonObject.toString());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		}
	}

	/**
	 * Every listed row sends its taps to onClick, which tells them apart by id. The remaining
	 * lookups cache the views that configData fills.
	 */
	private void initView(View view) {
		view.findViewById(R.id.btAvartarNext).setOnClickListener(this);// 个人信息
		view.findViewById(R.id.btCarNext).setOnClickListener(this);// 我的车辆
		view.findViewById(R.id.btQuestionNext).setOnClickListener(this);// 我的提问
		view.findViewById(R.id.btAnswerNext).setOnClickListener(this);// 我的解答
		view.findViewById(R.id.btGuanzhuNext).setOnClickListener(this);// 我的关注
		view.findViewById(R.id.btAnquanNext).setOnClickListener(this);// 安全
		view.findViewById(R.id.btSSSSNext).setOnClickListener(this);
		view.findViewById(R.id.btMessageNext).setOnClickListener(this);// 消息
		view.findViewById(R.id.btYouhuiNext).setOnClickListener(this);// 优惠
		view.findViewById(R.id.btYuyueNext).setOnClickListener(this);// 预约
		view.findViewById(R.id.AboutNext).setOnClickListener(this);// 关于车米
		view.findViewById(R.id.fankui).setOnClickListener(this);// 反馈
		view.findViewById(R.id.btVipNext).setOnClickListener(this);// 会员卡

		ivImageView = (ImageView) view.findViewById(R.id.ivImageView);

		tvTiwen1qq = (TextView) view.findViewById(R.id.tvTiwen1qq);
		ivAvartar = (CircleImageView) view.findViewById(R.id.ivAvartar);
		tvName = (TextView) view.findViewById(R.id.tvName);
		tvCarName = (TextView) view.findViewById(R.id.tvCarName);

		tvTiwen = (TextView) view.findViewById(R.id.tvTiwen);
		tvAnswer = (TextView) view.findViewById(R.id.tvAnswer);
		tvGuanzhu = (TextView) view.findViewById(R.id.tvGuanzhu);

		tvYuyue = (TextView) view.findViewById(R.id.tvYuyue);// 预约
		tvSSSS = (TextView) view.findViewById(R.id.tvSSSS);
	}

	/**
	 * Three outcomes: with no uid it opens the login screen; with no network it shows a toast and
	 * returns without a request; otherwise it shows the progress dialog and posts "v2/user/info".
	 */
	public void getData() {
		if (Util.isEmpty(loginPreference.getLoginUid())) {
			if (context instanceof MainActivity) {
				CMLoginFragment fragment = CMLoginFragment.getInstance(this);
				((MainActivity) context).switchContent(fragment, true);
			}
		} else {
			if (!AppTools.isNetConnected(context)) {
				Toast.makeText(context, getString(R.string.net_no_open_str),
						Toast.LENGTH_SHORT).show();
				return;
			}
			RequestParams params = new RequestParams();
			showDialog(context);
			CMHttpClient.getInstance().post("v2/user/info", params,
					new CMHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							super.onSuccess(statusCode, headers, responseBody);
							try {
								// The dialog is dismissed before parsing, so an exception from
								// configData, caught below, cannot leave it on screen.
								dismissDialog();
								configData(new String(responseBody));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							super.onFailure(statusCode, headers, responseBody,
									error);
							// The failure path also dismisses the dialog, so it closes whether the
							// request succeeds or fails.
							dismissDialog();
						}
					});
		}
	}

	/**
	 * Throws on any missing key the success branch reads, which getData's callback catches. "car"
	 * is optional: if it is absent, tvCarName keeps its previous text.
	 */
	private void configData(String responseString) throws Exception {
		CMLog.i("TAG", "==========wo----------" + responseString);

		JSONObject jsonObject = new JSONObject(responseString);
		int code = jsonObject.getJSONObject("error").getInt("code");
		if (code == 0) {
			JSONObject user_info = jsonObject.getJSONObject("data")
					.getJSONObject("user_info");
			youhuiUrl = jsonObject.getJSONObject("data").getString("events_url");
			moreEventsUrl = jsonObject.getJSONObject("data").getString(
					"more_events_url");
			ImageLoader.getInstance().displayImage(user_info.getString("avatar"),
					ivAvartar, options);
			if (user_info.has("car")) {
				tvCarName.setText(user_info.getString("car"));
			}
			tvName.setText(user_info.getString("username"));
			// The nickname is saved here so that the btVipNext card can use it later.
			loginPreference.setLoginNickName(user_info.getString("username"));
			tvTiwen.setText(user_info.getJSONObject("counter").getString(
					"question"));
			tvAnswer.setText(user_info.getJSONObject("counter").getString(
					"answer"));
			tvGuanzhu.setText(user_info.getJSONObject("counter").getString(
					"favorite"));

			// msg_unread is the only counter read as an int, because it is compared with zero. Any
			// positive count shows ivImageView; zero or less hides it.
			int msg_unread = user_info.getJSONObject("counter").getInt(
					"msg_unread");
			if (msg_unread > 0) {
				ivImageView.setVisibility(View.VISIBLE);
			} else {
				ivImageView.setVisibility(View.GONE);
			}
		} else {
			String msg = jsonObject.getJSONObject("error").getString("msg");
			showToast(context, msg);
			// Every non-zero code shows the server message. The code 9930101 also opens
			// CMLoginFragment with this fragment as the listener.
			if (code == 9930101) {
				if (context instanceof MainActivity) {
					CMLoginFragment fragment = CMLoginFragment
							.getInstance(this);
					((MainActivity) context).switchContent(fragment, true);
				}
			}
		}
	}

	/**
	 * Returns a new instance on every call with no arguments, so isPostQuestion stays false unless
	 * the caller sets arguments before onCreate.
	 */
	public static CMWoFragment getInstance() {
		return new CMWoFragment();
	}
}
