/*
 * Base handler for async HTTP calls: success does nothing, while failure shows a toast for a
 * timeout or a server error.
 */
package com.zalremex.gui.http;

import android.widget.Toast;

import com.zalremex.gui.CMApplication;
import com.zalremex.gui.R;
import com.zalremex.gui.sharedpreference.CMCacheHttpPreference;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class CMHttpResponseHandler extends AsyncHttpResponseHandler {
	/**
	 * Left empty; a subclass must override it before the response body is used at all.
	 */
	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	}

	/**
	 * Only status 0 and status 500 give the user any feedback; any other status, such as 404,
	 * fails silently.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		// The async HTTP library reports status 0 when no response arrived at all, such as on a
		// timeout.
		if (statusCode == 0) {
			Toast.makeText(
					CMApplication.getInstance(),
					CMApplication.getInstance().getResources()
							.getString(R.string.net_timeout_str),
					Toast.LENGTH_SHORT).show();
			// After the toast, removeUselessIp runs on a freshly created preference object.
			CMCacheHttpPreference cache = new CMCacheHttpPreference(
					CMApplication.getInstance());
			cache.removeUselessIp();
		} else if (statusCode == 500) {
			Toast.makeText(
					CMApplication.getInstance(),
					CMApplication.getInstance().getResources()
							.getString(R.string.net_exception_str),
					Toast.LENGTH_SHORT).show();
		}
	}

}
