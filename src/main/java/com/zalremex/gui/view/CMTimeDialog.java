/*
 * Lets the user pick a booking date and time, asks the server after each change whether that slot
 * is free for a partner, and returns the choice to CMBookingFragment. init seeds the pickers two
 * hours ahead on the hour and stores the date and time as strings in dateTime and time. It then
 * checks that first slot. The date and time listeners keep those strings current and recheck, and
 * minute changes are snapped to 30-minute steps. Confirm sends the joined "yyyy-MM-dd HH:mm:00"
 * value back in a bundle.
 */
package com.zalremex.gui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zalremex.gui.R;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.ui.book.CMBookingFragment;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.loopj.android.http.RequestParams;

import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

public class CMTimeDialog extends Dialog implements View.OnClickListener {
    private CMBookingFragment fragment;
    private Context context;

    public CMTimeDialog(Context context, int theme) {
        super(context, R.style.self_dialog);
        this.context = context;
        init();
    }

    public CMTimeDialog(Context context) {
        super(context, R.style.self_dialog);
        this.context = context;
        init();
    }

    /**
     * Holds the last date string that was checked, so repeated date callbacks for the same day
     * send no extra request.
     */
    private String dateTimePre = null;
    private Date startDate;
    /**
     * dateTime holds yyyy-MM-dd and time holds HH:mm:00; they are joined with a space for both the
     * server check and the result.
     */
    private String dateTime;
    private String time;
    private String partner_id;
    private int TIME_PICKER_INTERVAL = 30;// 分钟选择的间隔
    private DatePicker datePicker;
    private TimePicker timePicker;

    /**
     * Only this constructor sets fragment and partner_id; the confirm path calls
     * fragment.onCMBack.
     */
    public CMTimeDialog(CMBookingFragment fragment, String partner_id) {
        super(fragment.getActivity(), R.style.self_dialog);
        this.partner_id = partner_id;
        this.fragment = fragment;
        this.context = fragment.getActivity();
        init();
    }

    private void init() {
        setContentView(R.layout.cm_time_dialog);
        findViewById(R.id.btCancel).setOnClickListener(this);
        findViewById(R.id.btConfim).setOnClickListener(this);
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Example: at 22:40 the hour becomes 24, so the date moves to the next day and the hour to
        // 5, giving 05:00 tomorrow; at 14:40 it stays today at 16:00.
        int hour = calendar.get(Calendar.HOUR_OF_DAY) + 2;// 当前时间加两个小时
        if (hour >= 24) {
            hour = 5;
            // The calendar itself is advanced by a day, so month and year roll over, e.g. the last
            // day of December becomes 1 January of the next year.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }
        int minute = 0;
        startDate = new Date();
        // Calendar months are 0-based, hence the +1; getFormatMoth pads to two digits, e.g. month
        // 2 and day 5 give "-03-05".
        dateTime = year + "-" + getFormatMoth(month + 1) + "-" + getFormatMoth(day);
        time = getFormatMoth(hour) + ":" + getFormatMoth(minute) + ":00";
        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                dateTime = year + "-" + getFormatMoth(monthOfYear + 1) + "-" + getFormatMoth(dayOfMonth);
                if (Util.isEmpty(dateTimePre)) {
                    dateTimePre = dateTime;
                    checkTimeAvalaible();
                } else if (!dateTime.equals(dateTimePre)) {
                    dateTimePre = dateTime;
                    checkTimeAvalaible();
                }
            }
        });
        // The time listener is attached after these values are set, so seeding the picker does not
        // trigger a check before the one at the end of init.
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(0);
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(mStartTimeChangedListener);
        Window window = getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        float density = context.getResources().getDisplayMetrics().density;
        windowParams.height = (int) (400 * density);
        windowParams.width = (int) (300 * density);
        windowParams.dimAmount = 0.5f;
        window.setAttributes(windowParams);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // This first check covers the seeded slot.
        checkTimeAvalaible();
    }

    private void checkTimeAvalaible() {
        RequestParams params = new RequestParams();
        // The request carries bespeaktime such as "yyyy-MM-dd 16:00:00" plus partner_id.
        String dateTimeText = dateTime + " " + time;
        params.put("bespeaktime", dateTimeText);
        params.put("partner_id", partner_id);
        CMHttpClient.getInstance().post("v2/partner/check_appointment_time", params, new CMHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                try {
                    // Malformed or unexpected JSON is caught and printed, so a bad reply shows
                    // nothing to the user.
                    configData(new String(responseBody));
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

    private void configData(String result) throws Exception {
        JSONObject jsonObject = new JSONObject(result);
        int code = jsonObject.getJSONObject("error").getInt("code");
        // A nonzero error.code means the check failed, and the server's msg is toasted; the stored
        // dateTime and time are not changed.
        if (code != 0) {
            Toast.makeText(context, jsonObject.getJSONObject("error").getString("msg"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pads any value below 10 with a leading zero and is used for months, days, hours and minutes
     * alike, e.g. 7 gives "07" and 12 stays "12".
     */
    private String getFormatMoth(int month) {
        if (month < 10) {
            return "0" + month;
        } else {
            return "" + month;
        }
    }

    /**
     * Snaps to a multiple of 30. A value exactly one above a slot counts as a step up and jumps to
     * the next slot; any other off value drops to the slot below. Examples: 1 gives 30, 31 gives
     * 60 which wraps to 0, 29 gives 0, 59 gives 30.
     */
    protected int getRoundedMinute(int minute) {
        if (minute % TIME_PICKER_INTERVAL != 0) {
            int minFloor = minute - minute % TIME_PICKER_INTERVAL;
            minute = minFloor + (minute == minFloor + 1 ? TIME_PICKER_INTERVAL : 0);
            if (minute == 60) {
                minute = 0;
            }
        }
        return minute;
    }

    private TimePicker.OnTimeChangedListener mStartTimeChangedListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            updateDisplay(view, startDate, hourOfDay, minute);
            // time is read back from the picker after updateDisplay, so it holds the rounded
            // minute rather than the raw one.
            time = getFormatMoth(view.getCurrentHour()) + ":" + getFormatMoth(view.getCurrentMinute()) + ":00";
            CMLog.i("TAG", "=======time=========" + time);
            checkTimeAvalaible();
        }
    };
    private TimePicker.OnTimeChangedListener mNullTimeChangedListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        }
    };

    /**
     * The no-op listener is swapped in while the minute is set, because setCurrentMinute can fire
     * onTimeChanged again and would otherwise re-enter this path and send another check.
     */
    private void updateDisplay(TimePicker timePicker, Date date, int hour, int minute) {
        int roundedMinute = getRoundedMinute(minute);
        timePicker.setOnTimeChangedListener(mNullTimeChangedListener);
        timePicker.setCurrentMinute(roundedMinute);
        timePicker.setOnTimeChangedListener(mStartTimeChangedListener);
        // startDate takes only the rounded minute; its other fields stay at the moment init ran.
        date.setMinutes(roundedMinute);
    }

    @Override
    public void onClick(View v) {
        // Both buttons close the dialog; only confirm reports back.
        dismiss();
        if (v.getId() == R.id.btConfim) {
            Bundle bundle = new Bundle();
            // The bundle carries index 10001 and the joined date-time as content for onCMBack.
            bundle.putInt("index", 10001);
            String dateTimeText = dateTime + " " + time;
            bundle.putString("content", dateTimeText);
            fragment.onCMBack(bundle);
        }

    }
}
