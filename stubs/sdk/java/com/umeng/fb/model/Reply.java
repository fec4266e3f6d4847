// Stand-in for a Umeng feedback reply.
package com.umeng.fb.model;

public class Reply {
	public final String content;
	boolean sent;

	Reply(String content) {
		this.content = content;
	}
}
