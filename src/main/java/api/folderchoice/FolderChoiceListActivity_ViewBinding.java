/*
 * Connects the folder-choice activity's list, path label and four buttons to views in a given
 * layout, and later releases them. The constructor keeps the target and fills its fields; unbind
 * clears those fields and the target, so it can run only once.
 */
package api.folderchoice;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dev.leus.inboxgames.R;

public class FolderChoiceListActivity_ViewBinding<T extends FolderChoiceListActivity> implements Unbinder {
  protected T target;

  public FolderChoiceListActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup is required: ButterKnife throws here when the id is absent from source or the
    // view has another type, so no field is left null.
    target.listView = Utils.findRequiredViewAsType(source, R.id.lisview, "field 'listView'", ListView.class);
    target.textViewPath = Utils.findRequiredViewAsType(source, R.id.textViewPath, "field 'textViewPath'", TextView.class);
    target.buttonSave = Utils.findRequiredViewAsType(source, R.id.buttonSave, "field 'buttonSave'", Button.class);
    target.buttonBackFolder = Utils.findRequiredViewAsType(source, R.id.buttonBackFolder, "field 'buttonBackFolder'", ImageButton.class);
    target.buttonCreateFolder = Utils.findRequiredViewAsType(source, R.id.buttonCreateFolder, "field 'buttonCreateFolder'", ImageButton.class);
    target.buttonHome = Utils.findRequiredViewAsType(source, R.id.buttonHome, "field 'buttonHome'", ImageButton.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A null target marks bindings already released, so a second unbind fails instead of silently
    // doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.listView = null;
    target.textViewPath = null;
    target.buttonSave = null;
    target.buttonBackFolder = null;
    target.buttonCreateFolder = null;
    target.buttonHome = null;

    this.target = null;
  }
}
