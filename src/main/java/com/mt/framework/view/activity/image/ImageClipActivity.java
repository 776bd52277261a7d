/*
 * Shows a local image inside a crop layout and returns the cropped result. onCreate reads the file
 * path and clip type from the Intent, adds the matching clip overlay and loads the file into the
 * layout's photo view with Glide. Confirm returns clipBitmap() under "key_intent_url" with
 * RESULT_OK. Back finishes without setting a result, so the caller gets the default cancelled
 * result.
 */
package com.mt.framework.view.activity.image;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.wbtake.downloader.R;

import com.mt.framework.view.activity.BaseActivity;
import com.mt.framework.widget.clipphotoview.ClipPhotoLayout;

public class ImageClipActivity extends BaseActivity {
	private ClipPhotoLayout mClipPhotoLayout;
	private Context mActivity;
	private String mImagePath = "";
	private TextView mConfirm;
	private int mClipType;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_clip);

		mImagePath = getIntent().getStringExtra("key_intent_url");
		// When the caller sends no clip type, the crop shape falls back to square.
		mClipType = getIntent().getIntExtra("key_clip_type", ClipPhotoLayout.CLIP_TYPE_SQUARE);

		mActivity = this;

		initView();
	}

	private void initView() {
		mConfirm = findViewById(R.id.clip_confirm);
		// 返回
		findViewById(R.id.clip_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("key_intent_url", mClipPhotoLayout.clipBitmap());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		mClipPhotoLayout = findViewById(R.id.clip_photo_layout);
		// The clip overlay is added before the image load starts.
		mClipPhotoLayout.addClipView(mClipType);
		Glide.with(mActivity).load("file://" + mImagePath).into(mClipPhotoLayout.getPhotoView());
	}
}
