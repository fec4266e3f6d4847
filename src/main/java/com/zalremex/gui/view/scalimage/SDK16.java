/*
 * Static wrapper over View.postOnAnimation, which runs the runnable on the next animation frame
 * and exists from Jelly Bean onward.
 */
package com.zalremex.gui.view.scalimage;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SDK16 {

	public static void postOnAnimation(View view,Runnable r){
		view.postOnAnimation(r);
	}
}
