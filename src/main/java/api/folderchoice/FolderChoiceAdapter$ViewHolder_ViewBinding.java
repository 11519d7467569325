/*
 * Fills the five view fields of a FolderChoiceAdapter.ViewHolder from the adapter_dashboard views
 * inside one row, through Utils.findRequiredViewAsType, which fails when a view is absent or of
 * the wrong type. The holder is kept as target so that unbind can null every field. A second
 * unbind throws IllegalStateException, because target is already null.
 */
package api.folderchoice;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dev.leus.inboxgames.R;

public class FolderChoiceAdapter$ViewHolder_ViewBinding<T extends FolderChoiceAdapter.ViewHolder> implements Unbinder {
  protected T target;

  public FolderChoiceAdapter$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.imageIcon = Utils.findRequiredViewAsType(source, R.id.adapter_dashboard_image, "field 'imageIcon'", ImageView.class);
    target.textViewTitle = Utils.findRequiredViewAsType(source, R.id.adapter_dashboard_title, "field 'textViewTitle'", TextView.class);
    target.textViewMenu = Utils.findRequiredViewAsType(source, R.id.adapter_dashboard_menu, "field 'textViewMenu'", TextView.class);
    target.textViewSubTitle = Utils.findRequiredViewAsType(source, R.id.adapter_dashboard_subtitle, "field 'textViewSubTitle'", TextView.class);
    // textViewData is bound to the view with the date id, which the adapter fills from
    // getDataString.
    target.textViewData = Utils.findRequiredViewAsType(source, R.id.adapter_dashboard_date, "field 'textViewData'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imageIcon = null;
    target.textViewTitle = null;
    target.textViewMenu = null;
    target.textViewSubTitle = null;
    target.textViewData = null;

    this.target = null;
  }
}
