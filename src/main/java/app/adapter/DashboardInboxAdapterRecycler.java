/*
 * Inbox rows use the base adapter's binding unchanged and differ only in the layout they inflate;
 * title, subtitle, date and menu taps all come from the base class.
 */
package app.adapter;

import android.content.Context;

import app.model.DashboardModel;
import app.model.NavigationModel;

import dev.leus.inboxgames.R;

import java.util.List;

public class DashboardInboxAdapterRecycler extends GenericModelBaseAdapterRecycler {

    public DashboardInboxAdapterRecycler(Context context, List<DashboardModel> list, NavigationModel navigationModel) {
        super(context, list, navigationModel);
    }

    @Override
    protected int getLayout() {
        return R.layout.adapter_dashboard;
    }
}
