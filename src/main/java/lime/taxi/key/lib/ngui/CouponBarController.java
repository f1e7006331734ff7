/*
 * Inflates the coupon bar into a given parent and shows or hides it by the config's coupon flag.
 * When shown, its text is the client's bonus sum formatted through the bonus_bar_balance string,
 * and its icon rings when asked to. The animation is loaded once in the constructor and reused on
 * every update.
 */
package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.format.DisplayFormats;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig;

class CouponBarController {
    private Animation couponAnimation;

    @BindView(R.id.llCoupon) View llCoupon;
    @BindView(R.id.bar) View bar;
    @BindView(R.id.tvCoupon) TextView tvCoupon;
    @BindView(R.id.ivCouponIcon) ImageView ivCouponIcon;
    private Context context;

    public CouponBarController(Context context, LayoutInflater layoutInflater, ViewGroup parentView) {
        this.context = context;
        // attachToRoot is true, so the bar is added to parentView and ButterKnife searches the
        // returned parent for the bar's ids.
        View couponbarView = layoutInflater.inflate(R.layout.couponbar, parentView, true);
        ButterKnife.bind(this, couponbarView);
        couponAnimation = AnimationUtils.loadAnimation(this.context, R.anim.ringing);
    }

    private Session getService() {
        return Session.getInstance();
    }

    /**
     * Reads the settings on every call; animate true starts the icon animation and false clears
     * it.
     */
    public void updateCoupon(boolean animate) {
        DisplayFormats formatters = getService().getSettings().getFormatters();
        ParamRespConfig config = getService().getSettings().getCurrentConfig();
        if (config.isCouponEnabled()){
            double bonus = getService().getSettings().getCurrentConfig().getClientInfo().getBonusSum();
            tvCoupon.setText(context.getString(R.string.bonus_bar_balance, formatters.formatter.formatOne(bonus)));
            llCoupon.setVisibility(View.VISIBLE);
            if(animate){
                // Posting defers the start to the view's queue, and the null check stops repeated
                // updates from restarting an animation that is already running.
                ivCouponIcon.post(() -> {
                    if(ivCouponIcon.getAnimation() == null){
                        ivCouponIcon.startAnimation(couponAnimation);
                    }
                });
            } else {
                ivCouponIcon.clearAnimation();
            }
        } else {
            // Clearing the animation when hiding keeps it from still running when the bar
            // reappears.
            llCoupon.setVisibility(View.GONE);
            ivCouponIcon.clearAnimation();
        }
    }

}
