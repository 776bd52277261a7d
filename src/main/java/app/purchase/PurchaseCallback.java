/*
 * A callback that reports the outcome of a purchase: onSuccess, or onError with a message.
 */
package app.purchase;

public interface PurchaseCallback {
    void onSuccess();

    void onError(String error);
}
