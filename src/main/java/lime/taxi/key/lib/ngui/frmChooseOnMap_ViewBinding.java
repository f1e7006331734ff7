/*
 * Connects frmChooseOnMap to its inflated view. The constructor looks up the two text views and
 * the icon, failing if any is missing or of another type, and routes the current-location and OK
 * buttons to the fragment through debouncing click listeners. unbind clears those fields and
 * listeners, and it can succeed only once.
 */
package lime.taxi.key.lib.ngui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import lime.taxi.key.id52.R;

public class frmChooseOnMap_ViewBinding implements Unbinder {
  private frmChooseOnMap target;

  /**
   * Kept so unbind can detach the click listeners.
   */
  private View currentLocationView;
  private View okView;

  public frmChooseOnMap_ViewBinding(final frmChooseOnMap target, View source) {
    this.target = target;

    target.tvFirstLine = Utils.findRequiredViewAsType(source, R.id.tvFirstLine, "field 'tvFirstLine'", TextView.class);
    target.tvSecondLine = Utils.findRequiredViewAsType(source, R.id.tvSecondLine, "field 'tvSecondLine'", TextView.class);
    target.ivIcon = Utils.findRequiredViewAsType(source, R.id.ivIcon, "field 'ivIcon'", ImageView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.fbCurrentLocation, "method 'onCurrentLocationClick'");
    currentLocationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCurrentLocationClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnOK, "method 'onOkClick'");
    okView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOkClick();
      }
    });
  }

  @Override
  public void unbind() {
    frmChooseOnMap target = this.target;
    // target is nulled by the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvFirstLine = null;
    target.tvSecondLine = null;
    target.ivIcon = null;

    currentLocationView.setOnClickListener(null);
    currentLocationView = null;
    okView.setOnClickListener(null);
    okView = null;
  }
}
