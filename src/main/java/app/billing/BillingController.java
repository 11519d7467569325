/*
 * Wraps the store helper for subclasses: the constructor creates the helper and at once reports
 * already-owned SKUs through resultBuyHistory, and showActionBuy reports a finished purchase
 * through resultBuyInstant. close disposes the helper and clears the field, so showActionBuy and
 * queryInventoryAsync must not be called after it.
 */
package app.billing;

import android.app.Activity;

import com.android.vending.billing.IabHelper;

/**
 * The app's side of the store: set up on construction, it asks what is owned and launches
 * purchases, reporting each SKU through the result methods.
 */
public abstract class BillingController {

    private static final int REQUEST_PURCHASE = 10001;

    private IabHelper iabHelper;

    public BillingController(Activity activity) {
        iabHelper = new IabHelper(activity);
        // Called from the constructor, so resultBuyHistory may run before a subclass constructor
        // has set its own fields.
        queryInventoryAsync();
    }

    public abstract void resultBuyHistory(AdmobLicenses.BillingSkuType billingSkuType, boolean consume);

    public abstract void resultBuyInstant(AdmobLicenses.BillingSkuType billingSkuType);

    public abstract void resultBuyConsume(AdmobLicenses.BillingSkuType billingSkuType);

    public IabHelper getIabHelper() {
        return iabHelper;
    }

    public void close() {
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    public void showActionBuy(Activity activity, final AdmobLicenses.BillingSkuType billingSkuType) {
        iabHelper.launchPurchaseFlow(activity, billingSkuType.sku, REQUEST_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(boolean bought, String sku) {
                // Only a successful purchase of the very SKU requested is reported; any other
                // result is dropped without a callback.
                if (bought && billingSkuType.sku.equals(sku)) {
                    resultBuyInstant(billingSkuType);
                }
            }
        });
    }

    public void queryInventoryAsync() {
        for (String sku : iabHelper.queryInventory()) {
            // Each owned SKU is matched against the known products; unknown SKUs are skipped, and
            // a match is reported as not consumed.
            for (AdmobLicenses.BillingSkuType type : AdmobLicenses.BillingSkuType.values()) {
                if (type.sku.equals(sku)) {
                    resultBuyHistory(type, false);
                }
            }
        }
    }
}
