/*
 * Binds BonusBarController's four view fields to views found by id in a source view, and sets them
 * back to null on unbind. Every lookup is required, so a missing id fails at bind time with the
 * field named in the message. unbind nulls its target first, which makes a second call throw
 * IllegalStateException.
 */
package lime.taxi.key.lib.ngui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import lime.taxi.key.id52.R;

public class BonusBarController_ViewBinding implements Unbinder {
  private BonusBarController target;

  public BonusBarController_ViewBinding(BonusBarController target, View source) {
    this.target = target;

    target.ivBonusIcon = Utils.findRequiredViewAsType(source, R.id.ivBonusIcon, "field 'ivBonusIcon'", ImageView.class);
    target.llBonus = Utils.findRequiredView(source, R.id.llBonus, "field 'llBonus'");
    target.bar = Utils.findRequiredView(source, R.id.bar, "field 'bar'");
    target.tvBonus = Utils.findRequiredViewAsType(source, R.id.tvBonus, "field 'tvBonus'", TextView.class);
  }

  @Override
  public void unbind() {
    BonusBarController target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivBonusIcon = null;
    target.llBonus = null;
    target.bar = null;
    target.tvBonus = null;
  }
}
