/*
 * Answers connectivity questions from the active network and combines them with the stored
 * play_wifi and download_wifi settings. A missing connectivity service counts as no connection.
 */
package api.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.dao.PropertiesDAO;

public class ConnectionUtils {

    private static NetworkInfo active(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnection(Context context) {
        NetworkInfo info = active(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnection(Context context) {
        NetworkInfo info = active(context);
        // Connected mobile or any other non-wifi network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Playing a stream needs a connection, and wifi when the play-only-on-wifi setting is on.
     */
    public static boolean isConnectionPermissionPlay(Context context) {
        // With play_wifi on and only mobile data, this is false. With play_wifi off, any
        // connection is enough.
        return isNetworkConnection(context)
                && (!PropertiesDAO.getInstance(context).select("play_wifi").isValue() || isWifiConnection(context));
    }

    public static boolean isDownloadOnlyWifi(Context context) {
        return PropertiesDAO.getInstance(context).select("download_wifi").isValue();
    }
}
