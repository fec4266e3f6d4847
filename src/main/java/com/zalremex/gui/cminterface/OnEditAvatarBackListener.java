/*
 * Listener that receives one Bitmap through its single method.
 */
package com.zalremex.gui.cminterface;

import android.graphics.Bitmap;

public interface OnEditAvatarBackListener {
    public void onBitMapBack(Bitmap b);
}
