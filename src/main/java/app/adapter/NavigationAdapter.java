/*
 * Shows each navigation as a list row with its title and a new/total count, so 3 unheard items out
 * of 20 reads "3/20".
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model.NavigationModel;

import dev.leus.inboxgames.R;

import java.util.List;

/**
 * Navigation rows: the title and the new/total counts.
 */
public class NavigationAdapter extends GenericAdapter {

    public NavigationAdapter(Context context, List<NavigationModel> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused and only its text replaced; a fresh row is inflated without a
        // parent, so its layout's size parameters are not taken from the list.
        if (view == null) {
            view = View.inflate(context, R.layout.adapter_navigation, null);
        }
        NavigationModel model = (NavigationModel) getItem(position);
        ((TextView) view.findViewById(R.id.adapter_navigation_title)).setText(model.getTitle());
        ((TextView) view.findViewById(R.id.adapter_navigation_count)).setText(model.getNewsTotal() + "/" + model.getCountTotal());
        return view;
    }
}
