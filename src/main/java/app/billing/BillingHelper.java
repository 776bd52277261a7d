/*
 * Wraps one lazily built static BillingClient and turns purchase results into local entitlement
 * flags. Purchases reported by the client listener or by the two queryPurchasesAsync calls pass
 * through handlePurchase or the query handlers. Those handlers write the in-app and subscription
 * keys that AdPolicy.isFreeUser reads, and show toasts. Consume and acknowledge results are routed
 * to handleAckResult, which shows the claim dialog on success, and connection retries share the
 * static retryCount.
 */
package app.billing;

import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.mt.downloader.InsApplication;
import com.mt.downloader.MainActivity;
import com.mt.downloader.widget.BaseDialogFragment;
import com.mt.framework.view.widget.ToastManager;
import com.wbtake.downloader.R;

import app.purchase.PurchaseCallback;

import java.util.List;

import config.AppConfig;
import log.Logger;

public class BillingHelper {
    /**
     * Built once by initClient; its purchase listener keeps the Context from that first call, and
     * later contexts are not used for it.
     */
    public static BillingClient billingClient;
    /**
     * Counts consecutive disconnects across reconnect attempts and is reset only when the limit is
     * reached.
     */
    public static int retryCount = 0;


    /**
     * The callback gets onSuccess on an OK setup and onError with the debug message otherwise; a
     * disconnect reconnects with the same arguments.
     */
    public static void startConnection(final Context context, final PurchaseCallback callback) {
        getClient(context).startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    Logger.tag("MtDownload").d(" onBillingSetupFinished: OK");
                    callback.onSuccess();
                } else {
                    callback.onError(billingResult.getDebugMessage());
                    Logger.tag("MtDownload").d(" onBillingSetupFinished: " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger.tag("MtDownload").d(" onBillingServiceDisconnected ");
                setRetryCount(getRetryCount() + 1);
                // Disconnects raise the count to 1 and then 2, reconnecting each time; the third
                // makes it 3, which fails the check, so the count resets to 0 and the callback
                // gets an error.
                if (getRetryCount() < 3) {
                    startConnection(context, callback);
                } else {
                    setRetryCount(0);
                    callback.onError("GooglePlay BillingServiceDisconnected");
                }
            }
        });
    }

    public static BillingClient getClient(Context context) {
        return initClient(context);
    }

    /**
     * Auto-renewing purchases are consumed and set the subscription flag; unacknowledged ones are
     * acknowledged and set the in-app flag. Both flags are written right away, before the async
     * consume or acknowledge result arrives and later reaches handleAckResult.
     */
    public static void handlePurchase(Context context, Purchase purchaseInfo) {
        Logger.tag("MtDownload").d(" handlePurchase:" + purchaseInfo);
        Integer resId = R.string.text_vip_title;
        if (purchaseInfo.isAutoRenewing()) {
            com.android.billingclient.api.ConsumeParams consumeParams =
                    com.android.billingclient.api.ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseInfo.getPurchaseToken())
                            .build();
            getClient(context).consumeAsync(consumeParams, (billingResult, purchaseToken) -> BillingHelper.onConsumeResponse(context, billingResult, purchaseToken));

            AppConfig.getInstance().getPrefStore().put(AdConfig.getSubsKey(), true);
            ToastManager.getInstance().show(resId);
        } else if (!purchaseInfo.isAcknowledged()) {
            com.android.billingclient.api.AcknowledgePurchaseParams ackPurchase =
                    com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchaseInfo.getPurchaseToken())
                            .build();

            getClient(context)
                    .acknowledgePurchase(ackPurchase, (billingResult) -> BillingHelper.onAcknowledgeResponse(context, billingResult));
            AppConfig.getInstance().getPrefStore().put(AdConfig.getInAppKey(), true);
            ToastManager.getInstance().show(resId);
        } else {
            // Reached by non-renewing purchases that are already acknowledged, which only need the
            // local in-app flag and a toast.
            if (purchaseInfo.isAcknowledged()) {
                AppConfig.getInstance().getPrefStore().put(AdConfig.getInAppKey(), true);
                ToastManager.getInstance().show(resId);
            } else {
                ToastManager.getInstance().show(R.string.str_none_vip);
            }
        }
    }

    /**
     * Creates the client on first use only, and its listener sends every purchase update to
     * onPurchasesUpdated.
     */
    public static BillingClient initClient(Context context) {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context)
                    .setListener((billingResult, list) -> onPurchasesUpdated(context, billingResult, list))
                    .enablePendingPurchases()
                    .build();
        }
        return billingClient;
    }


    /**
     * Empty consume callback used by onSubsQueried, so consumes made while restoring subscriptions
     * show no dialog.
     */
    public static void onConsumed(BillingResult billingResult, String purchaseToken) {
    }

    //消耗了
    public static void onConsumeResponse(Context context, BillingResult billingResult, String outToken) {
        Logger.tag("MtDownload").d(" consumeAsync ResponseCode:" + billingResult.getResponseCode() + " Error:" + outToken);
        handleAckResult(context, billingResult);
    }


    //确认了
    public static void onAcknowledgeResponse(Context context, BillingResult billingResult) {
        handleAckResult(context, billingResult);
    }


    /**
     * On OK, only purchases in state 1 are handled; on ITEM_ALREADY_OWNED, every listed purchase
     * is handled whatever its state. The already-owned toast then appears only if the flags still
     * leave the user free, and other codes are only logged.
     */
    public static void onPurchasesUpdated(Context context, BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            if (list != null) {
                for (Purchase purchaseInfo : list) {
                    if (purchaseInfo.getPurchaseState() == 1) {
                        handlePurchase(context, purchaseInfo);
                    }
                }
            }
        } else if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
            if (list != null) {
                for (Purchase purchaseInfo : list) {
                    handlePurchase(context, purchaseInfo);
                }
            }
            if (AdPolicy.isFreeUser()) {
                ToastManager.getInstance().show(R.string.str_vip_once);
            }
        }
        Logger.tag("MtDownload").d(" billingResult:" + billingResult.getResponseCode() + "DebugMessage:" + billingResult.getDebugMessage());
    }


    /**
     * Looks only at the first returned purchase: state 1 restores it through handlePurchase, and
     * any other state clears the in-app flag. An empty or null list leaves the flag as it was and
     * just shows a toast, while a failed query only shows the debug message.
     */
    public static void onInAppQueried(Context context, BillingResult billingResult,
                                      List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            if (purchases == null || purchases.size() <= 0) {
                ToastManager.getInstance().show(R.string.str_none_life_vip);
            } else {
                Purchase purchaseInfo = purchases.get(0);
                if (purchaseInfo.getPurchaseState() == 1) {
                    handlePurchase(context, purchaseInfo);
                } else {
                    AppConfig.getInstance().getPrefStore().put(AdConfig.getInAppKey(), false);
                    ToastManager.getInstance().show(R.string.str_none_life_vip);
                }
            }
        } else {
            ToastManager.getInstance().show("INAPP:" + billingResult.getDebugMessage());
        }
    }


    /**
     * Stops at the first auto-renewing purchase in state 1 and consumes it with the empty
     * onConsumed callback. On an OK result it always writes the subscription flag, so a result
     * with no such purchase clears it; a failed query leaves the flag untouched.
     */
    public static void onSubsQueried(Context context, BillingResult billingResult,
                                     List<Purchase> purchases) {
        boolean isSubscribed = false;
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            if (purchases != null) {
                for (Purchase purchaseInfo : purchases) {
                    if (purchaseInfo.isAutoRenewing()) {
                        if (purchaseInfo.getPurchaseState() == 1) {
                            isSubscribed = true;
                            com.android.billingclient.api.ConsumeParams consumeParams =
                                    com.android.billingclient.api.ConsumeParams.newBuilder()
                                            .setPurchaseToken(purchaseInfo.getPurchaseToken())
                                            .build();
                            getClient(context)
                                    .consumeAsync(consumeParams, (billingResult1, purchaseToken) -> BillingHelper.onConsumed(billingResult1, purchaseToken));

                            break;
                        }
                    }
                }
            }
            AppConfig.getInstance().getPrefStore().put(AdConfig.getSubsKey(), isSubscribed);
            if (isSubscribed) {
                ToastManager.getInstance().show(R.string.text_vip_title);
            } else {
                ToastManager.getInstance().show(R.string.str_subscribed_vip);
            }
        } else {

            ToastManager.getInstance().show("SUBS:" + billingResult.getDebugMessage());
        }
    }

    /**
     * Returns true on OK, after showing the claim dialog whose confirm opens MainActivity, and
     * also for ITEM_ALREADY_OWNED; any other code is logged and yields false.
     */
    public static boolean handleAckResult(Context context, BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingResponseCode.OK) {
            InsApplication.getInsApplication().showClaimDialog(context, R.string.text_vip_title, R.string.text_vip_content, new BaseDialogFragment.ConfirmListener() {
                @Override
                public void onConfirm(Object obj) {
                    context.startActivity(new Intent(context, MainActivity.class));
                }

                @Override
                public void onCancel() {
                }
            });
            return true;
        } else {

            Logger.tag("MtDownload").d("onAcknowledgePurchaseResponse:" + billingResult);
            return responseCode == BillingResponseCode.ITEM_ALREADY_OWNED;
        }
    }


    /**
     * Both queries are issued at once; their callbacks run independently, each updating only its
     * own flag and showing its own toast.
     */
    public static void queryAllPurchases(Context context) {
        queryInAppPurchases(context);
        querySubsPurchases(context);
    }


    public static void queryInAppPurchases(Context context) {
        getClient(context)
                .queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> onInAppQueried(context, billingResult, purchases));
    }


    public static void querySubsPurchases(Context context) {
        getClient(context)
                .queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchases) -> onSubsQueried(context, billingResult, purchases));
    }


    public static int getRetryCount() {
        return retryCount;
    }

    public static void setRetryCount(int retryCount) {
        BillingHelper.retryCount = retryCount;
    }
}
