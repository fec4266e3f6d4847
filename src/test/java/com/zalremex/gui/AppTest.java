package com.zalremex.gui;

import static host.AppRun.enterMain;
import static host.AppRun.launch;
import static host.AppRun.texts;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import backend.Backend;

import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.ui.shouye.CMContentFragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
