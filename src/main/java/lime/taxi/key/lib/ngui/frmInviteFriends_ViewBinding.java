/*
 * ButterKnife binder for frmInviteFriends. It fills the activity's five view fields from source by
 * id, and unbind nulls them once.
 */
package lime.taxi.key.lib.ngui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import lime.taxi.key.id52.R;

public class frmInviteFriends_ViewBinding implements Unbinder {
  private frmInviteFriends target;

  /**
   * Each lookup is required and type-checked, and a failure names the field in its error.
   */
  public frmInviteFriends_ViewBinding(frmInviteFriends target, View source) {
    this.target = target;

    target.tvInfoInvite = Utils.findRequiredViewAsType(source, R.id.tvInfoInvite, "field 'tvInfoInvite'", TextView.class);
    target.tvPromoCode = Utils.findRequiredViewAsType(source, R.id.tvPromoCode, "field 'tvPromoCode'", TextView.class);
    target.llInviteTitle = Utils.findRequiredViewAsType(source, R.id.llInviteTitle, "field 'llInviteTitle'", LinearLayout.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btnCancel, "field 'btnCancel'", Button.class);
    target.btnInvite = Utils.findRequiredViewAsType(source, R.id.btnInvite, "field 'btnInvite'", Button.class);
  }

  @Override
  public void unbind() {
    frmInviteFriends target = this.target;
    // Calling unbind a second time throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvInfoInvite = null;
    target.tvPromoCode = null;
    target.llInviteTitle = null;
    target.btnCancel = null;
    target.btnInvite = null;
  }
}
