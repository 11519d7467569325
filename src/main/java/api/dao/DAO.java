package api.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.util.Log;

import api.database.Database;

import java.util.Collection;

/**
 * Data access for the single table named at construction; every method targets nomeTabela. open()
 * must run before any query, because database stays null until then.
 */
public class DAO {

    /**
     * Row cap passed as LIMIT to most cursor queries. It is a String because SQLiteDatabase.query
     * takes the limit as text. Rows past 800 are not returned.
     */
    private final String MAX_LIMIT = "800";
    private final String nomeTabela;
    private Context context;

    protected SQLiteDatabase database;

    private Database dbHelper;

    public DAO(@NonNull Context pContext, @NonNull String pNomeTabela) {
        context = pContext;
        nomeTabela = pNomeTabela;
    }

    /**
     * Abre a conexao com o banco.
     */
    public DAO open() {
        // Only the first call creates the helper and fetches the writable database. Later calls
        // reuse both and return this same DAO.
        if (dbHelper == null) {
            dbHelper = new Database(context);
            database = dbHelper.getWritableDatabase();
        }
        return this;
    }

    /**
     * Fecha a conexao com o banco.
     */
    public void close() {
        // Requires a prior open(); otherwise dbHelper is null. A later open() opens anew.
        dbHelper.close();
        dbHelper = null;
    }

    /**
     * Deleta os registros com o id informado.
     */
    public boolean delete(long id) {
        // Returns true only when at least one row with that id was removed.
        return database.delete(nomeTabela, "id=" + id, null) > 0;
    }

    /**
     * SELECT BY CURSOR WHERE id
     *
     * @return Objeto do tipo Cursor para acesso aos registros.
     */
    public Cursor selectByCursor(long id) {
        // The cursor is already moved to its first row, so callers can read at once. On an empty
        // result moveToFirst returns false, so check getCount() before reading.
        Cursor c = database.query(nomeTabela, null, "id=" + id, null, null, null, null, MAX_LIMIT);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * SELECT BY CURSOR WHERE coluna = valor
     *
     * @return Objeto do tipo Cursor para acesso aos registros.
     */
    public Cursor selectByCursor(String coluna, String valor) {

        // valor is inserted as written, so text values must carry their own quotes. For example,
        // coluna "nome" and valor "'abc'" give nome='abc'.
        Cursor c = database.query(nomeTabela, null, coluna + "=" + valor, null, null, null, null, MAX_LIMIT);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * where is appended after the keyword, so it must be a non-empty condition. For example,
     * "ativo=1" gives SELECT COUNT(*) FROM <tabela> where ativo=1.
     */
    public int selectCount(String where) {
        String query = "SELECT COUNT(*) FROM " + nomeTabela + " where " + where;

        SQLiteStatement statement = database.compileStatement(query);

        long count = statement.simpleQueryForLong();
        statement.close();

        // The long count is narrowed to int, so counts above Integer.MAX_VALUE would wrap.
        return (int) count;
    }

    public int selectCount() {
        String query = "SELECT COUNT(*) FROM " + nomeTabela;

        SQLiteStatement statement = database.compileStatement(query);

        long count = statement.simpleQueryForLong();
        statement.close();

        return (int) count;
    }

    /**
     * where must be a non-empty condition, as in selectCount(String). Returns the rows deleted;
     * failures are printed, not thrown, and count 0.
     */
    public long delete(String where) {
        long deleted = 0;
        try {
            String query = "DELETE FROM " + nomeTabela + " where " + where;

            SQLiteStatement statement = database.compileStatement(query);

            deleted = statement.executeUpdateDelete();
            statement.close();

            Log.d("SQL_LITE", "deleted ");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return deleted;
    }

    /**
     * SELECT BY CURSOR WHERE
     *
     * @return Objeto do tipo Cursor para acesso aos registros.
     */
    public Cursor selectByCursorWhere(String where) {
        // Unlike the id and coluna overloads, this one does not call moveToFirst, so callers must
        // position the cursor themselves. A null where returns all rows, up to 800.
        Cursor c = database.query(nomeTabela, null, where, null, null, null, null, MAX_LIMIT);
        return c;
    }

    /**
     * SELECT BY CURSOR WHERE
     *
     * @return Objeto do tipo Cursor para acesso aos registros.
     */
    public Cursor selectByCursorWhere(String where, int limt) {
        // limt is sent as text, so 10 becomes "10".
        Cursor c = database.query(nomeTabela, null, where, null, null, null, null, limt + "");
        return c;
    }

    /**
     * SELECT BY CURSOR ORDERBY
     *
     * @return Objeto do tipo Cursor para acesso aos registros.
     */
    public Cursor selectByCursorOrderBy(String orderby, boolean asc) {
        // The direction is appended to orderby, so ("nome", false) orders by "nome DESC".
        Cursor c = database.query(nomeTabela, null, null, null, null, null, (orderby + (asc ? " ASC" : " DESC")), MAX_LIMIT);
        return c;
    }

    /**
     * SELECT BY CURSOR WHERE com Ordenação
     *
     * @return Objeto do tipo Cursor para acesso aos registros.
     */
    public Cursor selectByCursorWhereWithOrderByAsc(String where, String orderby, boolean asc) {
        Cursor c = database.query(nomeTabela, null, where, null, null, null, (orderby + (asc ? " ASC" : " DESC")), MAX_LIMIT);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * SELECT BY CURSOR WHERE com Ordenação
     *
     * @return Objeto do tipo Cursor para acesso aos registros.
     */
    public Cursor selectLastOrFirst(String where, String orderby, boolean asc) {
        // LIMIT 1 keeps only the first row of the chosen order. asc gives the lowest orderby value
        // and desc gives the highest.
        Cursor c = null;
        if (asc) {
            c = database.query(nomeTabela, null, where, null, null, null, (orderby + " ASC"), "1");
        } else {
            c = database.query(nomeTabela, null, where, null, null, null, (orderby + " DESC"), "1");
        }
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * SELECT ALL BY CURSOR
     *
     * @return Objeto do tipo Cursor para acesso aos registros.
     */
    public Cursor selectAllByCursor() {
        Cursor c = database.query(nomeTabela, null, null, null, null, null, null, MAX_LIMIT);
        return c;
    }

    /**
     * SELECT ALL BY CURSOR
     *
     * @return Objeto do tipo Cursor para acesso aos registros.
     */
    public Cursor selectAllByCursorWithOrderByAsc(boolean asc, String orderByColumn) {
        Cursor c = null;
        if (asc) {
            c = database.query(nomeTabela, null, null, null, null, null, orderByColumn + " ASC", MAX_LIMIT);
        } else {
            c = database.query(nomeTabela, null, null, null, null, null, orderByColumn + " DESC", MAX_LIMIT);
        }

        return c;
    }

    /**
     * Insere um novo registro no banco.
     */
    public long insert(ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 on failure.
        return database.insert(nomeTabela, null, values);
    }

    /**
     * Insere um Batch de registro no banco.
     */
    public void insertBatchContentValues(Collection<ContentValues> values) {
        // All inserts share one transaction. If any insert throws, endTransaction without
        // setTransactionSuccessful rolls back the whole batch. A row that insert rejects by
        // returning -1 is skipped, and the rest still commit.
        try {
            database.beginTransaction();
            for (ContentValues contentValues : values) {
                database.insert(nomeTabela, null, contentValues);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Atualiza o registro com o id passado.
     */
    public boolean update(long id, ContentValues values) {
        boolean result;
        try {
            // Exceptions become false, so false means either no matching row or a failed update.
            result = (database.update(nomeTabela, values, "id=" + id, null) > 0);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Atualiza os registros onde coluna = valor.
     */
    public boolean update(String coluna, String valor, ContentValues values) {
        boolean result;
        try {
            result = (database.update(nomeTabela, values, coluna + "=" + valor, null) > 0);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Atualiza os registros que atendem ao where.
     */
    public boolean update(ContentValues values, String where) {
        boolean result;
        try {
            result = (database.update(nomeTabela, values, where, null) > 0);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Atualiza todos os registros da tabela.
     */
    public boolean update(ContentValues values) {
        boolean result;
        try {
            // A null where clause updates every row in the table.
            result = (database.update(nomeTabela, values, null, null) > 0);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }
}
