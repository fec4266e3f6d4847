/*
 * Starts the app's process-wide services: it keeps a static reference to itself, then sets up a
 * DNS cache, the location client, push and feedback handling, and the image loader, in that order.
 * The location listener copies each fix into the login preferences. It then stops the client, so
 * startLocation is needed to get a fresh fix. The push handler clears notifications while the app
 * is in the foreground and passes notification clicks to CMPushAction.
 */
package com.zalremex.gui;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.zalremex.gui.common.Gloable;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.ui.push.CMPushAction;
import com.zalremex.gui.utils.Util;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sina.util.dnscache.DNSCache;
import com.umeng.fb.push.FeedbackPush;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

/**
 * 程序application
 */
public class CMApplication extends Application {

	private static CMApplication instance;
	private PushAgent mPushAgent;
	private LocationClient mLocationClient;
	private CMLoginPreference loginPreference;
	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first because the preference constructor and the init methods below all use
		// instance; setting it later would hand them null.
		instance = this;
		loginPreference=new CMLoginPreference(instance);
		initDns();
		initLocation();
		initUmeng();
		initImageLoader();
	}
	
	/**
	 * Pre-resolves the API host into the DNS cache so the first request does not wait on a lookup.
	 */
	protected void initDns() {

		DNSCache.Init(instance);
		DNSCache.getInstance().preLoadDomains(
				new String[] { "api.service.example" });
	}

	/**
	 * SDKInitializer must run before the LocationClient is created, because the client needs the
	 * SDK context.
	 */
	private void initLocation() {

		// 在使用SDK各组件之前初始化context信息

		SDKInitializer.initialize(this);
		// -----------location config ------------
		mLocationClient = new LocationClient(getApplicationContext());
		// 声明LocationClient类
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		// 设置定位模式
		option.setCoorType("bd09ll");
		// 返回的定位结果是百度经纬度
		option.setScanSpan(5000);
		// 设置发起定位请求的间隔时间为5000ms
		option.setIsNeedAddress(true);
		// 返回的定位结果包含地址信息
		option.setNeedDeviceDirect(false);
		// 返回的定位结果不包含手机机头的方向
		mLocationClient.setLocOption(option);

		// 注册定位监听事件。
		mLocationClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation loction) {

				// Stopping on the first result makes each start() deliver a single fix, even
				// though the scan span is 5000 ms.
				mLocationClient.stop();
				
				String cityGet=loction.getCity();
				if(!Util.isEmpty(cityGet)){
					// Drops "市" and everything after it, so "北京市" is stored as "北京". A null or
					// empty city leaves the stored city as it was, but province and coordinates
					// below are still overwritten.
					if(cityGet.contains("市")){
						int endIndex=cityGet.indexOf("市");
						loginPreference.setCityInfo(cityGet.substring(0, endIndex));
					}else{
						loginPreference.setCityInfo(cityGet);
					}
					
				}
				loginPreference.setProvince(loction.getProvince());
				// Coordinates are stored as strings by concatenation, so 39.9 becomes "39.9".
				loginPreference.setLatitude(loction.getLatitude()+"");
				loginPreference.setLongtitude(loction.getLongitude()+"");
				
			}

		});

		mLocationClient.start();

	}

	/**
	 * Creates the client on first use; otherwise restarts the existing client, which the listener
	 * stopped after its last fix.
	 */
	public void startLocation() {

		if (mLocationClient == null) {

			initLocation();
		} else {

			mLocationClient.start();

		}
	}

	private void initUmeng() {

		FeedbackPush.getInstance(instance).init(BuildConfig.DEBUG);
		mPushAgent = PushAgent.getInstance(instance);
		mPushAgent.setDebugMode(BuildConfig.DEBUG);
		mPushAgent.setMessageHandler(new UmengMessageHandler() {

			@Override
			public void handleMessage(Context context, UMessage msg) {

				super.handleMessage(context, msg);

				// 应用在前台时清除通知栏通知
				if (!Util.isBackground(context)) {

					// super.handleMessage runs first, so the default notification is shown and
					// then removed. cancelAll also removes any earlier notifications from this
					// app.
					NotificationManager notificationManager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancelAll();

				}

			}

			@Override
			public PendingIntent getClickPendingIntent(Context context,
					UMessage msg) {

				// The library's default click intent is handed to CMPushAction, which returns the
				// PendingIntent actually used.
				return CMPushAction.getInstance().parseAction(context,
						super.getClickPendingIntent(context, msg), msg);
			}
		});

		mPushAgent.enable();

	}

	
	private void initImageLoader() {
		
		// RGB_565 uses 2 bytes per pixel instead of the 4 used by ARGB_8888, halving bitmap
		// memory.
		DisplayImageOptions defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		
		// The memory cache is 2 * 1024 * 1024 = 2,097,152 bytes, the disk cache size is 8 MB, and
		// cached files are named by an MD5 hash.
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this)
				.diskCache(new UnlimitedDiskCache(Gloable.FILE_IMAGE_PATH))
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024)
				.diskCacheSize(8 * 1024 * 1024) // 缓存图片总大小
				.defaultDisplayImageOptions(defaultDisplayImageOptions)
				.build();
		ImageLoader.getInstance().init(configuration);
		
	}
	/**
	 * Returns null until onCreate has run.
	 */
	public static CMApplication getInstance() {
		return instance;
	}

}
