package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalremex.gui.GuideActivity;
import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The device's part of a start, under Robolectric: the launcher intent opens GuideActivity, the
 * guide's enter button opens MainActivity, and the home screen's texts are printed and a
 * screenshot is saved to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

	@Test
	public void start() throws Exception {
		GuideActivity guide = launch();
		System.out.println("guide: " + texts(guide.getWindow().getDecorView()));
		MainActivity main = enterMain(guide);
		waitUntil(() -> main.findViewById(R.id.content_frame) != null
				&& texts(main.findViewById(R.id.content_frame)).size() > 5, 30000);
		View root = main.getWindow().getDecorView();
		System.out.println("home: " + texts(root));
		File png = new File("target/home.png");
		screenshot(root, png);
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	/** Starts the app from its launcher intent, as Android's launcher does. */
	public static GuideActivity launch() {
		// Frames only as the clock is advanced: the guide's arrows blink forever.
		ShadowChoreographer.setPaused(true);
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return (GuideActivity) Robolectric.buildActivity(GuideActivity.class, launcher).setup().get();
	}

	/** Taps the guide's enter button and starts the activity it asked for. */
	public static MainActivity enterMain(GuideActivity guide) {
		guide.findViewById(R.id.arrow1111).performClick();
		return (MainActivity) startNext(guide);
	}

	/** Builds and shows the activity the given one last asked Android to start. */
	public static Activity startNext(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		try {
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class);
			return Robolectric.buildActivity(type, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper (and so the answers of the backend) until the condition holds. */
	public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Unlike a device's main looper, which runs by itself, posted work here runs only when
			// this idles it, 20 ms of looper time per round; the real 20 ms sleep gives answers
			// from other threads, such as the backend's, time to arrive between rounds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The texts of the shown TextViews under the view, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim();
			if (text.length() > 0) {
				out.add(text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	static void screenshot(View root, File png) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1),
				Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
