/*
 * ButterKnife.bind(this) uses this binding for LoginActivity: the constructor sets its five view
 * fields from the layout by ID, and unbind sets them back to null and releases the target.
 */
package leus.dev.app.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class LoginActivity_ViewBinding<T extends LoginActivity> implements Unbinder {
  protected T target;

  public LoginActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.version = Utils.findRequiredViewAsType(source, R.id.version, "field 'version'", TextView.class);
    target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
    // Here, and for layoutFull and title, the field name and the view ID differ, so the mapping
    // has to be edited in this class and cannot be inferred from the names.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBarLogin, "field 'progressBar'", ProgressBar.class);
    target.layoutFull = Utils.findRequiredViewAsType(source, R.id.loginfull, "field 'layoutFull'", LinearLayout.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.appTitle, "field 'title'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Unbinding twice throws rather than clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.version = null;
    target.icon = null;
    target.progressBar = null;
    target.layoutFull = null;
    target.title = null;

    this.target = null;
  }
}
