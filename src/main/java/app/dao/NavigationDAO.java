/*
 * Reads and writes the navigation table through one open instance per application context: values
 * maps a model to columns for insert and update, and read maps a cursor back to models and closes
 * it. Lookups by id or url return the first match or null.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import api.dao.DAO;
import api.model.GenericModel;

import app.model.NavigationModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The navigations: the groups and the feeds.
 */
public class NavigationDAO extends DAO {

    private static NavigationDAO instance;
    private final Context context;

    private NavigationDAO(Context context) {
        super(context, "navigation");
        this.context = context;
    }

    public static synchronized NavigationDAO getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new NavigationDAO(app);
            instance.open();
        }
        return instance;
    }

    public NavigationModel select(int id) {
        List<NavigationModel> list = read(selectByCursorWhere("id=" + id));
        return list.isEmpty() ? null : list.get(0);
    }

    public NavigationModel selectByUrl(String url) {
        // The url is bound as a parameter, so its text is matched literally.
        List<NavigationModel> list = read(database.query("navigation", null, "url=?", new String[]{url}, null, null, null));
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Navigations marked premium are listed only when premium is on.
     */
    public List<NavigationModel> selectAll(boolean premium) {
        // A null condition selects every row; otherwise only rows stored with premium 0 are kept.
        return read(selectByCursorWhere(premium ? null : "premium=0"));
    }

    public long insert(GenericModel genericModel) {
        NavigationModel model = (NavigationModel) genericModel;
        ContentValues values = values(model);
        // A positive id is written as given so a known navigation keeps its id; 0 or less omits
        // the id column.
        if (model.getId() > 0) {
            values.put("id", model.getId());
        }
        return insert(values);
    }

    public boolean update(NavigationModel model) {
        return update(model.getId(), values(model));
    }

    private ContentValues values(NavigationModel model) {
        ContentValues values = new ContentValues();
        values.put("title", model.getTitle());
        values.put("url", model.getUrl());
        values.put("code", model.getCode());
        values.put("favorite", model.isFavorite());
        values.put("premium", model.isPremium());
        values.put("date_update", model.getDateUpdate() == null ? null : model.getDateUpdate().getTime());
        values.put("web", model.getWeb());
        return values;
    }

    private List<NavigationModel> read(Cursor c) {
        List<NavigationModel> list = new ArrayList<>();
        // Unlike the dashboard reader this does not rewind first, so a cursor already moved yields
        // only the rows after its position.
        while (c.moveToNext()) {
            NavigationModel model = new NavigationModel();
            model.setId(c.getInt(c.getColumnIndex("id")));
            model.setTitle(c.getString(c.getColumnIndex("title")));
            model.setUrl(c.getString(c.getColumnIndex("url")));
            model.setCode(c.getInt(c.getColumnIndex("code")));
            model.setFavorite(c.getInt(c.getColumnIndex("favorite")) == 1);
            model.setPremium(c.getInt(c.getColumnIndex("premium")) == 1);
            int date = c.getColumnIndex("date_update");
            // A null date column stays null; otherwise the stored milliseconds become the date.
            model.setDateUpdate(c.isNull(date) ? null : new Date(c.getLong(date)));
            model.setWeb(c.getString(c.getColumnIndex("web")));
            list.add(model);
        }
        c.close();
        return list;
    }
}
