/*
 * Callback with two forms: a picture result code alone, or a code with a URL.
 */
package com.zalremex.gui.cminterface;

public interface CMDataCallBack {

	public void onPicCallBack(String rcode);

	public void onPicUrlCallBack(String rcode, String url);

}
