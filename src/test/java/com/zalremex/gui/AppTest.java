package com.zalremex.gui;

import backend.Backend;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the app under Robolectric against the backend replacement, started once per class. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static Backend backend;

	@BeforeClass
	public static void startBackend() {
		backend = Backend.start(0);
		System.setProperty("api.base.url", backend.baseUrl());
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}
}
