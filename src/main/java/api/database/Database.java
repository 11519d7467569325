/*
 * Opens the app's SQLite database through SQLiteOpenHelper, taking the file name, schema version
 * and all SQL text from DatabaseXmlHandler. When the database does not exist yet, the helper runs
 * every create statement and then every insert statement the handler returns. When the stored
 * version is lower than the requested one, it runs the update statements the handler gives for
 * that version range. Each statement is logged under the "Database" tag before it runs.
 */
package api.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class Database extends SQLiteOpenHelper {

    public Database(Context context) {
        // Name and version are read from DatabaseXmlHandler before
        // DatabaseXmlHandler.open(context) is called, because the call to super must come first in
        // a constructor.
        super(context, DatabaseXmlHandler.getName(context), null, DatabaseXmlHandler.getVersion(context));
        DatabaseXmlHandler.open(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        log("Create Tables");
        for (String sqlCreateTable : DatabaseXmlHandler.getSqlCreateTables()) {
            log("\t"+sqlCreateTable);
            db.execSQL(sqlCreateTable);
        }

        log("Insert Tables");
        for (String sqlInsertTable : DatabaseXmlHandler.getSqlInsertTables()) {
            log("\t"+sqlInsertTable);
            db.execSQL(sqlInsertTable);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        updateDatabase(db, oldVersion, newVersion);
    }

    private void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Only a strictly higher target version runs updates; an equal or lower one is just
            // logged.
            if (oldVersion < newVersion) {
                log("Update Tables: oldVersion[" + oldVersion + "] -> newVersion[" + newVersion + "]");
                for (String sqlInsertTable : DatabaseXmlHandler.getSqlUpdateTables(oldVersion, newVersion)) {
                    log("\t"+sqlInsertTable);
                    // A failing statement is printed and skipped, so the later statements in the
                    // same range still run.
                    try {
                        db.execSQL(sqlInsertTable);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else{
                log("No Update Tables oldVersion[" + oldVersion + "] -> newVersion[" + newVersion + "]");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resetDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            log("Reset Tables: oldVersion[" + oldVersion + "] -> newVersion[" + newVersion + "]");
            for (String sqlDropTable : DatabaseXmlHandler.getSqlDropTables()) {
                log("\t"+sqlDropTable);
                db.execSQL(sqlDropTable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        onCreate(db);
    }

    private void log(String msg) {
        Log.d("Database", msg);
    }
}
