/*
 * ButterKnife.bind(this) uses this binding for LanguageActivity: the constructor assigns its six
 * view fields by ID, and unbind clears them. The fields are package-private so this class can set
 * them.
 */
package leus.dev.app.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class LanguageActivity_ViewBinding<T extends LanguageActivity> implements Unbinder {
  protected T target;

  public LanguageActivity_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if a view is missing from the layout or has another type, so a
    // layout change shows up here at bind time.
    target.countryName = Utils.findRequiredViewAsType(source, R.id.countryName, "field 'countryName'", TextView.class);
    target.countryCode = Utils.findRequiredViewAsType(source, R.id.countryCode, "field 'countryCode'", TextView.class);
    target.spinner = Utils.findRequiredViewAsType(source, R.id.countrySpinner, "field 'spinner'", Spinner.class);
    target.next = Utils.findRequiredViewAsType(source, R.id.buttonNext, "field 'next'", Button.class);
    target.countryProgressbar = Utils.findRequiredViewAsType(source, R.id.countryProgressbar, "field 'countryProgressbar'", ProgressBar.class);
    target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.countryName = null;
    target.countryCode = null;
    target.spinner = null;
    target.next = null;
    target.countryProgressbar = null;
    target.icon = null;

    this.target = null;
  }
}
