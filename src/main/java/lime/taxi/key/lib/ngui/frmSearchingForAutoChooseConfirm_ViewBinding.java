/*
 * Routes clicks on the confirm-order button to frmSearchingForAutoChooseConfirm.onConfirmClick,
 * passing the clicked view. Unbinding detaches that listener.
 */
package lime.taxi.key.lib.ngui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import lime.taxi.key.id52.R;

public final class frmSearchingForAutoChooseConfirm_ViewBinding implements Unbinder {
  private frmSearchingForAutoChooseConfirm target;

  private View viewBtnConfirmOrder;

  public frmSearchingForAutoChooseConfirm_ViewBinding(final frmSearchingForAutoChooseConfirm target, View source) {
    this.target = target;

    View view;
    // Throws, naming the method, if the layout has no btnConfirmOrder view.
    view = Utils.findRequiredView(source, R.id.btnConfirmOrder, "method 'onConfirmClick'");
    viewBtnConfirmOrder = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // The debounced listener forwards the clicked view, matching onConfirmClick's View
        // parameter.
        target.onConfirmClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    frmSearchingForAutoChooseConfirm target = this.target;
    // Calling unbind twice throws instead of failing on the cleared button reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    viewBtnConfirmOrder.setOnClickListener(null);
    viewBtnConfirmOrder = null;
  }
}
