/*
 * ButterKnife binder for frmInputPromoCode. It looks up each bound view by id and puts it into the
 * activity's matching field, and unbind later sets those fields back to null.
 */
package lime.taxi.key.lib.ngui;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import lime.taxi.key.id52.R;

public class frmInputPromoCode_ViewBinding implements Unbinder {
  private frmInputPromoCode target;

  /**
   * Each view is required: if the id is missing from source or has a different type, Utils raises
   * an error whose message names the field.
   */
  public frmInputPromoCode_ViewBinding(frmInputPromoCode target, View source) {
    this.target = target;

    target.edPromoCode = Utils.findRequiredViewAsType(source, R.id.edPromoCode, "field 'edPromoCode'", EditText.class);
    target.layPromoCode = Utils.findRequiredViewAsType(source, R.id.layPromoCode, "field 'layPromoCode'", TextInputLayout.class);
    target.btnOK = Utils.findRequiredViewAsType(source, R.id.btnOK, "field 'btnOK'", Button.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btnCancel, "field 'btnCancel'", Button.class);
    target.tvRegisterPromoCodeInfo = Utils.findRequiredViewAsType(source, R.id.tvRegisterPromoCodeInfo, "field 'tvRegisterPromoCodeInfo'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    frmInputPromoCode target = this.target;
    // A second unbind call throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target reference is dropped first, so the binder no longer holds the activity even
    // though the fields are cleared afterwards.
    this.target = null;

    target.edPromoCode = null;
    target.layPromoCode = null;
    target.btnOK = null;
    target.btnCancel = null;
    target.tvRegisterPromoCodeInfo = null;
    target.tvTitle = null;
  }
}
