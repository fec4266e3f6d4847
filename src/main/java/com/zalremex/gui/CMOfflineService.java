/*
 * Unbound started service that downloads an offline zip package whose URL and version code arrive
 * as intent extras. It acts only when a network is available and no download is already running. A
 * synchronized flag guards against overlapping downloads, and the HTTP callbacks clear it. On
 * success it records the version and saves the file; in both outcomes it stops itself.
 */
package com.zalremex.gui;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.loopj.android.http.BinaryHttpResponseHandler;

import org.apache.http.Header;

public class CMOfflineService extends Service{
	
	/**
	 * Read and written only through the synchronized accessors, because the HTTP callbacks clear
	 * it outside onStartCommand.
	 */
	private boolean isDownloading=false;
	
	private CMLoginPreference preference;

	/**
	 * 
	 * 设置当前是否正在下载中
	 */
	public synchronized void setDownloading(boolean isLoad){
		this.isDownloading=isLoad;
	}
	public synchronized boolean isDownloading(){
		return this.isDownloading;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		preference=new CMLoginPreference(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		initDownLoadingOffLine(intent);
		
		return super.onStartCommand(intent, flags, startId);
	}	
	
	
	/**
	 * Both values persist across start commands; codeIn is 0 until the first download begins.
	 */
	private String url;
	private int codeIn;
	private void initDownLoadingOffLine(Intent intent) {
		int version = preference.getGloaleOffLineVersion();
		CMLog.i("TAG", "===="+"getOffLineata======"+codeIn);
		if (Util.getNetworkType()) {   // 联网情况下做如下的动作
			CMLog.i("TAG","====getOffLineata===wwiwiwiwiwwiwii===");
			
			if(version!=codeIn&&intent!=null){
				Bundle mBundle=intent.getExtras();
				if(mBundle!=null){
					if(mBundle.containsKey("url")){
						// The flag is set before the request is sent, so a second start command
						// during a download does nothing.
						if(!isDownloading()){
							setDownloading(true);
							url=mBundle.getString("url");
							// Bundle.getInt returns 0 when "code" is absent.
							codeIn=intent.getExtras().getInt("code");
							
							preference.setCacheName("2.0");
							// Only application/zip responses reach onSuccess.
							String[] allowedTypes = new String[]{"application/zip"};
							CMHttpClient.getInstance().getFile(url,new BinaryHttpResponseHandler(allowedTypes)
							{
								@Override
								public void onSuccess(int statusCode, Header[] headers,byte[] btdata) {
										// The version is saved only here, so a failed download
										// leaves the stored version unchanged and a later start
										// can retry.
										setDownloading(false);
										//下载成功才保存版本号.下次需要判断
										preference.setGloaleOffLineVersion(codeIn);
										Util.saveFile(btdata,preference,codeIn);
										stopSelf();

								}

								@Override
								public void onFailure(int statusCode, Header[] headers,
										byte[] binaryData, Throwable error) {
									
									CMLog.i("TAG", statusCode+"===onFailure=======initDownLoadingOffLine------"+error.getLocalizedMessage());
									setDownloading(false);
									stopSelf();
								} 
								
							});
						}
					}
				}
				
			}
			
		}
	}

}
