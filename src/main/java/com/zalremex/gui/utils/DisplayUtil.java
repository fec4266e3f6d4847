/*
 * Converts between pixel, dp and sp sizes using the display density or scaled font density, sorts
 * a screen into big, middle or small by its diagonal in inches and density, and reads the screen's
 * width and height through reflection. Each conversion has a float-scale form that does the
 * arithmetic and a Context form that reads the scale from the current DisplayMetrics and delegates
 * to it.
 */
package com.zalremex.gui.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import java.lang.reflect.Method;

public class DisplayUtil {
	/** 大物理尺寸 */
	public static final int PhysicalDimensions_Big = 0;
	/** 中物理尺寸 */
	public static final int PhysicalDimensions_Middle = 1;
	/** 小物理尺寸 */
	public static final int PhysicalDimensions_Small = 2;

	/** 将px值转换为dip或dp值，保证尺寸大小不变 */
	public static int px2dip(float pxValue, float scale) {
		// Adding 0.5 before the int cast rounds positive results to the nearest whole number. For
		// example, 3 px at density 2.0 gives 1.5 + 0.5 = 2.
		return (int) (pxValue / scale + 0.5f);
	}

	/** 将px值转换为dip或dp值，保证尺寸大小不变 */
	public static int px2dip(float pxValue, Context context) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return px2dip(pxValue, scale);
	}

	/** 将dip或dp值转换为px值，保证尺寸大小不变 */
	public static int dip2px(float dipValue, float scale) {
		// Rounds the same way as px2dip. For example, 10 dp at density 1.5 gives 15.0 + 0.5, which
		// truncates to 15.
		return (int) (dipValue * scale + 0.5f);
	}

	/** 将dip或dp值转换为px值，保证尺寸大小不变 */
	public static int dip2px(float dipValue, Context context) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return dip2px(dipValue, scale);
	}

	/** 将px值转换为sp值，保证文字大小不变 */
	public static int px2sp(float pxValue, float fontScale) {
		return (int) (pxValue / fontScale + 0.5f);
	}

	/** 将px值转换为sp值，保证文字大小不变 */
	public static int px2sp(float pxValue, Context context) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return px2sp(pxValue, fontScale);
	}

	/** 将sp值转换为px值，保证文字大小不变 */
	public static int sp2px(float spValue, float fontScale) {
		return (int) (spValue * fontScale + 0.5f);
	}

	/** 将sp值转换为px值，保证文字大小不变 */
	public static int sp2px(float spValue, Context context) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return sp2px(spValue, fontScale);
	}

	/**
	 * 获取屏幕物理尺寸类别
	 * 
	 * @return PhysicalDimensions_Big PhysicalDimensions_Small PhysicalDimensions_Middle
	 */
	public static final int getPhysicalDimensions(Context fullContext) {
		DisplayMetrics metrics = fullContext.getResources().getDisplayMetrics();
		float density = metrics.density;
		float widthDpi = metrics.xdpi;
		float heightDpi = metrics.ydpi;
		// Width and height are converted to inches by dividing pixels by the dots per inch on each
		// axis.
		float width = metrics.widthPixels / widthDpi;
		float height = metrics.heightPixels / heightDpi;
		double DP = Math.sqrt(width * width + height * height);
		// A diagonal of 8 inches or more is big. A diagonal of 6 inches or less, or a density
		// above 1.0, is small, and anything else is middle. For example, 1080x1920 at 480 dpi
		// gives sqrt(2.25² + 4²) ≈ 4.6, which is small. A 1024x600 screen at 170 dpi gives about
		// 7.0 inches, which is middle only at density 1.0 or below.
		return (DP >= 8.0) ? PhysicalDimensions_Big : (((DP <= 6.0) || (density > 1.0)) ? PhysicalDimensions_Small : PhysicalDimensions_Middle);
	}

	/*
	 * 获取屏幕宽度和高度，针对不同的SDK版本通过反射读取
	 */
	public static final int[] getScreenWidht(Display display) {
		int arrayOfInt[] = null;
		// Only API level 13 uses getRealHeight and getRealWidth, while level 14 and above use
		// getRawHeight and getRawWidth. Any other level returns null.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR2) {
			try {
				arrayOfInt = new int[2];
				Class c = Class.forName("android.view.Display");
				Method method = c.getMethod("getRealHeight");
				int height = (Integer) method.invoke(display);
				method = c.getMethod("getRealWidth");
				int width = (Integer) method.invoke(display);
				// The result is ordered as width, then height, even though height is read first.
				arrayOfInt[0] = width;
				arrayOfInt[1] = height;
				return arrayOfInt;
			} catch (Exception e) {
				// A failed reflective call returns null rather than a half-filled array.
				arrayOfInt = null;
			}

		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// 14
			try {
				arrayOfInt = new int[2];
				final Class c = Class.forName("android.view.Display");
				Method method = c.getMethod("getRawHeight");
				int height = (Integer) method.invoke(display);
				method = c.getMethod("getRawWidth");
				int width = (Integer) method.invoke(display);
				arrayOfInt[0] = width;
				arrayOfInt[1] = height;
				return arrayOfInt;
			} catch (Exception e) {
				arrayOfInt = null;
			}
		}
		return arrayOfInt;
	}
}
