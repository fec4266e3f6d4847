/*
 * Listener that receives its results packed into a single Bundle.
 */
package com.zalremex.gui.cminterface;

import android.os.Bundle;

public interface OnCmbackListener {
	public void onCMBack(Bundle b);
}
