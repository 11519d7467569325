/*
 * Connects FolderChoiceActivity's button and textView fields to the views with ids R.id.button and
 * R.id.textView inside source, failing if either view is missing or of another type. unbind clears
 * both fields and can be called only once.
 */
package api.folderchoice;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dev.leus.inboxgames.R;

public class FolderChoiceActivity_ViewBinding<T extends FolderChoiceActivity> implements Unbinder {
  protected T target;

  public FolderChoiceActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.button = Utils.findRequiredViewAsType(source, R.id.button, "field 'button'", Button.class);
    target.textView = Utils.findRequiredViewAsType(source, R.id.textView, "field 'textView'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.button = null;
    target.textView = null;

    this.target = null;
  }
}
