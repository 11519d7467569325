/*
 * Downloads a dashboard item's media stream over HttpURLConnection into a partial file, resuming
 * with an HTTP Range request when bytes are already on disk. The thread from getThreadDownload
 * calls download in a loop. download waits in turn for wifi, internet and free space through a
 * MonitorConnection, then hands off to downloadFile, which opens the connection via connectURL,
 * streams to disk and reports progress on the model. The model's error text serves as a status
 * line at each step. A shared kill flag, checked between steps and after every buffer, stops both
 * the transfer and the retry loop.
 */
package api.handler.download;

import android.content.Context;
import android.util.Log;

import api.handler.MonitorConnection;
import api.utils.FoldersUtils;
import api.utils.FunctionsUtils;

import app.dao.DashboardDAO;
import app.model.DashboardModel;
import app.view.DashboardController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadHandlerNativeClean {

    /**
     * Builds the worker for one model. It retries download every five seconds until it returns
     * true or kill is set, and on success clears the active flag and saves the model through
     * DashboardDAO.
     */
    public MonitorConnection.ThreadDownload getThreadDownload(final DashboardModel dashboardModel, final Context context){
        return new MonitorConnection.ThreadDownload() {
            @Override
            public void run() {
                boolean guard = true;
                boolean result = false;
                while (guard) {
                    try {
                        Log.d("DownloadHandler", "init: " + dashboardModel.getTitle());

                        long time_s = System.currentTimeMillis();
                        dashboardModel.setError("wait...");

                        // Passes this thread's kill flag so downloadFile can stop mid-stream, and
                        // so an error inside it ends this loop.
                        result = download(dashboardModel, context, getKill());

                        long time_e = System.currentTimeMillis();
                        Log.d("DownloadHandler", "result: " + dashboardModel.getTitle() + " = " +
                                "kill: " + getKill().isKill() + ", status: " + result + ", time: " + ((time_e - time_s) / 1000));
                        // Success or kill ends the loop; any other failed attempt (no wifi,
                        // unknown length, short stream) waits five seconds and tries again.
                        if (result) { guard = false; }
                        if (getKill().isKill()) { guard = false; }
                        else { try { Thread.sleep(5000); } catch (Exception e) { } }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An exception escaping download ends the thread at once, without the
                        // final update below.
                        return;
                    }
                }

                // Reached when kill stopped the loop without success, so the model keeps whatever
                // the last attempt set.
                if(!result){ return; }

                try {
                    dashboardModel.setDownloadActive(false);
                    DashboardDAO.getInstance(context).update(dashboardModel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Synchronized on the class, so only one download from this handler runs at a time and other
     * threads block here. Each wait returning false lets the caller's loop retry later.
     */
    public static synchronized boolean download(final DashboardModel dashboardModel,
                                         Context context,
                                         MonitorConnection.BooleanMutable kill) throws Exception {
        if(kill.isKill()){ return false; }

        MonitorConnection monitor = new MonitorConnection();

        dashboardModel.setError("load wifi");

        /* WAIT WIFI */
        if(!monitor.waitWifi(context, dashboardModel)){ return false; }

        dashboardModel.setError("load internet");

        /* WAIT INTERNET */
        if(!monitor.waitInternet(context, dashboardModel)){ return false; }

        dashboardModel.setError("load space");

        /* WAIT SDCARD FREE SPACE */
        if(!monitor.waitFreeSpace(context, dashboardModel)){ return false; }

        // Clears the waiting status before the transfer starts.
        dashboardModel.setError("");

        /* DOWNLOAD FILE */
        return downloadFile(monitor, dashboardModel, context, kill);
    }

    /**
     * Returns false if killed, if the length is unknown, if the stream ends short of it, or on any
     * exception. An exception also
     * sets kill, so the retry loop in run stops instead of trying again.
     */
    public static boolean downloadFile(MonitorConnection monitor,
                                        DashboardModel model,
                                        Context context,
                                        MonitorConnection.BooleanMutable kill) throws Exception {
        if(kill == null || kill.isKill()){ return false; }

        URL url;
        AtomicBoolean isRedirect = null;
        InputStream input = null;
        long length = 0;

        long size = 0;
        long contentLength = -1;
        FileOutputStream output = null;

        try {
            DashboardController.getInstance().setCurrentDownloaded(model.getId());

            // The partial file's length is the resume offset sent as the Range start; e.g. 300
            // bytes on disk requests bytes=300-.
            File result = new File(FoldersUtils.getPathMediaParcial(model.getMediaStream()));
            if (result.exists()) { size = result.length(); }

            model.setError("connect");
            url = new URL(URLDecoder.decode(model.getMediaStream(), "UTF-8"));
            isRedirect = new AtomicBoolean();
            HttpURLConnection connection = connectURL(url, size, isRedirect);
            // Content-Length covers only this response's body, so after a 206 it counts the
            // remaining bytes, not the whole file.
            contentLength = connection.getContentLength();
            input = connection.getInputStream();
            model.setError("stream");
            /* A redirected download, or one whose server ignored the range, starts over */
            if((isRedirect.get() || connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) && result.exists()){
                // Zeroing size makes the total length and the progress start from this fresh body.
                result.delete();
                size = 0;
            }

            if (contentLength == -1) {
                // Falls back to the size stored on the model when the server sends no
                // Content-Length.
                contentLength = model.getMediaSize();
            }

            if (contentLength == -1) {
                model.setError("reconnection site");
                return false;
            }

            // Total expected bytes: e.g. 300 kept plus a 700-byte partial body gives 1000. After a
            // restart size is 0 and length equals the body length.
            length = (size + (contentLength));
            Log.d("Download", model.getTitle() + "");
            Log.d("Download", " Size   : bytes = " + length);
            Log.d("Download", " Resume : bytes = " + result.length());

            byte data[] = new byte[4096];
            int total = 0;
            long total_time = 0;
            long start = System.currentTimeMillis();
            int percentage = 0;

            /* Start Append file */
            if(result.length() != 0) {
                output = new FileOutputStream(result, true);
            } else {
                output = new FileOutputStream(result);
            }
            model.setError("");

            int count = 0;
            // Stops when read returns -1 at end of stream.
            while ((count = input.read(data)) > 0) {
                total = total + 1;
                output.write(data, 0, count);
                size += count;

                // The r3 value is published as progress and compared to percentage below.
                int current = FunctionsUtils.r3(length, size);
                model.setDownloadProgress(current);
                model.setDownloadSizeParcial(FunctionsUtils.parseSpeed2Human(size, false));
                model.setDownloadSizeCompleted(FunctionsUtils.parseSpeed2Human(length, false));

                long new_time = System.currentTimeMillis();
                total_time = (new_time - start);
                // Once a second or more has passed, speed is estimated as reads times the
                // 4096-byte buffer over elapsed seconds; e.g. 500 reads in 2.0 s gives 1,024,000
                // bytes per second. The counters then reset so each figure covers one window.
                if(total_time >= 1000){
                    Double total_segundos = total_time / 1000.0;
                    Double total_bytes = (double) (total * 4096);
                    Double media = total_bytes / total_segundos;

                    model.setDownloadSpeed(FunctionsUtils.parseSpeed2Human(media.longValue(), true));

                    start = System.currentTimeMillis();
                    total = 0;

                    if(!FoldersUtils.isFreeSpace()) {
                        model.setError("Warn: sdcard no space");
                        // Setting kill makes the check at the end of this iteration close the file
                        // and return false, which also stops the retry loop.
                        kill.setKill(true);
                    }
                }

                // Writes to the DAO only when the progress value changes, not after every buffer.
                if (percentage != current) {
                    percentage = current;
                    model.setDownloadActive(true);
                    model.setDownloadProgress(current);
                    DashboardDAO.getInstance(context).update(model);
                }

                if(kill == null || kill.isKill()){
                    // The partial file is kept, so the next run resumes from its length.
                    try { output.close(); } catch (Exception e) { e.printStackTrace(); }
                    return false;
                }
            }

            output.close();
            // A stream that ends before the length the server gave is resumed on the next try.
            if (connection.getContentLength() != -1 && size < length) { return false; }
            // Reports the file path, byte counts and on-disk length to the monitor as a completed
            // download.
            monitor.setDashboardModelDownloadCompleted(context, model, result.getAbsolutePath(), size, length, result.length());
        } catch (Exception e) {
            e.printStackTrace();
            model.setError("Pause - Error Connection");
            kill.setKill(true);
            return false;
        } finally {
            // Closes the streams whether the transfer finished, was killed or failed. Closing
            // output again after an earlier close has no effect on a FileOutputStream.
            if(input != null){ input.close(); }
            if(output != null){ output.close(); }
        }
        return true;
    }

    /**
     * Opens a connection and reports through result whether the first response was a 302, 301 or
     * 303. For those it follows Location once. Otherwise it opens a fresh connection with Range,
     * timeout and cache settings. On any exception it returns null, and result is still set in
     * finally.
     */
    private static HttpURLConnection connectURL(URL url, long size, AtomicBoolean result) throws IOException {
        Boolean isRedirect = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) { /* NO REDIRECT */ }
            else if (code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_SEE_OTHER) {
                isRedirect = true;
            }
            Log.d("Download", " connectURL : isRedirect = " + isRedirect);
            if (isRedirect) {
                // Closes the first response's stream before following the Location header.
                connection.getInputStream().close();
                String newUrl = connection.getHeaderField("Location");
                connection = (HttpURLConnection) new URL(newUrl).openConnection();
            } else {
                // The status check above connected; a connection takes its request headers before.
                connection = (HttpURLConnection) url.openConnection();
                if (size > 0) {
                    connection.setRequestProperty("Accept-Ranges", "bytes");
                    connection.setRequestProperty("Range", "bytes=" + size + "-");
                }
                Log.d("DownloadManagerHandler", "Range: " + size);
                connection.setUseCaches(false);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoInput(true);
            }
            connection.connect();
        } catch (Exception e) {
            connection = null;
            e.printStackTrace();
        } finally {
            result.set(isRedirect);
        }
        return connection;
    }

}
