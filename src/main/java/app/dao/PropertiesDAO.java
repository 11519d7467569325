/*
 * Looks up settings by name, each select helper fixing one name, and writes back only the value
 * column of a row identified by the id select returned. One open instance is kept per application
 * context.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import api.dao.DAO;

import app.model.PropertiesModel;

/**
 * The app's settings, one row a name. Unset text values hold "N/D".
 */
public class PropertiesDAO extends DAO {

    private static PropertiesDAO instance;
    private final Context context;

    private PropertiesDAO(Context context) {
        super(context, "properties");
        this.context = context;
    }

    public static synchronized PropertiesDAO getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new PropertiesDAO(app);
            instance.open();
        }
        return instance;
    }

    public PropertiesModel select(String name) {
        Cursor c = database.query("properties", null, "name=?", new String[]{name}, null, null, null);
        try {
            // No row with that name gives null, so a caller reading the value must check for it
            // first.
            if (!c.moveToFirst()) {
                return null;
            }
            return new PropertiesModel(c.getInt(c.getColumnIndex("id")), name, c.getString(c.getColumnIndex("value")));
        } finally {
            // In finally so the cursor is closed on both the found and the not-found path.
            c.close();
        }
    }

    public void update(PropertiesModel model) {
        ContentValues values = new ContentValues();
        values.put("value", model.getValue());
        // Only value is written and the row is found by id, so the model should come from select,
        // which fills the id.
        update(model.getId(), values);
    }

    public PropertiesModel selectCountryCode() {
        return select("country_code");
    }

    public PropertiesModel selectCountryName() {
        return select("country_name");
    }

    public PropertiesModel selectPremium() {
        return select("premium");
    }

    public PropertiesModel selectLastPlay() {
        return select("last_play");
    }

    public PropertiesModel selectContinueType() {
        return select("continue_type");
    }

    public PropertiesModel selectFavoriteDownloads() {
        return select("favorite_downloads");
    }

    /**
     * How many megabytes of a radio stream a download records.
     */
    public PropertiesModel selectSizeRadio() {
        return select("size_radio");
    }

    public PropertiesModel selectActive() {
        return select("active");
    }
}
