/*
 * Binds eleven views from a source layout onto fields of a frmAlternateOption and clears them
 * again. The constructor looks up each id and assigns the typed view straight into the target's
 * fields. unbind() then nulls those same fields and drops the target reference, so it must run
 * exactly once after construction.
 */
package lime.taxi.key.lib.ngui.orderprogress;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import lime.taxi.key.id52.R;

/**
 * Holds the only link to the bound screen, and that link doubles as the "still bound" flag.
 */
public final class frmAlternateOption_ViewBinding implements Unbinder {
  /**
   * Null once unbind() has run, which is how a repeated unbind is detected.
   */
  private frmAlternateOption target;

  /**
   * Each lookup fails with an IllegalStateException naming the quoted field if the id is absent or
   * the view is not of the requested class, so the layout must contain all eleven ids.
   */
  public frmAlternateOption_ViewBinding(frmAlternateOption target, View source) {
    this.target = target;

    target.alterOptionUserInfo = Utils.findRequiredViewAsType(source, R.id.tvAlterOptionUserInfo, "field 'alterOptionUserInfo'", TextView.class);
    target.tvOptiondescruser = Utils.findRequiredViewAsType(source, R.id.tvOptiondescruser, "field 'tvOptiondescruser'", TextView.class);
    target.tvPriceUpInfo = Utils.findRequiredViewAsType(source, R.id.tvPriceUpInfo, "field 'tvPriceUpInfo'", TextView.class);
    target.tvTariffname = Utils.findRequiredViewAsType(source, R.id.tvTariffname, "field 'tvTariffname'", TextView.class);
    target.tvPriceUp = Utils.findRequiredViewAsType(source, R.id.tvPriceUp, "field 'tvPriceUp'", TextView.class);
    target.llPriceUp = Utils.findRequiredViewAsType(source, R.id.llPriceUp, "field 'llPriceUp'", LinearLayout.class);
    target.llDetail = Utils.findRequiredViewAsType(source, R.id.llDetail, "field 'llDetail'", LinearLayout.class);
    target.llOtherInfo = Utils.findRequiredViewAsType(source, R.id.llOtherInfo, "field 'llOtherInfo'", LinearLayout.class);
    target.btnOK = Utils.findRequiredViewAsType(source, R.id.btnOK, "field 'btnOK'", Button.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btnCancel, "field 'btnCancel'", Button.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    frmAlternateOption target = this.target;
    // A second unbind() on the same binding throws here instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the screen object stop holding its views after the layout is
    // discarded.
    target.alterOptionUserInfo = null;
    target.tvOptiondescruser = null;
    target.tvPriceUpInfo = null;
    target.tvTariffname = null;
    target.tvPriceUp = null;
    target.llPriceUp = null;
    target.llDetail = null;
    target.llOtherInfo = null;
    target.btnOK = null;
    target.btnCancel = null;
    target.tvTitle = null;
  }
}
