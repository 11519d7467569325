/*
 * Reads and writes item rows of the dashboard table: values turns a model into column values for
 * update and batch insert, and read turns a cursor back into models and closes it. The listing and
 * counting queries share where, which maps a navigation id to the filter that navigation lists,
 * and the news counts add the unheard condition to it. getInstance keeps one open instance per
 * application context.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import api.dao.DAO;
import api.model.GenericModel;

import app.model.DashboardModel;
import app.model.NavigationModel;
import app.model.NavigationType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The items of the navigations. "News" are the items not yet heard.
 */
public class DashboardDAO extends DAO {

    public enum DashboardFilter {TIMELINE}

    /**
     * Unheard means status_play holds CURRENT_00's ordinal, 0; since the stored value is the enum
     * position, reordering StatusPosition would change what counts as news.
     */
    private static final String NEWS = "status_play=" + DashboardModel.StatusPosition.CURRENT_00.ordinal();
    private static DashboardDAO instance;
    private final Context context;

    private DashboardDAO(Context context) {
        super(context, "dashboard");
        this.context = context;
    }

    public static synchronized DashboardDAO getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Always keyed to the application context, so the instance outlives any screen; a
        // different application context replaces it with a newly opened instance.
        if (instance == null || instance.context != app) {
            instance = new DashboardDAO(app);
            instance.open();
        }
        return instance;
    }

    public GenericModel select(int id) {
        // Returns the first match, or null when no row has that id.
        ArrayList<GenericModel> list = read(selectByCursorWhere("id=" + id));
        return list.isEmpty() ? null : list.get(0);
    }

    public boolean update(DashboardModel model) {
        return update(model.getId(), values(model));
    }

    /**
     * Each model is cast to DashboardModel, so another model type throws ClassCastException;
     * values carries no id column.
     */
    public void insertBatch(Collection<GenericModel> models) {
        List<ContentValues> list = new ArrayList<>();
        for (GenericModel model : models) {
            list.add(values((DashboardModel) model));
        }
        insertBatchContentValues(list);
    }

    public ArrayList<GenericModel> selectAllActiveDownloaded() {
        return read(selectByCursorWhere("download_active=1"));
    }

    /**
     * The newest items of a navigation, newest first.
     */
    public ArrayList<GenericModel> selectLast(int navigationId, int count) {
        // count is passed as the SQL LIMIT, e.g. 5 returns at most five rows.
        return read(database.query("dashboard", null, "id_navigation=" + navigationId, null, null, null, "date_update DESC", String.valueOf(count)));
    }

    /**
     * The items whose title holds the text, case aside; newest first.
     */
    public ArrayList<GenericModel> selectAllbyTitle(String title) {
        // The text is bound as a parameter inside % wildcards, so quotes in it cannot break the
        // SQL, but a % or _ in it still acts as a wildcard.
        return read(database.query("dashboard", null, "title LIKE ?", new String[]{"%" + title + "%"}, null, null, "date_update DESC"));
    }

    /**
     * The items a navigation shows: those not yet heard for the inbox, the downloaded and
     * downloading ones for the downloads group, those of its code for a playlist, else its own;
     * newest first.
     */
    public ArrayList<GenericModel> selectAllbyNavigation(NavigationModel navigationModel, Context context, DashboardModel selected, DashboardFilter filter) {
        return read(selectByCursorWhereWithOrderByAsc(where(navigationModel.getId()), "date_update", false));
    }

    private static String where(int navigationId) {
        // Checked in order inbox, downloads, playlist, then plain feed: downloads lists items with
        // a local file or an active download, and a playlist matches its navigation id against the
        // item's code column.
        return NavigationType.isGroupInbox(navigationId) ? NEWS
                : NavigationType.isGroupDownload(navigationId) ? "(media_local IS NOT NULL OR download_active=1)"
                : NavigationType.isPlaylist(navigationId) ? "code=" + navigationId
                : "id_navigation=" + navigationId;
    }

    public int selectNewsAll() {
        return selectCount(NEWS);
    }

    /**
     * How many items the navigation lists.
     */
    public int selectCount(int navigationId) {
        return selectCount(where(navigationId));
    }

    public int selectNews(int navigationId) {
        // For a plain feed with id 7 this counts rows matching id_navigation=7 AND status_play=0.
        return selectCount(where(navigationId) + " AND " + NEWS);
    }

    public int selectCountByCode(int code) {
        return selectCount("code=" + code);
    }

    public int selectNewsByCode(int code) {
        return selectCount("code=" + code + " AND " + NEWS);
    }

    private ContentValues values(DashboardModel model) {
        ContentValues values = new ContentValues();
        values.put("id_navigation", model.getIdNavigation());
        values.put("code", model.getCode());
        values.put("title", model.getTitle());
        values.put("media_stream", model.getMediaStream());
        values.put("media_size", model.getMediaSize());
        values.put("url", model.getUrl());
        values.put("image", model.getImage());
        values.put("content", model.getContent());
        values.put("media_duration", model.getMediaDuration());
        // Dates are stored as epoch milliseconds with null kept as null, and date reads them back
        // the same way.
        values.put("date_update", model.getDateUpdate() == null ? null : model.getDateUpdate().getTime());
        values.put("date_play", model.getDatePlay() == null ? null : model.getDatePlay().getTime());
        // Stores the enum's ordinal; read maps it back through values(), so an ordinal outside the
        // enum throws there.
        values.put("status_play", model.getStatusPlay().ordinal());
        values.put("position", model.getPosition());
        values.put("media_local", model.getMediaLocal());
        // The boolean is stored as 1 or 0, and read treats only 1 as true.
        values.put("download_active", model.isDownloadActive());
        values.put("download_progress", model.getDownloadProgress());
        values.put("error", model.getError());
        return values;
    }

    private ArrayList<GenericModel> read(Cursor c) {
        ArrayList<GenericModel> list = new ArrayList<>();
        // Rewinds before the first row so the loop reads every row even if the cursor was already
        // moved.
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            DashboardModel model = new DashboardModel();
            model.setId(c.getInt(c.getColumnIndex("id")));
            model.setIdNavigation(c.getInt(c.getColumnIndex("id_navigation")));
            model.setCode(c.getInt(c.getColumnIndex("code")));
            model.setTitle(c.getString(c.getColumnIndex("title")));
            model.setMediaStream(c.getString(c.getColumnIndex("media_stream")));
            model.setMediaSize(c.getInt(c.getColumnIndex("media_size")));
            model.setUrl(c.getString(c.getColumnIndex("url")));
            model.setImage(c.getString(c.getColumnIndex("image")));
            model.setContent(c.getString(c.getColumnIndex("content")));
            model.setMediaDuration(c.getString(c.getColumnIndex("media_duration")));
            model.setDateUpdate(date(c, "date_update"));
            model.setDatePlay(date(c, "date_play"));
            model.setStatusPlay(DashboardModel.StatusPosition.values()[c.getInt(c.getColumnIndex("status_play"))]);
            model.setPosition(c.getInt(c.getColumnIndex("position")));
            model.setMediaLocal(c.getString(c.getColumnIndex("media_local")));
            model.setDownloadActive(c.getInt(c.getColumnIndex("download_active")) == 1);
            model.setDownloadProgress(c.getInt(c.getColumnIndex("download_progress")));
            model.setError(c.getString(c.getColumnIndex("error")));
            list.add(model);
        }
        // The cursor is closed here, so a caller must not use it after read.
        c.close();
        return list;
    }

    private static Date date(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        // A null column gives a null date instead of the epoch.
        return c.isNull(index) ? null : new Date(c.getLong(index));
    }
}
