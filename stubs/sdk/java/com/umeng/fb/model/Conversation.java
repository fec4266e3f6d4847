// Stand-in for the Umeng feedback conversation: sync hands the unsent user replies to the listener
// on the main thread and marks them sent.
package com.umeng.fb.model;

import android.os.Handler;
import android.os.Looper;

import com.umeng.fb.SyncListener;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
	private final List<Reply> replies = new ArrayList<Reply>();

	public void addUserReply(String content) {
		replies.add(new Reply(content));
	}

	/**
	 * Never contacts a server or calls onReceiveDevReply, unlike Umeng's sync.
	 */
	public void sync(final SyncListener listener) {
		final List<Reply> unsent = new ArrayList<Reply>();
		for (Reply reply : replies) {
			if (!reply.sent) {
				reply.sent = true;
				unsent.add(reply);
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onSendUserReply(unsent);
			}
		});
	}
}
