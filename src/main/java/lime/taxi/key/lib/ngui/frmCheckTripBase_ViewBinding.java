package lime.taxi.key.lib.ngui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import lime.taxi.key.id52.R;

/**
 * Connects the shared trip-summary views to the base fragment's fields and clears them on unbind.
 * It is the root of the binding chain: subclass bindings call this constructor first and end their
 * unbind with this class's unbind, so the base fields are cleared last.
 */
public class frmCheckTripBase_ViewBinding implements Unbinder {
  private frmCheckTripBase target;

  public frmCheckTripBase_ViewBinding(frmCheckTripBase target, View source) {
    this.target = target;

    // Every lookup is required: a missing id or a mismatched type throws, and the message names
    // the field.
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'tvTime'", TextView.class);
    target.tvDistance = Utils.findRequiredViewAsType(source, R.id.tvDistance, "field 'tvDistance'", TextView.class);
    target.tvCostVal = Utils.findRequiredViewAsType(source, R.id.tvCostVal, "field 'tvCostVal'", TextView.class);
    target.tvBonusPay = Utils.findRequiredViewAsType(source, R.id.tvBonusPay, "field 'tvBonusPay'", TextView.class);
    target.tvBonusAcc = Utils.findRequiredViewAsType(source, R.id.tvBonusAcc, "field 'tvBonusAcc'", TextView.class);
    target.tvBonusStatus = Utils.findRequiredViewAsType(source, R.id.tvBonusStatus, "field 'tvBonusStatus'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    target.llBack = Utils.findRequiredViewAsType(source, R.id.llBack, "field 'llBack'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    frmCheckTripBase target = this.target;
    // Clearing twice throws, so unbind must be called only once per binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTime = null;
    target.tvDistance = null;
    target.tvCostVal = null;
    target.tvBonusPay = null;
    target.tvBonusAcc = null;
    target.tvBonusStatus = null;
    target.tvTitle = null;
    target.llBack = null;
  }
}
