/*
 * Full-screen pager that shows the media of a list of downloaded posts, read from the shared
 * AppConfig cache, with one page per media url. initData flattens each DownloadItem into one or
 * more MediaItems in mUrls. It also keeps a map from post id back to its DownloadItem, which the
 * copy, repost and origin buttons use for the current page. Each page is a MediaFragment that
 * reports through mDownloadListener, which toggles the toolbar buttons and can clear the ad flag.
 * On finish the activity always returns RESULT_OK with the ad flag and the current index.
 */
package com.mt.downloader.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mt.downloader.InsApplication;
import com.mt.downloader.ui.ParentActivity;
import com.mt.downloader.utils.FileUriUtils.MediaType;
import com.mt.downloader.utils.ShareHelper;
import com.mt.downloader.widget.BaseDialogFragment;
import com.mt.framework.view.widget.HackyViewPager;
import com.wbtake.downloader.R;

import model.DownloadItem;
import app.model.MediaItem;

import config.AppConfig;

import app.billing.CachedLinkStore;
import app.billing.PostHelper;
import app.billing.WindowUtils;
import app.social.HtmlEmptyListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DetailActivity extends ParentActivity {

	/**
	 * Callback handed to every MediaFragment so that a page can update this activity's toolbar.
	 */
	public interface IDownloadListener {
		void onDownload(boolean canDownload);
		void onShowAd(MediaItem item);
	}


    private ImagePagerAdapter mAdapter;

    private HackyViewPager mPager;
    private TextView mIndicatorTv;
    private TextView mInfoIv;
    private TextView mDownloadIv;
    private TextView mShareIv;
    private TextView mCopyIv;
    private TextView mOriginIv;
    private TextView mRepostIv;
    /**
     * One entry per pager page; a post whose file path holds several urls adds several entries, so
     * indexes here need not match mInsBeans.
     */
    private List<MediaItem> mUrls = new ArrayList<>(8);
    private List<DownloadItem> mInsBeans;

    /**
     * Keyed by post id; pages split from the same post share an id and so resolve to the same
     * DownloadItem, and a repeated id keeps the later item.
     */
    private Map<Long, DownloadItem> mInsBeanMap = new HashMap<>(8);

    private int mCurrentIndex;

    public static final String EXTRA_DATA_LIST = "extra_data_list";
    public static final String EXTRA_DATA_INDEX = "extra_data_index";
    public static final String INTENT_COME_FROM = "intent_come_from";
	public static final String INTENT_PAGE_AD = "intent_page_ad";
	/**
	 * Returned to the caller from finish; it starts true, only onShowAd for a locked item turns it
	 * false, and nothing sets it back.
	 */
	private boolean mShowAdPage = true;

    /**
     * Read from the intent; the value 1 keeps the copy and origin buttons hidden.
     */
    private int mComeFrom;

	private IDownloadListener mDownloadListener = new IDownloadListener() {
		@Override
		public void onDownload(boolean canDownload) {
			// post queues the change on the button's UI thread; the button is shown only when
			// canDownload is false.
			mDownloadIv.post(() -> mDownloadIv.setVisibility(canDownload ? View.INVISIBLE : View.VISIBLE));
		}

		@Override
		public void onShowAd(MediaItem item) {
			boolean isLock = item.isLocked();
			mShareIv.setVisibility(isLock ? View.GONE : View.VISIBLE);
			// When mComeFrom is 1 these buttons stay hidden as initData left them, even for
			// unlocked items.
			if (mComeFrom != 1) {
				mCopyIv.setVisibility(isLock ? View.GONE : View.VISIBLE);
				mOriginIv.setVisibility(isLock ? View.GONE : View.VISIBLE);
			}
			mDownloadIv.setVisibility(View.GONE);
			if (!isLock && (item.getType() == 2 || item.getType() == 1)) {
				mInfoIv.setVisibility(View.VISIBLE);
			}else {
				mInfoIv.setVisibility(View.GONE);
			}
			if (isLock) {
				mShowAdPage = false;
			}
		}
	};

    public void actionClose(View v) {
        finish();
    }

    private void initData(Bundle savedInstanceState) {
		mCurrentIndex = getIntent().getIntExtra(EXTRA_DATA_INDEX, 0);
		mComeFrom = getIntent().getIntExtra(INTENT_COME_FROM, 0);
		// The caller must put the list in the cache under EXTRA_DATA_LIST before starting this
		// activity; a missing or empty list closes it at once, and finish still returns the index
		// from the intent.
		mInsBeans = (List<DownloadItem>) AppConfig.getInstance().getCache().get(EXTRA_DATA_LIST);
		if (mInsBeans == null || mInsBeans.isEmpty()) {
			finish();
			return;
		}
		for (int i = 0; i < mInsBeans.size(); i++) {
			DownloadItem item = mInsBeans.get(i);
			if (!TextUtils.isEmpty(item.getFilePath())) {
				// one post may hold several media urls joined by a separator
				String[] urls = item.getFilePath().split("BreakChar");
				for (int j = 0; j < urls.length; j++) {
					String url = urls[j];
					MediaType type = MediaType.fromName(url);
					int category;
					// A single url takes the post's own type, while several urls each take the
					// category derived from their own file name. A type of 0 also falls back to
					// that derived category, so a post of type 0 with one url gets the derived
					// category of that url.
					if (urls.length == 1) {
						category = item.getType();
					}else {
						category = type.getCategory();
					}
					if (category == 0) {
						category = type.getCategory();
					}
					MediaItem mediaItem = new MediaItem(item.getId(), url, item.getCover(), category);
					mUrls.add(mediaItem);
				}
			}else {
				MediaItem mediaItem = new MediaItem(item.getId(), item.getUrl(), item.getCover(), item.getType());
				mUrls.add(mediaItem);
			}
			mInsBeanMap.put(item.getId(), item);
		}
        // Restored state wins over the intent index, so a recreated activity returns to the page
        // last shown.
        if (savedInstanceState != null) {
            mCurrentIndex = savedInstanceState.getInt(EXTRA_DATA_INDEX);
        }

        mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mUrls);

        // Keeps up to three pages on each side of the current one alive before
        // FragmentStatePagerAdapter drops their views.
        mPager.setOffscreenPageLimit(3);
        mPager.setAdapter(mAdapter);

        // The indicator shows a one-based position; index 0 of 5 pages formats with the arguments
        // 1 and 5. onPageSelected rebuilds the same text.
        CharSequence text = getString(R.string.sen_indicator, mCurrentIndex + 1, mPager.getAdapter().getCount());
        mIndicatorTv.setText(text);
        mPager.setCurrentItem(mCurrentIndex);

        if (mComeFrom == 1) {
            mOriginIv.setVisibility(View.GONE);
            mCopyIv.setVisibility(View.GONE);
        }

    }

    private void initView() {
        mDownloadIv = findViewById(R.id.iv_download);
		mShareIv = findViewById(R.id.iv_share);
		mCopyIv = findViewById(R.id.iv_copy);
		mOriginIv = findViewById(R.id.iv_origin);
        mRepostIv = findViewById(R.id.iv_repost);
        mInfoIv = findViewById(R.id.iv_info);
        mInfoIv.setOnClickListener((view) -> {
            MediaItem item = mUrls.get(mCurrentIndex);
            if (MediaType.isValidCategory(item.getType())) {
                InsApplication.getInsApplication().showDetailDialog(this, item.getUrl(), item.getType());
            }
        });
        mDownloadIv.setOnClickListener((view) -> {
            // instantiateItem returns the fragment already held for the current page or creates
            // one, so this cast relies on getItem always returning a MediaFragment.
            MediaFragment fragment = (MediaFragment) mAdapter.instantiateItem(mPager, mCurrentIndex);
            fragment.reDownload();
        });

        mCopyIv.setOnClickListener((view) -> {
            DownloadItem itemBean = mInsBeanMap.get(mUrls.get(mCurrentIndex).getId());
            PostHelper.copyContent(itemBean);
        });

        mRepostIv.setOnClickListener(v -> {
            DownloadItem itemBean = mInsBeanMap.get(mUrls.get(mCurrentIndex).getId());
            // The url comes from the pager's current item, which matches mCurrentIndex once
            // onPageSelected has run.
            PostHelper.shareContent(itemBean, this, mUrls.get(mPager.getCurrentItem()).getUrl());
        });

		mShareIv.setOnClickListener((view) -> ShareHelper.shareSingle(DetailActivity.this, MultiFragment.REQUEST_CODE_SHARE, mUrls.get(mCurrentIndex).getUrl()));

        mOriginIv.setOnClickListener((view) -> {
            DownloadItem itemBean = mInsBeanMap.get(mUrls.get(mCurrentIndex).getId());
            PostHelper.openPlatform(itemBean, this);
        });

        mPager = findViewById(R.id.pager);
        mIndicatorTv = findViewById(R.id.indicator);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Keeps mCurrentIndex in step with the pager, since every button handler reads the
                // current page from it.
                mCurrentIndex = position;
                CharSequence text = getString(R.string.sen_indicator, position + 1, mPager.getAdapter().getCount());
                mIndicatorTv.setText(text);
                MediaItem itemBean = mUrls.get(mCurrentIndex);
                // Here visibility depends only on the category check, not on the lock state that
                // onShowAd uses.
                if (MediaType.isValidCategory(itemBean.getType())) {
                    mInfoIv.setVisibility(View.VISIBLE);
                }else
                    mInfoIv.setVisibility(View.GONE);
            }
        });

        mIndicatorTv.setOnClickListener(v -> {
			// Confirming opens the VIP screen and closes this one; cancelling does nothing.
			InsApplication.getInsApplication().showConfirmDialog(this, R.string.text_purchase_content, new BaseDialogFragment.ConfirmListener() {
				@Override
				public void onConfirm(Object params) {
					InsApplication.getInsApplication().go2VipActivity(DetailActivity.this);
					DetailActivity.this.finish();
				}

				@Override
				public void onCancel() {

				}
			});
		});

    }

    @Override
    public void finish() {
		// Every exit goes through here, so the caller always gets RESULT_OK with the ad flag and
		// the last page index.
		Intent intent = new Intent();
		intent.putExtra(INTENT_PAGE_AD, mShowAdPage);
		intent.putExtra(EXTRA_DATA_INDEX, mCurrentIndex);
		setResult(Activity.RESULT_OK, intent);
        super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape hides the title bar and indicator and portrait restores them; any other
        // orientation leaves them as they are.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.title_layout).setVisibility(View.GONE);
            mIndicatorTv.setVisibility(View.GONE);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
            mIndicatorTv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setInitStatusBar(false);
        // The flags are set before super.onCreate and setContentView, so the window starts full
        // screen and keeps the screen on.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_activity);
        // initView must run first, because initData uses mPager, mIndicatorTv and the button
        // fields that initView assigns.
        initView();
        initData(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        CachedLinkStore.bindListener(mPager, new HtmlEmptyListener() {
            @Override
            public void isEmptyWithHtml(boolean result) {
                // A false result from the bound listener closes the activity.
                if (!result) {
                    finish();
                }
            }

            public void onClipBoardChanged() {

            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved from the pager and read back in initData when the activity is recreated.
        outState.putInt(EXTRA_DATA_INDEX, mPager.getCurrentItem());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, gained or lost, and hides the system bars again each time.
        WindowUtils.hideSystemUi(getWindow());

    }

    public class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public List<MediaItem> fileList;

        /**
         * Keeps a reference to the activity's mUrls list, so getCount reflects the list as it
         * stands; a null list gives zero pages.
         */
        public ImagePagerAdapter(FragmentManager fm, List fileList) {
            super(fm);
            this.fileList = fileList;
        }

        @Override
        public int getCount() {
            return fileList == null ? 0 : fileList.size();
        }

        @Override
        public MediaFragment getItem(int position) {
            MediaItem itemBean = fileList.get(position);
            // Each call builds a new fragment that carries the page's position, id, urls, type,
            // lock state and the shared listener.
            return MediaFragment.newInstance(position, itemBean.getId(), itemBean.getUrl(), itemBean.getThumbUrl(), itemBean.getType(), itemBean.isLocked(), mDownloadListener);
        }
    }
}
