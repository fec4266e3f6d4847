/*
 * Launches the app through the host helpers, enters past the guide, waits up to 30 seconds for the
 * home fragment to show more than five texts, and checks the tab bar shows.
 */
package com.zalremex.gui;

import static host.AppRun.enterMain;
import static host.AppRun.launch;
import static host.AppRun.texts;
import static host.AppRun.waitUntil;
import static org.junit.Assert.assertTrue;

import com.zalremex.gui.ui.shouye.CMContentFragment;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void guideLeadsToHomeScreen() {
		MainActivity main = enterMain(launch());
		waitUntil(() -> main.mContent instanceof CMContentFragment
				&& texts(main.findViewById(R.id.content_frame)).size() > 5, 30000);
		assertTrue(main.findViewById(R.id.llTab).isShown());
	}
}
