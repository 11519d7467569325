package app.adapter;

import android.content.Context;

import app.model.DashboardModel;
import app.model.NavigationModel;

import dev.leus.inboxgames.R;

import java.util.List;

/**
 * Rows of the downloads group, adding the download's progress, speed and status.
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
        holder.progress.setProgress(model.getDownloadProgress());
        holder.speed.setText(model.getDownloadSpeed());
        holder.status.setText(model.getError());
    }
}
