/*
 * Connects frmCardSetupAdd's annotated fields to the views of an inflated layout and routes clicks
 * on the add button to onBtnAddClick. The constructor looks up each view by id and fails if one is
 * missing or of another type; unbind releases them all.
 */
package lime.taxi.key.lib.ngui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import lime.taxi.key.id52.R;

public class frmCardSetupAdd_ViewBinding implements Unbinder {
  private frmCardSetupAdd target;

  private View btnAddView;

  public frmCardSetupAdd_ViewBinding(final frmCardSetupAdd target, View source) {
    this.target = target;

    View view;
    target.edCardNum = Utils.findRequiredViewAsType(source, R.id.edCardNum, "field 'edCardNum'", EditText.class);
    target.edExpDate = Utils.findRequiredViewAsType(source, R.id.edExpDate, "field 'edExpDate'", EditText.class);
    target.edCVV = Utils.findRequiredViewAsType(source, R.id.edCVV, "field 'edCVV'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btnAdd, "field 'btnAdd' and method 'onBtnAddClick'");
    target.btnAdd = Utils.castView(view, R.id.btnAdd, "field 'btnAdd'", Button.class);
    btnAddView = view;
    // The debouncing listener drops clicks that arrive in quick succession, so a rapid double tap
    // does not run onBtnAddClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnAddClick();
      }
    });
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    target.llBack = Utils.findRequiredViewAsType(source, R.id.llBack, "field 'llBack'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    frmCardSetupAdd target = this.target;
    // A second unbind throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.edCardNum = null;
    target.edExpDate = null;
    target.edCVV = null;
    target.btnAdd = null;
    target.tvTitle = null;
    target.llBack = null;

    // The listener is removed through the saved button reference, since the target's btnAdd field
    // was already set to null above.
    btnAddView.setOnClickListener(null);
    btnAddView = null;
  }
}
