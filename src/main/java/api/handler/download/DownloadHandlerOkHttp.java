/*
 * Downloads a dashboard item's media with OkHttp, resuming podcasts from a partial file and
 * recording radio streams up to a configured size. The worker thread from getThreadDownload
 * retries download every five seconds. download checks permission, internet, free space and, when
 * the wifi-only setting is on, wifi. downloadFile then builds the request, and downloadStream
 * copies the body to disk while publishing progress, speed and status on the model. A shared kill
 * flag, checked after each buffer and set when free space runs out, stops both the copy and the
 * retry loop.
 */
package api.handler.download;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import api.handler.MonitorConnection;
import api.utils.ConnectionUtils;
import api.utils.FoldersUtils;
import api.utils.FunctionsUtils;

import app.dao.DashboardDAO;
import app.dao.PropertiesDAO;
import app.model.DashboardModel;
import app.view.DashboardController;

import com.coolerfall.download.URLDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadHandlerOkHttp {

    /**
     * Worker loop that retries download every five seconds until it succeeds or kill is set. On
     * success it clears the active flag and saves the model.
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

                        result = download(dashboardModel, context, getKill());

                        long time_e = System.currentTimeMillis();
                        Log.d("DownloadHandler", "result: " + dashboardModel.getTitle() + " = " +
                                "kill: " + getKill().isKill() + ", status: " + result + ", time: " + ((time_e - time_s) / 1000));
                        if (result) { guard = false; }
                        if (getKill().isKill()) { guard = false; }
                        else { try { Thread.sleep(5000); } catch (Exception e) { } }
                    } catch (Exception e) {
                        Log.d("DownloadHandler", "Exception Stream : " + dashboardModel.getMediaStream());
                        e.printStackTrace();
                        // An exception thrown out of download ends the thread without retrying or
                        // saving.
                        return;
                    }
                }

                if(!result){ return; }

                try {
                    dashboardModel.setDownloadActive(false);
                    DashboardDAO.getInstance(context).update(dashboardModel);
                } catch (Exception e) {
                    Log.d("DownloadHandler", "Exception Stream : " + dashboardModel.getMediaStream());
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Class-level lock, so one download from this handler runs at a time. Each check returning
     * false makes the caller wait and retry.
     */
    public static synchronized boolean download(final DashboardModel dashboardModel,
                                                 Context context,
                                                 MonitorConnection.BooleanMutable kill) throws Exception {

        if(kill.isKill()){ return false; }

        MonitorConnection monitor = new MonitorConnection();

        dashboardModel.setError("check permission");
        /* CHECK PERMISSION */
        if(!monitor.checkPermission(context, dashboardModel)){ return false; }

        dashboardModel.setError("load internet");
        /* WAIT INTERNET */
        if(!monitor.waitInternet(context, dashboardModel)){ return false; }

        dashboardModel.setError("load space");
        /* WAIT SDCARD FREE SPACE */
        if(!monitor.waitFreeSpace(context, dashboardModel)){ return false; }

        /* WAIT WIFI */
        if(ConnectionUtils.isDownloadOnlyWifi(context)) {
            // Wifi is awaited only when the wifi-only setting is on, and only after the other
            // checks pass.
            dashboardModel.setError("load wifi");
            if (!monitor.waitWifi(context, dashboardModel)) {
                return false;
            }
        }

        dashboardModel.setError("");

        /* DOWNLOAD FILE */
        return downloadFile(monitor, dashboardModel, context, kill);
    }

    /**
     * Returns false before connecting when killed, on an error status, or on any exception;
     * otherwise it returns the result of downloadStream. An exception here leaves kill unset, so
     * the thread retries.
     */
    public static boolean downloadFile(MonitorConnection monitor,
                                        DashboardModel model,
                                        Context context,
                                        MonitorConnection.BooleanMutable kill) throws Exception {
        // A new client is built for each attempt.
        OkHttpClient client =  new OkHttpClient();

        if(kill == null || kill.isKill()){ return false; }

        // Start download workflow
        try {
            DashboardController.getInstance().setCurrentDownloaded(model.getId());
            File result = new File(FoldersUtils.getPathMediaParcial(model.getMediaStream()));

            long contentLength = -1;
            long size = 0;
            InputStream inputStream = null;

            // Podcast downloads are resumed from the partial file
            if(model.isPodcast()) {

                // The threshold is 1024 * 1014 = 1,038,336 bytes. A smaller partial file is
                // deleted, and the request then starts at bytes=0-.
                if (result.exists()) {
                    // Resume only from a partial file larger than about 1mb
                    if (result.length() > 1024 * 1014) { size = result.length(); }
                    else { result.delete(); }
                }

                model.setError("connect");
                Request.Builder getRequest = new Request.Builder().url(model.getMediaStream());
                getRequest.addHeader("Accept-Encoding", "identity");
                getRequest.addHeader("Accept-Ranges", "bytes");
                // The Range header is sent even when size is 0, asking for the whole file as
                // bytes=0-.
                getRequest.addHeader("Range", "bytes=" + size + "-");
                Response responseRequest = client.newCall(getRequest.build()).execute();
                // An error status brings no media; a whole file (no 206) replaces the partial one.
                if (!responseRequest.isSuccessful()) { responseRequest.close(); model.setError("reconnection site"); return false; }
                // Resetting size makes the length in downloadStream equal the body's length alone.
                if (responseRequest.code() != HttpURLConnection.HTTP_PARTIAL) { result.delete(); size = 0; }
                inputStream = responseRequest.body().byteStream();
                // OkHttp reports -1 here when the body length is unknown.
                contentLength = responseRequest.body().contentLength();
            } else {
                // Delete file if exists, radio must be download from zero
                if(result.exists()){ result.delete(); }

                model.setError("connect");
                Request.Builder getRequest = new Request.Builder().url(model.getMediaStream());
                getRequest.addHeader("Accept-Encoding", "identity");
                getRequest.addHeader("Accept-Ranges", "bytes");
                Response responseRequest = client.newCall(getRequest.build()).execute();
                if (!responseRequest.isSuccessful()) { responseRequest.close(); model.setError("reconnection site"); return false; }
                // The expected length comes from the radio-size property rather than the response;
                // e.g. 50 gives 50 * 1024 * 1024 = 52,428,800 bytes. Reading stops once the
                // progress value reaches 100.
                inputStream = responseRequest.body().byteStream();

                // Radio size is configured in megabytes
                contentLength = PropertiesDAO.getInstance(context).selectSizeRadio().getInt() * 1024 * 1024;
            }

            // This status is replaced by "stream" as soon as downloadStream starts.
            model.setError("down");
            // Finish connect with server and start download
            return downloadStream(monitor, model, context, inputStream, contentLength, size, result, kill);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies input to resultFile in 4096-byte reads, appending when the file already has bytes,
     * and updates size, progress, speed and the saved model as it goes. Returns true after the
     * loop ends at end of stream or at the radio limit. Returns false when killed or on an
     * exception, and an exception also sets the "Pause - Error Connection" status.
     */
    public static boolean downloadStream(MonitorConnection monitor,
                                          DashboardModel model,
                                          Context context,
                                          InputStream input,
                                          long contentLength,
                                          long size,
                                          File resultFile,
                                          MonitorConnection.BooleanMutable kill) throws Exception {
        FileOutputStream output = null;
        try {
            model.setError("stream");
            // size is the bytes kept from an earlier run, so length is the whole file; e.g.
            // 2,000,000 on disk plus a 3,000,000-byte 206 body gives 5,000,000.
            long length = (contentLength + size);
            Log.d("Download", model.getTitle() + "");
            Log.d("Download", " ConnectionSize = " + contentLength);
            Log.d("Download", " Size   : bytes = " + length);
            Log.d("Download", " Resume : bytes = " + resultFile.length());

            byte data[] = new byte[4096];
            long total_time = 0;
            long start = System.currentTimeMillis();
            int percentage = 0;
            int total = 0;

            // Start Append/Write file
            if(resultFile.length() == 0) {
                output = new FileOutputStream(resultFile);
            } else {
                output = new FileOutputStream(resultFile, true);
            }
            model.setError("");
            int count = 0;

            while ((count = input.read(data)) > 0) {
                total = total + 1;

                output.write(data, 0, count);

                // Check download and update each byte size
                size += count;

                // The r3 value drives both the stored progress and the change check below.
                int current = FunctionsUtils.r3(length, size);
                model.setDownloadProgress(current);
                model.setDownloadSizeParcial(FunctionsUtils.parseSpeed2Human(size, false));
                model.setDownloadSizeCompleted(FunctionsUtils.parseSpeed2Human(length, false));

                // Check real time speed of download
                long new_time = System.currentTimeMillis();
                total_time = (new_time - start);
                // Once a second or more has passed, speed is reads times 4096 over elapsed
                // seconds; e.g. 300 reads in 1.2 s gives 1,024,000 bytes per second.
                if(total_time >= 1000){
                    Double total_segundos = total_time / 1000.0;
                    Double total_bytes = (double) (total * 4096);
                    Double media = total_bytes / total_segundos;

                    model.setDownloadSpeed(FunctionsUtils.parseSpeed2Human(media.longValue(), true));

                    // reset counters
                    start = System.currentTimeMillis();
                    total = 0;

                    if(!FoldersUtils.isFreeSpace()) {
                        model.setError("Warn: sdcard no space");
                        // Kill is acted on by the check later in this same iteration.
                        kill.setKill(true);
                    }
                }

                // The DAO is written only when the progress value changes.
                if (percentage != current) {
                    percentage = current;
                    model.setDownloadActive(true);
                    model.setDownloadProgress(current);
                    DashboardDAO.getInstance(context).update(model);
                }

                // Stop when killed
                if(kill == null || kill.isKill()){
                    // The partial file stays on disk for a later resume, and input is closed by
                    // finally.
                    try { output.close(); } catch (Exception e) { e.printStackTrace(); }
                    return false;
                }

                // Radio stops at the configured size
                if(model.isRadio() && percentage >= 100) {
                    // Radio recording ends here instead of at end of stream, then completes like a
                    // finished download.
                    break;
                }
            }

            // Cleanup
            output.close();

            // Download, resume or radio completed
            monitor.setDashboardModelDownloadCompleted(context, model, resultFile.getAbsolutePath(), size, length, resultFile.length());
        } catch (Exception e) {
            e.printStackTrace();
            model.setError("Pause - Error Connection");
            return false;
        } finally {
            // Closes the streams on every path. Closing output a second time after an earlier
            // close has no effect.
            if(input != null){ input.close(); }
            if(output != null){ output.close(); }
        }
        return true;
    }

    /**
     * Creates a URLDownloader and starts it at the given URI and offset. Returns null only if
     * create throws, and still returns the loader when start fails.
     */
    private static URLDownloader connectURLDownloader(URL url, long size){
        URLDownloader loader = null;
        try {
            loader = URLDownloader.create();
            loader.start(Uri.parse(url.toURI().toString()), size);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loader;
    }
}
