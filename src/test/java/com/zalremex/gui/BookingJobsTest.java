/*
 * Drives the booking flow end to end through the app's screens and checks the outcome both on
 * screen and on the backend. Each test starts the app, logs a user in and walks the booking list,
 * the booking form and the chooser screens. The private helpers supply form steps that the tests
 * repeat: contact details, an SMS code, a picked time, chooser selections, finger-style touches
 * and bookings created directly on the server. smsCode must follow fillContact, because the code
 * is requested for the mobile number already typed into the form.
 */
package com.zalremex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RatingBar;
import android.widget.TimePicker;

import com.zalremex.gui.ui.book.CMBookingFragment;
import com.zalremex.gui.ui.book.CMBookingJugeFragment;
import com.zalremex.gui.ui.book.CMBookingListFragment;
import com.zalremex.gui.ui.common.CMCommonChooseFragment;
import com.zalremex.gui.ui.service.CMServiceFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BookingJobsTest extends AppTest {

	/**
	 * Toast text expected whenever the chosen hour falls outside opening time. The tests check for
	 * it both when the time dialog is confirmed and when the form is posted.
	 */
	private static final String OUT_OF_HOURS = "预约时间须在08:00-18:00之间";

	@Test
	public void appointmentIsBookedThroughTheChoosers() {
		start();
		loginOwner();
		click(R.id.tab_wo);
		click(R.id.btYuyueNext);
		screen(CMBookingListFragment.class);
		tap("+ 新增预约");
		screen(CMBookingFragment.class);
		waitFor(() -> text(R.id.tvService).equals("北京朝阳奥迪4S店"));
		// The city and time fields react to touch events rather than clicks, so touch is used here
		// where the plate field further down uses click.
		touch(R.id.eeeeCity);
		choose("保定市");
		touch(R.id.tvService);
		choose("保定莲池奥迪4S店");
		// Choosing a partner loads that partner's offers, so this wait also shows that the partner
		// choice reached the form.
		waitFor(() -> text(R.id.tvYouhui).equals("春季保养工时费八折\n免费空调系统检测"));
		// Hour 10 lies inside the 08:00-18:00 window. The returned string, with the time written
		// as 10:00:00, is what the list row must show.
		String when = pickTime(10);
		click(R.id.tvChepai);
		choose("冀");
		type(R.id.etChepa1i, "F66666");
		type(R.id.etLi, "32000");
		// ckWeixiu selects the repair service, which is why the row below reads 预约服务: 故障维修.
		click(R.id.ckWeixiu);
		fillContact("13812345601");
		type(R.id.etYanzheng, smsCode("13812345601"));
		click(R.id.btPost);
		screen(CMBookingListFragment.class);
		waitFor(() -> shown().contains("保定莲池奥迪4S店|&示例认证-4S店|预约服务: 故障维修|预约时间:" + when));
	}

	@Test
	public void pendingAppointmentsAreCompletedRatedAndCancelled() throws Exception {
		start();
		login("13312340011");
		// Both bookings are made on the server before the list opens, so the list shows them on
		// first load. book always uses the mobile number logged in here.
		book(1001);
		book(1003);
		click(R.id.tab_wo);
		click(R.id.btYuyueNext);
		screen(CMBookingListFragment.class);
		waitFor(() -> shown().contains("北京丰台本田4S店") && shown().contains("北京朝阳奥迪4S店"));
		// The 评价 slot of a pending booking reads 完成 and sends status 2; the 提醒 slot reads 取消 and sends 3.
		tap("完成");
		// Completing a booking is confirmed through the same prompt text as cancelling it.
		confirm("是否取消预约?");
		waitFor(() -> shown().contains("北京丰台本田4S店|4S店|预约服务: 汽车保养") && shown().contains("已完成|评价"));
		tap("评价");
		screen(CMBookingJugeFragment.class);
		((RatingBar) view(R.id.rerrr)).setRating(4);
		type(R.id.etCONTENT, "师傅很专业");
		// On the rating screen ivShare submits the review. The toast confirms the server accepted
		// it.
		click(R.id.ivShare);
		waitFor(() -> "评价成功".equals(ShadowToast.getTextOfLatestToast()));
		click(R.id.ivABack);
		screen(CMBookingListFragment.class);
		// Once the first booking reads 已完成|已评价, the only 取消 slot left belongs to the second
		// booking.
		tap("取消");
		confirm("是否取消预约?");
		waitFor(() -> shown().contains("已完成|已评价") && shown().contains("已取消|评价"));
		// Server order is assumed to match booking order. Index 0 is the first partner, now
		// completed (status 2) and commented (is_comment 1), and index 1 is cancelled (status 3).
		JSONArray stored = api("v2/user/appointment_list", cookies(), "page", "1").getJSONObject("data").getJSONArray("list");
		assertEquals("北京丰台本田4S店", stored.getJSONObject(0).getString("partner_name"));
		assertEquals(2, stored.getJSONObject(0).getInt("status"));
		assertEquals(1, stored.getJSONObject(0).getInt("is_comment"));
		assertEquals(3, stored.getJSONObject(1).getInt("status"));
	}

	@Test
	public void bookingRefusesHoursOutsideOpeningAndAWrongSmsCode() throws Exception {
		start();
		loginOwner();
		click(R.id.tab_service);
		screen(CMServiceFragment.class);
		tap("预约");
		screen(CMBookingFragment.class);
		waitFor(() -> text(R.id.eeeeCity).equals("北京市") && text(R.id.tvYouhui).startsWith("春季保养"));
		// Hour 20 is outside the window, so confirming the dialog already raises the toast.
		pickTime(20);
		waitFor(() -> ShadowToast.showedToast(OUT_OF_HOURS));
		type(R.id.etLi, "32000");
		fillContact("13812345602");
		String code = smsCode("13812345602");
		type(R.id.etYanzheng, code);
		// The toast shadow is cleared so the next check only passes if posting the form raises the
		// toast again.
		ShadowToast.reset();
		click(R.id.btPost);
		waitFor(() -> ShadowToast.showedToast(OUT_OF_HOURS));
		pickTime(10);
		// Picks a code that is sure to differ from the one sent: if the sent code is 1234 then
		// 4321, otherwise 1234.
		type(R.id.etYanzheng, code.equals("1234") ? "4321" : "1234");
		click(R.id.btPost);
		waitFor(() -> ShadowToast.showedToast("验证码错误"));
		screen(CMBookingFragment.class);
		// A refused post must leave no booking for the default partner on the server.
		assertFalse(api("v2/user/appointment_list", cookies(), "page", "1").toString().contains("北京朝阳奥迪4S店"));
	}

	@Test
	public void bookingWithoutAChosenCityAsksForOne() {
		start();
		login("13312340012");
		click(R.id.tab_wo);
		click(R.id.btYuyueNext);
		tap("+ 新增预约");
		screen(CMBookingFragment.class);
		// A user with no chosen city sees the placeholder text in the city field, while a service
		// is still filled in.
		waitFor(() -> text(R.id.eeeeCity).equals("请选择城市") && !text(R.id.tvService).isEmpty());
		fillContact("13812345603");
		type(R.id.etYanzheng, "1234");
		click(R.id.btPost);
		// The toast is asserted straight after the click, so the form must refuse the post before
		// any server round trip.
		assertEquals("请选择城市", ShadowToast.getTextOfLatestToast());
	}

	private void fillContact(String mobile) {
		type(R.id.etName, "王先生");
		type(R.id.etPhone, mobile);
	}

	/** Asks for the booking SMS code as a user does and returns the code the server sent. */
	private String smsCode(String mobile) {
		click(R.id.btYanzheng);
		// Kind 3 is the same SMS kind that book sends to v2/captcha/send_sms for bookings.
		waitFor(() -> backend.smsCode(mobile, 3) != null);
		return backend.smsCode(mobile, 3);
	}

	/** Picks the day after tomorrow at the hour in the time dialog and confirms it; returns the time sent. */
	private String pickTime(int hour) {
		touch(R.id.llTime);
		Dialog dialog = ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		// DatePicker takes the same zero-based month that Calendar.MONTH returns, so the value
		// passes through unchanged.
		day.add(Calendar.DAY_OF_MONTH, 2);
		((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH));
		TimePicker time = (TimePicker) dialog.findViewById(R.id.timePicker);
		time.setHour(hour);
		time.setMinute(0);
		// The pickers are idled before confirming so their change listeners have run when btConfim
		// reads them.
		idle();
		dialog.findViewById(R.id.btConfim).performClick();
		idle();
		// %02d pads the hour, so 9 gives " 09:00:00". Locale.US keeps the digits ASCII.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()) + String.format(" %02d:00:00", hour);
	}

	private void choose(String item) {
		screen(CMCommonChooseFragment.class);
		tap(item);
		screen(CMBookingFragment.class);
	}

	/** Books an appointment at the partner tomorrow through the server, as the logged-in user. */
	private void book(int partnerId) throws Exception {
		String mobile = "13312340011";
		api("v2/captcha/send_sms", cookies(), "mobile", mobile, "type", "3");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		// Digits and colons are not pattern letters, so 10:00:00 stays literal and only the date
		// part is formatted.
		String when = new SimpleDateFormat("yyyy-MM-dd 10:00:00", Locale.US).format(day.getTime());
		JSONObject answer = api("v2/partner/addAppointment", cookies(), "partner_id", String.valueOf(partnerId), "serveritem", "1",
				"name", "李先生", "mobile", mobile, "bespeaktime", when, "captcha", backend.smsCode(mobile, 3));
		assertEquals(0, answer.getJSONObject("error").getInt("code"));
	}

	/** Touches the view as a finger does: the booking form reacts on touch rather than click. */
	private void touch(int id) {
		View v = view(id);
		// The arguments give down and event times of 0, a point at (1, 1) and no meta state. A
		// DOWN followed by an UP makes a complete tap.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}
}
