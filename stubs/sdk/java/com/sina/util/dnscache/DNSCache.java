// Stand-in for the Sina DNS cache: preloading resolves the domains once in the background with the
// system resolver.
package com.sina.util.dnscache;

import android.content.Context;

import java.net.InetAddress;

public class DNSCache {
	private static final DNSCache INSTANCE = new DNSCache();

	public static void Init(Context context) {
	}

	public static DNSCache getInstance() {
		return INSTANCE;
	}

	/**
	 * Resolves each domain once and keeps no results, unlike the real cache.
	 */
	public void preLoadDomains(final String[] domains) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				for (String domain : domains) {
					try {
						InetAddress.getAllByName(domain);
					} catch (Exception e) {
						// unresolved domains are simply not cached
					}
				}
			}
		}, "dnscache-preload");
		thread.setDaemon(true);
		thread.start();
	}
}
