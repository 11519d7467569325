/*
 * Reads the schema that ships in the app's assets and answers for it: the database name and
 * version, plus lists of SQL text picked by tag and version. The parsed root element is cached in
 * a static field, so the asset is read and parsed once per process. getName and getVersion call
 * open themselves. The four SQL getters read the cached element directly, so open must already
 * have run, for example through getName or getVersion.
 */
package api.database;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the schema shipped as assets/database.xml: the database's name and version, and the SQL
 * that creates, seeds, updates and drops its tables.
 */
public class DatabaseXmlHandler {

    private static final String FILE = "database.xml";
    private static Element database;

    /**
     * A second call returns at once. If parsing fails, database stays null, so the next call tries
     * again.
     */
    public static void open(Context context) {
        if (database != null) {
            return;
        }
        try (InputStream in = context.getAssets().open(FILE)) {
            database = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            // Any read or parse failure is rethrown unchecked, with the asset name in the message.
            throw new IllegalStateException("Cannot read " + FILE, e);
        }
    }

    public static String getName(Context context) {
        open(context);
        return database.getAttribute("name");
    }

    public static int getVersion(Context context) {
        open(context);
        // A missing or non-numeric version attribute makes parseInt throw NumberFormatException.
        return Integer.parseInt(database.getAttribute("version"));
    }

    public static List<String> getSqlCreateTables() {
        return sql("create", 0, Integer.MAX_VALUE);
    }

    public static List<String> getSqlInsertTables() {
        return sql("insert", 0, Integer.MAX_VALUE);
    }

    /**
     * The statements of the versions after oldVersion up to newVersion.
     */
    public static List<String> getSqlUpdateTables(int oldVersion, int newVersion) {
        // With oldVersion 2 and newVersion 4 the range is 3..4. An update element with no version
        // counts as 0, so it is never picked here while oldVersion is 0 or more.
        return sql("update", oldVersion + 1, newVersion);
    }

    public static List<String> getSqlDropTables() {
        return sql("drop", 0, Integer.MAX_VALUE);
    }

    private static List<String> sql(String tag, int fromVersion, int toVersion) {
        List<String> list = new ArrayList<>();
        // Matches elements of that tag at any depth, in document order, so the statements come
        // back in file order.
        NodeList nodes = database.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            String version = element.getAttribute("version");
            // No version attribute counts as version 0. The 0..MAX_VALUE range of create, insert
            // and drop therefore takes every element.
            int v = version.isEmpty() ? 0 : Integer.parseInt(version);
            if (v >= fromVersion && v <= toVersion) {
                list.add(element.getTextContent().trim());
            }
        }
        return list;
    }
}
