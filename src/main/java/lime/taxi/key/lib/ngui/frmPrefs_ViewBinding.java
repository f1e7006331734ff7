/*
 * ButterKnife binder for frmPrefs. It fills the fragment's view fields and wires four click
 * handlers (district, exit, edit, back) to the fragment's methods. unbind clears the fields and
 * detaches those listeners.
 */
package lime.taxi.key.lib.ngui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import lime.taxi.key.id52.R;

public class frmPrefs_ViewBinding implements Unbinder {
  private frmPrefs target;

  /**
   * These views are kept only so unbind can remove their click listeners.
   */
  private View districtView;
  private View exitView;
  private View editView;
  private View backView;

  /**
   * Each lookup is required, and a failure names the field or method it was meant for.
   */
  public frmPrefs_ViewBinding(final frmPrefs target, View source) {
    this.target = target;

    View view;
    target.tvPhone = Utils.findRequiredViewAsType(source, R.id.tvPhone, "field 'tvPhone'", TextView.class);
    target.tvUserName = Utils.findRequiredViewAsType(source, R.id.tvUserName, "field 'tvUserName'", TextView.class);
    target.tvEmail = Utils.findRequiredViewAsType(source, R.id.tvEmail, "field 'tvEmail'", TextView.class);
    target.tvEmailConfirm = Utils.findRequiredViewAsType(source, R.id.tvEmailConfirm, "field 'tvEmailConfirm'", TextView.class);
    target.llEmailInfo = Utils.findRequiredViewAsType(source, R.id.llEmailInfo, "field 'llEmailInfo'", LinearLayout.class);
    // The district view serves both as the edtDistrict field and as the click source for
    // onClickPrefDistrict.
    view = Utils.findRequiredView(source, R.id.liPrefDistrict, "field 'edtDistrict' and method 'onClickPrefDistrict'");
    target.edtDistrict = Utils.castView(view, R.id.liPrefDistrict, "field 'edtDistrict'", ListItemWidget.class);
    districtView = view;
    // DebouncingOnClickListener drops clicks that follow one another too quickly, so a quick
    // double tap opens only one screen.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickPrefDistrict();
      }
    });
    target.tvVersion = Utils.findRequiredViewAsType(source, R.id.tvVersion, "field 'tvVersion'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    // Exit, edit and back have click handlers but no fields.
    view = Utils.findRequiredView(source, R.id.btnExit, "method 'onBtnExitClick'");
    exitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBtnExitClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnEdit, "method 'onBtnEditClick'");
    editView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBtnEditClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.llBack, "method 'onClickBack'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickBack();
      }
    });
  }

  @Override
  public void unbind() {
    frmPrefs target = this.target;
    // A second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvPhone = null;
    target.tvUserName = null;
    target.tvEmail = null;
    target.tvEmailConfirm = null;
    target.llEmailInfo = null;
    target.edtDistrict = null;
    target.tvVersion = null;
    target.tvTitle = null;

    // Listeners are removed so the views no longer point at the fragment through the anonymous
    // listeners.
    districtView.setOnClickListener(null);
    districtView = null;
    exitView.setOnClickListener(null);
    exitView = null;
    editView.setOnClickListener(null);
    editView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
