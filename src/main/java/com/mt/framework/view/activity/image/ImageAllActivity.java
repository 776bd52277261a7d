/*
 * Hosts an ImageAllFragment in a container and passes it the launching Intent's extras unchanged.
 * It also declares the extra keys and the display-mode values (choose 0, show 1, delete 2) that
 * callers put into those extras.
 */
package com.mt.framework.view.activity.image;

import android.os.Bundle;

import com.wbtake.downloader.R;
import app.common.base.ui.image.ImageAllFragment;

import com.mt.framework.view.activity.BaseActivity;

public class ImageAllActivity extends BaseActivity {
	public final static String KEY_PHOTO_DISPLAY_PATH = "key_photo_display_path";
	// 相册展示方式:点击选择
	public final static int DISPLAY_CHOOSE_0 = 0;
	// 相册展示方式:展示
	public final static int DISPLAY_SHOW_1 = 1;
	// 相册展示方式:删除
	public final static int DISPLAY_DELETE_2 = 2;
	// 相册展示方式关键词
	public static final String KEY_PHOTO_DISPLAY_TYPE = "key_photo_display_type";
	public static final String KEY_MEDIA_DISPLAY_TYPE = "key_media_display_type";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_all);

		ImageAllFragment fragment = ImageAllFragment.newInstance(getIntent().getExtras());
		// The fragment is added under the tag "tag" into R.id.image_all_container, which the
		// layout must provide.
		getSupportFragmentManager().beginTransaction().add(R.id.image_all_container, fragment, "tag").commit();
	}

}
