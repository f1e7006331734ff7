/*
 * Binds the payment screen's views onto the fragment's fields, on top of the base summary
 * bindings, and clears them again on unbind. The constructor lets the superclass bind the shared
 * views first. unbind nulls this level's fields and then delegates up, so each level clears only
 * what it set.
 */
package lime.taxi.key.lib.ngui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.internal.Utils;

import lime.taxi.key.id52.R;

public class frmCheckTripAskPayment_ViewBinding extends frmCheckTripBase_ViewBinding {
  /**
   * This level keeps its own reference, separate from the superclass's, so each level detects a
   * repeated unbind on its own.
   */
  private frmCheckTripAskPayment target2;

  public frmCheckTripAskPayment_ViewBinding(frmCheckTripAskPayment target, View source) {
    super(target, source);

    this.target2 = target;

    // Each lookup throws if the layout lacks the id or the view has another type, so the layout
    // must contain all six views.
    target.llPay = Utils.findRequiredViewAsType(source, R.id.llPay, "field 'llPay'", LinearLayout.class);
    target.llTipsList = Utils.findRequiredViewAsType(source, R.id.llTipsList, "field 'llTipsList'", LinearLayout.class);
    target.llTips = Utils.findRequiredViewAsType(source, R.id.llTips, "field 'llTips'", LinearLayout.class);
    target.btnPay = Utils.findRequiredViewAsType(source, R.id.btnPay, "field 'btnPay'", Button.class);
    target.btnPayCash = Utils.findRequiredViewAsType(source, R.id.btnPayCash, "field 'btnPayCash'", Button.class);
    target.liPayType = Utils.findRequiredViewAsType(source, R.id.liPayType, "field 'liPayType'", ListItemWidget.class);
  }

  @Override
  public void unbind() {
    frmCheckTripAskPayment target = this.target2;
    // A second unbind throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target2 = null;

    target.llPay = null;
    target.llTipsList = null;
    target.llTips = null;
    target.btnPay = null;
    target.btnPayCash = null;
    target.liPayType = null;

    super.unbind();
  }
}
