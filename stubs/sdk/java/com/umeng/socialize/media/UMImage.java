// Stand-in for the Umeng social share image (not shown by the stand-in).
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	public UMImage(Context context, int resId) {
	}
}
