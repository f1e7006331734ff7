/*
 * Connects frmUserInfo's fields and click methods to the views of its layout. The constructor
 * finds each required view, stores it on the target and attaches click listeners to tvPhone and
 * btnOK; unbind reverses all of this.
 */
package lime.taxi.key.lib.ngui;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import lime.taxi.key.id52.R;

public class frmUserInfo_ViewBinding implements Unbinder {
  private frmUserInfo target;

  /**
   * Holding the clicked views here lets unbind detach their listeners after the target's fields
   * are nulled.
   */
  private View viewTvPhone;

  private View viewBtnOk;

  public frmUserInfo_ViewBinding(frmUserInfo target, View source) {
    this.target = target;

    View view;
    target.layUserName = Utils.findRequiredViewAsType(source, R.id.layUserName, "field 'layUserName'", TextInputLayout.class);
    target.edUserName = Utils.findRequiredViewAsType(source, R.id.edUserName, "field 'edUserName'", EditText.class);
    target.layEmail = Utils.findRequiredViewAsType(source, R.id.layEmail, "field 'layEmail'", TextInputLayout.class);
    target.edEmail = Utils.findRequiredViewAsType(source, R.id.edEmail, "field 'edEmail'", EditText.class);
    // tvPhone serves both as a bound field and as a click source, so it is found once and then
    // cast.
    view = Utils.findRequiredView(source, R.id.tvPhone, "field 'tvPhone' and method 'onClickPhone'");
    target.tvPhone = Utils.castView(view, R.id.tvPhone, "field 'tvPhone'", TextView.class);
    viewTvPhone = view;
    // ButterKnife's debouncing listener filters out rapid repeated clicks before calling the
    // target.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPhone();
      }
    });
    // btnOK is bound only for its click and has no field on the target.
    view = Utils.findRequiredView(source, R.id.btnOK, "method 'onBtnOkClick'");
    viewBtnOk = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnOkClick();
      }
    });
  }

  @Override
  public void unbind() {
    frmUserInfo target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target reference is dropped before its fields are cleared, so a failure partway through
    // still leaves the binding marked as cleared.
    this.target = null;

    target.layUserName = null;
    target.edUserName = null;
    target.layEmail = null;
    target.edEmail = null;
    target.tvPhone = null;

    viewTvPhone.setOnClickListener(null);
    viewTvPhone = null;
    viewBtnOk.setOnClickListener(null);
    viewBtnOk = null;
  }
}
