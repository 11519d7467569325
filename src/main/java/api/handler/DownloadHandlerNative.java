/*
 * Downloads a dashboard entry's media stream to a partial file, resuming where an earlier attempt
 * stopped, and renames it to the final media path once complete. A ThreadDownload from
 * getThreadDownload calls download repeatedly until one call finishes or its kill flag is set.
 * download waits for wifi, network and free space, probes the remote size, then streams chunks
 * while writing progress, speed and error text into the model and saving it through the DAO. The
 * helpers share the static urlConnection and inputStream, which download guards with a lock on the
 * class.
 */
package api.handler;

import android.content.Context;
import android.util.Log;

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

public class DownloadHandlerNative {

    /**
     * The returned thread is not started; the caller starts it and may stop it with kill(). Each
     * pass that does not finish is followed by a 5 s pause before the kill flag is checked, so a
     * killed thread can stay alive that long.
     */
    public static ThreadDownload getThreadDownload( final DashboardModel dashboardModel, final Context context ){

        return new ThreadDownload(){
            @Override
            public void run(){
                try{
                    boolean finished;

                    while( true ){

                        // The thread's own flag is passed in, so kill() also ends the read loop
                        // inside download after its current chunk.
                        finished = download( dashboardModel, context, getKill() );

                        if( finished  == false ){
                            try{
                                Thread.sleep(5000);
                            }catch( Exception ex ){}
                        }

                        if( getKill().isKill() ) break;

                        if( finished ) break;

                    }

                    // A thread ended by kill leaves the model as download left it; only a finished
                    // download is marked inactive and saved here.
                    if( finished ){
                        dashboardModel.setDownloadActive( false );
                        DashboardDAO.getInstance( context ).update( dashboardModel );
                    }
                }catch( Exception ex ){
                    // Anything escaping the loop, such as a failing DAO update, ends the thread
                    // with just a stack trace.
                    ex.printStackTrace();
                }

            }
        };

    }


    /**
     * Returns true once the file is complete, or counted as complete, and false for every case
     * worth retrying; exceptions inside are caught, leave the error text "..", and also give
     * false. The class lock makes concurrent calls run one at a time, since all of them share the
     * static connection fields.
     */
    public static boolean download( DashboardModel dashboardModel, Context context, BooleanMutable kill ) throws Exception {
        synchronized( DownloadHandlerNative.class ){
            FileOutputStream fileOutputStream = null;
            try{

                // detect counts failed checks; each failure sleeps 10 s first, so with no wifi the
                // method returns false after three failures, about 30 s.
                int detect = 0;
                dashboardModel.setError( "load wifi" );
                while ( !ConnectionUtils.isWifiConnection( context ) ){
                    detect++;
                    Log.d( "Download Podcast", "check wifi [" + detect + " de 3]" );
                    sleepTry( "Wait Wifi..", dashboardModel, 10 );
                    if( detect == 3 ){
                        dashboardModel.setError( "Wait Wifi" );
                        return false;
                    }
                }

                // the internet check keeps counting from the wifi attempts
                dashboardModel.setError( "load internet" );
                // With two wifi misses behind it, detect is already 2, so a single missed internet
                // check ends the attempt.
                while ( !ConnectionUtils.isNetworkConnection( context ) ){
                    detect++;
                    Log.d( "Download Podcast", "check internet [" + detect + " de 3]" );
                    sleepTry( "Error: conection internet", dashboardModel, 10 );
                    if( detect == 3 ){
                        dashboardModel.setError( "reconnection" );
                        return false;
                    }
                }

                // The free-space check gets its own three tries of 10 s each.
                detect = 0;
                dashboardModel.setError( "" );
                dashboardModel.setError( "load sdcard" );
                while ( !FoldersUtils.isFreeSpace() ){
                    detect++;
                    Log.d( "Download Podcast", "Error: sdcard no space [" + detect + " de 3]" );
                    sleepTry( "Error: sdcard no space", dashboardModel, 10);
                    if( detect == 3 ){
                        dashboardModel.setError( "check free space" );
                        return false;
                    }

                }

                // The remote size is probed first with a plain request; when that gives 0 or -1,
                // the redirect probes decide followRedirect, which connectURL later uses: null
                // requests the URL directly, false and true go through a Location lookup.
                detect = 0;
                int fileSize;
                dashboardModel.setError( "load url" );
                Boolean followRedirect = null;
                fileSize = getRemoteSize( dashboardModel.getMediaStream() );
                if( fileSize == 0 || fileSize == -1 ){
                    disconnectConnection();

                    // Only a result of exactly 0 moves on to the following probe; a -1 here, as
                    // when no Location header comes back, keeps followRedirect null.
                    fileSize = getRemoteSizeRedirectFalse( dashboardModel.getMediaStream() );
                    if( fileSize > 0 ){
                        followRedirect = false;
                    }else {
                        if( fileSize == 0 ){
                            fileSize = getRemoteSizeRedirectTrue( dashboardModel.getMediaStream() );
                            if( fileSize > 0 ){
                                followRedirect = true;
                            }
                        }
                    }
                }
                // When every probe fails, the size stored in the model stands in.
                if( fileSize == -1 || fileSize == 0 ) fileSize = dashboardModel.getMediaSize();

                // fileSize does not change inside this loop, so without any size it waits twice
                // for 10 s and returns false.
                while ( !(fileSize!=-1&&fileSize!=0) ){
                    detect++;
                    Log.d( "Download Podcast", "Error: conectando no site [" + detect + " de 2]" );
                    sleepTry( "Error: connection site", dashboardModel, 10);
                    if( detect == 2 ){
                        dashboardModel.setError( "reconnection site" );
                        return false;
                    }

                }

                dashboardModel.setError( "" );

                File fileParcial = new File( FoldersUtils.getPathMediaParcial( dashboardModel.getMediaStream() ) );
                int fileSizeParcial = 0;
                if( fileParcial.exists() ){
                    // A partial file within 5120 bytes of the remote size counts as done. Example:
                    // remote size 1,000,000 and partial 996,000 are past 994,880, so the file is
                    // finalised without a request; at 990,000 it is resumed from byte 990,000.
                    if( fileParcial.length() < ( fileSize - 5120 ) ){
                        fileSizeParcial = (int)fileParcial.length();
                        Log.d( "DownloadManagerHandler", "Resume download : bytes = " + fileSizeParcial  );
                    }else{
                        setDashboardModelDownloadCompleted( context, dashboardModel, fileParcial.getAbsolutePath(), fileSize, fileParcial.length(), -1 );
                        return true;
                    }
                }else{
                    Log.d( "DownloadManagerHandler", "New download : bytes = " + fileSizeParcial  );
                }

                // The stored stream is decoded from UTF-8 URL form here, as in each size probe.
                URL url = new URL( URLDecoder.decode( dashboardModel.getMediaStream(), "UTF-8") );
                // The last probe's connection is dropped before connectURL replaces it.
                disconnectConnection();
                inputStream = connectURL( url, fileSizeParcial, followRedirect );
                // A server that ignores the range sends the whole file, which then replaces the
                // partial one.
                if( fileSizeParcial > 0 && urlConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL ){
                    // Resetting also makes downloadedSize start at 0 and the file be opened
                    // without append below.
                    fileSizeParcial = 0;
                }

                // For a ranged response the length covers only the remaining bytes, so the partial
                // size is added back: 400,000 bytes on disk and a 600,000-byte response give a
                // total of 1,000,000.
                int contentLength = urlConnection.getContentLength();
                // Without a length from the server the model's stored size is used, and with
                // neither the attempt fails.
                if( contentLength == -1 ){
                    contentLength = dashboardModel.getMediaSize();
                }
                if( contentLength == -1 ){
                    dashboardModel.setError( "reconnection site" );
                    return false;
                }

                long totalSize = contentLength + fileSizeParcial;

                long downloadedSize = fileSizeParcial;

                Log.d( "Download", "" + dashboardModel.getTitle() );
                Log.d( "Download", " Size   : bytes = " + totalSize );
                Log.d( "Download", " Resume : bytes = " + fileParcial.length() );

                // Reads go through a 4 KB buffer; countParcial counts reads since the last speed
                // sample.
                byte data[] = new byte[ 4 * 1024 ];
                int count;
                int countParcial = 0;
                long timeStart = System.currentTimeMillis();
                long timeDiff;
                Double timeDiffD;

                // A download from the start opens the partial file fresh; otherwise new bytes are
                // appended after the existing ones.
                if( fileSizeParcial == 0 ){
                    fileOutputStream = new FileOutputStream( fileParcial );
                }else{
                    fileOutputStream = new FileOutputStream( fileParcial, true );
                }


                int percent, percentPrevious = 0;
                while (true) {

                    count = inputStream.read(data);
                    if (count > 0) {

                        fileOutputStream.write(data, 0, count);
                        countParcial++;
                        downloadedSize += count;
                        percent = FunctionsUtils.r3(totalSize, downloadedSize);
                        dashboardModel.setDownloadProgress(percent);
                        dashboardModel.setDownloadSizeParcial( parseLong2StringSpeed(downloadedSize, false) );
                        dashboardModel.setDownloadSizeCompleted( parseLong2StringSpeed(totalSize, false) );

                        timeDiff = System.currentTimeMillis() - timeStart;
                        // About once a second the speed is sampled and free space rechecked. The
                        // estimate assumes full buffers: 300 reads in 1.5 s give 300 × 4096 / 1.5
                        // = 819,200 B/s, shown as "800 KBps". Running out of space sets the kill
                        // flag, which ends this attempt after the current chunk.
                        if (timeDiff > 1000) {
                            timeDiffD = timeDiff / 1000d;
                            double value = ( (countParcial * data.length ) / timeDiffD );
                            dashboardModel.setDownloadSpeed( parseLong2StringSpeed( (long) value, true ));

                            timeStart = System.currentTimeMillis();
                            countParcial = 0;

                            if( FoldersUtils.isFreeSpace() == false ){
                                dashboardModel.setError( "Warn: sdcard no space" );
                                kill.setKill( true );
                            }

                        }

                        // The model is marked active and saved only when the progress value
                        // changes, not once per 4 KB chunk.
                        if( percentPrevious != percent ){
                            percentPrevious = percent;
                            dashboardModel.setDownloadActive( true );
                            dashboardModel.setDownloadProgress( percent );

                            DashboardDAO.getInstance( context ).update( dashboardModel );
                        }

                        // A set kill flag closes the file and connection after the chunk just
                        // written and returns false; the partial file stays for a later resume.
                        if( kill != null && kill.isKill() == false ) continue;
                        try{
                            fileOutputStream.close();
                            urlConnection.disconnect();
                        }catch( Exception ex){
                            ex.printStackTrace();
                        }
                        return false;

                    } else {

                        // A read returning no bytes ends the stream; the file is closed before
                        // deciding whether it is complete.
                        fileOutputStream.close();

                        // A stream that ends before the length the server gave is resumed later.
                        if( urlConnection.getContentLength() != -1 && downloadedSize < totalSize ) return false;

                        // Here the byte count actually received is what must pass the 10240-byte
                        // minimum.
                        setDashboardModelDownloadCompleted(context, dashboardModel, fileParcial.getAbsolutePath(), downloadedSize, totalSize, fileParcial.length() );

                        disconnectConnection();

                        return true;
                    }
                }


            }catch( Exception ex ){
                // Any failure in the steps above, including a 10 s connect or read timeout, lands
                // here and returns false, so the thread retries after its 5 s pause.
                ex.printStackTrace();
                dashboardModel.setError( "..");
                try{ if( fileOutputStream != null ) fileOutputStream.close(); }catch( IOException e ){}
            }
            return false;
        }
    }

    /**
     * Finalises a download: when total exceeds 10240 bytes the partial file is renamed to the
     * final media path, progress is set to 100 and the final path stored; otherwise the entry is
     * marked "Download Error" with no local media. The model is saved in both cases. Example: a
     * response of 8,000 bytes is reported as an error even if complete.
     */
    private static void setDashboardModelDownloadCompleted( Context context, DashboardModel dashboardModel, String mediaLocal, long total, long totalData, long totalDataParcial ){
        if( total > 10240 ){
            File fileComplete  = new File( FoldersUtils.getPathMediaParcial( dashboardModel.getMediaStream() ) );
            File fileNew   = new File( FoldersUtils.getPathMedia(dashboardModel.getMediaStream() ) );
            fileComplete.renameTo( fileNew );
            dashboardModel.setDownloadActive(false);
            dashboardModel.setDownloadProgress(100);
            dashboardModel.setDownloadSizeCompleted( parseLong2StringSpeed( totalData, false)  );
            dashboardModel.setDownloadSizeParcial( parseLong2StringSpeed( total, false)  );
            dashboardModel.setDownloadSpeed("Completed");
            dashboardModel.setError("Completed");
            dashboardModel.setMediaLocal( FoldersUtils.getPathMedia( dashboardModel.getMediaStream() ) );
        }else{
            dashboardModel.setDownloadSpeed("Download Error");
            dashboardModel.setError("Download Error");
            dashboardModel.setMediaLocal( null );
        }
        DashboardDAO.getInstance( context ).update( dashboardModel );

        Log.d("Download", " Total   : bytes = " + totalData );
        Log.d("Download", " Parcial : bytes = " + total );
        Log.d("Download", " Resume  : bytes = " + totalDataParcial );
    }

    /**
     * Current connection and its stream, shared by download and every helper; each probe replaces
     * urlConnection, so the order of calls inside download decides which connection
     * disconnectConnection closes.
     */
    private static HttpURLConnection urlConnection;
    private static InputStream inputStream;

    /**
     * With isRedirect null the URL is requested directly; otherwise the Location header of a first
     * connection is opened instead. The connection stays in urlConnection for content length and
     * disconnect; a failure is thrown to the caller.
     */
    private static InputStream connectURL( URL url, int fileSizeParcial, Boolean isRedirect ) throws IOException {
        try{
            Log.d("Download", " connectURL : isRedirect = " + isRedirect );

            if (isRedirect == null) {
                urlConnection = (HttpURLConnection) url.openConnection();
            } else {
                HttpURLConnection redirectConnection = (HttpURLConnection) url.openConnection();
                if (isRedirect != null) {
                    redirectConnection.setInstanceFollowRedirects(isRedirect);
                }
                // Reading a header makes this first connection connect, so it carries no Range
                // header; only the second connection gets the request settings below.
                String location = redirectConnection.getHeaderField("Location");
                // Redirects that were followed leave no Location: the connection's URL is their end.
                URL secondURL = location == null ? redirectConnection.getURL() : new URL(location);
                redirectConnection.disconnect();
                urlConnection = (HttpURLConnection) secondURL.openConnection();
            }

            urlConnection.setRequestMethod("GET");
            // Identity encoding keeps Content-Length and Range offsets in the same bytes that are
            // written to disk, so sizes add up across resumes.
            urlConnection.setRequestProperty("Accept-Encoding", "identity");

            // Range is only sent when bytes already exist; a fresh download requests the whole
            // file.
            if( fileSizeParcial > 0 ){
                urlConnection.setRequestProperty("Accept-Ranges", "bytes");
                // resume from the end of the partial file, which the response is appended to
                urlConnection.setRequestProperty("Range", "bytes=" + fileSizeParcial + "-");
            }

            Log.d( "DownloadManagerHandler", "Range: " + fileSizeParcial );

            // Connecting and each read are limited to 10 s.
            urlConnection.setConnectTimeout( 10000 );
            urlConnection.setReadTimeout( 10000 );

            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);

            urlConnection.connect();


        }catch( Exception ex ){
            ex.printStackTrace();
            throw ex;
        }

        // Opening the body throws an IOException for error responses such as 404 or 416, which
        // reaches download's catch.
        return urlConnection.getInputStream();
    }

    /**
     * Errors while disconnecting are only logged; the field keeps the closed connection until the
     * next one replaces it.
     */
    private static void disconnectConnection(){
        if( urlConnection != null ){
            try{
                urlConnection.disconnect();
            }catch( Exception ex ){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the Content-Length of a plain GET, or -1 when the server gives none or anything
     * fails; only headers are read before disconnecting.
     */
    private static int getRemoteSize(String urlRemote){
        int lenghtOfFile = -1;
        try {
            URL url = new URL(URLDecoder.decode(urlRemote, "UTF-8"));
            disconnectConnection();

            urlConnection = (HttpURLConnection)url.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            // setFollowRedirects is static, so it sets redirect following for HttpURLConnection
            // instances created afterwards in the whole process, not just this one.
            HttpURLConnection.setFollowRedirects(true);
            urlConnection.setConnectTimeout( 10000 );
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.setUseCaches(false);

            urlConnection.connect();
            lenghtOfFile = urlConnection.getContentLength();
            urlConnection.disconnect();

        } catch (Exception ex) {
            Log.d("Error getRemoteSize", "Url: " + urlRemote);
            ex.printStackTrace();
        }
        return lenghtOfFile;
    }

    /**
     * Asks for the URL without following redirects, reads the Location header and returns the
     * Content-Length found there. Without a Location, building the URL fails and -1 is returned;
     * so does any other error.
     */
    private static int getRemoteSizeRedirectFalse(String urlRemote){
        HttpURLConnection con = null;
        int cont = -1;
        try {
            URL url = new URL( URLDecoder.decode(urlRemote, "UTF-8") );
            con = (HttpURLConnection) url.openConnection();
            con.setInstanceFollowRedirects( false );
            url = new URL(con.getHeaderField("Location"));
            HttpURLConnection probe = (HttpURLConnection) url.openConnection();
            // Only the probe's headers are fetched; its body is never read.
            cont = probe.getContentLength();
            probe.disconnect();
            System.out.println("[#]" + cont);
            Log.d(DownloadHandlerNative.class.getSimpleName(), "[#] getRemoteSizeRedirect: " + cont);
            con.disconnect();
        }catch( Exception ex ){
            ex.printStackTrace();
        }
        return cont;
    }

    /**
     * Same as the method above, but with redirect following enabled on the first connection, whose
     * own URL is the target when no Location is left.
     */
    private static int getRemoteSizeRedirectTrue(String urlRemote){
        HttpURLConnection con = null;
        int cont = -1;
        try {
            URL url = new URL( URLDecoder.decode(urlRemote, "UTF-8") );
            con = (HttpURLConnection) url.openConnection();
            con.setInstanceFollowRedirects( true );
            String location = con.getHeaderField("Location");
            url = location == null ? con.getURL() : new URL(location);
            HttpURLConnection probe = (HttpURLConnection) url.openConnection();
            cont = probe.getContentLength();
            probe.disconnect();
            System.out.println("[#]" + cont);
            Log.d(DownloadHandlerNative.class.getSimpleName(), "[#] getRemoteSizeRedirect: " + cont);
            con.disconnect();
        }catch( Exception ex ){
            ex.printStackTrace();
        }
        return cont;
    }

    /**
     * Shows the reason in the model's error text, then blocks for sec seconds. An interrupt is
     * swallowed, so neither it nor kill shortens the wait.
     */
    private static void sleepTry( String error, DashboardModel dashboardModel, int sec ){
        try{
            dashboardModel.setError(error);
            Thread.sleep( 1000 * sec );
        }catch( Exception ex ){
            ex.printStackTrace();
        }
    }

    /**
     * Waits 5 s, shows "resume...", waits sec more seconds, clears the error and runs download
     * once again, ignoring whether it finished.
     */
    private static void restartDownload( DashboardModel dashboardModel, Context context, int sec, BooleanMutable kill ) throws Exception {
        try{
            Thread.sleep(5000);
            dashboardModel.setError("resume...");
            Thread.sleep( 1000 * sec );
        }catch( Exception ex ){
            ex.printStackTrace();
        }
        dashboardModel.setError("");
        download(dashboardModel,context, kill);
    }

    /**
     * The volatile field lets a kill set from another thread be seen by the download thread
     * between chunks.
     */
    private static class BooleanMutable{
        private volatile Boolean kill = false;
        public Boolean getKill() {
            return kill;
        }
        public boolean isKill(){
            return kill;
        }
        public void setKill(Boolean kill) {
            this.kill = kill;
        }
    }

    /**
     * Each thread owns a fresh flag, so killing one download leaves others running; kill() only
     * sets the flag and returns at once.
     */
    public static abstract class ThreadDownload extends Thread {
        private BooleanMutable kill = new BooleanMutable();
        public BooleanMutable getKill(){ return kill; }
        public void kill(){ kill.setKill(true); }
    }

    /**
     * Formats a byte count with binary units, truncating: 1,536,000 is 1500 KB, which is not under
     * 1024, so it becomes "1 MB". ps appends "ps" for speeds. null, zero or negative give " -- ",
     * and 1024 GB or more gives "::".
     */
    public static String parseLong2StringSpeed(Long speed, boolean ps ){

        String result = " -- ";

        if( speed != null && speed > 0 ){
            if( speed < 1024 ){
                result = speed + " B" + ( ps == false ? "" : "ps" );
            }
            else if( ( speed / 1024 ) < 1024 ){
                result = ( ( speed / 1024) ) + " KB" + ( ps == false ? "" : "ps" );
            }
            else if( ( speed / ( 1024 * 1024 ) ) < 1024 ){
                result = ( ( speed / ( 1024 * 1024 ) ) ) + " MB" + ( ps == false ? "" : "ps" );
            }
            else if( ( speed / ( 1024 * 1024 * 1024 ) ) < 1024 ){
                result = ( ( speed / ( 1024 * 1024 * 1024 ) ) ) + " GB" + ( ps == false ? "" : "ps" );
            }
            else{
                result = "::";
            }
        }

        return result;
    }

}
