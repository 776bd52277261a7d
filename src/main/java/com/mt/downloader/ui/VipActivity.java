/*
 * Shows the VIP goods for sale and runs the buy and restore actions through BillingHelper. Each
 * SKU query first connects to billing, then clears the goods list and sends two detail queries:
 * one for the one-time forever item and one for the year and month subscriptions. Each returned
 * SkuDetails becomes a row added to mGoodsLayout on the UI thread. The rows act as one
 * single-choice group, tracked by mCurrentRb and mCurrentSkuDetail. The pay button buys the chosen
 * SKU, and the check button asks BillingHelper to look up existing purchases of the matching kind.
 */
package com.mt.downloader.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.mt.framework.view.widget.ToastManager;
import com.wbtake.downloader.R;

import java.util.ArrayList;
import java.util.List;

import app.purchase.PurchaseCallback;

import app.billing.AdConfig;
import app.billing.BillingHelper;

import log.Logger;

public class VipActivity extends ParentActivity {

    /**
     * Holds one inflated row per returned SKU; it is emptied before each new round of queries
     * because both queries only append.
     */
    private ViewGroup mGoodsLayout;
    private TextView mErrorTv;
    /**
     * Radio button of the chosen row, kept so it can be unchecked when another row is picked and
     * only one stays checked.
     */
    private RadioButton mCurrentRb;

    /**
     * SKU the pay button buys; while it is null, onResume and the pay button reload the goods
     * instead of buying.
     */
    private SkuDetails mCurrentSkuDetail = null;
    /**
     * Stops a second connection while one SKU query is in flight; it is cleared on the UI thread
     * in both the error and success callbacks.
     */
    private boolean mSkuQuerying = false;

    /**
     * Sends the built SKU detail query and turns each result into a selectable row; it does not
     * start a purchase itself.
     */
    private void processPurchase(SkuDetailsParams.Builder builder) {
        BillingHelper.getClient(this)
                .querySkuDetailsAsync(builder.build(),
                        (result, list) -> {
                            // Only response code 0 (OK) with a non-null list builds rows; any
                            // other result leaves the list unchanged and shows nothing.
                            if (result.getResponseCode() == 0 && list != null) {
                                for (SkuDetails skuDetails : (List<SkuDetails>) list) {
                                    Logger.tag("MtDownload").d("onSkuDetailsResponse skuDetails:" + skuDetails.getOriginalJson());
                                    // View work is posted to the layout so it runs on the UI
                                    // thread; each SKU gets its own post, so rows are added in
                                    // result order.
                                    mGoodsLayout.post(() -> {
                                        View item = LayoutInflater.from(VipActivity.this)
                                                .inflate(R.layout.vip_item_layout, null);
                                        mGoodsLayout.addView(item);
                                        TextView title = item.findViewById(R.id.tv_goods);
                                        TextView desc = item.findViewById(R.id.tv_desc);
                                        RadioButton radioButton = item.findViewById(R.id.rb_goods);
                                        // The title shows the store's formatted price, and the
                                        // description comes from matching the SKU id against the
                                        // three configured ids; a SKU matching none keeps the
                                        // layout's default text.
                                        title.setText(skuDetails.getPrice());
                                        if (skuDetails.getSku().equals(AdConfig.getSkuForever())) {
                                            desc.setText(R.string.str_pay_forever);
                                        } else if (skuDetails.getSku().equals(AdConfig.getSkuYear())) {
                                            desc.setText(R.string.str_pay_year);
                                        } else if (skuDetails.getSku().equals(AdConfig.getSkuMonth())) {
                                            desc.setText(R.string.str_pay_month);
                                        }

                                        // Clicking the row that is already checked does nothing;
                                        // otherwise the previous radio is unchecked, this SKU is
                                        // recorded, and this radio is checked.
                                        item.setOnClickListener(v -> {
                                            if (radioButton.isChecked()) {
                                                return;
                                            }

                                            if (mCurrentRb != null) {
                                                mCurrentRb.setChecked(false);
                                            }

                                            mCurrentSkuDetail = skuDetails;
                                            radioButton.setChecked(true);
                                            mCurrentRb = radioButton;
                                        });
                                        // Whichever row is added first while nothing is chosen
                                        // gets selected. The two queries return on their own, so
                                        // this may be the forever row or a subscription row, and
                                        // later rows stay unchecked.
                                        if (mCurrentSkuDetail == null) {
                                            item.performClick();
                                        }
                                    });
                                }
                            }
                        });
    }

    /**
     * One-time ("inapp") query that asks only for the forever SKU.
     */
    private void queryOnce() {
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        List<String> list = new ArrayList<>();
        list.add(AdConfig.getSkuForever());
        builder.setType("inapp")
                .setSkusList(list);
        processPurchase(builder);
    }


    /**
     * On a successful connection it has BillingHelper query every purchase on the UI thread; on a
     * connection error it only shows a toast.
     */
    private void queryPurchase() {
        BillingHelper.startConnection(this, new PurchaseCallback() {
            @Override
            public void onError(String errorStr) {
                ToastManager.getInstance().show(errorStr);
            }

            @Override
            public void onSuccess() {
                VipActivity.this.runOnUiThread(this::queryAll);
            }

            private void queryAll() {
                BillingHelper.queryAllPurchases(VipActivity.this);
            }
        });
    }

    /**
     * On a connection error it shows the message in mErrorTv; on success it rebuilds the goods
     * list. Either way mSkuQuerying is reset.
     */
    private void querySkuDetails() {
        if (mSkuQuerying) {
            return;
        }
        mSkuQuerying = true;
        BillingHelper.startConnection(this, new PurchaseCallback() {
            @Override
            public void onError(String error) {
                VipActivity.this.runOnUiThread(() -> showError(error));
            }

            private void showError(String errorStr) {
                mSkuQuerying = false;
                mErrorTv.setText(errorStr);
                mErrorTv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess() {
                VipActivity.this.runOnUiThread(this::clearGoods);

            }

            // Rows are removed before both queries are sent, so a repeated load does not show
            // duplicate rows.
            private void clearGoods() {
                mGoodsLayout.removeAllViews();
                mErrorTv.setVisibility(View.GONE);
                mSkuQuerying = false;
                queryOnce();
                querySubscribe();
            }
        });
    }

    /**
     * Subscription ("subs") query for the year and month SKUs; its rows are added to the same
     * layout as the forever row.
     */
    private void querySubscribe() {
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        List<String> list = new ArrayList<>();
        list.add(AdConfig.getSkuYear());
        list.add(AdConfig.getSkuMonth());
        builder
                .setType("subs")
                .setSkusList(list);

        processPurchase(builder);
    }

    /**
     * With a SKU chosen, it shows a toast and opens the Play billing screen for that SKU, and the
     * BillingResult returned here is only logged. With nothing chosen, it reloads the goods, for
     * example after the first load failed.
     */
    public void confirmPurchase() {
        if (mCurrentSkuDetail != null) {
            ToastManager.getInstance().show(R.string.tip_is_querying);
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(mCurrentSkuDetail)
                    .build();
            BillingResult responseCode = BillingHelper.getClient(this)
                    .launchBillingFlow(this, flowParams);
            Logger.tag("MtDownload").d("purchase ResponseCode:" + responseCode.getResponseCode() + "\nError:" + responseCode.getDebugMessage());
        } else {
            querySkuDetails();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vip_activity);
        mGoodsLayout = findViewById(R.id.ll_goods);
        mErrorTv = findViewById(R.id.tv_error);

        //关闭按钮
        findViewById(R.id.fl_close).setOnClickListener(view -> {
            onBackPressed();
        });

        //购买按钮
        findViewById(R.id.btn_pay).setOnClickListener(view -> {
            confirmPurchase();
        });

        //查询购买按钮？权益查询
        findViewById(R.id.btn_check).setOnClickListener(view -> {
            // With nothing chosen it queries all purchases; otherwise only the matching kind is
            // queried, in-app for the forever SKU and subscriptions for year or month.
            if (mCurrentSkuDetail == null) {
                queryPurchase();
            } else {
                if (mCurrentSkuDetail.getSku().equals(AdConfig.getSkuForever())) {
                    BillingHelper.startConnection(this, new PurchaseCallback() {
                        @Override
                        public void onError(String error) {
                            ToastManager.getInstance().show(error);
                        }

                        @Override
                        public void onSuccess() {
                            VipActivity.this.runOnUiThread(() -> {
                                queryInApp();
                            });
                        }

                        private void queryInApp() {
                            BillingHelper.queryInAppPurchases(VipActivity.this);
                        }
                    });
                } else {
                    BillingHelper.startConnection(this, new PurchaseCallback() {
                        @Override
                        public void onError(String error) {
                            ToastManager.getInstance().show(error);
                        }

                        @Override
                        public void onSuccess() {
                            VipActivity.this.runOnUiThread(() -> {
                                querySubs();
                            });
                        }

                        private void querySubs() {
                            BillingHelper.querySubsPurchases(VipActivity.this);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Goods are reloaded only while nothing is chosen, so coming back from the billing screen
        // keeps the rows and the choice. Existing purchases are queried on every resume.
        if (mCurrentSkuDetail == null) {
            querySkuDetails();
        }
        queryPurchase();
    }
}
