package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the store's in-app billing service and its client. The store can't be had here, so
 * it answers unpaid: a purchase ends not bought and the inventory is empty. Only a test's own call
 * to own(sku) makes it hold a purchase. It answers a purchase at once, as the store's screen would
 * through onActivityResult.
 */
public class IabHelper {

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(boolean bought, String sku);
    }

    private static final Set<String> OWNED = new HashSet<>();

    private int requestCode = -1;
    private OnIabPurchaseFinishedListener listener;

    public IabHelper(Context context) {
    }

    /** For tests only: the store now owns this SKU for the user. */
    public static void own(String sku) {
        OWNED.add(sku);
    }

    public static void clear() {
        OWNED.clear();
    }

    public List<String> queryInventory() {
        return new ArrayList<>(OWNED);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        this.requestCode = requestCode;
        this.listener = listener;
        boolean bought = OWNED.contains(sku);
        handleActivityResult(requestCode, bought ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent().putExtra("sku", sku));
    }

    /**
     * True when the result is this helper's purchase; it is then passed to the listener, bought
     * only if the store owns the SKU, whatever the result code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || listener == null) {
            return false;
        }
        String sku = data == null ? null : data.getStringExtra("sku");
        listener.onIabPurchaseFinished(OWNED.contains(sku), sku);
        return true;
    }

    public void dispose() {
        listener = null;
    }
}
