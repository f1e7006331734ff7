/*
 * Wires frmRegisterPinCode's annotated fields to views in the inflated layout and routes the
 * recall and resend buttons to its click methods. Unbinding clears those fields and listeners.
 */
package lime.taxi.key.lib.ngui;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import lime.taxi.key.id52.R;

public class frmRegisterPinCode_ViewBinding implements Unbinder {
  private frmRegisterPinCode target;

  private View viewBtnRecall;

  private View viewBtnResend;

  public frmRegisterPinCode_ViewBinding(final frmRegisterPinCode target, View source) {
    this.target = target;

    View view;
    // Each lookup fails with an exception naming the field if the layout lacks the id or the view
    // has the wrong type.
    target.edPinCode = Utils.findRequiredViewAsType(source, R.id.edPinCode, "field 'edPinCode'", EditText.class);
    target.layPinCode = Utils.findRequiredViewAsType(source, R.id.layPinCode, "field 'layPinCode'", TextInputLayout.class);
    target.tvInfo1 = Utils.findRequiredViewAsType(source, R.id.tvInfo1, "field 'tvInfo1'", TextView.class);
    target.card2 = Utils.findRequiredView(source, R.id.card_view2, "field 'card2'");
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'tvTime'", TextView.class);
    target.btnOK = Utils.findRequiredViewAsType(source, R.id.btnOK, "field 'btnOK'", Button.class);
    // The raw view is kept so unbind can detach its listener even after the fragment's field is
    // cleared.
    view = Utils.findRequiredView(source, R.id.btnRecall, "field 'btnRecall' and method 'onBtnRecallClick'");
    target.btnRecall = Utils.castView(view, R.id.btnRecall, "field 'btnRecall'", Button.class);
    viewBtnRecall = view;
    // The debouncing listener drops a further click arriving before the previous one is handled,
    // so a double tap does not dial twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnRecallClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnResend, "field 'btnResend' and method 'onBtnResendClick'");
    target.btnResend = Utils.castView(view, R.id.btnResend, "field 'btnResend'", Button.class);
    viewBtnResend = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnResendClick();
      }
    });
  }

  @Override
  public void unbind() {
    frmRegisterPinCode target = this.target;
    // A second unbind call throws instead of dereferencing the already cleared view references.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.edPinCode = null;
    target.layPinCode = null;
    target.tvInfo1 = null;
    target.card2 = null;
    target.tvTime = null;
    target.btnOK = null;
    target.btnRecall = null;
    target.btnResend = null;

    // Removing the listeners releases the anonymous classes that hold the fragment as target.
    viewBtnRecall.setOnClickListener(null);
    viewBtnRecall = null;
    viewBtnResend.setOnClickListener(null);
    viewBtnResend = null;
  }
}
