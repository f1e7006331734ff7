/*
 * Finds the required btnOK view and routes its clicks to WrongApiVersionActivity.onOkButtonClick
 * through a DebouncingOnClickListener, which suppresses rapid repeated clicks. unbind can run only
 * once: it nulls the target, so a second call throws IllegalStateException, and it removes the
 * listener from the button.
 */
package lime.taxi.key.lib.ngui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import lime.taxi.key.id52.R;

public class WrongApiVersionActivity_ViewBinding implements Unbinder {
  private WrongApiVersionActivity target;

  private View okButton;

  public WrongApiVersionActivity_ViewBinding(final WrongApiVersionActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btnOK, "method 'onOkButtonClick'");
    okButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOkButtonClick();
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Removing the listener drops the button's reference to the anonymous listener that calls the
    // activity.
    okButton.setOnClickListener(null);
    okButton = null;
  }
}
