/*
 * Downloads the media stream of a DashboardModel into a partial file, resumes it when an earlier
 * partial file is larger than 100 KB, and renames it to the final media path once complete.
 * getThreadDownload wraps download in a thread that retries every 5 s until it succeeds or is
 * killed. download checks WiFi, network and free space, probes the remote size, opens a ranged GET
 * through connectURL and copies the stream in chunks while updating the model and DashboardDAO.
 * The helpers share the static urlConnection and inputStream, and download is static synchronized,
 * so only one download runs at a time on the class lock.
 */
package api.handler;

import android.content.Context;
import android.util.Log;

import api.model.GenericModel;
import api.utils.ConnectionUtils;
import api.utils.FoldersUtils;
import api.utils.FunctionsUtils;

import app.dao.DashboardDAO;
import app.model.DashboardModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;

public class DownloadHandlerV1 {
    /**
     * Shared by getRemoteSizeDirect, connectURL and download, which reads its response code and
     * content length; disconnectConnection closes it.
     */
    private static HttpURLConnection urlConnection;
    private static InputStream inputStream;
    private static HashMap<GenericModel, ThreadDownload> listDashboardModelDownloads;
    /**
     * 102400 bytes. Partial files at or below this are discarded, and only offsets above it send a
     * Range header or count as a completed download.
     */
    private static int HUNDRED_KB = 100 * 1024;

    /**
     * Carries the kill flag that download checks after each chunk and the retry loop in
     * getThreadDownload checks between attempts.
     */
    public static abstract class ThreadDownload extends Thread {
        private BooleanMutable kill = new BooleanMutable();
        public BooleanMutable getKill() {
            return kill;
        }
        public void kill(){ kill.setKill(true);}
    }
    /**
     * The thread is returned unstarted. On each failed attempt it sleeps 5 s and tries again.
     * Since download resumes from the partial file, each retry continues where the last one
     * stopped.
     */
    public static ThreadDownload getThreadDownload(final DashboardModel dashboardModel, final Context context) {
        return new ThreadDownload() {
            public void run() {
                try {
                    boolean downloaded;
                    do {
                        // Blocks while another thread holds the class lock inside download.
                        // Passing this thread's own flag lets kill() stop both the copy loop and
                        // this retry loop.
                        downloaded = download(dashboardModel, context, getKill());
                        if(!downloaded) {
                            try {
                                Thread.sleep(5000);
                            } catch (Exception ignored) {
                            }
                        }
                    } while (!getKill().isKill() && !downloaded);
                    // A killed thread skips this, so downloadActive keeps whatever value download
                    // last wrote.
                    if (downloaded) {
                        dashboardModel.setDownloadActive(false);
                        DashboardDAO.getInstance(context).update(dashboardModel);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }
    /**
     * Returns true only when the partial file is already nearly complete or the stream ends
     * without a shortfall. A failed check, a kill, an exception or a short stream returns false,
     * and the reason is written with setError.
     */
    public static synchronized boolean download(DashboardModel dashboardModel, Context context, BooleanMutable booleanMutable) throws Exception {
        int countTry;
        Boolean isRedirect=null;
        long totalSize=0, downloadSize=0;
        String downloadSpeed="...";

        int downloadSpeedDataReceived = 0;
        long downloadSpeedUpdateTime =  System.currentTimeMillis();
        int progressLoop, progressLoopLast;

        // With tryCount 3 and sleepSeconds 10, one check can wait up to 30 s before it gives up.
        int tryCount = 3;
        int tryCountSite = 2;
        int sleepSeconds = 10;
        FileOutputStream outputStream = null;

        try {
            // CHECK INTERNET WiFi
            countTry=0;
            // Example: if WiFi needs two sleeps, countTry is 2, so a failing network check below
            // gives up after a single further sleep.
            while(!ConnectionUtils.isWifiConnection(context)){
                countTry++;
                Log.d("Download Podcast","check wifi ["+countTry+" de "+tryCount+"]");
                sleepTry("Wait Wifi..", dashboardModel, sleepSeconds);
                if(countTry==tryCount){
                    dashboardModel.setError("Wait Wifi");
                    return false;
                }
            }
            // CHECK INTERNET (continues the retry count of the WiFi check)
            while(!ConnectionUtils.isNetworkConnection(context)){
                countTry++;
                Log.d("Download Podcast","check internet ["+countTry+" de "+tryCount+"]");
                sleepTry("Error: conection internet", dashboardModel, sleepSeconds);
                if(countTry==tryCount){
                    dashboardModel.setError("reconnection");
                    return  false;
                }
            }

            // CHECK SPACO DISPONIVEL
            countTry=0;
            dashboardModel.setError("");
            // Starts with a fresh count, so it gets its own three 10-second sleeps.
            while(!FoldersUtils.isFreeSpace()){
                countTry++;
                Log.d("Download Podcast","Error: sdcard no space ["+countTry+" de "+tryCount+"]");
                sleepTry("Error: sdcard no space", dashboardModel, sleepSeconds);
                if(countTry==tryCount){
                    dashboardModel.setError("check free space");
                    return  false;
                }
            }

            // START
            dashboardModel.setError("");

            // CHECK VIA Direct
            downloadSize=getRemoteSizeDirect(dashboardModel.getMediaStream());
            // 0 or -1 means the direct probe gave no usable length. isRedirect then records which
            // redirect probe worked. It stays null when the direct probe succeeds, which makes
            // connectURL open a plain connection.
            if(downloadSize==0 || downloadSize==-1 ) {
                disconnectConnection();
                // CHECK VIA Redirect  TRUE
                downloadSize=getRemoteSizeRedirect(dashboardModel.getMediaStream(), true);
                if(downloadSize>0){
                    isRedirect=true;
                }else
                if(downloadSize==0) {
                    // CHECK VIA Redirect FALSE
                    downloadSize=getRemoteSizeRedirect(dashboardModel.getMediaStream(), false);
                    if(downloadSize>0) {
                        isRedirect=false;
                    }
                }
            }
            // The length stored in the model is the last fallback before the download is refused.
            if(downloadSize==-1 || downloadSize==0) downloadSize=dashboardModel.getMediaSize();

            // CHECK MEDIA AND RESUME
            countTry=0;
            File download;
            // When no size is known, this waits two 10-second sleeps and returns false with
            // "reconnection site".
            while(downloadSize==-1 || downloadSize==0) {
                countTry++;
                Log.d("Download Podcast", "Error: conectando no site [" + countTry + " de " + tryCountSite+ "]");
                sleepTry("Error: connection site", dashboardModel, sleepSeconds);
                if(countTry==tryCountSite){
                    dashboardModel.setError("reconnection site");
                    return false;
                }
            }

            // start
            dashboardModel.setError("");

            // resume or delete download parcial
            download=new File(FoldersUtils.getPathMediaParcial(dashboardModel.getMediaStream()));
            // Within 5120 bytes of the remote size counts as done. Example: remote 10,000,000,
            // partial 9,996,000 ≥ 9,994,880, so the file is finished without a request. Otherwise
            // downloadSize changes from the remote size to the resume offset.
            if(download.exists() && download.length() > HUNDRED_KB){
                if(download.length()>=downloadSize-(5*1024)) {
                    // The -1 is only logged as the resume size.
                    setDashboardModelDownloadCompleted(context, dashboardModel, download.getAbsolutePath(), downloadSize, download.length(), -1);
                    return true;
                }
                downloadSize=download.length();
                Log.d("DownloadManagerHandler", "Resume download : bytes = " + downloadSize);
            }else{
                // A partial file of 100 KB or less is deleted, and the download restarts from byte
                // 0.
                try {
                    if(download.exists()) {
                        Log.d("DownloadManagerHandler", "Delete failed download" + " : bytes = " + download.length());
                        download.delete();
                        download = new File(FoldersUtils.getPathMediaParcial(dashboardModel.getMediaStream()));
                    }else{
                        Log.d("DownloadManagerHandler", "New download : bytes = " + 0);
                    }
                }catch (Exception e){e.printStackTrace();}
                downloadSize = 0;
            }
            disconnectConnection();
            // The stored stream address is URL-decoded as UTF-8 first. The offset is either 0 or
            // above 100 KB, which matches the threshold where connectURL adds a Range header.
            inputStream = connectURL(new URL( URLDecoder.decode (dashboardModel.getMediaStream(), "UTF-8")), downloadSize, isRedirect);
            // A server that ignores the range sends the whole file, which then replaces the
            // partial one.
            if(downloadSize > 0 && urlConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) downloadSize = 0;

            // check size with urlConnection.getContentLength()
            totalSize = urlConnection.getContentLength();
            // For a 206 reply the content length covers only the remaining bytes, so adding the
            // offset gives the full size. Example: offset 2,000,000 plus length 8,000,000 gives
            // 10,000,000.
            if(totalSize==-1) totalSize = dashboardModel.getMediaSize();
            if(totalSize==-1) {
                dashboardModel.setError("reconnection site");
                return  false;
            }else{
                totalSize+=downloadSize;
            }

            // START DOWNLOAD
            // Log DEBUG
            Log.d("Download", "" + dashboardModel.getTitle());
            Log.d("Download", " Size   : bytes = " + totalSize);
            Log.d("Download", " Resume : bytes = " + download.length());

            // Download Loop
            byte[] data = new byte[4096];
            // Restarts the speed timer so the time spent probing and connecting is not counted.
            downloadSpeedUpdateTime =  System.currentTimeMillis();
            progressLoopLast=0;
            // A download from the start opens the file for overwrite. Otherwise bytes are appended
            // after the existing partial data.
            if(downloadSize == 0 ) {
                outputStream = new FileOutputStream(download);
            }else{
                outputStream = new FileOutputStream(download, true);
            }
            while (true) {
                // Read
                int count = inputStream.read(data);
                // read blocks until at least one byte arrives, returning -1 at end of stream. A
                // stall longer than the 10 s read timeout throws, and download returns false.
                if (count > 0) {
                    // data
                    outputStream.write(data, 0, count);
                    // This counts reads, not bytes. The speed below assumes every read filled the
                    // 4096-byte buffer.
                    downloadSpeedDataReceived+=1;
                    downloadSize += count;

                    // download progress
                    progressLoop = FunctionsUtils.r3(totalSize, downloadSize);
                    dashboardModel.setDownloadProgress(progressLoop);
                    dashboardModel.setDownloadSizeParcial(parseLong2StringSpeed(downloadSize, false));
                    dashboardModel.setDownloadSizeCompleted(parseLong2StringSpeed(totalSize, false));


                    // speed download
                    long speedMillisElapsed = System.currentTimeMillis()-downloadSpeedUpdateTime;
                    // The speed is refreshed at most about once a second. Example: 300 reads in
                    // 1.5 s gives 300×4096/1.5 = 819,200 B/s, shown as "800 KBps". Free space is
                    // rechecked at the same pace.
                    if(speedMillisElapsed>1000){
                        double speedMillis = speedMillisElapsed;
                        double speedSecond = (speedMillis/1000);
                        double speedBytes = downloadSpeedDataReceived* 4096;
                        double speedDownload = speedBytes/speedSecond;
                        downloadSpeed = parseLong2StringSpeed((long)speedDownload, true);
                        dashboardModel.setDownloadSpeed(downloadSpeed);
                        downloadSpeedUpdateTime = System.currentTimeMillis();
                        if(!FoldersUtils.isFreeSpace()){
                            dashboardModel.setError("Warn: sdcard no space");
                            // This sets the same flag the retry loop watches, so the thread stops
                            // instead of retrying.
                            booleanMutable.setKill(true);
                        }
                        downloadSpeedDataReceived=0;
                    }
                    // update database
                    if(progressLoopLast!=progressLoop){
                        dashboardModel.setDownloadActive(true);
                        dashboardModel.setDownloadProgress(progressLoop);
                        DashboardDAO.getInstance(context).update(dashboardModel);
                        progressLoopLast=progressLoop;
                    }

                    // Exit Loop Kill
                    if(booleanMutable == null || booleanMutable.isKill()) break;

                } else {
                    // read returns -1 at end of stream, which is taken as completion, unless it
                    // comes before the length the server gave: the next try resumes then.
                    outputStream.close();
                    // Example: length known, total 10,000,000, stream ended at 9,000,000. The
                    // result is false, and the retry requests a range starting at 9,000,000.
                    if(urlConnection.getContentLength() != -1 && downloadSize < totalSize) return false;
                    setDashboardModelDownloadCompleted(context, dashboardModel, download.getAbsolutePath(),downloadSize, totalSize, download.length());
                    return true;
                }
            }
            // Reached only after a kill or a null flag.
            try {
                outputStream.close();
                urlConnection.disconnect();
            }catch (Exception e){
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception leaves the partial file in place for the next attempt to resume.
            dashboardModel.setError("..");
            try { if(outputStream != null) outputStream.close(); } catch (IOException ignored) {}
        } finally {
            // Runs on every return, including the early ones, so the shared connection is
            // released.
            disconnectConnection();
        }
        return false;
    }
    /**
     * Above 100 KB, this renames the partial file to the final media path and marks the model
     * completed with 100 % progress. Otherwise it records "Download Error" and clears the local
     * path. The model is saved in both cases. When called from the resume check, downloadSize
     * holds the remote size and totalSize holds the file length.
     */
    private static void setDashboardModelDownloadCompleted(Context context, DashboardModel dashboardModel, String localFileAbsolutePath, long downloadSize, long totalSize, long downloadFileSize){

        if(downloadSize > HUNDRED_KB) {
            File partialFile = new File(FoldersUtils.getPathMediaParcial(dashboardModel.getMediaStream()));
            File mediaFile = new File(FoldersUtils.getPathMedia(dashboardModel.getMediaStream()));
            partialFile.renameTo(mediaFile);
            dashboardModel.setDownloadActive(false);
            dashboardModel.setDownloadProgress(100);
            dashboardModel.setDownloadSizeCompleted(parseLong2StringSpeed(totalSize, false));
            dashboardModel.setDownloadSizeParcial(parseLong2StringSpeed(downloadSize, false));
            dashboardModel.setDownloadSpeed("Completed");
            dashboardModel.setError("Completed");
            dashboardModel.setMediaLocal(FoldersUtils.getPathMedia(dashboardModel.getMediaStream()));
        }else{
            dashboardModel.setDownloadSpeed("Download Error");
            dashboardModel.setError("Download Error");
            dashboardModel.setMediaLocal(null);
        }

        DashboardDAO.getInstance(context).update(dashboardModel);

        // Log DEBUG
        Log.d("Download", " Total   : bytes = " + totalSize);
        Log.d("Download", " Parcial : bytes = " + downloadSize);
        Log.d("Download", " Resume  : bytes = " + downloadFileSize);
    }
    /**
     * sizeTotal is the resume offset, not a total. With followRedirects null, the URL is opened
     * directly. Otherwise the first response is read, and a Location header leads to one manual
     * hop to that address. Exceptions inside the try are printed and the connection is
     * disconnected.
     */
    private static InputStream connectURL(URL mediaURL, long sizeTotal, Boolean followRedirects) throws IOException {
        try {
            disconnectConnection();
            Log.d("Download", " connectURL : isRedirect = " + followRedirects);
            if(followRedirects == null){
                urlConnection = (HttpURLConnection) mediaURL.openConnection();
            }else {
                HttpURLConnection urlConnectionRedirect = (HttpURLConnection) mediaURL.openConnection();
                if(followRedirects!=null)urlConnectionRedirect.setInstanceFollowRedirects(followRedirects);
                // Reading a header field sends the first request. At most one hop is taken.
                if (urlConnectionRedirect.getHeaderField("Location") != null) {
                    URL url2 = new URL(urlConnectionRedirect.getHeaderField("Location"));
                    urlConnectionRedirect.disconnect();
                    urlConnection = (HttpURLConnection) url2.openConnection();
                } else {
                    urlConnection = urlConnectionRedirect;
                }
            }
            urlConnection.setRequestMethod("GET");
            if(sizeTotal >  HUNDRED_KB){
                urlConnection.setRequestProperty("Accept-Ranges", "bytes");
                // The range starts at the given offset, the end of the partial file the response is
                // appended to. Only offsets above 102400 bytes ask for a range at all.
                urlConnection.setRequestProperty("Range", "bytes=" + sizeTotal + "-");
            }
            Log.d("DownloadManagerHandler", "Range: " + sizeTotal);
            // A connect or read that stalls for 10 s throws. download catches it and returns
            // false, and the thread retries after 5 s.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.connect();
        }catch (Exception e){ e.printStackTrace();
            disconnectConnection();
        }

        return urlConnection.getInputStream();
    }
    /**
     * Disconnects the shared urlConnection without clearing the field.
     */
    private static void disconnectConnection(){
        if(urlConnection != null){
            try {
                if(urlConnection!=null)urlConnection.disconnect();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Same as the other disconnectConnection, for a caller-held connection such as the redirect
     * probes.
     */
    private static void disconnectConnection(HttpURLConnection con){
        if(con != null){
            try {
                if(con!=null)con.disconnect();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Asking for identity encoding keeps Content-Length equal to the raw byte count.
     * setFollowRedirects is static and changes the default for every HttpURLConnection created
     * afterwards. Any failure returns -1, and the connection is always disconnected.
     */
    private static int getRemoteSizeDirect(String remoteLink) {
        try {
            disconnectConnection();
            URL url = new URL(URLDecoder.decode(remoteLink, "UTF-8"));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            HttpURLConnection.setFollowRedirects(true);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.setUseCaches(false);
            urlConnection.connect();
            return urlConnection.getContentLength();
        } catch(Exception e) {
            Log.d("Error getRemoteSize","Url: "+remoteLink);
            e.printStackTrace();
        } finally {
            disconnectConnection();
        }
        return -1;
    }
    /**
     * If the helper returns null, the call to getContentLength throws, is caught, and -1 is
     * returned.
     */
    private static int getRemoteSizeRedirect(String remoteLink, boolean isInstanceFollowRedirects) {
        HttpURLConnection con = null;
        try {
            con = getRemoteSizeRedirectStream(remoteLink, isInstanceFollowRedirects);
            return con.getContentLength();
        }  catch(Exception e) {
            e.printStackTrace();
        } finally {
            disconnectConnection(con);
        }
        return -1;
    }
    /**
     * Opens the URL with the given redirect flag and follows one Location hop by hand. It returns
     * the connection it reached after disconnecting it. The result is null only when the first
     * connection could not be opened.
     */
    private static HttpURLConnection getRemoteSizeRedirectStream(String remoteLink, boolean isInstanceFollowRedirects) {
        HttpURLConnection conRedirect = null, conSecond = null;
        try {
            try {
                conRedirect = (HttpURLConnection) new URL(URLDecoder.decode(remoteLink, "UTF-8")).openConnection();
                conRedirect.setInstanceFollowRedirects(isInstanceFollowRedirects);
                if (conRedirect.getHeaderField("Location") != null) {
                    URL url2 = new URL(conRedirect.getHeaderField("Location"));
                    conRedirect.disconnect();
                    conSecond = (HttpURLConnection) url2.openConnection();
                } else {
                    conSecond = conRedirect;
                }
                System.out.println("[#]conSecond.getContentLength: " + conSecond.getContentLength());
                conSecond.disconnect();
                return conSecond;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            // fall back to the first connection when the redirect target was not opened
            if (conSecond == null) conSecond = conRedirect;
            disconnectConnection(conSecond);
        }
        return conSecond;
    }
    /**
     * countTry is a number of seconds here; callers pass 10. The message is set before the sleep,
     * so the model shows why it is waiting, and an interruption is printed and swallowed.
     */
    private static void sleepTry(String msg, DashboardModel dashboardModel, int countTry){
        try {
            dashboardModel.setError(msg);
            Thread.sleep(countTry*1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Waits 5 s plus countTry seconds, clears the error and calls download again, discarding its
     * result.
     */
    private static void restartDownload(DashboardModel dashboardModel, Context context, int countTry, BooleanMutable booleanMutable) throws Exception {
        try {
            Thread.sleep(5000);
            dashboardModel.setError("resume...");
            Thread.sleep(countTry*1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dashboardModel.setError("");
        download(dashboardModel, context, booleanMutable);
    }


    /**
     * volatile makes a kill() from another thread visible to the thread running the copy loop.
     * Passing null to setKill would make isKill throw when it unboxes.
     */
    private static class BooleanMutable{
        private volatile Boolean kill = false;
        public Boolean getKill() {
            return kill;
        }
        public boolean isKill() {
            return kill;
        }
        public void setKill(Boolean kill) {
            this.kill = kill;
        }
    }
    /**
     * Null or non-positive values give " -- ". Integer division truncates: 1536 gives "1 KB" and
     * 1,572,864 gives "1 MB". isSpeed appends "ps", and 1024 GB or more gives "::".
     */
    public static String parseLong2StringSpeed(Long downloadSize, boolean isSpeed) {
        if (downloadSize == null || downloadSize <= 0) return " -- ";
        String tamanho = "";
        if (downloadSize < 1024) {
            tamanho = downloadSize + " B" +(isSpeed ? "ps":"");
        } else if (((downloadSize / 1024) < 1024)) {
            tamanho = (downloadSize / 1024) + " KB" +(isSpeed ? "ps":"");
        } else if (((downloadSize / (1024 * 1024)) < 1024)) {
            tamanho = (downloadSize / (1024 * 1024)) + " MB"  +(isSpeed ? "ps":"");
        } else if (((downloadSize / (1024 * 1024 * 1024)) < 1024)) {
            tamanho = (downloadSize / (1024 * 1024 * 1024)) + " GB" +(isSpeed ? "ps":"");
        } else {
            tamanho = "::";
        }
        return tamanho;
    }


}
