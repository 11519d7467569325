/*
 * Turns a list of items into RecyclerView rows: a subclass picks the layout, onCreateViewHolder
 * inflates it and looks up each view once in the holder, and onBindViewHolder fills the text and
 * wires taps for the row at that position. Taps go to the listener set through setOnItemListener,
 * which can be set or changed at any time because the click handlers read the field only when
 * clicked. The list is held by reference, so a caller that changes it must also notify the
 * adapter.
 */
package app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.model.DashboardModel;
import app.model.NavigationModel;

import dev.leus.inboxgames.R;

import java.util.List;

/**
 * Item rows of a navigation: title, subtitle, date and a menu. A tap on the row or on its menu goes
 * to the listener.
 */
public abstract class GenericModelBaseAdapterRecycler extends RecyclerView.Adapter<GenericModelBaseAdapterRecycler.Holder> {

    public interface OnItemListener {
        void onItem(DashboardModel model);

        void onMenu(DashboardModel model);
    }

    protected final Context context;
    protected final List<DashboardModel> list;
    protected final NavigationModel navigationModel;
    /**
     * Null until set; taps made before then are ignored rather than failing.
     */
    private OnItemListener listener;

    public GenericModelBaseAdapterRecycler(Context context, List<DashboardModel> list, NavigationModel navigationModel) {
        this.context = context;
        this.list = list;
        this.navigationModel = navigationModel;
    }

    public void setOnItemListener(OnItemListener listener) {
        this.listener = listener;
    }

    /**
     * Base binding uses title, subtitle, date and menu, so the layout must contain those ids;
     * progress, speed and status may be absent only if a subclass does not bind them.
     */
    protected abstract int getLayout();

    public static class Holder extends RecyclerView.ViewHolder {
        final TextView title, subtitle, date, menu, speed, status;
        final ProgressBar progress;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.adapter_dashboard_title);
            subtitle = view.findViewById(R.id.adapter_dashboard_subtitle);
            date = view.findViewById(R.id.adapter_dashboard_date);
            menu = view.findViewById(R.id.adapter_dashboard_menu);
            progress = view.findViewById(R.id.adapter_dashboard_progress);
            speed = view.findViewById(R.id.adapter_dashboard_speed);
            status = view.findViewById(R.id.adapter_dashboard_status);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the RecyclerView itself adds the row; the parent is still
        // passed so the layout's size parameters apply.
        return new Holder(LayoutInflater.from(context).inflate(getLayout(), parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final DashboardModel model = list.get(position);
        // The short title wins when it is non-empty; otherwise the full title is shown.
        holder.title.setText(!TextUtils.isEmpty(model.getTitleShort()) ? model.getTitleShort() : model.getTitle());
        holder.subtitle.setText(model.getSubtitle());
        // A null update date shows as blank; otherwise it is formatted in the device's date
        // format.
        holder.date.setText(model.getDateUpdate() == null ? "" : DateFormat.getDateFormat(context).format(model.getDateUpdate()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The model is captured at each bind, so a recycled holder reports the item it was
                // last bound to.
                if (listener != null) listener.onItem(model);
            }
        });
        holder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onMenu(model);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
