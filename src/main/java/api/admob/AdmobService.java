/*
 * Links the premium purchase to stored and cloud state. init builds a BillingController whose
 * callbacks, for the premium SKU, set the local premium property to true, copy the flag to the
 * cloud record for the account email and show a toast. onUpgradeAppButtonClicked and showPremium
 * start the purchase flow, receivedBroadcast re-queries inventory, and onActivityResult hands
 * results to the controller's helper. Those calls need init to have run first, because they use
 * billingController; close releases it and sets it back to null.
 */
package api.admob;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import api.dao.CloudDAO;
import api.utils.FunctionsUtils;

import app.billing.AdmobLicenses;
import app.billing.BillingController;
import app.dao.PropertiesDAO;
import app.dialog.NavigationDialog;
import app.model.PropertiesModel;

import dev.leus.inboxgames.R;

public class AdmobService {

    private String TAG = "AdmobService";


    /**
     * Set by init and cleared by close; it is null before init and after close.
     */
    private BillingController billingController;

    public void close(){
        if(billingController != null) {
            billingController.close();
            billingController = null;
        }
    }

    public boolean isActive() {
        return false;
    }

    public boolean isPremium(Context context) {
        return PropertiesDAO.getInstance(context).selectPremium().isValue();
    }

    /**
     * The stored premium row is read, set to true and written back before the cloud copy is
     * updated, so the local flag is set even if the cloud call or toast fails.
     */
    public void setPremium(Context context) {
        PropertiesModel propertiesModel = PropertiesDAO.getInstance(context).selectPremium();
        propertiesModel.setValue(true);
        PropertiesDAO.getInstance(context).update(propertiesModel);
        CloudDAO.getInstance(context).setPremium(FunctionsUtils.getEmail(context), true);
        Toast.makeText(context, R.string.premium_show, Toast.LENGTH_SHORT).show();
    }

    public void init(final Activity activity) {
        billingController = new BillingController(activity) {

            @Override
            public void resultBuyHistory(AdmobLicenses.BillingSkuType billingSkuType, boolean consume) {
                switch (billingSkuType) {
                    case SKU_PREMIUM:
                        AdmobService.this.setPremium(activity);
                        break;
                }
            }

            @Override
            public void resultBuyInstant(AdmobLicenses.BillingSkuType billingSkuType) {
                switch (billingSkuType) {
                    case SKU_PREMIUM:
                        AdmobService.this.setPremium(activity);
                        AdmobService.this.alert(activity, activity.getString(R.string.billing_success));
                        break;
                }
            }

            @Override
            public void resultBuyConsume(AdmobLicenses.BillingSkuType billingSkuType) {

            }

        };
    }

    public void onUpgradeAppButtonClicked(Activity activity) {
        Log.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");
        billingController.showActionBuy(activity, AdmobLicenses.BillingSkuType.SKU_PREMIUM);
    }

    public void receivedBroadcast() {
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        billingController.queryInventoryAsync();
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data){
        // Pass on the activity result to the helper for handling
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Returns true only when a helper exists and it did not handle this result; with no helper
        // the result is false.
        return billingController.getIabHelper() != null && !billingController.getIabHelper().handleActivityResult(requestCode, resultCode, data);
    }

    void alert(Activity activity, String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(activity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }


    public void showPremium(Activity activity) {
        // Exceptions from the purchase flow are printed and swallowed, including the one thrown
        // when init has not run.
        try {
            onUpgradeAppButtonClicked(activity);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows a titled list with the two premium options; picking one only resolves that option's
     * ordinal, and any exception is ignored.
     */
    private void premiumVersion(final Context context) {
        final String[] list = new String[]{
                NavigationDialog.Options.PREMIUM_VERSION.get(context),
                NavigationDialog.Options.PREMIUM_PROMO.get(context),
        };
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle(R.string.action_update_premium);
        builder.setItems(list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    NavigationDialog.Options.get(context, list[i]).ordinal();
                } catch (Exception ignored) {}
            }
        });

        builder.show();
    }

}
