/*
 * Wires frmRegisterUserInfo's input fields and layouts to views in the inflated layout and routes
 * the OK button to onBtnOkClick. Unbinding clears those fields and the button's listener.
 */
package lime.taxi.key.lib.ngui;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import lime.taxi.key.id52.R;

public class frmRegisterUserInfo_ViewBinding implements Unbinder {
  private frmRegisterUserInfo target;

  private View viewBtnOK;

  public frmRegisterUserInfo_ViewBinding(final frmRegisterUserInfo target, View source) {
    this.target = target;

    View view;
    target.layUserName = Utils.findRequiredViewAsType(source, R.id.layUserName, "field 'layUserName'", TextInputLayout.class);
    target.edUserName = Utils.findRequiredViewAsType(source, R.id.edUserName, "field 'edUserName'", EditText.class);
    target.layEmail = Utils.findRequiredViewAsType(source, R.id.layEmail, "field 'layEmail'", TextInputLayout.class);
    target.edEmail = Utils.findRequiredViewAsType(source, R.id.edEmail, "field 'edEmail'", EditText.class);
    // The OK button has no field of its own; only its click is bound, so the view is kept here for
    // unbinding.
    view = Utils.findRequiredView(source, R.id.btnOK, "method 'onBtnOkClick'");
    viewBtnOK = view;
    // The debouncing listener drops a further click before the first is handled, which prevents
    // two save requests from one double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnOkClick();
      }
    });
  }

  @Override
  public void unbind() {
    frmRegisterUserInfo target = this.target;
    // A second unbind throws rather than touching cleared references.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layUserName = null;
    target.edUserName = null;
    target.layEmail = null;
    target.edEmail = null;

    // Detaching the listener drops its reference to the fragment.
    viewBtnOK.setOnClickListener(null);
    viewBtnOK = null;
  }
}
