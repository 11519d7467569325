/*
 * Checks the premium purchase, and its restore at start, against the local premium property, the
 * cloud record kept under the account's address, the toast and the navigation count. Each test
 * begins with a Google account and a built main screen; tearDown clears the owned SKUs and deletes
 * the cloud record, so no test sees another's purchase. The SKU is owned before the purchase or
 * before the screen is built for it to count.
 */
package api.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.widget.ListView;

import api.dao.CloudDAO;

import app.dao.PropertiesDAO;
import app.model.PropertiesModel;

import com.android.vending.billing.IabHelper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import dev.leus.inboxgames.R;

import leus.dev.app.activity.LoginActivity;
import leus.dev.app.activity.PodstoreActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import support.Services;

/**
 * Premium from the main screen's menu, on the store's stand-in, which answers unpaid unless the
 * test itself makes it own the SKU.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    private static final String EMAIL = "listener.one@example.org";
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<PodstoreActivity> screen;

    @Before
    public void setUp() {
        shadowOf(AccountManager.get(context)).addAccount(new Account(EMAIL, "com.google"));
        Services.registerPlayerService();
        screen = Robolectric.buildActivity(PodstoreActivity.class).setup();
    }

    @After
    public void tearDown() {
        screen.destroy();
        IabHelper.clear();
        // Cloud database keys can't hold '.', so the address is stored with ',' in its place;
        // setting null removes the record.
        FirebaseDatabase.getInstance().getReference("premium").child(EMAIL.replace('.', ',')).setValue(null);
    }

    /**
     * Returns what the listener stored in value[0] by the time isPremium returns, so only an
     * answer given during the call is seen; otherwise it returns null.
     */
    private Object cloudPremium() {
        final Object[] value = new Object[1];
        CloudDAO.getInstance(context).isPremium(EMAIL, new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            public void onCancelled(DatabaseError databaseError) {
            }
        });
        return value[0];
    }

    private int navigations() {
        return ((ListView) screen.get().findViewById(R.id.navigationList)).getAdapter().getCount();
    }

    @Test
    public void unpaidThePurchaseChangesNothing() {
        // Five navigation entries without premium; a bought premium adds a sixth.
        assertEquals(5, navigations());
        shadowOf(screen.get()).clickMenuItem(R.id.action_premium);
        assertFalse(PropertiesDAO.getInstance(context).selectPremium().isValue());
        assertNull(cloudPremium());
        assertEquals(5, navigations());
    }

    @Test
    public void aPurchaseOfTheOwnedSkuSetsPremium() {
        IabHelper.own("premium");
        shadowOf(screen.get()).clickMenuItem(R.id.action_premium);
        assertTrue(PropertiesDAO.getInstance(context).selectPremium().isValue());
        assertEquals(Boolean.TRUE, cloudPremium());
        assertEquals(context.getString(R.string.premium_show), ShadowToast.getTextOfLatestToast());
        assertEquals(6, navigations());
    }

    @Test
    public void theStartRestoresAPremiumTheStoreHolds() {
        // The first screen is destroyed before the SKU is owned, so only the new screen's start
        // can find the purchase in the inventory.
        screen.destroy();
        IabHelper.own("premium");
        screen = Robolectric.buildActivity(PodstoreActivity.class).setup();
        assertTrue(PropertiesDAO.getInstance(context).selectPremium().isValue());
        assertEquals(6, navigations());
    }

    @Test
    public void withoutAnAccountAPurchaseLeavesNoCloudRecordForAnotherStart() {
        // With every account removed, the purchase still sets the local property.
        shadowOf(AccountManager.get(context)).removeAllAccounts();
        IabHelper.own("premium");
        shadowOf(screen.get()).clickMenuItem(R.id.action_premium);
        assertTrue(PropertiesDAO.getInstance(context).selectPremium().isValue());

        // The owned SKU and the local property are both cleared, so a false value after the login
        // screen starts shows that no cloud record restored it.
        IabHelper.clear();
        PropertiesModel premium = PropertiesDAO.getInstance(context).selectPremium();
        premium.setValue(false);
        PropertiesDAO.getInstance(context).update(premium);
        Robolectric.setupActivity(LoginActivity.class);
        assertFalse(PropertiesDAO.getInstance(context).selectPremium().isValue());
    }

    @Test
    public void theStartRestoresPremiumFromTheCloudRecord() {
        // Only the cloud record is set; the login screen's start alone brings it into the local
        // property.
        CloudDAO.getInstance(context).setPremium(EMAIL, true);
        Robolectric.setupActivity(LoginActivity.class);
        assertTrue(PropertiesDAO.getInstance(context).selectPremium().isValue());
    }
}
