/*
 * An ImageView that leaves all touch handling to a PhotoViewAttacher built in its constructor and
 * asks it to refit the picture whenever the image or the view size changes. The attacher registers
 * itself as this view's touch listener and switches the scale type to MATRIX. update() returns
 * early until the view has a size and a drawable, so the first real fit usually comes from
 * onSizeChanged.
 */
package com.zalremex.gui.view.scalimage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Zoomable ImageView: the picture fits the view, double tap zooms in or back out, pinch zooms,
 * and a zoomed picture can be dragged. Gestures live in PhotoViewAttacher.
 */
public class PhotoView extends ImageView {
	private final PhotoViewAttacher attacher;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		attacher = new PhotoViewAttacher(this);
	}

	public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
		attacher.setOnViewTapListener(listener);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Called by the ImageView constructor too, before the attacher exists.
		if (attacher != null) {
			attacher.update();
		}
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		if (attacher != null) {
			attacher.update();
		}
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		if (attacher != null) {
			attacher.update();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// No null check is needed here because size changes only arrive after construction has
		// finished.
		attacher.update();
	}
}
