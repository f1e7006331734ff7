/*
 * Binds the fragment's five view fields to views found by id in the inflated layout, and sets them
 * back to null on unbind.
 */
package lime.taxi.key.lib.ngui.choosepayment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import lime.taxi.key.id52.R;

public class frmChoosePayment_ViewBinding implements Unbinder {
  private frmChoosePayment target;

  /**
   * Each lookup is required: ButterKnife's findRequiredViewAsType fails if the id is missing or
   * the view has another type, naming the field in its message.
   */
  public frmChoosePayment_ViewBinding(frmChoosePayment target, View source) {
    this.target = target;

    target.llPaymentVariant = Utils.findRequiredViewAsType(source, R.id.llPaymentVariant, "field 'llPaymentVariant'", LinearLayout.class);
    target.llCoupons = Utils.findRequiredViewAsType(source, R.id.llCoupons, "field 'llCoupons'", LinearLayout.class);
    target.tvCoupon = Utils.findRequiredViewAsType(source, R.id.tvCoupon, "field 'tvCoupon'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    target.llBack = Utils.findRequiredViewAsType(source, R.id.llBack, "field 'llBack'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    frmChoosePayment target = this.target;
    // Unbinding can happen only once: the target is cleared right after this check, so a second
    // call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llPaymentVariant = null;
    target.llCoupons = null;
    target.tvCoupon = null;
    target.tvTitle = null;
    target.llBack = null;
  }
}
