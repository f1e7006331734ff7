/*
 * Binds frmErrorChooseCoupon's views. The constructor fills the title and message fields from
 * source and routes the OK and continue buttons to onBtnOkClick and onBtnContinueClick. unbind
 * reverses this and may be called only once.
 */
package lime.taxi.key.lib.ngui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import lime.taxi.key.id52.R;

public final class frmErrorChooseCoupon_ViewBinding implements Unbinder {
  private frmErrorChooseCoupon target;

  private View btnOkView;

  private View btnContinueView;

  public frmErrorChooseCoupon_ViewBinding(final frmErrorChooseCoupon target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing from the layout or the view has another
    // type, naming the field in the message.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    target.tvMessage = Utils.findRequiredViewAsType(source, R.id.tvMessage, "field 'tvMessage'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnOK, "method 'onBtnOkClick'");
    btnOkView = view;
    // The debouncing listener ignores a click that comes too soon after another, across both
    // buttons.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBtnOkClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnContinue, "method 'onBtnContinueClick'");
    btnContinueView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBtnContinueClick();
      }
    });
  }

  @Override
  public void unbind() {
    frmErrorChooseCoupon target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.tvMessage = null;

    // Removing the listeners lets the buttons stop holding the fragment through the anonymous
    // classes.
    btnOkView.setOnClickListener(null);
    btnOkView = null;
    btnContinueView.setOnClickListener(null);
    btnContinueView = null;
  }
}
