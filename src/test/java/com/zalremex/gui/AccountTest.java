/*
 * Covers the basic SMS login: a new phone number signs in and reaches the Me screen, and a wrong
 * code is refused with no uid stored.
 */
package com.zalremex.gui;

import static org.junit.Assert.assertTrue;

import com.zalremex.gui.ui.wo.CMWoFragment;
import com.zalremex.gui.utils.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

	@Test
	public void phoneAndSmsCodeLogInANewUser() {
		start();
		login("13312345678");
		screen(CMWoFragment.class);
		waitFor(() -> shown().contains("车主5678"));
	}

	@Test
	public void wrongSmsCodeIsRefused() {
		start();
		click(R.id.tab_wo);
		type(R.id.etName, "13312345679");
		click(R.id.btCountDown);
		waitFor(() -> backend.smsCode("13312345679", 1) != null);
		// Picks a code that always differs from the issued one: 111111 if the issued code happens
		// to be 000000, otherwise 000000.
		type(R.id.etPass, "000000".equals(backend.smsCode("13312345679", 1)) ? "111111" : "000000");
		click(R.id.btLogin);
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Util.isEmpty(loginPreference().getLoginUid()));
	}
}
