/*
 * Runs the lookup behind opening a saved post. produce sends a DownRequest to a handler on a
 * private HandlerThread. That handler queries InsBeanDao for every record with the same user id,
 * or the same user name when the id is empty, caches the list under DetailActivity.EXTRA_DATA_LIST
 * and computes a start index. The answer goes back to a second handler on the thread that ran
 * initView, as what 2 (open DetailActivity at that index) or what 1 (nothing to show); both hide
 * the loading view. initView must run before produce, and onDestroy ends the background thread.
 */
package com.mt.downloader.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mt.downloader.InsApplication;
import com.mt.downloader.MainActivity;
import com.mt.downloader.bean.InsBeanDao;
import com.mt.downloader.ui.ParentActivity;

import java.util.List;

import app.billing.CachedLinkStore;
import app.social.HtmlEmptyListener;

import model.DownRequest;
import model.DownloadItem;

import config.AppConfig;

public abstract class PostFragment extends AdFragment {

    /**
     * Set through setMediaMultiActionListener and handed to the adapter by subclasses.
     */
    public MainActivity.MediaMultiActionListener mMediaMultiActionListener;
    private Handler mProduceHandler;
    private Handler mConsumerHandler;
    private HandlerThread mHandlerThread;
    /**
     * Set by produce and cleared by the result handler; the delayed runnable in produce reads it
     * to decide whether loading is still pending.
     */
    private volatile boolean mShouldShowProgressDialog;

    private void initThread() {
        mHandlerThread = new HandlerThread("handlerThread");
        mHandlerThread.start();

        // Requests are handled one at a time, in send order, on the background looper, so the
        // database query never runs on the main thread.
        mProduceHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                DownRequest downRequest = (DownRequest) msg.obj;
                String condition = "where " + InsBeanDao.Properties.UserId.columnName + "=?";
                String whereArg = downRequest.getUserId();
                // Without a user id the query falls back to user name, and with neither it answers
                // 1 straight away.
                if (TextUtils.isEmpty(downRequest.getUserId())) {
                    if (TextUtils.isEmpty(downRequest.getUserName())) {
                        mConsumerHandler.sendEmptyMessage(1);
                        return;
                    }
                    condition = "where " + InsBeanDao.Properties.UserName.columnName + "=?";
                    whereArg = downRequest.getUserName();
                }
                InsBeanDao insBeanDao = InsApplication.getInsApplication().getDaoSession().getInsBeanDao();
                List<DownloadItem> insBeanList = insBeanDao.queryRaw(condition, whereArg);
                if (insBeanList.size() > 0) {
                    AppConfig.getInstance().getCache().put(DetailActivity.EXTRA_DATA_LIST, insBeanList);
                    // count the media files of the posts listed before the requested one
                    int index = 0;
                    if (!TextUtils.isEmpty(downRequest.getPostUrl())) {
                        for (DownloadItem insBean : insBeanList) {
                            // Worked example: rows X with "a.jpgBreakCharb.jpg", Y with no path,
                            // then Z whose URL matches give index 2 + 1 = 3; with no match the
                            // index is the total over all rows, and an empty post URL leaves it 0.
                            if (insBean.getUrl().equals(downRequest.getPostUrl())) {
                                break;
                            }
                            if (!TextUtils.isEmpty(insBean.getFilePath())) {
                                String[] multi = insBean.getFilePath().split("BreakChar");
                                index += multi.length;
                            } else {
                                index++;
                            }
                        }
                    }
                    Message message = mConsumerHandler.obtainMessage(2);
                    message.arg1 = index;
                    mConsumerHandler.sendMessage(message);
                } else {
                    mConsumerHandler.sendEmptyMessage(1);
                }
            }
        };

        // Handler() binds to the looper of the thread that calls initThread, so results are
        // handled there.
        mConsumerHandler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                // If the fragment has lost its activity, the result is dropped.
                if (getActivity() == null) {
                    return;
                }
                switch (msg.what) {
                    case 1:
                        mShouldShowProgressDialog = false;
                        ((ParentActivity) getActivity()).dismissLoading();
                        break;
                    case 2:
                        mShouldShowProgressDialog = false;
                        Intent intent = new Intent(getActivity(), DetailActivity.class);
                        intent.putExtra(DetailActivity.EXTRA_DATA_INDEX, msg.arg1);
                        // The request code lets onActivityResult recognise the return from
                        // DetailActivity.
                        startNewActivityForResult(intent, MultiFragment.REQUEST_CODE_DETAIL);
                        ((ParentActivity) getActivity()).dismissLoading();
                        break;
                }
            }
        };
    }

    @Override
    public void initView() {
        initThread();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case MultiFragment.REQUEST_CODE_DETAIL:
                    // On a successful return from detail, CachedLinkStore is bound to the root
                    // view with a listener whose callbacks do nothing.
                    CachedLinkStore.bindListener(mRootView, new HtmlEmptyListener() {
                        @Override
                        public void isEmptyWithHtml(boolean isEmpty) {

                        }

                        public void onClipBoardChanged() {

                        }
                    });
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandlerThread != null) {
            // Quitting ends the looper, and requests still queued are not processed.
            mHandlerThread.quit();
        }
    }

    public void produce(DownRequest downRequest) {
        mShouldShowProgressDialog = true;
        // The 500 ms delay shows loading only if no answer has cleared the flag by then, so quick
        // lookups show no loading view.
        mRootView.postDelayed(() -> {
            if (mShouldShowProgressDialog && getActivity() != null) {
                ((ParentActivity) getActivity()).showLoading();
            }
        }, 500);
        Message message = mProduceHandler.obtainMessage(1);
        message.obj = downRequest;
        mProduceHandler.sendMessage(message);
    }

    public void setMediaMultiActionListener(MainActivity.MediaMultiActionListener mediaMultiActionListener) {
        mMediaMultiActionListener = mediaMultiActionListener;
    }
}
