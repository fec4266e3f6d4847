package com.zalremex.gui;

import static host.AppRun.enterMain;
import static host.AppRun.launch;
import static host.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.loopj.android.http.PersistentCookieStore;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.ui.shouye.CMContentFragment;
import com.zalremex.gui.utils.Md5;
import com.zalremex.gui.view.pulltorefrsh.PullToRefreshListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app under Robolectric against the backend replacement (started once per class), from
 * its launcher intent, through its own screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static Backend backend;
	protected MainActivity main;

	@BeforeClass
	public static void startBackend() {
		backend = Backend.start(0);
		System.setProperty("api.base.url", backend.baseUrl());
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	/** Launches the app and goes through the guide to the loaded home screen. */
	protected MainActivity start() {
		main = enterMain(launch());
		waitFor(() -> main.mContent instanceof CMContentFragment
				&& texts(main.mContent.getView()).size() > 5);
		return main;
	}

	protected void waitFor(BooleanSupplier condition) {
		host.AppRun.waitUntil(condition, 30000);
	}

	/** Waits until the current screen is of the type and shows its view. */
	protected <T extends Fragment> T screen(Class<T> type) {
		waitFor(() -> type.isInstance(main.mContent) && main.mContent.isResumed());
		return type.cast(main.mContent);
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	protected View view(int id) {
		View view = main.findViewById(id);
		assertNotNull("view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id), view);
		return view;
	}

	protected void click(int id) {
		view(id).performClick();
		idle();
	}

	protected void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	/** The text of the text view. */
	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** The address the screen's web view last loaded. */
	protected String webUrl() {
		return shadowOf((WebView) view(R.id.shareWebView)).getLastLoadedUrl();
	}

	/** The texts the window shows, joined. */
	protected String shown() {
		return String.join("|", texts(main.getWindow().getDecorView()));
	}

	protected CMLoginPreference loginPreference() {
		return new CMLoginPreference(main);
	}

	/** Logs in with a phone and the SMS code, from the Me tab as a logged-out user does. */
	protected void login(String mobile) {
		click(R.id.tab_wo);
		screen(CMLoginFragment.class);
		type(R.id.etName, mobile);
		click(R.id.btCountDown);
		waitFor(() -> backend.smsCode(mobile, 1) != null);
		type(R.id.etPass, backend.smsCode(mobile, 1));
		click(R.id.btLogin);
		waitFor(() -> !(main.mContent instanceof CMLoginFragment)
				&& !loginPreference().getLoginUid().trim().isEmpty());
	}

	/** Logs the seeded car owner in with a password, which unlike an SMS code works again in the next test. */
	protected void loginOwner() {
		click(R.id.tab_wo);
		screen(CMLoginFragment.class);
		click(R.id.btPass);
		type(R.id.etName1, "13800138000");
		type(R.id.etPass1, "123456");
		click(R.id.btLogin);
		waitFor(() -> !(main.mContent instanceof CMLoginFragment) && !loginPreference().getLoginUid().trim().isEmpty());
	}

	/** Picks the car in the brand list, then the series and model lists. */
	protected void pickCar(String brand, String series, String model) {
		tap(brand);
		tap(series);
		tap(model);
	}

	/**
	 * The shown text view (no editor) whose text is the text, else the first that holds it, scrolling the
	 * shown lists to it; null if none.
	 */
	protected TextView find(String text) {
		List<ListView> lists = new ArrayList<ListView>();
		TextView v = find(main.getWindow().getDecorView(), text, lists);
		for (ListView list : lists) {
			for (int p = 0; v == null && p < list.getCount(); p++) {
				list.setSelection(p);
				idle();
				v = find(list, text, new ArrayList<ListView>());
			}
		}
		return v;
	}

	private static TextView find(View root, String text, List<ListView> lists) {
		List<TextView> holding = new ArrayList<TextView>();
		collect(root, text, holding, lists);
		for (TextView v : holding) {
			if (v.getText().toString().trim().equals(text)) {
				return v;
			}
		}
		return holding.isEmpty() ? null : holding.get(0);
	}

	private static void collect(View view, String text, List<TextView> holding, List<ListView> lists) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().toString().contains(text)) {
			holding.add((TextView) view);
		}
		if (view instanceof ListView) {
			lists.add((ListView) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), text, holding, lists);
		}
	}

	/** Taps the shown text where a finger would: on its nearest clickable view or list row. */
	protected void tap(String text) {
		waitFor(() -> find(text) != null);
		View v = find(text);
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		if (v.hasOnClickListeners()) {
			v.performClick();
		} else {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		}
		idle();
	}

	/** The list row that shows the text. */
	protected View row(String text) {
		waitFor(() -> find(text) != null);
		View v = find(text);
		while (!(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** Holds a finger on the list row that shows the text past the long-press time and lifts it; the screen stays. */
	protected void longPress(String text) {
		View row = row(text);
		Fragment before = main.mContent;
		long down = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
		row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
		assertSame("the release after a long press is no click", before, main.mContent);
	}

	/** Drags the pull-to-refresh list from its start (dy > 0) or its end (dy < 0) and lets go. */
	protected void pull(int id, int dy) {
		PullToRefreshListView view = (PullToRefreshListView) view(id);
		ListView list = view.getRefreshableView();
		list.setSelection(dy > 0 ? 0 : list.getCount() - 1);
		idle();
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y + dy, 0));
		idle();
	}

	/** The texts the latest dialog shows, joined. */
	protected static String dialogText() {
		return String.join("|", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
	}

	/** Checks that the latest dialog asks the prompt and confirms it. */
	protected void confirm(String prompt) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(prompt, ((TextView) dialog.findViewById(R.id.tvContent)).getText().toString());
		dialog.findViewById(R.id.btConfim).performClick();
		idle();
	}

	/** The cookie header of the app's session. */
	protected static String cookies() {
		StringBuilder header = new StringBuilder();
		for (Cookie c : new PersistentCookieStore(RuntimeEnvironment.getApplication()).getCookies()) {
			header.append(header.length() == 0 ? "" : "; ").append(c.getName()).append('=').append(c.getValue());
		}
		return header.toString();
	}

	/** Posts a form (name, value, ...) to the backend with the cookie header (null: none) and returns the connection. */
	protected static HttpURLConnection post(String path, String cookies, String... form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
		c.setDoOutput(true);
		if (cookies != null) {
			c.setRequestProperty("Cookie", cookies);
		}
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		return c;
	}

	/** Posts a form to the backend with the cookie header (null: none) and returns its JSON answer. */
	protected static JSONObject api(String path, String cookies, String... form) {
		try {
			return new JSONObject(read(post(path, cookies, form).getInputStream()));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Logs in over HTTP with mobile and password and returns the session cookie header. */
	protected static String session(String mobile, String password) throws IOException {
		HttpURLConnection c = post("v2/user/login", null, "mobile", mobile, "password", Md5.toMD5(password));
		String cookies = "";
		for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
			if (c.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
				cookies += (cookies.isEmpty() ? "" : "; ") + c.getHeaderField(i).split(";")[0];
			}
		}
		return cookies;
	}

	/** The text at the address. */
	protected static String get(String url) throws IOException {
		return read(new URL(url).openStream());
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream s = in) {
			return new String(s.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
