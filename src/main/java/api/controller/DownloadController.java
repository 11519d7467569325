/*
 * Keeps at most one download thread per dashboard item, in a map held by a lazily created
 * singleton and keyed by the model objects. register marks a non-local item active with progress
 * 0, saves it, and starts a DownloadHandlerOkHttp thread. restart, pause and unregister look up
 * the tracked key by id and kill its thread. They differ only in what follows: a new thread, a
 * paused label, or removal of the entry. init re-registers the items the database lists as active
 * downloads, and clearEnded drops entries whose stored row is now local.
 */
package api.controller;

import android.content.Context;
import android.util.Log;

import api.handler.MonitorConnection;
import api.handler.download.DownloadHandlerOkHttp;
import api.model.GenericModel;

import app.dao.DashboardDAO;
import app.model.DashboardModel;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class DownloadController {

    /**
     * Created by the first getInstance call; hasInstance checks for it without creating it.
     */
    private static DownloadController instance;

    /**
     * A key mapped to null marks an item whose thread was stopped but which is still tracked, as
     * pause and restart leave it.
     */
    private HashMap<GenericModel, MonitorConnection.ThreadDownload> listDashboardModelDownloads = new HashMap<>();

    public static boolean hasInstance(){
        return instance != null;
    }

    public static DownloadController getInstance() {
        if(instance == null){
            instance = new DownloadController();
        }
        return instance;
    }

    public void init(Context context){
        // Each listed item goes through register, which refuses local items and either starts a
        // new thread or revives the tracked one.
        for(GenericModel dashboardModel: DashboardDAO.getInstance(context).selectAllActiveDownloaded()){
            register((DashboardModel) dashboardModel, context);
        }
    }

    public void clearEnded(Context context) {
        // The loop runs over a copy of the key set, so entries can be removed during it without a
        // ConcurrentModificationException.
        for(GenericModel dashboardModel: new HashSet<>(listDashboardModelDownloads.keySet())){
            // The row is re-read by id because the tracked key may hold old fields; the entry is
            // dropped only when the stored row says the media is local.
            DashboardModel dashboardModelOld = (DashboardModel) DashboardDAO.getInstance(context).select(dashboardModel.getId());
            if(dashboardModelOld != null && dashboardModelOld.isMediaLocal()){
                listDashboardModelDownloads.remove(dashboardModel);
            }
        }
    }

    public boolean restart(DashboardModel dashboardModel, Context context){
        DashboardModel mediaModelDownloading = (DashboardModel) getDashboardModelDownloading(dashboardModel);
        if(mediaModelDownloading != null){
            MonitorConnection.ThreadDownload threadDownload = listDashboardModelDownloads.get(mediaModelDownloading);
            if(threadDownload != null){
                // Nulling the entry before the kill makes register below see a stopped slot and
                // start a new thread under the tracked key, labelled "restart".
                listDashboardModelDownloads.put(mediaModelDownloading, null);
                if(!threadDownload.getKill().isKill()){
                    threadDownload.kill();
                }
            }
        }
        // If nothing was tracked, register takes its new-item path instead. restart returns true
        // whatever register returns.
        register(dashboardModel, context);//create new instance
        return true;
    }


    public boolean register(DashboardModel dashboardModel, Context context){
        // Null and already-local items are logged and refused with false.
        if(dashboardModel == null || dashboardModel.isMediaLocal()) {
            Log.d("Download", "ignore "+dashboardModel);
            return false;
        }
        DashboardModel mediaModelDownload = (DashboardModel) getDashboardModelDownloading(dashboardModel);
        // For a new item, the state is saved (active, progress 0, error "wait") before the thread
        // is created, stored under this model and started.
        if(mediaModelDownload == null){
            dashboardModel.setDownloadActive(true);
            dashboardModel.setDownloadProgress(0);
            dashboardModel.setError("wait");
            DashboardDAO.getInstance(context).update(dashboardModel);
            DownloadHandlerOkHttp downloadHandler = new DownloadHandlerOkHttp();
            MonitorConnection.ThreadDownload thread = downloadHandler.getThreadDownload(dashboardModel, context);
            listDashboardModelDownloads.put(dashboardModel, thread);
            thread.start();
            return true;
        }else if(mediaModelDownload != null) {
            MonitorConnection.ThreadDownload thread = listDashboardModelDownloads.get(mediaModelDownload);
            // A thread that is missing, killed, finished or interrupted is replaced under the
            // existing key, so the key object stays the same.
            if(thread == null || thread.getKill().isKill() || !thread.isAlive() || thread.isInterrupted()) {
                DownloadHandlerOkHttp downloadHandler = new DownloadHandlerOkHttp();
                thread = downloadHandler.getThreadDownload(mediaModelDownload, context);
                listDashboardModelDownloads.put(mediaModelDownload, thread);
                mediaModelDownload.setError("restart");
                thread.start();
                return true;
            }else{
                // A live thread is torn down first. unregister removes the key, so the recursive
                // register takes the new-item path and returns true, while this call falls through
                // and returns false.
                unregister(context,mediaModelDownload);
                register(mediaModelDownload, context);
            }
        }
        return false;
    }

    public DashboardModel unregister(Context context, DashboardModel dashboardModel){
        DashboardModel mediaModelDownloading = (DashboardModel) getDashboardModelDownloading(dashboardModel);
        if(mediaModelDownloading != null) {
            MonitorConnection.ThreadDownload thread = listDashboardModelDownloads.get(mediaModelDownloading);
            try {
                mediaModelDownloading.setError("...");
                dashboardModel.setError("...");
                // The entry is nulled before the kill and then removed. Afterwards the id is no
                // longer tracked, so register will treat it as a new item.
                listDashboardModelDownloads.put(mediaModelDownloading, null);
                if(thread != null) {
                    try {
                        thread.kill();
                    }catch (Exception ignored){}
                }
                listDashboardModelDownloads.remove(mediaModelDownloading);

            }catch (Exception e){
                e.printStackTrace();
            }
            // The error text ends up empty even if the teardown threw. The passed model keeps
            // "..." when it is a different object from the tracked key.
            mediaModelDownloading.setError("");
        }
        if(mediaModelDownloading != null) {
            // Only the tracked instance is marked inactive and saved. The result is that instance,
            // or null when the id was not tracked.
            mediaModelDownloading.setDownloadActive(false);
            DashboardDAO.getInstance(context).update(mediaModelDownloading);
        }
        return mediaModelDownloading;
    }

    public GenericModel getDashboardModelDownloading(DashboardModel dashboardModel) {
        // This is a linear scan that matches on id. A different object with the same id finds the
        // stored key; null is returned when none matches.
        for(GenericModel key: listDashboardModelDownloads.keySet()){
            if(key.getId() == dashboardModel.getId()) {
                return key;
            }
        }
        return null;
    }

    public Collection<GenericModel> getList(){
        // This is the map's live key set, not a copy. Callers see later changes, and removing from
        // it removes map entries.
        return listDashboardModelDownloads.keySet();
    }

    public DashboardModel pause(DashboardModel dashboardModel) {
        DashboardModel mediaModelDownloading = (DashboardModel) getDashboardModelDownloading(dashboardModel);
        if(mediaModelDownloading != null) {
            MonitorConnection.ThreadDownload thread = listDashboardModelDownloads.get(mediaModelDownloading);
            try {
                // Unlike unregister, the key stays with a null thread, so a later register revives
                // it through the restart branch. Nothing is saved here; both models are only
                // labelled "pause".
                listDashboardModelDownloads.put(mediaModelDownloading, null);
                if (thread != null) {
                    try {
                        thread.kill();
                    }catch (Exception ignored){}
                    try {
                        thread.interrupt();
                    }catch (Exception ignored){}

                }
            }catch (Exception e){
                e.printStackTrace();
            }
            mediaModelDownloading.setError("pause");
            dashboardModel.setError("pause");
        }


        return mediaModelDownloading;
    }
}
