/*
 * Full-screen image viewer that works in one of two modes, chosen by "key_intent_action". In mode
 * 0 it shows URLs, taken from DataHolder's "key_intent_urls" or, when that is absent, from the
 * paths of the stored "image_list". In mode 1 it previews stored ImageItems for multi-select: the
 * number badge toggles the current item, keeps the selection numbers consecutive and moves
 * mCanAddCount, the remaining quota. DataHolder carries lists in and out: finish() writes the item
 * and chosen lists back in mode 1. The result Intent carries the operation and position in mode 0,
 * or "can_add_image_size" in mode 1. Every page is an ImageViewFragment.
 */
package com.mt.framework.view.activity.image;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.wbtake.downloader.R;
import app.common.base.cache.DataHolder;
import app.common.base.photo.album.model.ImageItem;
import app.common.base.ui.image.ImageViewFragment;
import com.mt.framework.view.widget.ToastManager;
import app.billing.ResourceUtil;

import com.mt.framework.view.activity.BaseActivity;
import com.mt.framework.view.widget.HackyViewPager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImageViewActivity extends BaseActivity {
	public static final String MEDIA_TYPE = "key_intent_type";

	private List<ImageItem> mItemList = new ArrayList<>();
	private List<ImageItem> mChosenList = new ArrayList<>();
	private TextView mIndicatorTv;
	private HackyViewPager mPager;
	private String[] mUrls;
	private ImageFragmentAdapter mAdapter;
	private int mCurrentIndex;

	// 操作类型 1：添加图片返回
	private int mImgAction;
	// 多选部分
	/** 可以添加的最多个数 */
	private int mCanAddCount, mMaxImgCounts;
	private int mMediaType;
	private int mTempOperateType = 0;// 记录下操作
	private TextView mAddView, mNumView;
	private Intent mResultIntent = new Intent();// 添加图片返回的结果
	/**
	 * A page fragment reports an operation through this callback. The type is recorded and
	 * finish() returns it together with the current position.
	 */
	private ImageViewFragment.ResultListener mParentResultListener = new ImageViewFragment.ResultListener() {

		@Override
		public void onResult(int operateType, int position) {
			mTempOperateType = operateType;
			finish();
		};

	};

	/**
	 * Shows the item's selection number, or blank when it is 0, and its selected state. Positions
	 * past the end of the list are ignored.
	 */
	private void setViewNum(int position) {
		if (mItemList.size() <= position) {
			return;
		}
		int num = mItemList.get(position).selectNum;
		if (num != 0) {
			mNumView.setText(String.valueOf(num));
		} else {
			mNumView.setText("");
		}
		mNumView.setSelected(mItemList.get(position).selected);
	}

	/**
	 * 是否禁止添加
	 * 
	 * @return false:无。true:有
	 */
	private boolean showForbidDialog() {
		// Returns true and shows a toast formatted with mMaxImgCounts when no quota is left.
		if (mCanAddCount <= 0) {
			String show = ResourceUtil.getString(this, R.string.image_max_count,
					mMaxImgCounts);
			ToastManager.getInstance().show(show);
			return true;
		}
		return false;
	}

	@Override
	public void launchBack() {
		super.launchBack();
	}

	@Override
	public void launchForward() {
		super.launchForward();
		if (mImgAction == 1 && mItemList.size() > 0) {
			Intent intent = new Intent();
			intent.putExtra("image_list", (Serializable) mItemList);
			// The assignment is made inside the call so that finish(), which reads mResultIntent
			// in mode 1, adds "can_add_image_size" to this same Intent.
			setResult(RESULT_OK, mResultIntent = intent);
			finish();
		}
	}

	public void actionAdd(View v) {
		super.launchForward();
		switch (mImgAction) {
		case 1:
			// An unselected current item is selected first, through the badge's click handler,
			// when quota remains, so it is in mChosenList before the paths are collected.
			if (!mItemList.get(mCurrentIndex).selected) {
				if (mCanAddCount > 0)
					mNumView.performClick();
			}
			Intent intent = new Intent();
			ArrayList<String> tempList = new ArrayList<>();
			for (ImageItem item : mChosenList) {
				tempList.add(item.path);
			}
			intent.putExtra("image_list", tempList);
			intent.putExtra("activity_finish", true);
			setResult(RESULT_OK, mResultIntent = intent);

			finish();
			break;
		}
	}

	public void actionClose(View v) {
		launchBack();
	}

	@Override
	public void finish() {
		// Mode 0 returns the media type, the recorded operation type and the current index.
		if (mImgAction == 0) {
			Intent intent = new Intent();
			intent.putExtra(MEDIA_TYPE, mMediaType);
			intent.putExtra("key_intent_operate", mTempOperateType);
			intent.putExtra("key_intent_position", mCurrentIndex);
			setResult(RESULT_OK, intent);
		} else if (mImgAction == 1) {
			// New list objects go into DataHolder, but they hold the same ImageItem instances.
			List<ImageItem> tempList0 = new ArrayList<>();
			tempList0.addAll(mItemList);
			List<ImageItem> tempList1 = new ArrayList<>();
			tempList1.addAll(mChosenList);
			DataHolder.getInstance().getStore().put("image_list", tempList0);
			DataHolder.getInstance().getStore().put("image_chosen_list", tempList1);

			// mResultIntent starts as an empty Intent, so closing without adding still returns
			// RESULT_OK with the remaining count.
			Intent intent = mResultIntent;
			// 用于提示下可以添加的照片数量
			intent.putExtra("can_add_image_size", mCanAddCount);
			setResult(RESULT_OK, intent);
		}
		super.finish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setInitStatusBar(false);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view);

		mCurrentIndex = getIntent().getIntExtra("key_intent_position", 0);
		// mUrls may be null here, and the adapter then reports a count of 0 until setUrls is
		// called.
		mUrls = (String[]) DataHolder.getInstance().getStore().get("key_intent_urls");
		mImgAction = getIntent().getIntExtra("key_intent_action", 0);
		mMediaType = getIntent().getIntExtra(MEDIA_TYPE, 0);
		if (savedInstanceState != null) {
			// Only the index is restored after recreation, while the lists are read from
			// DataHolder again.
			mCurrentIndex = savedInstanceState.getInt("key_intent_position");
		}

		mPager = findViewById(R.id.image_view_pager);
		mAdapter = new ImageFragmentAdapter(getSupportFragmentManager(), mUrls);
		mPager.setAdapter(mAdapter);

		mIndicatorTv = findViewById(R.id.image_indicator);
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
				String show = getString(R.string.image_indicator, position + 1, mPager.getAdapter()
						.getCount());
				mIndicatorTv.setText(show);

				if (mImgAction == 1) {
					setViewNum(position);
				}
			}
		});

		if (mImgAction == 1) {
			findViewById(R.id.image_add).setVisibility(View.VISIBLE);

			// The unchecked cast relies on whoever stored "image_list" having put a List of
			// ImageItem there.
			mItemList = (List<ImageItem>) DataHolder.getInstance().getStore().get("image_list");
			if (mItemList == null) {
				mItemList = new ArrayList<>();
			}
			mChosenList = (List<ImageItem>) DataHolder.getInstance().getStore().get("image_chosen_list");
			if (mChosenList == null) {
				mChosenList = new ArrayList<>();
			}

			// 转成String[]
			mUrls = new String[mItemList.size()];
			for (int i = 0, size = mItemList.size(); i < size; i++) {
				mUrls[i] = mItemList.get(i).path;
			}
			mAdapter.setUrls(mUrls);

			mCanAddCount = getIntent().getIntExtra("can_add_image_size", 0);
			mMaxImgCounts = getIntent().getIntExtra("max_add_image_size", 6);

			mAddView = findViewById(R.id.image_add);
			mNumView = findViewById(R.id.image_num);
			mAddView.setText(mChosenList.size() == 0 ? "添加" : "添加(" + mChosenList.size() + ")");
			mNumView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ImageItem item = mItemList.get(mCurrentIndex);
					if (item.selected) {// 之前是选中，现在取消
						// 如果是多选模式，操作序号
						mCanAddCount++;

						// Removing the item and inserting it again at mCurrentIndex keeps it at
						// the same index while its fields change.
						mChosenList.remove(item);
						mItemList.remove(item);
						item.selected = false;
						int nowNum = item.selectNum;
						item.selectNum = 0;
						mItemList.add(mCurrentIndex, item);

						// 其他序号刷新
						for (int i = 0, size = mChosenList.size(); i < size; i++) {
							ImageItem tempItem = mChosenList.get(i);
							if (tempItem.selectNum > nowNum) {
								mItemList.remove(tempItem);
								tempItem.selectNum--;
								mItemList.add(tempItem.position, tempItem);
							}
						}

					} else {
						if (showForbidDialog()) {
							return;
						}

						mCanAddCount--;

						mItemList.remove(item);
						item.selected = true;
						// The new number is one past the current chosen count, so with 2 chosen
						// the item gets 3.
						item.selectNum = mChosenList.size() + 1;
						mChosenList.add(item);
						mItemList.add(mCurrentIndex, item);
					}
					mAddView.setText(mChosenList.size() == 0 ? "添加" : "添加(" + mChosenList.size() + ")");
					// Refreshes the badge, because its number may have changed.
					setViewNum(mCurrentIndex);// 可能有序号改变
				}
			});
			mNumView.setVisibility(View.VISIBLE);
			findViewById(R.id.image_choose_layout).setVisibility(View.VISIBLE);
			mIndicatorTv.setVisibility(View.GONE);

			setViewNum(mCurrentIndex);
		} else if (mImgAction == 0 && mUrls == null) {
			mItemList = (List<ImageItem>) DataHolder.getInstance().getStore().get("image_list");
			if (mItemList == null) {
				mItemList = new ArrayList<>();
			}

			// 转成String[]
			mUrls = new String[mItemList.size()];
			for (int i = 0, size = mItemList.size(); i < size; i++) {
				mUrls[i] = mItemList.get(i).path;
			}
			mAdapter.setUrls(mUrls);
		}

		String show = getString(R.string.image_indicator, mCurrentIndex + 1,
				mPager.getAdapter().getCount());
		mIndicatorTv.setText(show);

		// The current item is set after the URL data is in place, so the index refers to the final
		// list.
		mPager.setCurrentItem(mCurrentIndex);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the pager's current item rather than mCurrentIndex.
		outState.putInt("key_intent_position", mPager.getCurrentItem());
	}

	/**
	 * Creates one ImageViewFragment per URL, with the flag passed to the fragment set to true only
	 * in mode 0, and gives each fragment the activity's result callback.
	 */
	public class ImageFragmentAdapter extends FragmentStatePagerAdapter {
		public String[] urls;

		public ImageFragmentAdapter(FragmentManager fm, String[] images) {
			super(fm);
			this.urls = images;
		}

		public void setUrls(String[] images) {
			this.urls = images;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return urls == null ? 0 : urls.length;
		}

		@Override
		public Fragment getItem(int position) {
			ImageViewFragment fragment = ImageViewFragment.newInstance(position,
					urls[position], mImgAction == 0);
			fragment.setResultListener(mParentResultListener);
			return fragment;
		}
	}
}
