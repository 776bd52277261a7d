/*
 * Shows a grid of accounts the user has saved items from, ranked by how many items each has, plus
 * a preview card for the latest post. initData reads every saved item off the main thread and
 * appends five built-in sample accounts. It then collapses the items into one DownRequest per
 * account through mVisitMap, sorts them by count and posts the result to the adapter. The public
 * showPost adds an unseen account, reloads the ad and fills the preview card through SmallHolder;
 * tapping the card opens DetailActivity. A double tap on the tips text reveals a button that
 * shares the crash log file.
 */
package com.mt.downloader.ui.main;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mt.downloader.InsApplication;
import com.mt.downloader.bean.InsBeanDao;
import com.mt.downloader.ui.adapter.FrequentAdapter;
import com.mt.downloader.utils.ImageLoader;
import com.mt.downloader.utils.ShareHelper;
import com.mt.downloader.widget.AdapterViewHolder;
import com.mt.framework.view.widget.ToastManager;
import com.wbtake.downloader.R;

import app.billing.AdConfig;
import com.bumptech.glide.request.target.CustomTarget;
import config.AppConfig;
import config.CrashReporter;
import com.bumptech.glide.request.transition.Transition;
import media.ImageUrlUtil;
import model.DownRequest;
import model.DownloadItem;
import recycler.RecyclerUtils;
import app.social.SocialApp;
import thread.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FrequentVisit extends PostFragment {

    private TextView mUploadTv;
    private RecyclerView mRecyclerView;
    private FrequentAdapter mFrequentAdapter;
    /**
     * One entry per account, keyed by getKey; it is shared by initData, addVisit and addAdAccount,
     * so an account is listed once whichever path adds it.
     */
    private Map<String, DownRequest> mVisitMap = new TreeMap<>();
    private ViewGroup mSmallAdLayout;
    private SmallHolder mSmallHolder;
    /**
     * Starts at 0, so the first tap is always far more than two seconds after it.
     */
    private long mLastTipClickTime = 0;

    public static FrequentVisit getInstance() {
        return new FrequentVisit();
    }

    @Override
    public void initView() {
        super.initView();
        mUploadTv = getElementView(R.id.btn_upload);
        getElementView(R.id.tv_tips).setOnClickListener(v -> {
            // two taps within two seconds reveal the upload button
            if (System.currentTimeMillis() - mLastTipClickTime < 2000) {
                mUploadTv.setVisibility(View.VISIBLE);
            }
            // Updated on every tap, not only when the button is revealed. For example, taps at
            // 10000 and 11500 ms differ by 1500, so the second tap shows the button.
            mLastTipClickTime = System.currentTimeMillis();
        });
        mUploadTv.setOnClickListener(v -> {
            // Shares the crash log only when the file exists; otherwise a toast reports that there
            // is nothing to send.
            File file = new File(CrashReporter.getInstance().getCrashLogPath(getActivity()));
            if (file.exists()) {
                ShareHelper.shareSingle(getActivity(), 0, file.getPath());
            } else {
                ToastManager.getInstance().show(R.string.tip_error_none);
            }
        });
        mRecyclerView = getElementView(R.id.recycler_view);
        mFrequentAdapter = new FrequentAdapter(R.layout.item_frequest_visit);
        // Tapping an account passes its DownRequest to produce, which is inherited from
        // PostFragment.
        mFrequentAdapter.setOnItemClickListener(data -> produce(data));
        mRecyclerView.setAdapter(mFrequentAdapter);
        RecyclerUtils.setup(getActivity(), mRecyclerView, RecyclerUtils.LayoutType.RECYCLE_GV, 4);
        mSmallAdLayout = getElementView(R.id.layout_small_view);
        mSmallAdLayout.setVisibility(View.GONE);
        getElementView(R.id.view_divider).setVisibility(View.GONE);
        getElementView(R.id.fl_more).setVisibility(View.GONE);
        // Built on the fragment's root view, so its getView lookups find the preview-card views
        // inside this fragment's layout.
        mSmallHolder = new SmallHolder(mRootView);
        initData();
    }


    @Override
    public int getLayoutResId() {
        return R.layout.frequest_visit;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Items are queried newest id first, and the sorted result is handed to the UI thread at the
     * end.
     */
    private void initData() {
        ThreadUtils.execute(() -> {
            List<DownloadItem> list = InsApplication.getInsApplication()
                    .getDaoSession()
                    .getInsBeanDao()
                    .queryBuilder()
                    .orderDesc(InsBeanDao.Properties.Id)
                    .list();
            // The samples go after the real items; mVisitMap only filters them out once it already
            // holds their ids.
            addAdAccount(list);
            List<DownRequest> downRequestList = new ArrayList<>();
            for (DownloadItem item : list) {
                String key = getKey(item);
                // For a repeat account, the request is taken out and appended again with its count
                // raised. With items A, B, A, the list goes [A] then [A, B] then [B, A], and A's
                // count rises by one.
                DownRequest request = mVisitMap.get(key);
                if (request == null) {
                    request = new DownRequest(item.getPlatform(), "", item.getUserId(), item.getUserName(), item.getUserAvatar());
                } else {
                    downRequestList.remove(request);
                    mVisitMap.remove(key);
                    request.setCount(request.getCount() + 1);
                }
                mVisitMap.put(key, request);
                downRequestList.add(request);
            }
            // The comparator puts higher counts first. Collections.sort is stable, so requests
            // with equal counts keep their list order.
            Collections.sort(downRequestList, (o1, o2) -> o2.getCount() - o1.getCount());
            // The adapter is touched only through a post, so setItems runs on the UI thread, not
            // on the worker.
            mRecyclerView.post(() -> mFrequentAdapter.setItems(downRequestList));
        });
    }

    /**
     * Appends only an account not seen before; a known account keeps its place and its count.
     */
    private void addVisit(DownloadItem downloadItem) {
        String key = getKey(downloadItem);
        DownRequest request = mVisitMap.get(key);
        if (request == null) {
            request = new DownRequest(downloadItem.getPlatform(), "", downloadItem.getUserId(), downloadItem.getUserName(), downloadItem.getUserAvatar());
            List<DownRequest> addList = new ArrayList<>(1);
            addList.add(request);
            mFrequentAdapter.appendItems(addList);
            mVisitMap.put(key, request);
        }
    }

    /**
     * Falls back to the user name when the id is null or empty, so a "" id with the name "bob"
     * gives the key "bob". TreeMap with natural ordering throws on a null key, so the id or the
     * name must be non-null.
     */
    private String getKey(DownloadItem downloadItem) {
        String id = downloadItem.getUserId();
        if (TextUtils.isEmpty(id)) {
            id = downloadItem.getUserName();
        }
        return id;
    }

    /**
     * 在列表中显示广告托
     */
    private void addAdAccount(List<DownloadItem> list) {
        // Every sample has a non-empty id, so getKey uses that id and the lookup matches the map
        // key. The avatar field holds a drawable resource id written as a string.
        DownloadItem headItem = new DownloadItem();
        headItem.setUserAvatar(String.valueOf(R.mipmap.img_puding));
        headItem.setUserName("sampleuser1");
        headItem.setUserId("10000000001");
        headItem.setPlatform(SocialApp.INSTAGRAM.getCode());
        if (mVisitMap.get(headItem.getUserId()) == null) {
            list.add(headItem);
        }
        headItem = new DownloadItem();
        headItem.setUserAvatar(String.valueOf(R.mipmap.img_yaoyao));
        headItem.setUserName("sampleuser2");
        headItem.setUserId("10000000002");
        headItem.setPlatform(SocialApp.INSTAGRAM.getCode());
        if (mVisitMap.get(headItem.getUserId()) == null) {
            list.add(headItem);
        }
        headItem = new DownloadItem();
        headItem.setUserAvatar(String.valueOf(R.mipmap.img_qingyan));
        headItem.setUserName("sampleuser3");
        headItem.setUserId("10000000003");
        headItem.setPlatform(SocialApp.INSTAGRAM.getCode());
        if (mVisitMap.get(headItem.getUserId()) == null) {
            list.add(headItem);
        }
        headItem = new DownloadItem();
        headItem.setUserAvatar(String.valueOf(R.mipmap.img_qiqi));
        headItem.setUserName("sampleuser4");
        headItem.setUserId("10000000004");
        headItem.setPlatform(SocialApp.INSTAGRAM.getCode());
        if (mVisitMap.get(headItem.getUserId()) == null) {
            list.add(headItem);
        }
        headItem = new DownloadItem();
        headItem.setUserAvatar(String.valueOf(R.mipmap.img_skyworth));
        headItem.setUserName("sampleuser5");
        headItem.setUserId("10000000005");
        headItem.setPlatform(SocialApp.INSTAGRAM.getCode());
        if (mVisitMap.get(headItem.getUserId()) == null) {
            list.add(headItem);
        }
    }

    /**
     * Must run after initView, because it uses the adapter, the small layout and the holder set up
     * there.
     */
    public void showPost(DownloadItem downloadItem) {
        addVisit(downloadItem);
        reloadAd();
        mSmallAdLayout.setVisibility(View.VISIBLE);
        // Replaces any earlier listener, so the card always opens the most recent item.
        mSmallAdLayout.setOnClickListener(view -> {
            List<DownloadItem> data = new ArrayList<>(1);
            data.add(downloadItem);
            // The item goes to DetailActivity through the shared cache under EXTRA_DATA_LIST, not
            // through the intent, as a one-item list.
            AppConfig.getInstance().getCache().put(DetailActivity.EXTRA_DATA_LIST, data);
            startNewActivityForResult(new Intent(getActivity(), DetailActivity.class), MultiFragment.REQUEST_CODE_DETAIL);
        });
        mSmallHolder.bind(downloadItem);
    }

    /**
     * Fills the preview card: the cover image, the avatar, the name, the text content and the
     * label.
     */
    public class SmallHolder extends AdapterViewHolder<DownloadItem> {

        private ImageView imageIv;

        public SmallHolder(View view) {
            super(view);
            imageIv = getView(R.id.iv_image);
        }

        @Override
        public void bind(DownloadItem item) {
            // With no cover URL, or when Glide clears the target, the gray logo is shown instead
            // of a stale image.
            String url = ImageUrlUtil.getCoverUrl(item);
            if (!TextUtils.isEmpty(url)) {
                ImageLoader.loadUrl(getActivity(), url, new CustomTarget<Drawable>() {
                    @Override
                    public void onLoadCleared(Drawable drawable) {
                        imageIv.setImageResource(R.mipmap.ic_logo_gray);
                    }

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        if (resource != null) {
                            imageIv.setImageDrawable(resource);
                        }
                    }
                });
            } else {
                imageIv.setImageResource(R.mipmap.ic_logo_gray);
            }
            ImageView avatarIv = getView(R.id.iv_avatar);
            ImageLoader.loadInto(item.getUserAvatar(), avatarIv);
            setText(R.id.tv_name, item.getUserName());
            if (!TextUtils.isEmpty(item.getContent())) {
                // Content that AdConfig detects as HTML is rendered with Html.fromHtml; anything
                // else is shown as plain text.
                if (AdConfig.isHtml(item.getContent())) {
                    setText(R.id.tv_content, Html.fromHtml(item.getContent()));
                } else {
                    setText(R.id.tv_content, item.getContent());
                }
                setGone(R.id.tv_content, false);
            } else {
                setGone(R.id.tv_content, true);
            }
            String tag = item.getLabel();
            // The trim check also hides a label made only of whitespace, such as "  ", and a shown
            // label is trimmed first.
            if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(tag.trim())) {
                setGone(R.id.tv_label, false);
                setText(R.id.tv_label, item.getLabel().trim());
            } else {
                setGone(R.id.tv_label, true);
            }
        }
    }


}
