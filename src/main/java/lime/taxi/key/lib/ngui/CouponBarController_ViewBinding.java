/*
 * Binds CouponBarController's four view fields to views found by id in a source view, and sets
 * them back to null on unbind. Each lookup is required, so a missing id fails at bind time with
 * the field named in the message. unbind nulls its target first, so a second call throws
 * IllegalStateException.
 */
package lime.taxi.key.lib.ngui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import lime.taxi.key.id52.R;

public class CouponBarController_ViewBinding implements Unbinder {
  private CouponBarController target;

  public CouponBarController_ViewBinding(CouponBarController target, View source) {
    this.target = target;

    target.ivCouponIcon = Utils.findRequiredViewAsType(source, R.id.ivCouponIcon, "field 'ivCouponIcon'", ImageView.class);
    target.llCoupon = Utils.findRequiredView(source, R.id.llCoupon, "field 'llCoupon'");
    target.bar = Utils.findRequiredView(source, R.id.bar, "field 'bar'");
    target.tvCoupon = Utils.findRequiredViewAsType(source, R.id.tvCoupon, "field 'tvCoupon'", TextView.class);
  }

  @Override
  public void unbind() {
    CouponBarController target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivCouponIcon = null;
    target.llCoupon = null;
    target.bar = null;
    target.tvCoupon = null;
  }
}
