// Stand-in for the Umeng push message.
package com.umeng.message.entity;

import java.util.HashMap;
import java.util.Map;

public class UMessage {
	public String title;
	public String text;
	public String url;
	public String ticker;
	public String msg_id;
	public Map<String, String> extra = new HashMap<String, String>();
}
