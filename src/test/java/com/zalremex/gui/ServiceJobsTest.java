/*
 * Drives the service tab flows under Robolectric: the grid of helpers, offline essentials and
 * emergency numbers, nearby places on list and map, driving routes, partner shop pages and the
 * user's own 4S shops. Each test starts through openServiceTab, logged out, as the seeded owner by
 * password, or as a new user by SMS code. Screens are reached by tapping shown text. Phone numbers
 * are checked through callConfirmed, which accepts the call dialog and reads the CALL intent the
 * app started.
 */
package com.zalremex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.loopj.android.http.PersistentCookieStore;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.ui.addcar.CMAddcarFragment;
import com.zalremex.gui.ui.emergency.CMEmerListFragment;
import com.zalremex.gui.ui.emergency.CMEmergencyPinpaiFragment;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.ui.parking.CMParkingFragment;
import com.zalremex.gui.ui.renzheng.CMRenzhengFragment;
import com.zalremex.gui.ui.service.CMBaiduFragment;
import com.zalremex.gui.ui.service.CMDriveLineFragment;
import com.zalremex.gui.ui.service.CMServiceFragment;
import com.zalremex.gui.ui.wo.CMSSFragment;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshListView;

import java.util.HashSet;
import java.util.Set;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ServiceJobsTest extends AppTest {

	@Test
	public void serviceTabShowsGridEventsAndMyShops() {
		startOnServiceTab(true);
		waitFor(() -> shown().contains("北京朝阳奥迪4S店"));
		String shown = shown();
		for (String entry : new String[] { "应急助手", "新手必备", "附近4S店", "用车百科", "附近停车场", "附近加油站", "交通路况",
				"春季保养季", "免费空调检测", "100001" }) {
			assertTrue(entry, shown.contains(entry));
		}
		assertFalse(shown.contains("+ 添加我的4S店"));
	}

	@Test
	public void offlineEssentialsLeadToPhoneListsThatDial() {
		startOnServiceTab(false);
		// The offline service the app asked to start is run to its end before the essentials and
		// emergency pages are opened.
		runStartedServices();
		tap("新手必备");
		waitFor(() -> shown().contains("仪表指示灯") && shown().contains("保养常识"));
		click(R.id.ivABack);
		tap("应急助手");
		tap("道路救援");
		tap("公共救援电话");
		screen(CMEmerListFragment.class);
		tap("火警");
		// A public emergency entry and a brand's roadside line both go through the same call
		// dialog.
		assertEquals("tel:119", callConfirmed("119"));
		click(R.id.ivABack);
		tap("品牌道路救援");
		screen(CMEmergencyPinpaiFragment.class);
		waitFor(() -> shown().contains("奥迪|24小时道路救援|400-800-0001"));
		tap("宝马");
		assertEquals("tel:400-800-0002", callConfirmed("400-800-0002"));
	}

	@Test
	public void nearby4SShopsAreThoseOfMyBrand() {
		startOnServiceTab(true);
		tap("附近4S店");
		screen(CMParkingFragment.class);
		waitFor(() -> shown().contains("北京望京奥迪4S店"));
		assertTrue(shown().contains("一汽奥迪 A4L"));
		assertFalse(shown().contains("宝马"));
		tap("电话");
		assertEquals("tel:010-64830794", callConfirmed("010-64830794"));
	}

	@Test
	public void nearbyPlacesByKeywordOnListAndMapLeadToARoute() {
		startOnServiceTab(false);
		tap("附近停车场");
		waitFor(() -> shown().contains("王府井地下停车场|601米|北京市东城区王府井大街"));
		ListView list = ((PullToRefreshListView) view(R.id.lvCommon)).getRefreshableView();
		// A pull up from the list's end (dy -600) loads the next page. The set check fails if any
		// title repeats across the pages.
		pull(R.id.lvCommon, -600);
		waitFor(() -> list.getCount() > 10);
		Set<String> places = new HashSet<>();
		for (int i = 0; i < list.getCount(); i++) {
			assertTrue("the next page adds new places", places.add(((CarDetails) list.getItemAtPosition(i)).getTitle()));
		}
		click(R.id.btMap);
		waitFor(() -> shown().contains("第1 - 10家停车"));
		// On the map, the marker labelled 0 is tapped first to show its place, whose name opens
		// the route screen.
		tap("0");
		tap("王府井地下停车场");
		screen(CMDriveLineFragment.class);
		assertTrue(shown().startsWith("王府井地下停车场"));
	}

	@Test
	public void nearby4SPlacesFromAServiceEntryShowMyCarAbove() {
		startOnServiceTab(true);
		// The places screen is opened directly with a title and category, as a service entry would
		// open it. It shows the owner's car above the list, and the change link leads to the car
		// picker.
		CMBaiduFragment places = CMBaiduFragment.getInstance();
		Bundle bundle = new Bundle();
		bundle.putString("title", "附近4S店");
		bundle.putString("category", "4S店");
		places.setArguments(bundle);
		main.switchContent(places, true);
		waitFor(() -> shown().contains("附近4S店|一汽奥迪 A4L|更改|亚运村汽车4S店"));
		tap("更改");
		screen(CMAddcarFragment.class);
	}

	@Test
	public void drivingRouteShowsThreeRoutesWithTimeAndDistance() {
		startOnServiceTab(true);
		tap("附近4S店");
		tap("导航");
		screen(CMDriveLineFragment.class);
		for (int id : new int[] { R.id.tvTime1, R.id.tvTime2, R.id.tvTime3 }) {
			waitFor(() -> view(id).isShown());
			String route = text(id);
			// Each of the three routes reads as optional hours and minutes, a newline, then
			// kilometres with one decimal, for example "1小时5分钟" then "12.3公里".
			assertTrue(route, route.matches("(\\d+小时)?(\\d+分钟)?\\n\\d+\\.\\d公里"));
		}
	}

	@Test
	public void partnerPageShowsTechniciansEventsCallsAndRoute() {
		startOnServiceTab(true);
		// A partner shop's page lists its technicians and events. Its phone line dials, and its
		// address opens the route screen.
		tap("北京朝阳奥迪4S店");
		screen(CMRenzhengFragment.class);
		waitFor(() -> shown().contains("王师傅|高级技师") && shown().contains("春季保养季"));
		tap("电话: 010-61215279");
		assertEquals("tel:010-61215279", callConfirmed("010-61215279"));
		tap("北京市朝阳区朝阳北路25号");
		screen(CMDriveLineFragment.class);
		waitFor(() -> view(R.id.llLine1).isShown());
	}

	@Test
	public void myShopsAreAddedFromListAndMapAndDeletedByLongPress() {
		startOnServiceTab("13312340001");
		tap("+ 添加我的4S店");
		screen(CMSSFragment.class);
		tap("+ 添加我的4S店");
		tap("北京西城丰田4S店");
		screen(CMSSFragment.class);
		waitFor(() -> shown().contains("北京西城丰田4S店"));
		tap("+ 添加我的4S店");
		click(R.id.btMap);
		tap("0");
		tap("北京西城丰田4S店");
		screen(CMRenzhengFragment.class);
		click(R.id.ivABack);
		tap("1");
		tap("北京顺义本田4S店");
		screen(CMRenzhengFragment.class);
		tap("选择此店");
		screen(CMSSFragment.class);
		waitFor(() -> shown().contains("北京西城丰田4S店") && shown().contains("北京顺义本田4S店"));
		longPress("北京西城丰田4S店");
		ShadowDialog.getLatestDialog().findViewById(R.id.btConfim).performClick();
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		click(R.id.ivABack);
		screen(CMServiceFragment.class);
		waitFor(() -> shown().contains("北京顺义本田4S店"));
		assertFalse(shown().contains("北京西城丰田4S店"));
	}

	@Test
	public void myShopsMapKeepsTheBrandChosenOnTheList() {
		startOnServiceTab("13312340003");
		tap("+ 添加我的4S店");
		screen(CMSSFragment.class);
		tap("+ 添加我的4S店");
		tap("请选择您的车辆品牌");
		// The brand picked on the list must carry over to the map, so no other brand's shop may
		// show there.
		pickCar("宝马", "3系", "3系  2015款 320Li 时尚型");
		waitFor(() -> shown().contains("北京海淀宝马4S店"));
		click(R.id.btMap);
		tap("0");
		waitFor(() -> shown().contains("宝马4S店"));
		assertFalse(shown(), shown().matches(".*(奥迪|丰田|本田|大众|福特)4S店.*"));
	}

	@Test
	public void expiredSessionOnMyShopsLeadsToLogin() {
		startOnServiceTab("13312340002");
		// Only the sid cookie is dropped on the app's side, so the app still believes it is logged
		// in while the backend sees no session.
		PersistentCookieStore cookies = new PersistentCookieStore(main);
		for (Cookie cookie : cookies.getCookies()) {
			if (cookie.getName().equals("sid")) {
				cookies.deleteCookie(cookie);
			}
		}
		click(R.id.llAddSSS);
		screen(CMLoginFragment.class);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
	}

	/** Starts the app, logs the seeded car owner in if asked, and opens the service tab. */
	private void startOnServiceTab(boolean owner) {
		start();
		if (owner) {
			loginOwner();
		}
		openServiceTab();
	}

	/**
	 * A fresh user logs in by SMS code with the given phone number.
	 */
	private void startOnServiceTab(String newUser) {
		start();
		login(newUser);
		openServiceTab();
	}

	private void openServiceTab() {
		click(R.id.tab_service);
		screen(CMServiceFragment.class);
		// The tab counts as loaded once its grid entry for nearby 4S shops shows.
		waitFor(() -> shown().contains("附近4S店"));
	}

	/** Runs the services the app asked Android to start, as Android would. */
	private void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Each start request is taken in turn until none is left. Each is run as CMOfflineService,
		// and the loop waits until that service stops itself.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			CMOfflineService service = Robolectric.buildService(CMOfflineService.class, intent).create()
					.startCommand(0, 1).get();
			waitFor(() -> shadowOf(service).isStoppedBySelf());
		}
	}

	/** Confirms the call dialog showing the number and returns the number Android was asked to call. */
	private String callConfirmed(String number) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's message must be exactly the number, and its positive button places the
		// call.
		assertEquals(number, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent call = shadowOf(main).getNextStartedActivity();
		// Confirming must start a CALL intent, whose data string is returned, for example tel:119.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		return call.getDataString();
	}
}
