/*
 * Tests the user's cars across the home, Me and service screens: picking a model, choosing the
 * current car, editing and deleting cars, and the maintenance and violation checks. Cars are often
 * created directly on the backend with the app's session through data, so each test starts from
 * known server state. Results are then checked both in the UI and by reading the server's car
 * list. The form helpers expect the car details screen to be open.
 */
package com.zalremex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import com.zalremex.gui.sharedpreference.CMPreference;
import com.zalremex.gui.ui.addcar.CMAddcarFragment;
import com.zalremex.gui.ui.carlist.CMCarListFragment;
import com.zalremex.gui.ui.carlist.CarDetailsFragment;
import com.zalremex.gui.ui.carlist.CarManagerListFragment;
import com.zalremex.gui.ui.common.CMCommonChooseFragment;
import com.zalremex.gui.ui.common.CMWebFragment;
import com.zalremex.gui.ui.common.CMWebWeizhangFragment;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.ui.service.CMServiceFragment;
import com.zalremex.gui.ui.shouye.CMContentFragment;
import com.zalremex.gui.ui.wo.CMWoFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CarJobsTest extends AppTest {

	@Test
	public void homePickerChoosesModelWhenLoggedOutAndLoginKeepsIt() throws Exception {
		start();
		click(R.id.llRemen);
		screen(CMAddcarFragment.class);
		// While logged out, the chosen model exists only in the app until login.
		pickCar("大众", "速腾", "速腾  2015款 1.4TSI 自动舒适型");
		screen(CMContentFragment.class);
		waitFor(() -> "一汽-大众速腾".equals(text(R.id.tvInfo)));
		login("13300000901");
		// After login the model picked while logged out must appear on the server. carsOnServer
		// throws no checked exception, which lets it run inside this lambda.
		waitFor(() -> carsOnServer().contains("\"model_id\":4111"));
	}

	@Test
	public void homeCarListChoosesCurrentCarAndFeedFollowsIt() throws Exception {
		start();
		login("13300000902");
		// Two cars are added server-side so the list has a choice to make.
		data("v2/user/add_car", "model_id", "1111");
		data("v2/user/add_car", "model_id", "4111");
		click(R.id.tab_home);
		screen(CMContentFragment.class);
		click(R.id.llRemen);
		screen(CMCarListFragment.class);
		// Tapping a row makes that car the current one. The home info line and the Me car name
		// must both follow the choice.
		tap("一汽-大众 速腾");
		screen(CMContentFragment.class);
		waitFor(() -> "一汽-大众 速腾".equals(text(R.id.tvInfo)));
		click(R.id.tab_wo);
		screen(CMWoFragment.class);
		waitFor(() -> "一汽-大众 速腾".equals(text(R.id.tvCarName)));
		// the feed puts the chosen series' questions first
		click(R.id.tab_home);
		screen(CMContentFragment.class);
		waitFor(() -> shown().contains("冷车启动发动机有异响怎么办？"));
	}

	@Test
	public void myCarsAddEditAndDelete() throws Exception {
		start();
		login("13300000903");
		click(R.id.btCarNext);
		screen(CMCarListFragment.class);
		tap("+ 添加车辆");
		screen(CMAddcarFragment.class);
		pickCar("奥迪", "A4L", "A4L  2015款 35 TFSI 自动标准型");
		screen(CMCarListFragment.class);
		// the first car becomes the default, here and on the server, with its brand for the 4S search
		waitFor(() -> "奥迪 A4L".equals(api("v2/user/info", cookies()).optJSONObject("data").optJSONObject("user_info").optString("car")));
		// The brand of the first car is also kept in CMPreference.
		assertEquals("奥迪", new CMPreference(main).getChooseBrandName());
		tap("奥迪 A4L");
		screen(CarDetailsFragment.class);
		click(R.id.tvChepai);
		screen(CMCommonChooseFragment.class);
		tap("津");
		screen(CarDetailsFragment.class);
		type(R.id.etChepai, "A12345");
		type(R.id.etFadongji, "E778899");
		type(R.id.etChejia, "LFV123456");
		type(R.id.etCarColor, "白色");
		click(R.id.btPost);
		waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		screen(CMCarListFragment.class);
		// After saving, the row is listed under a different label than before, so it is tapped by
		// that new label.
		tap("一汽奥迪 A4L");
		screen(CarDetailsFragment.class);
		// Reopening the car shows that all five edited fields were kept.
		assertEquals("津|A12345|E778899|LFV123456|白色", text(R.id.tvChepai) + "|" + text(R.id.etChepai) + "|"
				+ text(R.id.etFadongji) + "|" + text(R.id.etChejia) + "|" + text(R.id.etCarColor));
		// the car list on the home screen offers the delete
		click(R.id.ivABack);
		// Two back steps leave the details screen and then the car list.
		click(R.id.ivABack);
		click(R.id.tab_home);
		click(R.id.llRemen);
		screen(CMCarListFragment.class);
		longPress("一汽奥迪 A4L");
		confirm("是否要删除?");
		waitFor(() -> !shown().contains("一汽奥迪 A4L"));
		// Deleting the only car leaves the server list empty.
		assertEquals("[]", carsOnServer());
	}

	@Test
	public void maintenanceCheckOpensScheduleForCar() throws Exception {
		start();
		login("13300000904");
		openService();
		click(R.id.llChaBaoyang);
		screen(CarManagerListFragment.class);
		tap("+ 添加车辆");
		screen(CMAddcarFragment.class);
		pickCar("本田", "雅阁", "雅阁  2015款 2.0L LX 舒适版");
		screen(CarManagerListFragment.class);
		tap("本田 雅阁");
		screen(CarDetailsFragment.class);
		click(R.id.llGoucheTime);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so month index 2 shows up as 03 in buy_date below.
		date.updateDate(2020, 2, 7);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		type(R.id.etLi, "12000");
		click(R.id.btPost);
		screen(CMWebFragment.class);
		String url = webUrl();
		// The schedule URL carries the typed mileage and the formatted purchase date as query
		// parameters.
		assertTrue(url, url.endsWith("&now_mile=12000&buy_date=2020-03-07"));
		String page = get(url);
		// The fetched page must name the full model and give the next service mileage.
		assertTrue(page, page.contains("广汽本田 雅阁 2015款 2.0L LX 舒适版") && page.contains("下次保养：15000公里"));
		// On this web page ivShare leads back to the service screen.
		click(R.id.ivShare);
		screen(CMServiceFragment.class);
	}

	@Test
	public void violationCheckThenDeleteFromServiceCarList() throws Exception {
		start();
		login("13300000905");
		data("v2/user/add_car", "model_id", "6111");
		openService();
		click(R.id.llChaweizhang);
		screen(CarManagerListFragment.class);
		tap("长安福特 福克斯");
		screen(CarDetailsFragment.class);
		fillViolationForm("冀", "B12345", "E445566", "VIN778899");
		click(R.id.btPost);
		screen(CMWebWeizhangFragment.class);
		String url = webUrl();
		// The violation URL ends with the joined plate, then the engine and chassis numbers, all
		// separated by commas.
		assertTrue(url, url.startsWith(backend.baseUrl() + "web/weizhang#") && url.endsWith(",冀B12345,E445566,VIN778899"));
		// Posting also stores the plate on the server, with the area prefix and the number joined
		// together.
		assertEquals("冀B12345", data("v2/user/cars").getJSONArray("list").getJSONObject(0).getString("plate_number"));
		click(R.id.ivShare);
		// Leaving the violation page returns to the service screen, which is ready once the advert
		// view shows.
		waitFor(() -> view(R.id.ivAdvertise).isShown());
		click(R.id.llChaweizhang);
		screen(CarManagerListFragment.class);
		longPress("长安福特 福克斯");
		confirm("是否要删除?");
		waitFor(() -> !shown().contains("长安福特 福克斯"));
		assertEquals("[]", carsOnServer());
	}

	@Test
	public void detailsFormRefusesEmptyFieldAndMalformedPlate() throws Exception {
		start();
		login("13300000906");
		data("v2/user/add_car", "model_id", "5111");
		openService();
		click(R.id.llChaweizhang);
		screen(CarManagerListFragment.class);
		tap("一汽丰田 卡罗拉");
		screen(CarDetailsFragment.class);
		// The engine field is left empty on purpose, and the plate is only three characters long.
		fillViolationForm("京", "A12", "", "VIN1");
		click(R.id.btPost);
		waitFor(() -> "请输入发动机号".equals(ShadowToast.getTextOfLatestToast()));
		// A refused post stores nothing: the plate on the server is still empty.
		assertEquals("", data("v2/user/cars").getJSONArray("list").getJSONObject(0).getString("plate_number"));
		type(R.id.etFadongji, "E1");
		click(R.id.btPost);
		screen(CMWebWeizhangFragment.class);
		// The short plate is accepted and stored as typed.
		assertEquals("京A12", data("v2/user/cars").getJSONArray("list").getJSONObject(0).getString("plate_number"));
		// the stored plate is not a valid one: the form offers no plate and asks for one again
		click(R.id.ivABack);
		screen(CarManagerListFragment.class);
		tap("一汽丰田 卡罗拉");
		screen(CarDetailsFragment.class);
		// Both the area and the plate number come back empty.
		assertEquals("|", text(R.id.tvChepai) + "|" + text(R.id.etChepai));
		click(R.id.btPost);
		waitFor(() -> "请输入车牌号".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void expiredSessionOnCarListLeadsToLoginAndBack() throws Exception {
		start();
		login("13300000907");
		waitFor(() -> shown().contains("车主0907"));
		data("v2/user/add_car", "model_id", "4121");
		// the server ends the session, the app still holds it
		data("v2/user/logout");
		click(R.id.tab_home);
		click(R.id.llRemen);
		screen(CMLoginFragment.class);
		// Opening the car list with the dead session sends the user to login with this toast.
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		// Cleared so the code-sent toast check cannot match an older toast.
		ShadowToast.reset();
		type(R.id.etName, "13300000907");
		click(R.id.btCountDown);
		waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		// Kind 1 is the SMS kind read for this login code.
		type(R.id.etPass, backend.smsCode("13300000907", 1));
		click(R.id.btLogin);
		// After logging in again the app returns to the car list it was trying to open, not the
		// home screen.
		screen(CMCarListFragment.class);
		waitFor(() -> shown().contains("一汽-大众 迈腾"));
	}

	private void openService() {
		click(R.id.tab_service);
		screen(CMServiceFragment.class);
		// The service screen counts as ready once its advert view is shown.
		waitFor(() -> view(R.id.ivAdvertise).isShown());
	}

	/** Posts a form to the backend with the app's session, checks that it succeeded and returns the answer's data. */
	private JSONObject data(String path, String... form) throws Exception {
		JSONObject answer = api(path, cookies(), form);
		// The whole answer is the assertion message, so a failure shows the server's error.
		assertEquals(answer.toString(), 0, answer.getJSONObject("error").getInt("code"));
		return answer.getJSONObject("data");
	}

	private String carsOnServer() {
		try {
			// Checked exceptions are wrapped so this method can be called inside waitFor lambdas.
			return data("v2/user/cars").getJSONArray("list").toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Chooses the plate area on the chooser screen, then types the other fields. An empty string
	 * leaves a field blank.
	 */
	private void fillViolationForm(String area, String plate, String engine, String chassis) {
		click(R.id.tvChepai);
		screen(CMCommonChooseFragment.class);
		tap(area);
		screen(CarDetailsFragment.class);
		type(R.id.etChepai, plate);
		type(R.id.etFadongji, engine);
		type(R.id.etChejia, chassis);
	}
}
