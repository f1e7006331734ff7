/*
 * Inflates the bonus bar into a given parent and keeps it in step with the current server config.
 * The bar shows the client's formatted bonus balance when bonuses are enabled and is hidden
 * otherwise. The ringing icon animation is loaded once in the constructor and reused on every
 * update.
 */
package lime.taxi.key.lib.ngui;

import android.app.Activity;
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

class BonusBarController {
    private Animation ringAnimation;

    @BindView(R.id.llBonus) View llBonus;
    @BindView(R.id.bar) View bar;
    @BindView(R.id.tvBonus) TextView tvBonus;
    @BindView(R.id.ivBonusIcon) ImageView ivBonusIcon;
    private Activity activity;

    public BonusBarController(Activity activity, LayoutInflater layoutInflater, ViewGroup parentView) {
        this.activity = activity;
        // With attachToRoot set to true the bar is added to parentView and the returned view is
        // the parent itself, which ButterKnife then searches for the bar's ids.
        View bonusbarView = layoutInflater.inflate(R.layout.bonusbar, parentView, true);
        ButterKnife.bind(this, bonusbarView);
        ringAnimation = AnimationUtils.loadAnimation(activity, R.anim.ringing);
    }

    private Session getService() {
        return Session.getInstance();
    }

    /**
     * Reads the settings again on each call, so the bar reflects whichever config is current;
     * animate true starts the icon ringing and false stops it.
     */
    public void updateBonus(boolean animate) {
        DisplayFormats formatters = getService().getSettings().getFormatters();
        ParamRespConfig config = getService().getSettings().getCurrentConfig();
        if (config.isBonusEnabled()){
            double bonus = config.getClientInfo().getBonusSum();
            tvBonus.setText(activity.getString(R.string.bonus_bar_balance, formatters.formatter.formatOne(bonus)));
            llBonus.setVisibility(View.VISIBLE);
            if(animate){
                // Posting defers the start to the view's message queue, and the null check keeps
                // repeated updates from restarting an animation that is already running.
                ivBonusIcon.post(() -> {
                    if(ivBonusIcon.getAnimation() == null){
                        ivBonusIcon.startAnimation(ringAnimation);
                    }
                });
            } else {
                ivBonusIcon.clearAnimation();
            }
        } else {
            // The animation is cleared as well as the bar being hidden, so a ringing animation
            // does not carry over to the next time the bar is shown.
            llBonus.setVisibility(View.GONE);
            ivBonusIcon.clearAnimation();
        }
    }

}
