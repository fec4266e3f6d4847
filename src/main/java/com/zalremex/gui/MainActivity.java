/*
 * Hosts one content frame and swaps fragments into it, keeping the visible one in mContent, which
 * most other methods branch on. Startup reads launch extras for a passUrl or huodongUrl, shows the
 * home fragment, registers one private receiver for message-dialog and WeChat-login broadcasts,
 * and hands deep-link URLs to CMPushAction. Picture flows start in startCamera or startAlbum,
 * whose target path getFileSave records in CMPostPreference. onActivityResult then downscales the
 * picture, re-saves it as JPEG, passes it to the current fragment and uploads it. Other activity
 * results go to the WebView file-chooser callback or to a share fragment's SSO handler.
 */
package com.zalremex.gui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.zalremex.gui.adapter.CMAddDescAdapter;
import com.zalremex.gui.common.CMWebChromeClient;
import com.zalremex.gui.common.Gloable;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CarTip;
import com.zalremex.gui.sharedpreference.CMCachePreference;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.sharedpreference.CMPostPreference;
import com.zalremex.gui.ui.addquestion.CMAddquestionFragment;
import com.zalremex.gui.ui.answerquestion.CMAnswerquestionFragment;
import com.zalremex.gui.ui.common.CMOffLineShareFragment;
import com.zalremex.gui.ui.hot.CMHotContentFragment;
import com.zalremex.gui.ui.input.CMInputContentFragment;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.ui.login.CMPhoneFragment;
import com.zalremex.gui.ui.push.CMPushAction;
import com.zalremex.gui.ui.push.CMUrlFragment;
import com.zalremex.gui.ui.renzheng.CMRenzhengFragment;
import com.zalremex.gui.ui.service.CMServiceFragment;
import com.zalremex.gui.ui.share.CMShareFragment;
import com.zalremex.gui.ui.shouye.CMContentFragment;
import com.zalremex.gui.ui.wo.CMProfileFragment;
import com.zalremex.gui.ui.wo.CMWoFragment;
import com.zalremex.gui.ui.wo.CMYouhuishareFragment;
import com.zalremex.gui.ui.youhui.CMYouhuiFragment;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.CMAlertDialog;
import com.zalremex.gui.view.CMPicDialog;
import com.zalremex.gui.view.CMTableView;
import com.zalremex.gui.view.CircleImageView;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.UmengRegistrar;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

	/**
	 * Fragment now in content_frame, set by onCreate, by state restore and by switchContent;
	 * picture results, upload callbacks, back presses and broadcasts all dispatch on its runtime
	 * type.
	 */
	public Fragment mContent;

	private String huodongUrl;
	private String passUrl;
	/**
	 * Time of the last back press on a main tab, in milliseconds; a second press within 2000 ms of
	 * it exits.
	 */
	private long tempTime = 0;
	/**
	 * Request codes for the album picker and the camera; onActivityResult also treats 1111 as the
	 * WebView chooser and sends every other code to an SSO handler.
	 */
	private int ALBUM = 9999;
	private int CAMERA = 8888;
	private String mCurrentPhotoPath;
	private CMCachePreference preference;
	private CMLoginPreference loginPreference;
	private CMPostPreference postPreference;
	private int position;

	private CMPicDialog alertDialog = null;
	private CMAlertDialog youmengAlertDialog = null;

	/**
	 * Set in each onCreate, so getInstance returns the most recently created activity, or null
	 * before the first one.
	 */
	private static MainActivity activity;
	/**
	 * One receiver instance serves both filters registered in onCreate and registerThirdApp, so
	 * the single unregisterReceiver in onDestroy removes both registrations.
	 */
	private DialogReceiver receiver = new DialogReceiver();
	private CMTableView tableView;
	private IWXAPI iwxapi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Assigned first because sendUmengToken uses this static as its Context, and other classes
        // may reach the activity through getInstance.
        activity = this;
		preference = new CMCachePreference(MainActivity.this);
		loginPreference = new CMLoginPreference(this);
		postPreference = new CMPostPreference(MainActivity.this);
		// Every fresh creation starts with no chosen car.
		preference.clearChooseCar();
		// Must run before the home fragment is built, since it fills huodongUrl and passUrl from
		// the launch intent.
		getHuodong();
		// After recreation the fragment manager restores the saved fragment, so the home fragment
		// is built only when nothing was saved.
		if (savedInstanceState != null) {
			mContent = getSupportFragmentManager().getFragment(
					savedInstanceState, "mContent");
		}
		if (mContent == null) {
			// 默认首页
			mContent = new CMContentFragment();
			Bundle args = new Bundle();
			// The huodongUrl key is always present in the arguments; a null or empty URL is passed
			// as a single space.
			if (Util.isEmpty(huodongUrl)) {
				args.putString("huodongUrl", " ");
			} else {
				args.putString("huodongUrl", huodongUrl);
			}
			mContent.setArguments(args);
		}
		setContentView(R.layout.activity_main);
        registerThirdApp();
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.content_frame, mContent).commit();

		initUmeng();
		tableView = (CMTableView) findViewById(R.id.llTab);
		IntentFilter filter = new IntentFilter();
		filter.addAction("showmessageDialog");
		registerPrivateReceiver(filter);
		// passUrl wins over everything else. For example, extras {passUrl: a} dispatch a;
		// {huodongUrl: b} dispatch nothing here because b goes to the home fragment; {url: c} with
		// neither key dispatch c.
		if (Util.isEmpty(passUrl)) {
			if (Util.isEmpty(huodongUrl)) {
				Bundle bundle = getIntent().getExtras();
				if (bundle != null) {
					CMPushAction.getInstance().handleThirdAction(
							bundle.getString("url"), this);
				}
			}
		} else {
			CMPushAction.getInstance().handleThirdAction(passUrl, this);
		}

	}
    /**
     * Creates the WeChat API object and registers the app with it, then adds a second filter on
     * the shared receiver for the login broadcast that DialogReceiver turns into
     * doWeixinLoginWithCode.
     */
    protected void registerThirdApp(){
        iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        iwxapi.registerApp("YOUR_WECHAT_APP_ID");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalremex.gui.WEIXINACTION");
        registerPrivateReceiver(filter);
    }

	/**
	 * Only this app's own broadcasts reach the receiver: from Android 13 it is not exported, and
	 * before that a sender needs the app's signature permission.
	 */
	private void registerPrivateReceiver(IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, getPackageName() + ".permission.PRIVATE_BROADCAST", null);
		}
	}

	/**
	 * Clears both URLs, then reads the current intent; if both keys are present, only passUrl is
	 * kept and huodongUrl stays null.
	 */
	private void getHuodong() {
		huodongUrl = null;
		passUrl = null;
		Intent it = getIntent();
		if (it != null) {
			Bundle bundle = it.getExtras();
			if (bundle != null) {
				if (bundle.containsKey("passUrl")) {
					passUrl = bundle.getString("passUrl");
				} else if (bundle.containsKey("huodongUrl")) {
					huodongUrl = bundle.getString("huodongUrl");
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		CMLog.i("AAA", "=====onResume====");
		MobclickAgent.onResume(this);
		NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Opening the activity dismisses every notification this app has posted.
		nMgr.cancelAll();
        // Runs on every resume, so the device token is re-registered with the server each time the
        // activity comes forward.
        sendUmengToken();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		CMLog.i("AAA", "=====onRestart====" + preference.getClearChooseCar());
		// 1000 is the marker onActivityResult stores. When it is found, only the marker is reset
		// to 0 and the car choice survives; any other restart clears the choice.
		if (preference.getClearChooseCar() == 1000) {
			preference.setClearChooseCar(0);
		} else {
			preference.clearChooseCar();
		}

	}
    private void sendUmengToken(){
        // Registration id from the push library; when it is empty, nothing is stored or sent.
        String device_token = UmengRegistrar.getRegistrationId(activity);
        if(!Util.isEmpty(device_token)){
            loginPreference.setTokenUid(device_token);
            postToken();
        }
    }
    /**
     * Reads the token back from the login preference rather than taking it as a parameter; the
     * server reply is only logged.
     */
    private void postToken(){
        RequestParams params = new RequestParams();
        params.put("token", loginPreference.getTokenUid());
        CMLog.i("TAG", "===onSuccess=====postToken==========" + params.toString());
        CMHttpClient.getInstance().post("v2/user/device_register", params,
                new CMHttpResponseHandler() {
                    @Override
                    public void onSuccess(int code, Header[] headers, byte[] response) {
                        super.onSuccess(code, headers, response);
                        CMLog.i("TAG", "===onSuccess=====PUSH==========" + new String(response));
                    }

                    @Override
                    public void onFailure(int code, Header[] headers, byte[] data, Throwable throwable) {
                        super.onFailure(code, headers, data, throwable);
                        CMLog.i("TAG",
                                "====onFailure====PUSH==========" + throwable.getLocalizedMessage());
                    }
                });
    }

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		CMLog.i("AAA", "========onPause===========");
	}

	/**
	 * Configures analytics before the update check, because checkForceUpdteFrom202 reads an online
	 * config parameter.
	 */
	private void initUmeng() {
		MobclickAgent.setDebugMode(false);
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.updateOnlineConfig(this);
		AnalyticsConfig.enableEncrypt(true);
		UpdateConfig.setDebug(false);
		checkForceUpdteFrom202();
	}

	/**
	 * Updates silently when the online "upgrade_mode" parameter lists the current version code.
	 */
	private void checkForceUpdteFrom202() {
		String upgrade_mode = MobclickAgent.getConfigParams(this,
				"upgrade_mode");
		String versioncode = Util.getVersionCode();
		// This is a substring test. A mode string of "202,203" matches version code "202" and
		// triggers a silent update; an empty or missing parameter falls back to the normal update
		// prompt.
		if (!Util.isEmpty(upgrade_mode) && upgrade_mode.contains(versioncode)) {
			UmengUpdateAgent.silentUpdate(this);
		} else {
			UmengUpdateAgent.update(this);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// putFragment throws when mContent is not attached to the manager. In that case mContent
		// is set to null, so no fragment is saved under that key.
		try {
			getSupportFragmentManager().putFragment(outState, "mContent",
					mContent);
		} catch (Exception e) {
			mContent = null;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the new extras.
		setIntent(intent);

		Intent it = getIntent();
		Bundle bundle = it.getExtras();
		// Any intent with extras counts as a push: the unread flag is set and the "url" extra is
		// dispatched, which may be null.
		if (bundle != null) {
			loginPreference.setUnReadMessage(1);
			CMPushAction.getInstance().handleThirdAction(
					bundle.getString("url"), this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		CMLog.i("AAA", "====onActivityResult=======");
		// Marks the coming restart as a return from another activity, so onRestart keeps the
		// chosen car.
		preference.setClearChooseCar(1000);

		if (requestCode == CAMERA || requestCode == ALBUM) {
			// A cancelled camera or album run leaves everything unchanged.
			if (resultCode != Activity.RESULT_OK) {
				return;
			}

			// The album gives a content Uri. Its bytes are first copied on a background thread
			// into the file getFileSave chooses, which also records that path in postPreference;
			// the main thread then continues from the recorded path.
			if (requestCode == ALBUM) {
				if (data != null) {
					final Uri uri = data.getData();
					CMLog.i("TAG", "----ALBUM--------" + uri.toString());
					final ContentResolver cr = this.getContentResolver();
					AsyncTask<Void, File, File> asyncTask = new AsyncTask<Void, File, File>() {

						@Override
						protected File doInBackground(Void... params) {
							// Any failure while opening or copying leaves the result null, which
							// shows the file-not-found toast.
							File file = null;
							try {
								File saveFile = getFileSave();
								file = inputstreamtofile(cr.openInputStream(uri),
										saveFile);
							} catch (Exception e) {
								e.printStackTrace();
							}
							return file;
						}

						@Override
						protected void onPostExecute(File result) {
							super.onPostExecute(result);
							if (result != null) {
								mCurrentPhotoPath = postPreference
										.getRecordPostImageUrl();
								CMLog.i(
										"TAG",
										result.getAbsolutePath()
												+ "=------onPostExecute---------mCurrentPhotoPath------------"
												+ mCurrentPhotoPath);
								if (!Util.isEmpty(mCurrentPhotoPath)) {
									// The copy is decoded at half size. saveBitMap2File then calls
									// getFileSave again, giving a new timestamped file for post
									// fragments or overwriting cover.jpg for the profile.
									Bitmap bitmap = scaleBitMap(mCurrentPhotoPath);
									File filePath = saveBitMap2File(bitmap);
									if (filePath == null) return;
									if (mContent instanceof CMProfileFragment) {
										CMProfileFragment descFragment = (CMProfileFragment) mContent;
										descFragment.onBitMapBack(bitmap);
									} else if (mContent instanceof CMAddquestionFragment) {
										CMAddquestionFragment descFragment = (CMAddquestionFragment) mContent;
										descFragment.onPicCallBack("file:///"
												+ filePath.getAbsolutePath());
									} else if(mContent instanceof CMInputContentFragment){
                                        CMInputContentFragment descFragment = (CMInputContentFragment) mContent;
                                        descFragment.onPicCallBack("file:///"
                                                + filePath.getAbsolutePath());
									}
									postImage(filePath, position);
								}
							} else {
								Toast.makeText(
										MainActivity.this,
										getResources().getString(
												R.string.filenoteexsite),
										Toast.LENGTH_SHORT).show();
							}
						}
					};
					asyncTask.execute();

				}
			} else if (requestCode == CAMERA) {
				// The camera wrote its full image to the path recorded by startCamera's
				// getFileSave, so it is read back from the preference.
				mCurrentPhotoPath = postPreference.getRecordPostImageUrl();
				if (!Util.isEmpty(mCurrentPhotoPath)) {
					Bitmap bitmap = scaleBitMap(mCurrentPhotoPath);
					File filePath = saveBitMap2File(bitmap);
					if (filePath == null) return;
					if (mContent instanceof CMProfileFragment) {
						CMProfileFragment descFragment = (CMProfileFragment) mContent;
						descFragment.onBitMapBack(bitmap);
					} else if (mContent instanceof CMAddquestionFragment) {
						CMAddquestionFragment descFragment = (CMAddquestionFragment) mContent;
						descFragment.onPicCallBack("file:///"
								+ filePath.getAbsolutePath());
					} else if(mContent instanceof CMInputContentFragment){
                        CMInputContentFragment descFragment = (CMInputContentFragment) mContent;
                        descFragment.onPicCallBack("file:///"
                                + filePath.getAbsolutePath());
					}
					postImage(filePath, position);
				}
			}

		} else if (requestCode == 1111) {
              Uri results = null;
				if (resultCode == Activity.RESULT_OK) {
					if(data == null){
						if(CMWebChromeClient.mCameraPhotoPath != null){
							results = Uri.parse(CMWebChromeClient.mCameraPhotoPath);
						}
					}else{
						results = data.getData();
                        if( results == null  && CMWebChromeClient.mCameraPhotoPath != null){
                            results= Uri.parse(CMWebChromeClient.mCameraPhotoPath);
                        }
					}
				}
	            CMWebChromeClient.mUploadMessage.onReceiveValue(results);
	            // Cleared after delivery, so each chooser request receives exactly one value.
	            CMWebChromeClient.mUploadMessage = null;
        } else {
        	 // Social-login and share results go to the SSO handler of whichever of these seven
        	 // fragments is showing; with any other fragment, or with no handler for the code, the
        	 // result is dropped.
        	 UMSsoHandler ssoHandler = null;
        	if(mContent instanceof CMShareFragment){
                ssoHandler = ((CMShareFragment) mContent).mController.getConfig().getSsoHandler(requestCode);
        	}else if(mContent instanceof CMHotContentFragment){
                ssoHandler = ((CMHotContentFragment) mContent).mController.getConfig().getSsoHandler(requestCode);
        	}else if( mContent instanceof  CMYouhuishareFragment){
                ssoHandler = ((CMYouhuishareFragment) mContent).mController.getConfig().getSsoHandler(requestCode);
        	}else if( mContent instanceof CMUrlFragment){
                ssoHandler = ((CMUrlFragment) mContent).mController.getConfig().getSsoHandler(requestCode);
        	}else if(mContent instanceof CMOffLineShareFragment){
                ssoHandler = ((CMOffLineShareFragment) mContent).mController.getConfig().getSsoHandler(requestCode);
        	}else if(mContent instanceof CMYouhuiFragment){
                ssoHandler = ((CMYouhuiFragment) mContent).mController.getConfig().getSsoHandler(requestCode);
        	}else if(mContent instanceof CMLoginFragment){
                ssoHandler = ((CMLoginFragment) mContent).mController.getConfig().getSsoHandler(requestCode);
        	}
        	if ( ssoHandler != null){
                ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
		}
	}
	

	/**
	 * inSampleSize 2 halves both dimensions, so a 4000x3000 photo decodes to 2000x1500, a quarter
	 * of the pixels. A missing file or a failed decode yields null, which saveBitMap2File passes
	 * on as null.
	 */
	public Bitmap scaleBitMap(String url) {
		Bitmap bitmap = null;
		try {

			InputStream is = new FileInputStream(new File(url));
			BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
			bmpFactoryOptions.inSampleSize = 2;
			bitmap = BitmapFactory.decodeStream(is, null, bmpFactoryOptions);
		} catch (Exception e) {
			CMLog.i("TAG", "=======ERROR=======" + e.getLocalizedMessage());
		}
		return bitmap;
	}

	private void postImage(File filePath, int position) {
		postAvartar(filePath, position);
	}

	/**
	 * Uploads the picture, as a post image or as the avatar.
	 * 
	 * @param filePath
	 */
	private void postAvartar(final File filePath, int position) {
		try {
			String path = null;
			CMLog.i("TAG", "=====postAvartar=======");
			Map<String, File> params = new HashMap<String, File>();
			params.put("filedata", filePath);
			if ((mContent instanceof CMAddquestionFragment || mContent instanceof CMInputContentFragment)) {
				path = "v2/upload/image_form";
			} else {
				path = "v2/upload/avatar_form";
			}
			CMHttpClient.getInstance().postFile(path, params,
					new CMHttpResponseHandler() {

						@Override
						public void onSuccess(int code, Header[] headers,
								byte[] response) {
							super.onSuccess(code, headers, response);
							try {
								CMLog.i(
										"TAG",
										"=====EDITARVARTARURL======="
												+ new String(response));
								JSONObject jsonObject = new JSONObject(
										new String(response));
								// The reply must hold an error object with an integer code; if it
								// is missing, a JSONException is thrown and only logged.
								int codeResponse = jsonObject
										.getJSONObject("error").getInt("code");
								// Code 0 carries the hosted image URL in data.url. Only the two
								// post fragments receive it, together with the local path; the
								// profile fragment gets nothing here.
								if (codeResponse == 0) {
									String picUrl = jsonObject.getJSONObject(
											"data").getString("url");
									if (mContent instanceof CMAddquestionFragment) {
										CMAddquestionFragment addquestionFragment = (CMAddquestionFragment) mContent;
										addquestionFragment.onPicUrlCallBack(
												picUrl,
												filePath.getAbsolutePath());
									} else if(mContent instanceof CMInputContentFragment){
										CMInputContentFragment descFragment = (CMInputContentFragment) mContent;
										descFragment.onPicUrlCallBack(picUrl,
												filePath.getAbsolutePath());
									}
								} else {
									// A nonzero code is shown to the user only when error.msg
									// exists and is non-empty.
									if (jsonObject.getJSONObject("error").has(
											"msg")) {
										String mesage = jsonObject.getJSONObject("error").getString("msg");
										if(!Util.isEmpty(mesage)){
											Toast.makeText(MainActivity.this, mesage, Toast.LENGTH_SHORT).show();
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int code, Header[] headers,
								byte[] data, Throwable throwable) {
							super.onFailure(code, headers, data, throwable);
						}

					});
		} catch (Exception e) {
			e.printStackTrace();
			CMLog.i("TAG",
					"========post-=----------aaaaaaa"
							+ e.getLocalizedMessage());
		}

	}

	@Override
	public void onBackPressed() {
		if (isMainFragment()) {
			// Double-press exit. With tempTime 0, a press at 10000 ms shows the toast and stores
			// 10000. A press at 11500 (1500 later) finishes, and a press at 12500 instead would
			// toast again.
			if (System.currentTimeMillis() - tempTime > 2000) {
				Toast.makeText(this, getString(R.string.exit_info),
						Toast.LENGTH_SHORT).show();
				tempTime = System.currentTimeMillis();
			} else {
				preference.clearChooseCar();
				finish();
			}
		} else {
			if (mContent instanceof CMPhoneFragment) {
				// back is ignored on the phone fragment
			}else{
				// These fragments run their own back navigation, for example inside a web view;
				// any other fragment pops the back stack added by switchContent.
				if (mContent instanceof CMOffLineShareFragment) {
					CMOffLineShareFragment offLineShareFragment = (CMOffLineShareFragment) mContent;
					offLineShareFragment.goBack();
				} else if (mContent instanceof CMHotContentFragment) {
					CMHotContentFragment hotContentFragment = (CMHotContentFragment) mContent;
					hotContentFragment.gobakc();
				} else if (mContent instanceof CMYouhuiFragment) {
					CMYouhuiFragment youhuiFragment = (CMYouhuiFragment) mContent;
					youhuiFragment.gotoback();
				} else if (mContent instanceof CMYouhuishareFragment) {
					CMYouhuishareFragment youhuishareFragment = (CMYouhuishareFragment) mContent;
					youhuishareFragment.gotoback();
				} else if (mContent instanceof CMLoginFragment) {
					CMLoginFragment loginFragment = (CMLoginFragment) mContent;
					loginFragment.goBack();
				} else if (mContent instanceof CMRenzhengFragment) {
					CMRenzhengFragment renzhengFragment = (CMRenzhengFragment) mContent;
					renzhengFragment.goBack();
				} else {
					getSupportFragmentManager().popBackStack();
				}
			}
		}
	}

	/**
	 * The four tab roots, where back means exit instead of navigate.
	 */
	private boolean isMainFragment() {
		return mContent instanceof CMContentFragment || mContent instanceof CMServiceFragment
				|| mContent instanceof CMWoFragment || mContent instanceof CMAnswerquestionFragment;
	}

	public void startCamera() {
		// Clears earlier post info before getFileSave records the new capture path, which
		// onActivityResult reads back.
		postPreference.clearInfo();
		Intent cemeraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cemeraIntent
				.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getFileSave()));
		startActivityForResult(cemeraIntent, CAMERA);

	}

	// 路径保存到本地偏好设置中
	private File getFileSave() {
		try {
			// For the profile, the file is always cover.jpg. If createNewFile reports that it
			// already exists, the old file is deleted before the new write. Post fragments get
			// "post" plus the current milliseconds, so captures never collide. Any other fragment
			// gets FILE_POST_PATH unchanged.
			File file = Gloable.FILE_POST_PATH;
			String dirPath = file.getAbsolutePath();
			if (mContent instanceof CMProfileFragment) {
				file = new File(dirPath, "cover.jpg");
				if (!file.createNewFile()) {
					file.delete();
				}
			} else if (mContent instanceof CMAddquestionFragment) {
				file = new File(dirPath, "post"
						+ System.currentTimeMillis() + ".jpg");
			} else if(mContent instanceof CMInputContentFragment){
                file = new File(dirPath, "post"
                        + System.currentTimeMillis() + ".jpg");
			}
			// Recording the path in the preference lets the camera and album results find it again
			// in onActivityResult.
			mCurrentPhotoPath = file.getAbsolutePath();
			postPreference.setRecordPostImageUrl(mCurrentPhotoPath);
			CMLog.i("TAG", "====getFileSave=======" + mCurrentPhotoPath);
			// Only an IOException from createNewFile reaches the catch, and it returns null.
			return file;
		} catch (IOException e) {
			// Error occurred while creating the File
			e.printStackTrace();
			return null;
		}
	}

	public void startAlbum() {
		postPreference.clearInfo();
		// Any image type is accepted; the pick comes back under the ALBUM code as a content Uri.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, ALBUM);

	}

	public static MainActivity getInstance() {
		return activity;
	}

	/**
	 * The tab index is applied only when the bar is shown; when hiding, it is ignored.
	 */
	public void hideTableView(boolean isHide, int index) {
		if (isHide) {
			tableView.setVisibility(View.GONE);
		} else {
			tableView.setVisibility(View.VISIBLE);
			tableView.changeTab(index);
		}
	}

	/**
	 * mContent is updated at once, before the transaction runs. Adding to the back stack lets
	 * onBackPressed's popBackStack return to the previous fragment.
	 */
	public void switchContent(final Fragment fragment, boolean isBack) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.content_frame, fragment);

		if (isBack) {
			transaction.addToBackStack(null);
		}
		// Allows switching even after state was saved; such a change can be lost if the activity
		// is recreated.
		transaction.commitAllowingStateLoss();
		mContent = fragment;

	}

	/**
	 * Opens the picture-source dialog.
	 */
	public void changeAvartar(CircleImageView profileImage) {
			showChooseDialog();
	}

	public void takePhoto(CMAddDescAdapter adapter, int postion, int photoType) {
		postPreference.clearInfo();
		// Stores the target slot before launching; photoType 0 opens the camera and any other
		// value opens the album.
		postPreference.setIndexPage(postion);
		if (photoType == 0) {
			startCamera();
		} else {
			startAlbum();
		}
	}

	private void showChooseDialog() {
		// Dismisses the previous dialog so at most one chooser is on screen.
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		alertDialog = new CMPicDialog(MainActivity.this);
		alertDialog.show();
	}

	protected File inputstreamtofile(InputStream ins, File file)
			throws Exception {
		OutputStream os = new FileOutputStream(file);
		int bytesRead = 0;
		byte[] buffer = new byte[1024];
		// Copies in 1024-byte chunks until read returns -1. Both streams are closed only on
		// success; exceptions propagate to the album task, which then shows the not-found toast.
		while ((bytesRead = ins.read(buffer, 0, 1024)) != -1) {
			os.write(buffer, 0, bytesRead);
		}
		os.close();
		ins.close();
		return file;
	}

	/**
	 * Encodes at JPEG quality 80 into memory, then writes it to the file getFileSave chooses. A
	 * null bitmap or an I/O error returns null, and callers stop before notifying or uploading.
	 */
	protected File saveBitMap2File(Bitmap contentBitmap) {
		File file = null;
		if (contentBitmap == null) {
			return null;
		} else {
			try {
				file = getFileSave();
				int options = 80;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				contentBitmap.compress(Bitmap.CompressFormat.JPEG, options, bos);
				byte[] bitmapdata = bos.toByteArray();
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(bitmapdata);
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				file = null;
			} catch (IOException e) {
				e.printStackTrace();
				file = null;
			}
			return file;
		}
	}

	/**
	 * Handles the two registered actions. A WeChat login code is used only while the login
	 * fragment is showing and is otherwise dropped. Every other action sets the unread flag and
	 * opens a tip dialog from its title and url extras.
	 */
	private class DialogReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.zalremex.gui.WEIXINACTION")){
				if(mContent instanceof CMLoginFragment){
					String code = intent.getExtras().getString("code");
					CMLoginFragment loginFragment = (CMLoginFragment) mContent;
					loginFragment.doWeixinLoginWithCode(code);
				}
			}else{
				loginPreference.setUnReadMessage(1);
				String title = intent.getExtras().getString("title");
				String url = intent.getExtras().getString("url");
				showTipDialog(title, "0", url);
			}
		}
	}

	/**
	 * The question id is stored as the tip's question content; the broadcast path always passes
	 * "0".
	 */
	public void showTipDialog(String title, String qid, String url) {
		if (youmengAlertDialog != null) {
			youmengAlertDialog = null;
		}
		CarTip carTip = new CarTip();
		carTip.setType(12);
		carTip.setQuestionContent(qid);
		carTip.seturl(url);
		carTip.setContent(title);

		youmengAlertDialog = new CMAlertDialog(this, carTip);
		youmengAlertDialog.show();

	}

	/**
	 * The id travels in the "url" extra and the type in the "code" extra.
	 */
	public void startOffLineService(int type, String id) {
		Intent intent = new Intent(this, CMOfflineService.class);
		intent.putExtra("url", id);
		intent.putExtra("code", type);
		startService(intent);
	}

    /**
     * Requests user-info authorization from the WeChat client; the answer comes back as a
     * WEIXINACTION broadcast with a "code" extra, which DialogReceiver forwards to the login
     * fragment.
     */
    public void doWeixinLogin(){
        if (iwxapi.isWXAppInstalled()) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            iwxapi.sendReq(req);
        } else {
            Toast.makeText(this, "微信客户端未安装", Toast.LENGTH_SHORT).show();
        }
    }


}
