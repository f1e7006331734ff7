/*
 * Adds the payment status row and its text to the parent screen's bindings and clears them on
 * unbind, delegating to the parent binding in both directions.
 */
package lime.taxi.key.lib.ngui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.Utils;

import lime.taxi.key.id52.R;

public class frmCheckTripPaymentSuccess_ViewBinding extends frmCheckTrip_ViewBinding {
  /**
   * Separate target field so this level detects a repeated unbind independently of the parent
   * levels.
   */
  private frmCheckTripPaymentSuccess target4;

  public frmCheckTripPaymentSuccess_ViewBinding(frmCheckTripPaymentSuccess target, View source) {
    super(target, source);

    this.target4 = target;

    target.llPayStatus = Utils.findRequiredViewAsType(source, R.id.llPayStatus, "field 'llPayStatus'", LinearLayout.class);
    target.tvPayStatus = Utils.findRequiredViewAsType(source, R.id.tvPayStatus, "field 'tvPayStatus'", TextView.class);
  }

  @Override
  public void unbind() {
    frmCheckTripPaymentSuccess target = this.target4;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target4 = null;

    // Nulls only this level's two fields before the parent chain clears the rest.
    target.llPayStatus = null;
    target.tvPayStatus = null;

    super.unbind();
  }
}
