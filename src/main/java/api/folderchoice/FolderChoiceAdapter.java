/*
 * Renders FolderChoiceModel items held by GenericAdapter as list rows, reusing recycled row views
 * through a ViewHolder stored as each view's tag. Each row shows the model's title, subtitle, date
 * string and data. The icon comes from getObject: TRUE shows a folder, FALSE a file, and anything
 * else, including null, a storage icon. Titles containing a fixed substring are drawn darker than
 * the rest.
 */
package api.folderchoice;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.GenericAdapter;

import butterknife.BindView;
import butterknife.ButterKnife;

import dev.leus.inboxgames.R;

import java.util.List;

public class FolderChoiceAdapter extends GenericAdapter {

    public FolderChoiceAdapter(Context pContext, List<? extends FolderChoiceModel> pData) {
        super(pContext, pData);
    }

    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
        ViewHolder holder;
        // A new row is inflated and its holder bound only once; recycled rows fetch the holder
        // from the tag instead of searching their views again.
        if (pConvertView == null) {
            pConvertView = View.inflate(context, R.layout.folderchoice_adapter_white, null);
            holder = new ViewHolder(pConvertView);
            pConvertView.setTag(holder);
        } else {
            holder = (ViewHolder) pConvertView.getTag();
        }

        FolderChoiceModel adapterModel = (FolderChoiceModel) getItem(pPosition);
        if (adapterModel != null) {
            // The row's view id is set to the model id.
            pConvertView.setId(adapterModel.getId());
            holder.textViewTitle.setText(adapterModel.getTitle());
            holder.textViewSubTitle.setText(adapterModel.getSubtitle());
            holder.textViewData.setText(adapterModel.getDataString());
            holder.textViewMenu.setText(adapterModel.getData());

            // Boolean.TRUE.equals avoids unboxing, so a null or non-Boolean object falls through
            // to the storage icon instead of throwing.
            if (Boolean.TRUE.equals(adapterModel.getObject())) {
                holder.imageIcon.setBackgroundResource(R.drawable.ic_folder_white_24dp);
            } else  if (Boolean.FALSE.equals(adapterModel.getObject())) {
                holder.imageIcon.setBackgroundResource(R.drawable.ic_insert_drive_file_white_24dp);
            } else  {
                holder.imageIcon.setBackgroundResource(R.drawable.ic_sd_storage_white_24dp);
            }

            // Both branches set the typeface and the color, so a recycled row never keeps the
            // previous item's title style; #222222 is darker than #777777.
            if (adapterModel.getTitle().contains("examplecorp")) {
                holder.textViewTitle.setTypeface(null, Typeface.NORMAL);
                holder.textViewTitle.setTextColor(Color.parseColor("#222222"));
            } else {
                holder.textViewTitle.setTypeface(null, Typeface.NORMAL);
                holder.textViewTitle.setTextColor(Color.parseColor("#777777"));
            }
        }
        return pConvertView;
    }

    /**
     * Its fields are filled by ButterKnife.bind in the constructor, using the row view passed in.
     */
    static class ViewHolder {

        @BindView(R.id.adapter_dashboard_image)
        protected ImageView imageIcon;

        @BindView(R.id.adapter_dashboard_title)
        protected TextView textViewTitle;

        @BindView(R.id.adapter_dashboard_menu)
        protected TextView textViewMenu;

        @BindView(R.id.adapter_dashboard_subtitle)
        protected TextView textViewSubTitle;

        @BindView(R.id.adapter_dashboard_date)
        protected TextView textViewData;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
