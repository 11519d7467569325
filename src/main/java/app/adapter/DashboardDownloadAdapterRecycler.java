/*
 * Binds each download row by first letting the base class fill title, subtitle, date and the tap
 * handlers, then overlaying progress, speed, sizes and status. Those values come from the download
 * controller's tracked copy of the item when it has one, otherwise from the list entry itself.
 */
package app.adapter;

import android.content.Context;

import api.controller.DownloadController;

import app.model.DashboardModel;
import app.model.NavigationModel;

import dev.leus.inboxgames.R;

import java.util.List;

/**
 * Rows of the downloads group, adding the download's progress, speed, sizes and status, from the
 * item the download updates while it is tracked.
 */
public class DashboardDownloadAdapterRecycler extends GenericModelBaseAdapterRecycler {

    public DashboardDownloadAdapterRecycler(Context context, List<DashboardModel> list, NavigationModel navigationModel) {
        super(context, list, navigationModel);
    }

    @Override
    protected int getLayout() {
        return R.layout.adapter_dashboard_download;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        super.onBindViewHolder(holder, position);
        DashboardModel model = list.get(position);
        // The tracked copy is the object a running download keeps updating; when nothing is
        // tracked, the list entry's own values are shown instead.
        DashboardModel live = (DashboardModel) DownloadController.getInstance().getDashboardModelDownloading(model);
        if (live != null) {
            model = live;
        }
        // Sizes are appended only when a partial size is known, e.g. partial "3" and completed
        // "10" give " 3 / 10" after the speed; with no partial size the row shows just the speed
        // or nothing.
        String sizes = model.getDownloadSizeParcial() == null ? "" : " " + model.getDownloadSizeParcial() + " / " + model.getDownloadSizeCompleted();
        holder.progress.setProgress(model.getDownloadProgress());
        holder.speed.setText((model.getDownloadSpeed() == null ? "" : model.getDownloadSpeed()) + sizes);
        holder.status.setText(model.getError());
    }
}
