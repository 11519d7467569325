/*
 * Supplies a BaseAdapter's count, row object and row id from a model list held by reference,
 * leaving view creation to subclasses through getView.
 */
package app.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import api.model.GenericModel;

import java.util.List;

/**
 * A list adapter over model rows; each row's item id is the model's id.
 */
public abstract class GenericAdapter extends BaseAdapter {

    protected Context context;
    protected List<? extends GenericModel> data;

    public GenericAdapter(Context context, List<? extends GenericModel> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids follow the model's id rather than the position, so two rows with equal model ids
        // share one id.
        return data.get(position).getId();
    }
}
