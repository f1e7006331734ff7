/*
 * Binds frmDistrict's views. The constructor looks up the RadioGroup and the OK button in source,
 * stores the group in the activity's field and routes button clicks to onOkButtonClick. unbind
 * releases those references.
 */
package lime.taxi.key.lib.ngui;

import android.view.View;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import lime.taxi.key.id52.R;

public class frmDistrict_ViewBinding implements Unbinder {
  private frmDistrict target;

  private View btnOkView;

  public frmDistrict_ViewBinding(final frmDistrict target, View source) {
    this.target = target;

    View view;
    target.rgDistrict = Utils.findRequiredViewAsType(source, R.id.rgDistrict, "field 'rgDistrict'", RadioGroup.class);
    view = Utils.findRequiredView(source, R.id.btnOK, "method 'onOkButtonClick'");
    btnOkView = view;
    // The debouncing listener drops a click that follows another too closely, so one tap chooses
    // only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onOkButtonClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    frmDistrict target = this.target;
    // A second unbind call throws, because target is nulled on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rgDistrict = null;

    btnOkView.setOnClickListener(null);
    btnOkView = null;
  }
}
