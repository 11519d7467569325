/*
 * Lets the user confirm or change the country stored in the properties database before entering
 * the main screen. On creation, loadLanguage fills the stored name and code from the system locale
 * when they still hold "N/D" and shows them, loadSpinner lists countries with the stored one
 * selected, and loadButton arms the Next button. Choosing a country writes its code and name back
 * and refreshes the labels; Next hides the controls and, one second later, opens PodstoreActivity
 * and restores them. View fields are filled by ButterKnife.bind, so they are null until that call.
 */
package leus.dev.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.os.ConfigurationCompat;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import api.xml.Theme;

import app.dao.PropertiesDAO;
import app.discovery.ItunesUtils;
import app.model.PropertiesModel;
import app.resource.ApplicationLoaderFileFeeds;

import butterknife.ButterKnife;

import java.util.Locale;

public class LanguageActivity extends Activity {

    TextView countryName;
    TextView countryCode;
    Spinner spinner;
    Button next;
    ProgressBar countryProgressbar;
    ImageView icon;

    private Handler delay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.language);

        ButterKnife.bind(this);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.BLACK);
        }

        // These are process-wide JVM properties: with keep-alive off, each HTTP connection closes
        // after its request, and IPv4 is preferred over IPv6.
        System.setProperty("http.keepAlive", "false");
        System.setProperty("java.net.preferIPv4Stack" , "true");

        loadLanguage();
        loadSpinner();
        loadButton();

        theme();
    }

    /**
     * Colors the icon, the code label and the Next button with the theme's secondary color;
     * Color.parseColor throws on a string it cannot parse, and nothing here catches it.
     */
    private void theme() {
        Theme theme = ApplicationLoaderFileFeeds.getInstance(LanguageActivity.this).getTheme();

        icon.setColorFilter(android.graphics.Color.parseColor(theme.getColorsecondary()));
        countryCode.setTextColor(android.graphics.Color.parseColor(theme.getColorsecondary()));

        next.getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor(theme.getColorsecondary()), PorterDuff.Mode.SRC_IN));
    }

    private void loadButton() {
        countryProgressbar.setVisibility(View.GONE);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                countryProgressbar.setVisibility(View.VISIBLE);
                next.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);

                // The button and list were hidden just above, so no second click can post another
                // navigation before this one runs.
                delay = new Handler();
                delay.postDelayed(startNavigation(), 1000);
            }
        });
    }

    private void loadLanguage() {
        try {
            Locale currentLocale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
            // The stored name comes back with its first letter upper-cased, so the placeholder
            // check ignores case. Example: a locale with display name "English (United States)"
            // and country "US" is stored as "english (united states)" and "us", then shown as
            // "English (united states)" and "us".
            if(getCountryName().equalsIgnoreCase("N/D")) {
                setCountryName(currentLocale.getDisplayName().substring(0, 1).toUpperCase() + currentLocale.getDisplayName().substring(1));
            }
            if(getCountryCode().equalsIgnoreCase("N/D")) {
                setCountryCode(currentLocale.getCountry());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        countryName.setText(getCountryName());
        countryCode.setText(getCountryCode());
    }

    public void setCountryCode(String countryCode) {
        // Both setters lower-case the value before updating the stored property row, so the stored
        // text is always lower case.
        PropertiesModel propertiesModel = PropertiesDAO.getInstance(LanguageActivity.this).selectCountryCode();
        propertiesModel.setValue(countryCode.toLowerCase());
        PropertiesDAO.getInstance(LanguageActivity.this).update(propertiesModel);

    }

    public void setCountryName(String countryName) {
        PropertiesModel propertiesModel = PropertiesDAO.getInstance(LanguageActivity.this).selectCountryName();
        propertiesModel.setValue(countryName.toLowerCase());
        PropertiesDAO.getInstance(LanguageActivity.this).update(propertiesModel);
    }

    public String getCountryCode() {
        return PropertiesDAO.getInstance(LanguageActivity.this).selectCountryCode().getValue();
    }

    public String getCountryName() {
        String s = PropertiesDAO.getInstance(LanguageActivity.this).selectCountryName().getValue();
        s = s.substring(0, 1).toUpperCase() + s.substring(1);
        return s;
    }

    private void loadSpinner() {
        ArrayAdapter<ItunesUtils.Country> adapter =
                new ArrayAdapter<ItunesUtils.Country>(this, R.layout.spinner_country, ItunesUtils.getListCountry(getCountryCode()));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);

        int id = ItunesUtils.getCountryId(getCountryCode());
        spinner.setSelection(id);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                ItunesUtils.Country selectedCountry = (ItunesUtils.Country) spinner.getSelectedItem();
                setCountryCode(selectedCountry.getCode());
                setCountryName(selectedCountry.getName());
                // Both properties now hold the chosen country, so loadLanguage skips the locale
                // fallback and only refreshes the two labels.
                loadLanguage();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private Runnable startNavigation() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    Intent it = new Intent(LanguageActivity.this, PodstoreActivity.class);
                    // This activity is not finished, so back returns here, to its button and list.
                    startActivity(it);
                    // Restores the controls hidden by the click, so returning to this screen shows
                    // the button and list again.
                    countryProgressbar.setVisibility(View.GONE);
                    next.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

}
