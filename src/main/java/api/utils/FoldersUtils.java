package api.utils;

import android.content.Context;

import app.dao.PropertiesDAO;

import java.io.File;

/**
 * Where downloads go: the folder chosen in the folder picker, else the app's external files
 * folder. A download is written to its partial file and renamed when complete.
 */
public class FoldersUtils {

    private static final long MIN_FREE_SPACE = 50L * 1024 * 1024;
    private static File folder;

    public static void load(Context context) {
        String chosen = PropertiesDAO.getInstance(context).select("folder").getValue();
        File dir = chosen == null || chosen.isEmpty() ? context.getExternalFilesDir(null) : new File(chosen);
        folder = dir == null ? context.getFilesDir() : dir;
        folder.mkdirs();
    }

    public static boolean isFreeSpace() {
        return folder.getUsableSpace() > MIN_FREE_SPACE;
    }

    public static String getPathMedia(String url) {
        return new File(folder, url.replaceAll("^[a-z]+://", "").replaceAll("[^A-Za-z0-9._-]", "_")).getAbsolutePath();
    }

    public static String getPathMediaParcial(String url) {
        return getPathMedia(url) + ".part";
    }
}
