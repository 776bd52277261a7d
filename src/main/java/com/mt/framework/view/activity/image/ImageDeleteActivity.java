/*
 * Pages through an array of image URLs and lets the user remove the current one, then returns
 * whatever remains. The urls field is the shared state. onCreate fills it from the Intent or from
 * saved state, the page listener tracks mCurrentIndex, and launchForward(View) rebuilds urls
 * without the current entry and hands the new array to the adapter. launchBack returns the
 * remaining URLs under "image_list", and emptying the array also ends in launchBack.
 */
package com.mt.framework.view.activity.image;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.wbtake.downloader.R;
import app.billing.ResourceUtil;

import com.mt.framework.view.activity.BaseActivity;
import com.mt.framework.view.widget.ZoomImageView;

import java.util.ArrayList;

public class ImageDeleteActivity extends BaseActivity {
	private TextView indicator;
	private ViewPager mPager;
	public ImagePagerAdapter mAdapter;
	private String[] urls;
	private int mCurrentIndex;

	@Override
	public void launchBack() {
		// The result is set before delegating to the base class, and the array is copied into an
		// ArrayList so the receiver reads it as a list extra.
		Intent intent = new Intent();
		ArrayList<String> tempList = new ArrayList<>();
		for (String url : urls) {
			tempList.add(url);
		}
		intent.putExtra("image_list", tempList);
		setResult(RESULT_OK, intent);
		super.launchBack();
	}

	public void launchForward(View v) {
		super.launchForward();
		// Guards an already-empty array, for which urls.length - 1 below would be a negative array
		// size.
		if (urls.length <= 0) {// 全部删除了
			launchBack();
		} else {
			// Example: urls [a, b, c] with mCurrentIndex 1 gives i=0 to slot 0, skips i=1, and
			// puts i=2 into slot 1, so the result is [a, c]. ifSkip makes sure only one entry is
			// dropped.
			String[] tempList = new String[urls.length - 1];
			boolean ifSkip = false;
			for (int i = 0; i < urls.length; i++) {
				if (i == mCurrentIndex && !ifSkip) {// 遇到该元素
					ifSkip = true;
					continue;// 这里应该跳过该元素
				}
				if (ifSkip) {// 跳过了元素，数组位置向前移动
					tempList[i - 1] = urls[i];
				} else {
					tempList[i] = urls[i];
				}
			}
			urls = tempList;

			if (urls.length <= 0) {// 全部删除了
				launchBack();
			} else {
				// setUrls triggers a full rebuild of the pages because the adapter reports
				// POSITION_NONE for every page.
				mAdapter.setUrls(urls);// 下一个指示
				// The indicator is computed from the pager's current item after the update, not
				// from mCurrentIndex.
				String show = ResourceUtil.getString(ImageDeleteActivity.this, R.string.image_indicator, mPager.getCurrentItem() + 1,
						urls.length);
				indicator.setText(show);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_delete);
		mCurrentIndex = getIntent().getIntExtra("key_intent_position", 0);
		urls = getIntent().getStringArrayExtra("key_intent_urls");
		// Saved state wins over the Intent, so deletions made before recreation are kept.
		if (savedInstanceState != null) {
			mCurrentIndex = savedInstanceState.getInt("key_intent_position");
			urls = savedInstanceState.getStringArray("key_intent_urls");
		}

		indicator = findViewById(R.id.image_indicator);

		mPager = findViewById(R.id.image_delete_pager);
		mAdapter = new ImagePagerAdapter(this, urls);
		mPager.setAdapter(mAdapter);
		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				mCurrentIndex = position;
				String show = ResourceUtil.getString(ImageDeleteActivity.this, R.string.image_indicator, mCurrentIndex + 1,
						urls.length);
				indicator.setText(show);
			}
		});
		// The jump is only made for an index inside the adapter's range.
		if (mCurrentIndex >= 0 && mCurrentIndex < mAdapter.getCount()) {
			mPager.setCurrentItem(mCurrentIndex);
		}
		String show = ResourceUtil.getString(ImageDeleteActivity.this, R.string.image_indicator, mCurrentIndex + 1, urls.length);
		indicator.setText(show);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("key_intent_position", mCurrentIndex);
		outState.putStringArray("key_intent_urls", urls);
	}

	public void launchBack(View v) {
		launchBack();
	}

	/**
	 * Keeps one ZoomImageView per position in a SparseArray. instantiateItem reuses the cached
	 * view and reloads the URL now at that position. destroyItem detaches the view from the
	 * container but keeps it cached.
	 */
	public class ImagePagerAdapter extends PagerAdapter {
		public String[] urls;
		public Context context;
		public SparseArray<ImageView> views;

		public ImagePagerAdapter(Context context, String[] images) {
			this.context = context;
			this.urls = images;
			views = new SparseArray<ImageView>(images.length);
		}

		public void setUrls(String[] images) {
			this.urls = images;
			notifyDataSetChanged();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			ImageView imageView = views.get(position);
			if (imageView == null) {
				imageView = new ZoomImageView(context);
				views.put(position, imageView);
			}
			Glide.with(context).load(urls[position])
					.into(imageView);
			container.addView(views.get(position));
			return views.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its ImageView, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes ViewPager destroy and recreate every page after
			// notifyDataSetChanged, so each position reloads its new URL after a deletion.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return urls == null ? 0 : urls.length;
		}

	}
}
