/*
 * Splash screen. It prepares folders, colors the window and views from the theme, shows the
 * installed version name and, when the local premium flag is off, asks the cloud store for the
 * user's premium status. After a fixed 6500 ms delay it loads the feed resources and navigation
 * list and opens PodstoreActivity, without finishing itself. The premium lookup is asynchronous
 * and not awaited, so its answer may arrive before or after navigation.
 */
package leus.dev.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import api.dao.CloudDAO;
import api.messages.MessageEvent;
import api.utils.FoldersUtils;
import api.utils.FunctionsUtils;
import api.xml.Theme;

import app.dao.PropertiesDAO;
import app.model.PropertiesModel;
import app.resource.ApplicationLoaderFileFeeds;
import app.view.NavigationController;

import butterknife.ButterKnife;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class LoginActivity extends Activity {

    LinearLayout layoutFull;
    ImageView icon;
    ProgressBar progressBar;
    TextView version;
    TextView title;

    private Handler delay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);

        ButterKnife.bind(this);

        FoldersUtils.load(LoginActivity.this);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.BLACK);
        }

        // Process-wide properties, set as on the language screen: no HTTP keep-alive, and IPv4
        // preferred.
        System.setProperty("http.keepAlive", "false");
        System.setProperty("java.net.preferIPv4Stack" , "true");

        theme();

        updateVersionView();

        checkPremiumVersion();

        delay = new Handler();
        // The runnable fires on this thread after 6500 ms, whether or not anything else has
        // finished, unless the splash is destroyed first.
        delay.postDelayed(startApp(), 6500);
    }

    @Override
    protected void onDestroy() {
        // A splash left or rotated before its delay opens nothing; a new one posts its own.
        delay.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void theme() {
        Theme theme = ApplicationLoaderFileFeeds.getInstance(LoginActivity.this).getTheme();

        icon.setColorFilter(android.graphics.Color.parseColor(theme.getColorsecondary()));

        // MULTIPLY tints the bar's drawables; each one is null-checked because a bar need not have
        // both a progress and an indeterminate drawable.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Color.parseColor(theme.getColorsecondary()), PorterDuff.Mode.MULTIPLY);
        progressBar.setIndeterminate(true);
        if (progressBar.getProgressDrawable() != null) {
            progressBar.getProgressDrawable().setColorFilter(colorFilter);
        }
        if (progressBar.getIndeterminateDrawable() != null) {
            progressBar.getIndeterminateDrawable().setColorFilter(colorFilter);
        }

        title.setText(getTitleCustom(theme));
    }

    public Spanned getTitleCustom(Theme theme) {
        // Example with an app name "Inbox Games": upper-casing gives "INBOX GAMES" and removing
        // "INBOX" leaves " GAMES", so the result shows a white "INBOX" followed by " GAMES" in the
        // theme's secondary color.
        String s = getString(R.string.app_name).toUpperCase().replace("INBOX", "");
        return Html.fromHtml("<font color=#ffffff>INBOX</font> <font color=" + theme.getColorsecondary() + ">" + s + "</font>");
    }

    private void updateVersionView() {
        String mVersion;
        try {
            mVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            // Used when the package lookup fails, so the label still gets text.
            mVersion = "Version ";
        }
        version.setText(mVersion);
    }

    private Runnable startApp() {
        return startNavigation();
    }

    private void checkPremiumVersion() {
        final PropertiesModel premiumProperties = PropertiesDAO.getInstance(LoginActivity.this).selectPremium();
        // Only a device without a stored premium flag queries the cloud; once the flag is set,
        // later launches skip the lookup.
        if(!premiumProperties.isValue()) {
            CloudDAO.getInstance(LoginActivity.this).isPremium(FunctionsUtils.getEmail(LoginActivity.this),new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        Object object = dataSnapshot.getValue();

                        // The value counts as premium only if its text, trimmed, equals "true" in
                        // any letter case; null or any other value leaves the flag unchanged.
                        if(object != null && object.toString().trim().compareToIgnoreCase("true") == 0) {
                            // Checked again on the same model object, so a repeated callback does
                            // not store or announce the change twice.
                            if(!premiumProperties.isValue()) {
                                premiumProperties.setValue(true);
                                PropertiesDAO.getInstance(LoginActivity.this).update(premiumProperties);
                                FunctionsUtils.notifyBus(MessageEvent.EventType.PREMIUM_VERSION);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    private Runnable startNavigation() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // Obtains the feed loader singleton before the navigation list is initialised;
                    // any failure here is printed, and the splash stays on screen.
                    ApplicationLoaderFileFeeds.getInstance(LoginActivity.this);
                    NavigationController.initList(LoginActivity.this);
                    Intent it = new Intent(LoginActivity.this, PodstoreActivity.class);
                    startActivity(it);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
