package com.zalremex.gui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;

/**
 * 网页上传图片: 选图或拍照, 结果由 MainActivity.onActivityResult(1111) 回传
 */
public class CMWebChromeClient extends WebChromeClient {

	/**
	 * Only one upload can be pending at a time, process-wide.
	 */
	public static ValueCallback<Uri> mUploadMessage;
	/**
	 * This holds a file URI string for the photo the camera intent is told to write.
	 */
	public static String mCameraPhotoPath;

	private Context context;

	public CMWebChromeClient(Context context) {
		this.context = context;
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		// A chooser that is still open gets a null answer before being replaced, so its page is
		// not left waiting forever.
		if (mUploadMessage != null) {
			mUploadMessage.onReceiveValue(null);
		}
		mUploadMessage = uploadMsg;

		// The file is named from the current time in milliseconds, so repeated picks get distinct
		// files.
		File photo = new File(Gloable.FILE_POST_PATH, "web" + System.currentTimeMillis() + ".jpg");
		mCameraPhotoPath = Uri.fromFile(photo).toString();
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));

		Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
		pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
		pickIntent.setType("image/*");

		Intent chooser = Intent.createChooser(pickIntent, "选择图片");
		// The camera intent is offered as an extra choice next to the gallery picker.
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { cameraIntent });
		((Activity) context).startActivityForResult(chooser, 1111);
	}

	/**
	 * The accept type is ignored, and images are always requested.
	 */
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		openFileChooser(uploadMsg);
	}

	/**
	 * Both the accept type and the capture hint are ignored.
	 */
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		openFileChooser(uploadMsg);
	}

	// 新版 WebView 走这里, 单张结果包成数组
	@Override
	public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
			FileChooserParams fileChooserParams) {
		// A single Uri is adapted to the array form: a null result stays null, and one image
		// becomes a one-element array.
		openFileChooser(new ValueCallback<Uri>() {
			@Override
			public void onReceiveValue(Uri value) {
				filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
			}
		});
		// Returning true tells the WebView this client will deliver the result through
		// filePathCallback.
		return true;
	}

}
