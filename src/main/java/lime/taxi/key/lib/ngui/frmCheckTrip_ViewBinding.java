/*
 * Binds the parent check-trip screen's rating, confirm and invite views and wires the
 * invite-friends row to its handler, on top of the base summary bindings. Unbinding clears these
 * fields, detaches the click listener and then lets the base binding clear its own fields.
 */
package lime.taxi.key.lib.ngui;

import android.support.design.chip.ChipGroup;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import lime.taxi.key.id52.R;

public class frmCheckTrip_ViewBinding extends frmCheckTripBase_ViewBinding {
  private frmCheckTrip target3;

  /**
   * Kept so unbind can detach the listener from the invite row.
   */
  private View view2;

  public frmCheckTrip_ViewBinding(final frmCheckTrip target, View source) {
    super(target, source);

    this.target3 = target;

    target.llRating = Utils.findRequiredViewAsType(source, R.id.llRating, "field 'llRating'", LinearLayout.class);
    target.llRatingAndDone = Utils.findRequiredViewAsType(source, R.id.llRatingAndDone, "field 'llRatingAndDone'", LinearLayout.class);
    // Bound as a plain View, so a view of any type with this id is accepted.
    target.tvBlackListWarn = Utils.findRequiredView(source, R.id.tvBlackListWarn, "field 'tvBlackListWarn'");
    target.rbVoditel = Utils.findRequiredViewAsType(source, R.id.rbVoditel, "field 'rbVoditel'", RatingBar.class);
    target.btnOK = Utils.findRequiredViewAsType(source, R.id.btnOK, "field 'btnOK'", Button.class);
    target.tvInfoInvite = Utils.findRequiredViewAsType(source, R.id.tvInfoInvite, "field 'tvInfoInvite'", TextView.class);
    target.ivGift = Utils.findRequiredViewAsType(source, R.id.ivGift, "field 'ivGift'", ImageView.class);
    target.tvChipHint = Utils.findRequiredViewAsType(source, R.id.tvChipHint, "field 'tvChipHint'", TextView.class);
    target.chipGroup = Utils.findRequiredViewAsType(source, R.id.chipGroup, "field 'chipGroup'", ChipGroup.class);
    target.tvRateCaption = Utils.findRequiredViewAsType(source, R.id.tvRateCaption, "field 'tvRateCaption'", TextView.class);
    view2 = Utils.findRequiredView(source, R.id.llInviteFriends, "method 'onClickInviteFriends'");
    // The debouncing listener ignores further clicks until its re-enable runnable, posted to the
    // view, has run, so a quick double tap calls onClickInviteFriends once.
    view2.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickInviteFriends();
      }
    });
  }

  @Override
  public void unbind() {
    frmCheckTrip target = this.target3;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target3 = null;

    target.llRating = null;
    target.llRatingAndDone = null;
    target.tvBlackListWarn = null;
    target.rbVoditel = null;
    target.btnOK = null;
    target.tvInfoInvite = null;
    target.ivGift = null;
    target.tvChipHint = null;
    target.chipGroup = null;
    target.tvRateCaption = null;

    // The listener captures the fragment, so it is removed before the reference is dropped.
    view2.setOnClickListener(null);
    view2 = null;

    super.unbind();
  }
}
