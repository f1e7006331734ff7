/*
 * Binds a bottom sheet and a car image onto a frmOrderProgressOnMap and routes taps on the tips
 * button to its onClickBtnTips. The button view is kept in this binding so that unbind() can
 * detach the listener and release the view.
 */
package lime.taxi.key.lib.ngui.orderprogress;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import lime.taxi.key.id52.R;

public class frmOrderProgressOnMap_ViewBinding implements Unbinder {
  private frmOrderProgressOnMap target;

  /**
   * Kept only so unbind() can remove the click listener. The screen has no field for this button.
   */
  private View btnTipsView;

  public frmOrderProgressOnMap_ViewBinding(final frmOrderProgressOnMap target, View source) {
    this.target = target;

    View view;
    target.llBottomSheet = Utils.findRequiredViewAsType(source, R.id.bottom_sheet, "field 'llBottomSheet'", LinearLayout.class);
    target.ivAuto = Utils.findRequiredViewAsType(source, R.id.ivAuto, "field 'ivAuto'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.btnTips, "method 'onClickBtnTips'");
    btnTipsView = view;
    // The debouncing listener from Butter Knife drops a second click arriving before the first one
    // has been handled, so a fast double tap calls onClickBtnTips once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickBtnTips(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    frmOrderProgressOnMap target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llBottomSheet = null;
    target.ivAuto = null;

    // Clearing the listener stops the anonymous class, which captures target, from keeping the
    // screen reachable through the button.
    btnTipsView.setOnClickListener(null);
    btnTipsView = null;
  }
}
