package api.handler;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import api.utils.ConnectionUtils;
import api.utils.FoldersUtils;

import app.dao.DashboardDAO;
import app.model.DashboardModel;

import java.io.File;

/**
 * The checks a download waits on, each tried a few times with a pause, leaving its status text on
 * the model, and the last step of a download.
 */
public class MonitorConnection {

    private static final int TRIES = 3;
    private static final int PAUSE_MS = 1000;

    /**
     * A flag the download loop reads after each chunk; kill() on the thread raises it.
     */
    public static class BooleanMutable {
        private volatile boolean kill;

        public boolean isKill() {
            return kill;
        }

        public void setKill(boolean kill) {
            this.kill = kill;
        }
    }

    public static abstract class ThreadDownload extends Thread {
        private final BooleanMutable kill = new BooleanMutable();

        public BooleanMutable getKill() {
            return kill;
        }

        public void kill() {
            kill.setKill(true);
        }
    }

    /**
     * Storage needs the write permission before Android 10; the app's own folders need none after.
     */
    public boolean checkPermission(Context context, DashboardModel model) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        model.setError("Error: storage permission");
        return false;
    }

    public boolean waitInternet(Context context, DashboardModel model) {
        return waitFor(model, "Error: conection internet", "reconnection", new Check() {
            public boolean ok() {
                return ConnectionUtils.isNetworkConnection(context);
            }
        });
    }

    public boolean waitWifi(Context context, DashboardModel model) {
        return waitFor(model, "Wait Wifi..", "Wait Wifi", new Check() {
            public boolean ok() {
                return ConnectionUtils.isWifiConnection(context);
            }
        });
    }

    public boolean waitFreeSpace(Context context, DashboardModel model) {
        return waitFor(model, "Error: sdcard no space", "check free space", new Check() {
            public boolean ok() {
                return FoldersUtils.isFreeSpace();
            }
        });
    }

    private interface Check {
        boolean ok();
    }

    private static boolean waitFor(DashboardModel model, String waiting, String failed, Check check) {
        for (int i = 0; !check.ok(); i++) {
            if (i == TRIES) {
                model.setError(failed);
                return false;
            }
            model.setError(waiting);
            try {
                Thread.sleep(PAUSE_MS);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Above 10240 bytes the partial file becomes the media file and the model is marked completed;
     * a smaller one is marked as a download error with no local media. The model is saved either way.
     */
    public void setDashboardModelDownloadCompleted(Context context, DashboardModel model, String path, long size, long length, long fileLength) {
        if (size > 10240) {
            String media = FoldersUtils.getPathMedia(model.getMediaStream());
            new File(path).renameTo(new File(media));
            model.setDownloadActive(false);
            model.setDownloadProgress(100);
            model.setDownloadSizeCompleted(DownloadHandlerNative.parseLong2StringSpeed(length, false));
            model.setDownloadSizeParcial(DownloadHandlerNative.parseLong2StringSpeed(size, false));
            model.setDownloadSpeed("Completed");
            model.setError("Completed");
            model.setMediaLocal(media);
        } else {
            model.setDownloadSpeed("Download Error");
            model.setError("Download Error");
            model.setMediaLocal(null);
        }
        DashboardDAO.getInstance(context).update(model);
    }
}
