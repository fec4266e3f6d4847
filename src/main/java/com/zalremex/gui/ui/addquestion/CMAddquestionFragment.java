/*
 * A screen for writing a question tied to a car model, in which the user types text, picks or
 * changes a car, and inserts photos that show inline as thumbnails. onCreate reads any prefilled
 * text and the screen density, initView wires the clicks and restores the saved car from
 * preferences, and onResume refreshes the car label each time the screen returns. A car choice
 * comes back through onCMBack, which stores it in preferences, posts it to the server and may then
 * refresh the global config. Photos arrive through onPicCallBack as inline text markers, and
 * onPicUrlCallBack maps each marker to its uploaded form so that postData can swap them before
 * handing the content to the tags screen.
 */
package com.zalremex.gui.ui.addquestion;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.cminterface.CMDataCallBack;
import com.zalremex.gui.cminterface.OnCmbackListener;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CMQuestionContent;
import com.zalremex.gui.mode.CarQuestionBean;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.sharedpreference.CMPreference;
import com.zalremex.gui.ui.addcar.CMAddcarFragment;
import com.zalremex.gui.ui.carlist.CMCarListFragment;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.CMEditText;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CMAddquestionFragment extends BaseFragment implements View.OnClickListener, OnCmbackListener, CMDataCallBack {

    /** 父类布局. */
    private View view = null;

    /** 内容输入框. */
    private EditText etContent;

    /** title内容. */
    private CMEditText etTitle;

    private TextView tvChexing;

    /** 车型对应图标. */
    private ImageView ivAddCar;

    /** 拍照. */
    private ImageView imageViewCamera;

    /** 相册. */
    private ImageView imageViewAlbum;

    /** 添加照片 父layout. */
    private View llPic;

    private View dividerView;

    private String contentQuestion;

    private CMPreference preference;

    private CMLoginPreference loginPreference;

    private Context context;

    private InputMethodManager manager;

    /**
     * Filled in initView from the saved car; an empty model id is stored as a single space rather
     * than left empty.
     */
    private CarQuestionBean bean;

	/**
	 * The brand, series and model ids are kept as strings, set either from preferences in initView
	 * or from onCMBack, and copied into CMQuestionContent by postData; they stay null when no car
	 * was saved and none has been chosen yet.
	 */
	private String brand_id;
	
	private String series_id;
	
	private String model_id;

	/**
	 * Scales the inline thumbnail size from dp to pixels, so a density of 2.0 gives a 60x40 px
	 * decode in onPicCallBack.
	 */
	private float screenDensity;
	
	/**
	 * Every path handed to onPicCallBack is appended here, including paths whose image later fails
	 * to decode.
	 */
	private List<String> picList = new ArrayList<String>();
	
	/** 本地图片标记 -> 上传后图片标记. */
	private Map<String, String> picuUrlList = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is kept as the context for preferences, toasts and the MainActivity casts
		// used throughout.
		context = getActivity();

		Bundle bundle = getArguments();
        // Prefilled text exists only when the caller put a "contentQuestion" argument; otherwise
        // the field is null and initView leaves the input empty.
        if (bundle != null && bundle.containsKey("contentQuestion")) {
            contentQuestion = bundle.getString("contentQuestion");
        } else {
            contentQuestion = null;
        }

		preference = new CMPreference(context);
		loginPreference = new CMLoginPreference(context);
		manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		bean = new CarQuestionBean();
		screenDensity = context.getResources().getDisplayMetrics().density;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is cached across view recreations, so initView runs only once; on
		// reuse it is detached from its old parent, because adding a View that still has a parent
		// throws IllegalStateException.
		if (view == null) {
			view = inflater.inflate(R.layout.cm_add_question, null);
			initView();
		} else {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}
		return view;
	}

	@Override
	public void onResume() {
		MobclickAgent.onPageStart("AddQuestion");
		// Registers this fragment with MainActivity as its current content and calls hideTableView
		// before the keyboard is requested for the content field.
		MainActivity.getInstance().mContent = this;
		MainActivity.getInstance().hideTableView(true, 0);

		etContent.requestFocus();
		manager.showSoftInput(etContent, InputMethodManager.SHOW_IMPLICIT);
		super.onResume();

		// The car label is rebuilt from preferences on every resume, so a car saved on another
		// screen shows here; an empty logo url falls back to the prompt text and the choosecar
		// drawable.
		String car_url = preference.getCarUrl();
        if (Util.isEmpty(car_url)) {
            tvChexing.setText(getString(R.string.xuanzechexing));
            ivAddCar.setBackgroundResource(R.drawable.choosecar);
        } else {
            tvChexing.setText(preference.getChooseCarName());
            ivAddCar.setBackgroundResource(0);
            ImageLoader.getInstance().displayImage(car_url, ivAddCar);
        }
	}

	@Override
	public void onPause() {
		// The keyboard is closed through the cached view's window token before the fragment
		// pauses.
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		super.onPause();
		MobclickAgent.onPageEnd("AddQuestion");
	}

	/**
	 * Applies a chosen car: it reads the car fields, updates the label and preferences, then posts
	 * to the server. Any exception, such as a non-numeric id, is caught at the end, and no step
	 * after the failing one runs.
	 */
	@Override
	public void onCMBack(final Bundle bundle) {
		try {
			String car_url = bundle.getString("car_url");
			String carName = bundle.getString("carBrand");
			model_id = bundle.getString("model_id");
			series_id = bundle.getString("series_id");
			brand_id = bundle.getString("brand_id");

			String vendor_name = bundle.getString("vendor_name");
			String car_color = bundle.getString("color");
			String area_id = bundle.getString("area_id");
			String area_name = bundle.getString("area_name");
			String car_price = bundle.getString("price");
			String purchase_time = bundle.getString("purchase_time");
			String engine_number = bundle.getString("engine_number");
			String plate_number = bundle.getString("plate_number");
			String chassis_number = bundle.getString("chassis_number");

			RequestParams params = new RequestParams();
			String url;
            // The presence of the "isChange" key selects editing an existing car through
            // v2/user/edit; otherwise only model_id is sent to v2/user/add_car.
            if (bundle.containsKey("isChange")) {
                url = "v2/user/edit";

                JSONObject array = new JSONObject();
                array.put("brand_id", Integer.parseInt(brand_id));
                array.put("series_id", Integer.parseInt(series_id));
                array.put("model_id", Integer.parseInt(model_id));
                // Brand and series names are the first and second space-separated words of
                // carBrand, so "Audi A4" gives brand "Audi" and series "A4".
                array.put("brand_name", carName.split(" ")[0]);
                array.put("series_name", carName.split(" ")[1]);
                array.put("car_id", Integer.parseInt(bundle.getString("id")));

                array.put("brand_logo", car_url);
                array.put("color", car_color);
                array.put("area_id", area_id);
                array.put("area_name", area_name);
                array.put("price", car_price);
                array.put("purchase_time", purchase_time);
                array.put("engine_number", engine_number);
                array.put("plate_number", plate_number);
                array.put("chassis_number", chassis_number);

                // The local copy is saved as {"config":{"default_car":{...}}} before the request
                // is sent, so it is stored even when the request later fails.
                JSONObject conf = new JSONObject();
                conf.put("default_car", array);

                JSONObject defaultCar = new JSONObject();
                defaultCar.put("config", conf);
                preference.saveCarDefault(defaultCar.toString());
                
                params.put("config", array);
            } else {
                url = "v2/user/add_car";
                params.put("model_id", model_id);
            }
			
            // The label and every preference are updated before the server answers, so the screen
            // reflects the choice regardless of the response.
            tvChexing.setText(carName);
            ivAddCar.setBackgroundResource(0);
            ImageLoader.getInstance().displayImage(car_url, ivAddCar);

			preference.setChooseBrandName(vendor_name);
			preference.setChooseCarBrandId(brand_id);
			preference.setChooseCarSeriesId(series_id);
			preference.setChooseCarModeId(model_id);
			preference.setCarUrl(car_url);
			preference.setChooseCarName(carName);

			preference.setAreaId(area_id);
			preference.setAreaName(area_name);
			preference.setCarColor(car_color);
			preference.setPrice(car_price);
			preference.setCarBuyTime(purchase_time);
			preference.setChePai(plate_number);
			preference.setFadongji(engine_number);
			preference.setCheJia(chassis_number);
			CMLog.i("TAG", "==========PARAMS============" + params.toString());
			CMHttpClient.getInstance().post(url, params, new CMHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] header, byte[] data) {
					super.onSuccess(statusCode, header, data);
					try {
						CMLog.i("TAG", "======ADDCAR------------" + new String(data));
						JSONObject jsonObject = new JSONObject(new String(data));
						int code = jsonObject.getJSONObject("error").getInt("code");
						// An error code of 0 means success: an edited car keeps the id from the
						// bundle, while a new car takes data.id from the response, and
						// data.config_version is then checked against the stored config.
						if (code == 0) {
                            if (bundle.containsKey("isChange")) {
                                preference.setChooseCarId(Integer.parseInt(bundle.getString("id")));
                            } else {
                                preference.setChooseCarId(jsonObject.getJSONObject("data").getInt("id"));
                            }
							getConfigData(jsonObject.getJSONObject("data").getInt("config_version"));
						} else {
							// Any other code shows the server's msg text; a JSON parse error only
							// prints its stack trace.
							showToast(context, jsonObject.getJSONObject("error").getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int code, Header[] header, byte[] data, Throwable throwable) {
					super.onFailure(code, header, data, throwable);
				}
			});

		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

    
    /**
     * Fetches the global config only when the server's version differs from the stored one. For
     * example, stored 3 and server 4 leads to a request and a save under 4, while stored 4 sends
     * nothing. A non-zero error code saves nothing, so the version stays old and the next call
     * retries.
     */
    protected void getConfigData(final int code) {
        int version = loginPreference.getGloaleConfigVersion();
        if (version != code) {
            RequestParams params = new RequestParams();
            CMHttpClient.getInstance().post("v2/config/system", params, new CMHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] header, byte[] data) {
                    super.onSuccess(statusCode, header, data);
                    try {
                        JSONObject jsonObject = new JSONObject(new String(data));
                        int configCode = jsonObject.getJSONObject("error").getInt("code");
                        if (configCode == 0) {
                            loginPreference.setGloaleConfig(code, jsonObject.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btBack:
				getFragmentManager().popBackStack();
				break;
			case R.id.btNext:
				postData();
				break;
			case R.id.ivChangeInput:
				// The input toggle hides the keyboard when the content field has focus; otherwise
				// it focuses the field and shows the keyboard.
				if (etContent.isFocused()) {
					manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				} else {
					etContent.requestFocus();
					manager.showSoftInput(etContent, InputMethodManager.SHOW_IMPLICIT);
				}
				break;
			case R.id.tvChexing:
				// A label still equal to the prompt means no car is chosen, so the add-car screen
				// opens; otherwise the car list opens. Either screen receives this fragment, which
				// implements OnCmbackListener.
				if (tvChexing.getText().equals(getString(R.string.xuanzechexing))) {
					if (context instanceof MainActivity) {
						CMAddcarFragment fragment = CMAddcarFragment.getInstance(CMAddquestionFragment.this);
						((MainActivity) context).switchContent(fragment, true);
					}
				} else {
					if (context instanceof MainActivity) {
						((MainActivity) context).switchContent(CMCarListFragment.getInstance(CMAddquestionFragment.this), true);
					}
				}
				break;
			case R.id.ivCamera:
				if (context instanceof MainActivity) {
					((MainActivity) context).startCamera();
				}
				break;
			case R.id.ivAlbum:
				if (context instanceof MainActivity) {
					((MainActivity) context).startAlbum();
				}
				break;
			default:
				break;
		}
	}

	private void postData() {
		if (!checkPostField()) {
			if (context instanceof MainActivity) {
				CMQuestionContent content = new CMQuestionContent();
				content.setBrandId(brand_id);
				content.setModelId(model_id);
				content.setSeriesId(series_id);

				String title = "";
				content.setTitle(title);

				content.setChooseCarId(preference.getChooseCarId());

				String contentQuestion = etContent.getEditableText().toString();
				String contentHtml = " ";
				if (Util.isEmpty(contentQuestion)) {
					contentHtml = " ";
				} else {
					// 本地图片标记替换为上传后的图片地址
					Set<String> set = picuUrlList.keySet();
					// HashMap key order is unspecified, and each key is a distinct marker replaced
					// on its own.
					for (String key : set) {
						contentQuestion = contentQuestion.replace(key, picuUrlList.get(key));
					}

					contentHtml = contentQuestion.replace("\n", "<br />");
				}

				content.setContent(contentHtml);

				// The built content reaches the tags screen as a Serializable stored under
				// "cmQuestionContent".
				CMAddquestionTagsFragment fragment = CMAddquestionTagsFragment.getInstance();
				Bundle bundle = new Bundle();
				bundle.putSerializable("cmQuestionContent", content);
				fragment.setArguments(bundle);
				((MainActivity) context).switchContent(fragment, true);
			}

		}
	}

	/**
	 * Returns true when something is missing, which is the reverse of a validity flag. Blank
	 * content (empty after trim) is checked first, then a label still equal to the prompt, which
	 * also shakes the car icon; each call shows at most one message.
	 */
	private boolean checkPostField() {
		boolean hasEmpty = true;

		String title = etContent.getEditableText().toString();

		if (Util.isEmpty(title.trim())) {
			showToast(context, getString(R.string.pleasetitle));
		} else if (tvChexing.getText().equals(getString(R.string.xuanzechexing))) {
			Util.shake(ivAddCar);
			Toast.makeText(context, getString(R.string.pleasechexing), Toast.LENGTH_SHORT).show();
		} else {
			hasEmpty = false;
		}

		return hasEmpty;
	}

	/**
	 * Runs once per inflated view. The click listener goes on the R.id.tvChexing view while the
	 * tvChexing field holds R.id.tvAddCar; onClick matches on R.id.tvChexing. The camera and album
	 * buttons end up enabled with their icons set.
	 */
	private void initView() {
		llPic = view.findViewById(R.id.llPic);

		view.findViewById(R.id.btBack).setOnClickListener(this);
		view.findViewById(R.id.btNext).setOnClickListener(this);
		view.findViewById(R.id.ivChangeInput).setOnClickListener(this);

		imageViewCamera = (ImageView) view.findViewById(R.id.ivCamera);
		imageViewCamera.setEnabled(false);
		imageViewCamera.setOnClickListener(this);
		imageViewAlbum = (ImageView) view.findViewById(R.id.ivAlbum);
		imageViewAlbum.setEnabled(false);
		imageViewAlbum.setOnClickListener(this);

		view.findViewById(R.id.tvChexing).setOnClickListener(this);
		tvChexing = (TextView) view.findViewById(R.id.tvAddCar);
		tvChexing.setText(getString(R.string.xuanzechexing));
		ivAddCar = (ImageView) view.findViewById(R.id.ivAddCar);

		dividerView = view.findViewById(R.id.adad);

		etContent = (EditText) view.findViewById(R.id.etContent);
		// Prefilled text goes in with the cursor placed at its end.
		if (!Util.isEmpty(contentQuestion)) {
	        etContent.setText(contentQuestion);
	        etContent.setSelection(contentQuestion.length());
		}
		
		// 已选车型
		String chooseCarName = preference.getChooseCarName();

		// A saved car name restores the label, logo and ids, so a user with a remembered car does
		// not have to choose again.
		if (!Util.isEmpty(chooseCarName)) {
			tvChexing.setText(chooseCarName);
			ivAddCar.setBackgroundResource(0);
			ImageLoader.getInstance().displayImage(preference.getCarUrl(), ivAddCar);

			brand_id = preference.getChooseCarBrandId();
			series_id = preference.getChooseCarSeriesId();
			model_id = preference.getChooseCarModeId();

			bean.setBrand_id(brand_id);
			bean.setSeries_id(series_id);

			if (Util.isEmpty(model_id)) {
				bean.setModel_id(" ");
			} else {
				bean.setModel_id(model_id);
			}
		}
		
		etTitle = (CMEditText) view.findViewById(R.id.etTitle);
		
		imageViewAlbum.setEnabled(true);
		imageViewCamera.setEnabled(true);
		imageViewAlbum.setImageResource(R.drawable.photo);
		imageViewCamera.setImageResource(R.drawable.camera);

		// On ACTION_UP this re-enables the picture buttons if they are disabled. When llPic is
		// GONE it shows the cursor, hides the keyboard and returns true, which consumes the event
		// so EditText's own handling of it is skipped; otherwise it shows the keyboard and returns
		// false.
		etContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean boo = false;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!imageViewAlbum.isEnabled()) {
                        imageViewAlbum.setEnabled(true);
                        imageViewCamera.setEnabled(true);
                        imageViewAlbum.setImageResource(R.drawable.photo);
                        imageViewCamera.setImageResource(R.drawable.camera);
                    }
                    if (llPic.getVisibility() == View.GONE) {
                        etContent.setCursorVisible(true);
                        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        boo = true;
                    } else {
                        manager.showSoftInput(etContent, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
                return boo;
            }
        });
	}

	/**
	 * Creates an instance with no arguments, so contentQuestion starts as null.
	 */
	public static CMAddquestionFragment getInstance() {
		return new CMAddquestionFragment();
	}

	public void repostDialog() {

	}

	/**
	 * Shows or hides the divider and the content field together depending on whether the title is
	 * empty, and changes them only when the divider's current state differs.
	 */
	private void changeContentView() {
		if (Util.isEmpty(etTitle.getEditableText().toString())) {
			if (dividerView.getVisibility() == View.VISIBLE) {
				dividerView.setVisibility(View.GONE);
				etContent.setVisibility(View.GONE);
			}
		} else {
			if (dividerView.getVisibility() != View.VISIBLE) {
				dividerView.setVisibility(View.VISIBLE);
				etContent.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public void onPicCallBack(String path) {
		CMLog.i("TAG", "=============FILE-============" + path);
		picList.add(path);
		Editable et = etContent.getText();
		int newlineStart = etContent.getSelectionStart();
		et.insert(newlineStart, "\n");
		SpannableString ss = new SpannableString("<img " + path + " img>");
		
		Bitmap bm = ImageLoader.getInstance().loadImageSync(path, new ImageSize((int) (30 * screenDensity), (int) (20 * screenDensity)));
		if (bm == null) {
			// A failed decode stops here, removing the leading newline again before any marker
			// is inserted.
			et.delete(newlineStart, newlineStart + 1);
			return;
		}
		ImageSpan span = new ImageSpan(context, bm);
		// EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the marker out of the image span.
		ss.setSpan(span, 0, ("<img " + path + " img>").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The marker goes in at the current cursor, which sits after the newline just inserted,
        // and the cursor is then moved past the marker before the trailing newline is added.
        et = etContent.getText();
        
        int start = etContent.getSelectionStart();
        et.insert(start, ss);
        etContent.setSelection(ss.length() + start);
        et.insert(etContent.getSelectionStart(), "\n");
	}

	@Override
	public void onPicUrlCallBack(String picUrl, String pic) {
		CMLog.i("TAG", "=============FILE-====url========" + pic);
		picuUrlList.put("<img file:///" + pic + " img>", "<img src=\"" + picUrl + "\" img/>");
	}

}
