/*
 * Checks the database a fresh install gets, how its DAOs store, delete and reopen, and the two
 * start screens. The splash screen shows the coloured title and version, opens the main screen
 * only after its delay and seeds the navigation entries once; destroyed early, it opens nothing.
 * The country picker stores the chosen country code, shows the country's name and leaves its
 * controls usable after opening the main screen.
 */
package leus.dev.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import api.model.GenericModel;

import app.dao.DashboardDAO;
import app.dao.NavigationDAO;
import app.dao.PropertiesDAO;
import app.discovery.ItunesUtils;
import app.model.DashboardModel;
import app.model.PropertiesModel;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    @Test
    public void databaseIsCreatedFromTheSchemaWithItsSeedRows() {
        PropertiesDAO properties = PropertiesDAO.getInstance(RuntimeEnvironment.getApplication());
        // A fresh database holds the seeded properties: N/D as country code and name, both flags
        // false, a radio size of 10, and no navigation rows.
        assertEquals("N/D", properties.selectCountryCode().getValue());
        assertEquals("N/D", properties.selectCountryName().getValue());
        assertFalse(properties.selectPremium().isValue());
        assertFalse(properties.selectActive().isValue());
        assertEquals(10, properties.selectSizeRadio().getInt());
        assertTrue(NavigationDAO.getInstance(RuntimeEnvironment.getApplication()).selectAll(true).isEmpty());
    }

    @Test
    public void aPropertyKeepsWhatIsStored() {
        PropertiesDAO properties = PropertiesDAO.getInstance(RuntimeEnvironment.getApplication());
        // Last play has no stored number at first, so getInteger gives null. A stored string value
        // of "42" is read back as the parsed number 42.
        assertNull(properties.selectLastPlay().getInteger());
        PropertiesModel active = properties.selectActive();
        active.setValue(Boolean.TRUE.toString());
        properties.update(active);
        assertTrue(properties.selectActive().isValue());
        PropertiesModel lastPlay = properties.selectLastPlay();
        lastPlay.setValue("42");
        properties.update(lastPlay);
        assertEquals(Integer.valueOf(42), properties.selectLastPlay().getInteger());
    }

    @Test
    public void aDeleteCountsTheRowsItRemovedAndAClosedTableOpensAgain() {
        DashboardDAO items = DashboardDAO.getInstance(RuntimeEnvironment.getApplication());
        DashboardModel item = new DashboardModel();
        item.setIdNavigation(100);
        // The same model is inserted twice and yields two rows, as the later delete count of 2
        // shows.
        items.insertBatch(Arrays.<GenericModel>asList(item, item));
        // A clause naming an unknown column is expected to return 0 rather than throw.
        assertEquals(0, items.delete("no_such_column=100"));
        assertEquals(2, items.delete("id_navigation=100"));
        // After close and open the DAO still answers queries, and no rows with that navigation id
        // remain.
        items.close();
        items.open();
        assertEquals(0, items.selectCount("id_navigation=100"));
    }

    @Test
    public void splashSavesTheDefaultsOnceAndOpensTheMainScreen() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        Spanned title = (Spanned) ((TextView) login.findViewById(R.id.appTitle)).getText();
        assertEquals("INBOX GAMES", title.toString());
        ForegroundColorSpan[] colours = title.getSpans(0, title.length(), ForegroundColorSpan.class);
        // The title has two spans: the first is white, and the second uses the colour parsed from
        // #FF9800.
        assertEquals(Color.WHITE, colours[0].getForegroundColor());
        assertEquals(Color.parseColor("#FF9800"), colours[1].getForegroundColor());
        assertEquals(BuildConfig.VERSION_NAME, ((TextView) login.findViewById(R.id.version)).getText().toString());
        // Nothing is started before the delay; advancing the main looper by 6500 ms of fake time
        // passes it.
        assertNull(shadowOf(login).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PodstoreActivity.class.getName(), next.getComponent().getClassName());

        NavigationDAO navigations = NavigationDAO.getInstance(login);
        // The seeded entries number 6 with selectAll(true) and 5 with selectAll(false).
        assertEquals(6, navigations.selectAll(true).size());
        assertEquals(5, navigations.selectAll(false).size());
        // With entry 100 deleted, a second splash run still leaves 5 entries, so the defaults are
        // not seeded again.
        navigations.delete(100);
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
        assertEquals(5, navigations.selectAll(true).size());
    }

    @Test
    public void aSplashLeftBeforeItsDelayOpensNothing() {
        // The splash is destroyed right after setup, before its delay runs out, so nothing may
        // start even after 6500 ms.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().destroy().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void countryPickerStoresThePickAndNextOpensTheMainScreen() {
        LanguageActivity language = Robolectric.setupActivity(LanguageActivity.class);
        // The picker starts with "us" as the stored code.
        assertEquals("us", PropertiesDAO.getInstance(language).selectCountryCode().getValue());
        Spinner spinner = language.findViewById(R.id.countrySpinner);
        spinner.setSelection(ItunesUtils.getCountryId("FR"));
        // Idling the main looper delivers the spinner's selection, which is expected to store the
        // lower-case code and show the country's name.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fr", PropertiesDAO.getInstance(language).selectCountryCode().getValue());
        assertEquals("France", ((TextView) language.findViewById(R.id.countryName)).getText().toString());

        language.findViewById(R.id.buttonNext).performClick();
        // Next is expected to open the main screen within 1000 ms of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(PodstoreActivity.class.getName(), shadowOf(language).getNextStartedActivity().getComponent().getClassName());
        // back from the main screen finds the picker usable again
        assertEquals(View.VISIBLE, language.findViewById(R.id.buttonNext).getVisibility());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.GONE, language.findViewById(R.id.countryProgressbar).getVisibility());
    }
}
