/*
 * Shows an editable form pre-filled from the CarBrandItemData passed under "carDetails" and saves
 * it to v2/user/update_car. onCreate reads that item and the integer mode indexChoose. initView
 * fills the fields and picks the visible rows by mode, and onClick routes the back, submit,
 * car-choice, date and area-prefix taps. postData validates through checkField and posts.
 * configUpteData then parses the reply, pops this fragment and, depending on mode, mirrors values
 * into preferences, notifies the caller fragment or opens a web fragment. onCMBack receives the
 * area id and label picked in the chooser.
 */
package com.zalremex.gui.ui.carlist;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.cminterface.OnCmbackListener;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.BookInfo;
import com.zalremex.gui.mode.CarBrandItemData;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.sharedpreference.CMPreference;
import com.zalremex.gui.ui.addcar.CMAddcarFragment;
import com.zalremex.gui.ui.common.CMCommonChooseFragment;
import com.zalremex.gui.ui.common.CMWebFragment;
import com.zalremex.gui.ui.common.CMWebWeizhangFragment;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 车辆详情
 */
public class CarDetailsFragment extends BaseFragment implements View.OnClickListener, OnCmbackListener {

    /**
     * Inflated once and reused by later onCreateView calls, so text typed into the fields survives
     * the fragment being shown again.
     */
    private View view = null;
    private Context context = null;
    private CMPreference preference = null;
    private DatePickerDialog dateDialog = null;

    private EditText etLi = null;
    private TextView tvChexing = null;
    private ImageView ivCarChoose = null;
    private EditText etCarColor = null;
    private EditText etJiage = null;
    private EditText etChepai = null;
    private TextView tvChepai = null;
    private EditText etFadongji = null;
    private EditText etChejia = null;
    private TextView tvGoucheTime = null;
    /**
     * Area id sent as area_id. It is set from the stored plate config, from the item's area id, or
     * by onCMBack. When empty, checkField rejects the form in modes other than 0 and 10.
     */
    private String chePaiId = "";
    private CarBrandItemData brandItemData = null;
    /**
     * Caller notified after a successful save in mode 10; stays null when the no-argument
     * constructor is used.
     */
    private BaseFragment fragment = null;
    private CMLoginPreference loginPreference = null;

    /**
     * Holds the item's brand_pinyin and is sent as "id"; a successful save replaces it with
     * data.id from the reply.
     */
    private String id = "";
    private String brand_id;
    private String series_id;
    private String model_id;
    private String brand_logo;
    private String carName;
    private String brand_name;
    private String series_name;
    /**
     * Logo url of the item, used as the base link for the web fragment opened after saving in mode
     * 0 and passed on in the other web case.
     */
    private String url = "";


    /**
     * Keeps the caller so configUpteData can notify it; getInstance goes through this constructor.
     */
    public CarDetailsFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * No-argument constructor used when the framework recreates the fragment; the caller is null
     * in that case.
     */
    public CarDetailsFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("CarDetails");
        // Registers this fragment as the activity's current content each time it returns to the
        // front.
        MainActivity.getInstance().hideTableView(true, 0);
        MainActivity.getInstance().mContent = this;
    }

    @Override
    public void onPause() {
        // Ends the page record opened by onPageStart in onResume before the superclass pauses.
        MobclickAgent.onPageEnd("CarDetails");
        super.onPause();
    }

    /**
     * Mode parsed from the item's is_new. The code tests 0, 1 and 10, and any other value follows
     * the default layout, the full validation chain and the CMWebWeizhangFragment path.
     */
    private int indexChoose = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        preference = new CMPreference(context);
        // Requires an argument bundle holding a CarBrandItemData under "carDetails".
        // Integer.parseInt throws NumberFormatException if is_new is not a plain integer.
        brandItemData = (CarBrandItemData) getArguments().getSerializable("carDetails");
        indexChoose = Integer.parseInt(brandItemData.getIs_new());
        url = brandItemData.getLogoUrl();
        loginPreference = new CMLoginPreference(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A View can have only one parent, so the cached view is detached from its old container
        // before being returned again; re-adding it while attached would throw
        // IllegalStateException.
        if (view == null) {
            view = inflater.inflate(R.layout.cm_car_details, null);
            initView();
        } else {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        return view;
    }

    private void initView() {
        view.findViewById(R.id.ivABack).setOnClickListener(this);
        view.findViewById(R.id.llCar).setOnClickListener(this);
        view.findViewById(R.id.llGoucheTime).setOnClickListener(this);
        view.findViewById(R.id.btPost).setOnClickListener(this);

        etLi = (EditText) view.findViewById(R.id.etLi);
        tvChexing = (TextView) view.findViewById(R.id.etCarName);
        ivCarChoose = (ImageView) view.findViewById(R.id.ivCarChoose);

        etCarColor = (EditText) view.findViewById(R.id.etCarColor);
        etJiage = (EditText) view.findViewById(R.id.etJiage);

        // Caps the price at four characters, so typing 12345 stops at 1234.
        InputFilter[] filters = {new InputFilter.LengthFilter(4)};
        etJiage.setFilters(filters);

        etChepai = (EditText) view.findViewById(R.id.etChepai);
        tvChepai = (TextView) view.findViewById(R.id.tvChepai);
        tvChepai.setOnClickListener(this);
        etFadongji = (EditText) view.findViewById(R.id.etFadongji);
        etChejia = (EditText) view.findViewById(R.id.etChejia);
        tvGoucheTime = (TextView) view.findViewById(R.id.tvGoucheTime);

        // Mode 1 hides the llLiCheng row, shows the engine and chassis rows, and is the only mode
        // that pre-fills etLi.
        if (indexChoose == 1) {
            view.findViewById(R.id.llLiCheng).setVisibility(View.GONE);
            view.findViewById(R.id.llFadongji).setVisibility(View.VISIBLE);
            view.findViewById(R.id.llFadongjiView).setVisibility(View.VISIBLE);
            view.findViewById(R.id.llChejia).setVisibility(View.VISIBLE);
            view.findViewById(R.id.llChejiaView).setVisibility(View.VISIBLE);

            String str = brandItemData.getCarLi();
            if (Util.isEmpty(str)) {
                etLi.setText("");
            } else {
                etLi.setText(str);
                etLi.setSelection(str.length());
            }
        } else if (indexChoose == 10) {
            view.findViewById(R.id.llLiCheng).setVisibility(View.VISIBLE);
            view.findViewById(R.id.llFadongji).setVisibility(View.VISIBLE);
            view.findViewById(R.id.llFadongjiView).setVisibility(View.VISIBLE);
            view.findViewById(R.id.llCarColor).setVisibility(View.VISIBLE);
            view.findViewById(R.id.llCarColorView).setVisibility(View.VISIBLE);
            view.findViewById(R.id.llJiage).setVisibility(View.VISIBLE);
            view.findViewById(R.id.llJiageView).setVisibility(View.VISIBLE);
            view.findViewById(R.id.llChejia).setVisibility(View.VISIBLE);
            view.findViewById(R.id.llChejiaView).setVisibility(View.VISIBLE);

            // llLiCheng is made visible above and then hidden here, so in mode 10 it ends up gone.
            view.findViewById(R.id.llLiCheng).setVisibility(View.GONE);
        }
        // Copies the item's ids into the strings that postData sends; model_id is taken from
        // getVendor_id.
        id = brandItemData.getBrand_pinyin();
        brand_id = brandItemData.getBrand_id();
        series_id = brandItemData.getSeries_id();
        model_id = brandItemData.getVendor_id();
        brand_logo = brandItemData.getBrand_url();
        carName = brandItemData.getBrand_name();

        tvChexing.setText(carName);

        // The chooser arrow appears only when at least one of these six values is empty. The same
        // test gates the llCar tap, so a car with all six values filled cannot be picked again.
        if (Util.isEmpty(id) || Util.isEmpty(carName) || Util.isEmpty(brand_id) || Util.isEmpty(series_id) || Util.isEmpty(model_id) || Util.isEmpty(brand_logo)) {
            ivCarChoose.setVisibility(View.VISIBLE);
        } else {
            ivCarChoose.setVisibility(View.GONE);
        }
        // Color and price are filled in every mode, and the cursor is moved to the end only when
        // there is text.
        String str = brandItemData.getCarColor();
        etCarColor.setText(str);

        if (!Util.isEmpty(str)) {
            etCarColor.setSelection(str.length());
        }

        str = brandItemData.getPrice();
        etJiage.setText(str);
        if (!Util.isEmpty(str)) {
            etJiage.setSelection(str.length());
        }

        // In mode 10 the stored plate is split into a prefix and the rest using the config table.
        // Other modes take the area id and name straight from the item and put the whole
        // plate_number into etChepai.
        if (indexChoose == 10) {
            String chepai = brandItemData.getPlate_number();
            if (Util.isEmpty(chepai)) {
                chePaiId = "";
                etChepai.setText("");
                tvChepai.setText("");
            } else {
                // Unless Util.isChePai accepts the string, all three plate values are cleared, the
                // same as for an empty plate.
                if (Util.isChePai(chepai)) {
                    // the first character of the plate is the area abbreviation
                    String sub = chepai.substring(0, 1);
                    // Linear search for the first config entry whose company equals the first
                    // character. Example: config "7=X,9=Y" and plate "Y1234" give index 1.
                    List<BookInfo> carList = getCarList();
                    int index = -1;
                    for (int i = 0; i < carList.size(); i++) {
                        BookInfo bookInfo = carList.get(i);
                        String company = bookInfo.getCompany();
                        if (company.equals(sub)) {
                            index = i;
                            break;
                        }
                    }
                    // If no entry matches the prefix, the plate, the prefix label and the area id
                    // are all cleared.
                    if (index == -1) {
                        chePaiId = "";
                        etChepai.setText("");
                        tvChepai.setText("");
                    } else {
                        // Drops the prefix character. With the example above, etChepai shows
                        // "1234", chePaiId becomes "9" and tvChepai shows "Y".
                        String substring = chepai.substring(1, chepai.length());
                        etChepai.setText(substring);
                        etChepai.setSelection(substring.length());
                        chePaiId = carList.get(index).getCompany_province_name();
                        tvChepai.setText(carList.get(index).getCompany());
                    }
                } else {
                    chePaiId = "";
                    etChepai.setText("");
                    tvChepai.setText("");
                }
            }
        } else {
            chePaiId = brandItemData.getArea_id();
            tvChepai.setText(brandItemData.getArea_name());
            str = brandItemData.getPlate_number();
            etChepai.setText(str);
            if (!Util.isEmpty(str)) {
                etChepai.setSelection(str.length());
            }
        }

        str = brandItemData.getEngine_number();
        etFadongji.setText(str);
        if (!Util.isEmpty(str)) {
            etFadongji.setSelection(str.length());
        }
        str = brandItemData.getChassis_number();
        etChejia.setText(str);
        if (!Util.isEmpty(str)) {
            etChejia.setSelection(str.length());
        }
        // A value containing ":" is cut at its first space, so "Y-M-D h:m:s" becomes "Y-M-D". Any
        // value containing "0000", cut or not, is shown empty.
        str = brandItemData.getPurchase_time();
        if (Util.isEmpty(str)) {
            tvGoucheTime.setText("");
        } else {

            if (str.contains(":")) {
                String substring = str.split(" ")[0];
                if (substring.contains("0000")) {
                    tvGoucheTime.setText("");
                } else {
                    tvGoucheTime.setText(substring);
                }
            } else {
                if (str.contains("0000")) {
                    tvGoucheTime.setText("");
                } else {
                    tvGoucheTime.setText(str);
                }
            }
        }
    }

    // parses "id=name,id=name,..." from the stored plate configuration
    private List<BookInfo> getCarList() {
        // Each comma-separated entry is split on "=". The left part becomes company_province_name,
        // used as the area id, and the right part becomes company, the shown prefix. An entry
        // without "=" throws ArrayIndexOutOfBoundsException.
        String str = loginPreference.getConfigCarPlate();
        List<BookInfo> configs = new ArrayList<>();
        String[] split = str.split(",");
        for (String string : split) {
            String[] split2 = string.split("=");
            BookInfo info = new BookInfo();
            info.setCompany(split2[1]);
            info.setCompany_province_name(split2[0]);
            configs.add(info);
        }
        return configs;
    }

    /**
     * Pads a single digit to two: 3 gives "03" and 12 gives "12". It is used for both the month
     * and the day.
     */
    private String getFormatMoth(int month) {
        if (month < 10) {
            return "0" + month;
        } else {
            return "" + month;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivABack:
                // Leaves without saving; nothing typed is kept.
                getFragmentManager().popBackStack();
                break;
            case R.id.btPost:
                postData();
                break;
            case R.id.llCar:
                // Opens CMAddcarFragment only while the car details are incomplete, passing the
                // current brand, series and model ids as arguments.
                if (Util.isEmpty(id) || Util.isEmpty(carName) || Util.isEmpty(brand_id) || Util.isEmpty(series_id) || Util.isEmpty(model_id) || Util.isEmpty(brand_logo)) {
                    if (context instanceof MainActivity) {
                        CMAddcarFragment fragment = CMAddcarFragment.getInstance(this);
                        Bundle bundle = new Bundle();
                        bundle.putString("brand_id", brand_id);
                        bundle.putString("series_id", series_id);
                        bundle.putString("model_id", model_id);
                        fragment.setArguments(bundle);
                        ((MainActivity) context).switchContent(fragment, true);
                    }
                }
                break;
            case R.id.llGoucheTime:
                // Drops any earlier dialog and builds a new one on each tap, starting at today's
                // date.
                if (dateDialog != null) {
                    dateDialog = null;
                }

                Calendar calendar = Calendar.getInstance();
                int mYear = calendar.get(Calendar.YEAR);
                int mMonth = calendar.get(Calendar.MONTH);
                int mDay = calendar.get(Calendar.DAY_OF_MONTH);

                dateDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // DatePicker months are zero-based, hence the +1: the third month arrives
                        // as 2 and is shown as "03", giving "year-MM-DD".
                        tvGoucheTime.setText(year + "-" + getFormatMoth(month + 1) + "-" + getFormatMoth(day));
                    }
                }, mYear, mMonth, mDay);
                dateDialog.show();
                break;
            case R.id.tvChepai:
                if (context instanceof MainActivity) {
                    CMCommonChooseFragment fragment = CMCommonChooseFragment.getInstance(this);
                    Bundle bundle = new Bundle();
                    // Opens the chooser with index 2. Its pick comes back through onCMBack as "id"
                    // and "content".
                    bundle.putInt("index", 2);
                    fragment.setArguments(bundle);
                    ((MainActivity) context).switchContent(fragment, true);
                }
                break;
        }
    }

    private void postData() {
        // checkField returns true when a field is missing and has already shown a toast, so the
        // post is skipped.
        if (checkField()) {
            return;
        }
        // The connectivity check runs before any parameters are built; when offline only a toast
        // is shown.
        if (!AppTools.isNetConnected(context)) {
            Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams();
        params.put("area_name", tvChepai.getText().toString());
        params.put("area_id", chePaiId);
        params.put("color", etCarColor.getEditableText().toString());
        params.put("purchase_time", tvGoucheTime.getText().toString());
        params.put("price", etJiage.getEditableText().toString());
        // The plate is the prefix label plus the typed rest, for example "Y" + "1234" = "Y1234",
        // which is the form initView splits apart again in mode 10.
        params.put("plate_number", tvChepai.getText().toString() + etChepai.getEditableText().toString());
        params.put("engine_number", etFadongji.getEditableText().toString());
        params.put("chassis_number", etChejia.getEditableText().toString());

        params.put("brand_id", brand_id);
        params.put("series_id", series_id);
        params.put("model_id", model_id);
        params.put("brand_logo", brand_logo);
        params.put("mileage", etLi.getEditableText().toString());

        // brand_name and series_name are sent only when carName splits on spaces into exactly two
        // parts; "A B C" sends neither.
        if (!Util.isEmpty(carName)) {
            String[] split = carName.split(" ");
            if (split.length == 2) {
                brand_name = split[0];
                series_name = split[1];
                params.put("brand_name", brand_name);
                params.put("series_name", series_name);
            }
        }

        // Until a successful reply replaces it, id is still the item's brand pinyin.
        params.put("id", id);

        // The reply body is handled in configUpteData. Any exception it throws, including JSON or
        // number parsing errors, is caught and printed here. A failed request only runs the
        // superclass handler.
        CMHttpClient.getInstance().post("v2/user/update_car", params, new CMHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                try {
                    configUpteData(new String(responseBody));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });


    }

    /**
     * @return true if a required field is missing (a toast is shown)
     */
    private boolean checkField() {
        // Mode 0 requires the purchase time and then the mileage; the local named jiage holds
        // etLi's text. Mode 10 checks nothing. Every other mode checks id, chePaiId, the plate
        // rest, the engine field and the chassis field in that order, and reports the first empty
        // one.
        if (indexChoose == 0 || indexChoose == 10) {
            if (indexChoose == 0) {
                String jiage = etLi.getEditableText().toString();
                String time = tvGoucheTime.getText().toString();
                if (Util.isEmpty(time)) {
                    showToast(context, "请选择购车时间");
                    return true;
                }
                if (Util.isEmpty(jiage)) {
                    showToast(context, "请输入里程数");
                    return true;
                }
            }

        } else {
            if (Util.isEmpty(id)) {
                showToast(context, "请选择" + getString(R.string.chexing));
                return true;
            } else if (Util.isEmpty(chePaiId)) {
                showToast(context, getString(R.string.pleasechepaihao));
                return true;
            } else if (Util.isEmpty(etChepai.getEditableText().toString())) {
                showToast(context, getString(R.string.pleasechepaihao));
                return true;
            } else if (Util.isEmpty(etFadongji.getEditableText().toString())) {
                showToast(context, "请输入" + getString(R.string.fadongjihao));
                return true;
            } else if (Util.isEmpty(etChejia.getEditableText().toString())) {
                showToast(context, "请输入" + getString(R.string.chejiahao));
                return true;
            }
        }
        return false;
    }

    /**
     * The reply must contain error.code and error.msg or a JSONException is thrown. The message is
     * shown as a toast whatever the code is.
     */
    private void configUpteData(String str) throws Exception {
        CMLog.i("TAG", "====configYuyueData=====" + str);
        JSONObject json = new JSONObject(str);
        int code = json.getJSONObject("error").getInt("code");
        showToast(context, json.getJSONObject("error").getString("msg"));
        if (code == 0) {
            // The pop runs first, so any fragment opened below is pushed in place of this form.
            getFragmentManager().popBackStack();
            // data.id is read only on code 0 and is stored as a decimal string.
            id = json.getJSONObject("data").getInt("id") + "";
            if (indexChoose == 10) {
                // Only when the saved car is the one held as the chosen car are its fields
                // mirrored into preferences and its config sent to v2/user/edit. The parseInt
                // calls need numeric ids. A carName without a space sends an empty series_name.
                // A parse exception reaches the catch in onSuccess after the preferences
                // are already written.
                if (Integer.parseInt(id) == preference.getChooseCarId()) {
                    preference.setAreaId(chePaiId);
                    preference.setAreaName(tvChepai.getText().toString());
                    preference.setCarColor(etCarColor.getEditableText().toString());
                    preference.setPrice(etJiage.getEditableText().toString());
                    preference.setCarBuyTime(tvGoucheTime.getText().toString());
                    preference.setChePai(etChepai.getEditableText().toString());
                    preference.setFadongji(etFadongji.getEditableText().toString());
                    preference.setCheJia(etChejia.getEditableText().toString());
                    preference.setLicheng(etLi.getEditableText().toString());

                    JSONObject jsonObject = new JSONObject();
                    RequestParams params = new RequestParams();
                    jsonObject.put("brand_id", Integer.parseInt(brand_id));
                    jsonObject.put("series_id", Integer.parseInt(series_id));
                    jsonObject.put("model_id", Integer.parseInt(model_id));
                    String[] nameParts = carName.split(" ");
                    jsonObject.put("brand_name", nameParts[0]);
                    jsonObject.put("series_name", nameParts.length > 1 ? nameParts[1] : "");
                    jsonObject.put("car_id", Integer.parseInt(id));
                    jsonObject.put("brand_logo", brand_logo);
                    params.put("config", jsonObject);
                    CMHttpClient.getInstance().post("v2/user/edit", params, new CMHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            super.onSuccess(statusCode, headers, responseBody);
                            CMLog.i("TAG", "======ADDCAR------------" + new String(responseBody));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            super.onFailure(statusCode, headers, responseBody, error);
                        }
                    });
                }
                // Mode 10 notifies the caller through onCMBack(null) if it is one of the two car
                // list fragments; any other caller type is ignored.
                if (fragment != null) {
                    if (fragment instanceof CMCarListFragment) {
                        ((CMCarListFragment) fragment).onCMBack(null);
                    } else if (fragment instanceof CarManagerListFragment) {
                        ((CarManagerListFragment) fragment).onCMBack(null);
                    }
                }
            } else {
                // Mode 0 opens CMWebFragment at url with uid, car_id, now_mile and buy_date
                // appended. For example url "u", uid 5, id 8 and mileage "120" give
                // "u?uid=5&car_id=8&now_mile=120&buy_date=...". Mileage that is not numeric makes
                // parseInt throw after the pop.
                if (indexChoose == 0) {
                    if (context instanceof MainActivity) {
                        CMWebFragment fragment = CMWebFragment.getInstance();
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url +
                                "?uid=" + loginPreference.getLoginUid()
                                + "&car_id=" + id
                                + "&now_mile=" + Integer.parseInt(etLi.getEditableText().toString())
                                + "&buy_date=" + tvGoucheTime.getText().toString());
                        bundle.putString("service", "service");
                        fragment.setArguments(bundle);
                        ((MainActivity) context).switchContent(fragment, true);
                    }
                } else {
                    // The remaining modes pass the combined plate, the engine and chassis text and
                    // url to CMWebWeizhangFragment.
                    if (context instanceof MainActivity) {
                        CMWebWeizhangFragment fragment = CMWebWeizhangFragment.getInstance();
                        Bundle bundle = new Bundle();
                        bundle.putString("plate_number", tvChepai.getText().toString() + etChepai.getEditableText().toString());
                        bundle.putString("engine_number", etFadongji.getEditableText().toString());
                        bundle.putString("chassis_number", etChejia.getEditableText().toString());
                        bundle.putString("url", url);
                        fragment.setArguments(bundle);
                        ((MainActivity) context).switchContent(fragment, true);
                    }
                }
            }
        } else if (code == 9930101) {
            if (context instanceof MainActivity) {
                CMLoginFragment fragment = CMLoginFragment.getInstance(this);
                ((MainActivity) context).switchContent(fragment, true);
            }
        }
    }

    @Override
    public void onCMBack(Bundle obj) {
        // A pick from the chooser replaces the area id and the shown prefix; the plate rest in
        // etChepai is left unchanged.
        chePaiId = obj.getString("id");
        tvChepai.setText(obj.getString("content"));
    }

    /**
     * Factory that binds the caller to be notified after a mode 10 save.
     */
    public static CarDetailsFragment getInstance(BaseFragment cmAddquestionFragment) {
        return new CarDetailsFragment(cmAddquestionFragment);
    }
}
