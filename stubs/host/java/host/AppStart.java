package host;

import backend.Backend;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Host for the README's start command: Robolectric stands in for the Android device. Starts the
 * backend replacement, points the app at it and launches the app as Android does (AppRun).
 */
public class AppStart {

	public static void main(String[] args) {
		Backend backend = Backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.setProperty("api.base.url", backend.baseUrl());
		System.out.println("backend replacement at " + backend.baseUrl());
		Result result = JUnitCore.runClasses(AppRun.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		backend.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
