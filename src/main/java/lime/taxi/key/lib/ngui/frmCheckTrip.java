/*
 * Shows the after-trip rating screen: a star rating for the driver, feedback topic chips that
 * depend on the chosen rating, and an optional invite-friends block. Each rating change shows or
 * hides a warning for one or two stars. It also rebuilds the chips from the current config's rate
 * level and resets the selected topics. Checking a chip adds its id to that list, and unchecking
 * removes it. The OK button sends the rating with the selected topic ids when a rating is set,
 * hides the rating section and always clears the check-trip flag.
 */
package lime.taxi.key.lib.ngui;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.chip.ChipGroup;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.List;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.ngui.map.SnackbarHelper;
import lime.taxi.key.lib.ngui.widgets.ChipWidget;
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig;
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo;
import lime.taxi.taxiclient.webAPIv2.RateConfig;
import lime.taxi.taxiclient.webAPIv2.RateLevel;
import lime.taxi.taxiclient.webAPIv2.RateTopic;

public class frmCheckTrip extends frmCheckTripBase {
    private final RatingBar.OnRatingBarChangeListener ratingListener = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            // The bounds sit slightly outside 1 and 2 so that float ratings of one or two stars
            // show the warning.
            if (rating > 0.99 && rating < 2.01)
                tvBlackListWarn.setVisibility(View.VISIBLE);
            else
                tvBlackListWarn.setVisibility(View.GONE);
            // The cast truncates, so a rating of 3.5 looks up the level for 3.
            progressTag((int) rating);
        }
    };

    @BindView(R.id.rbVoditel)
    RatingBar rbVoditel;
    @BindView(R.id.tvBlackListWarn)
    View tvBlackListWarn;
    @BindView(R.id.tvInfoInvite)
    TextView tvInfoInvite;
    @BindView(R.id.ivGift)
    ImageView ivGift;
    @BindView(R.id.btnOK)
    Button btnOK;

    /**
     * Filled by topicCheckListener and cleared by progressTag whenever the rating changes, so only
     * chips of the current level can be submitted.
     */
    private List<Integer> selectedTopicIds = new ArrayList<>();

    /**
     * Обработчик изменения состояние чипа
     */
    private CompoundButton.OnCheckedChangeListener topicCheckListener = (id, isChecked) -> {
        Integer topicId = (Integer) id.getTag();
        if (isChecked) {
            selectedTopicIds.add(topicId);
        } else {
            // The value is an Integer object, so remove(Object) deletes the id itself rather than
            // the element at that index.
            selectedTopicIds.remove(topicId);
        }
    };

    @BindView(R.id.chipGroup)
    ChipGroup chipGroup;
    @BindView(R.id.tvRateCaption)
    TextView tvRateCaption;

    @BindView(R.id.tvChipHint)
    TextView tvChipHint;

    @BindView(R.id.llRatingAndDone)
    LinearLayout llRatingAndDone;

    @BindView(R.id.llRating)
    LinearLayout llRating;

    /**
     * Overridden with an empty body, so this screen loads no cards.
     */
    @Override
    protected void loadCards() {

    }

    @Override
    public View createView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflateView(inflater, container);
        ButterKnife.bind(this, view);
        btnOK.setOnClickListener((View v) -> submitRating());
        rbVoditel.setOnRatingBarChangeListener(ratingListener);
        llRatingAndDone.setVisibility(View.VISIBLE);

        // The invite text and gift icon appear only when bonuses or coupons are enabled and the
        // config carries a short inviter text; otherwise both are hidden.
        if ((getServiceLocator().getSettings().getCurrentConfig().isBonusEnabled() ||
                getServiceLocator().getSettings().getCurrentConfig().isCouponEnabled()) && (getServiceLocator().getSettings().getCurrentConfig().getBonusInfoRef()!=null) && (getServiceLocator().getSettings().getCurrentConfig().getBonusInfoRef().getRefBonusInviterInfoShort()!=null)) {
            // The short inviter text is followed by a link labelled with the details string.
            tvInfoInvite.setText(Html.fromHtml(getServiceLocator().getSettings().getCurrentConfig().getBonusInfoRef().getRefBonusInviterInfoShort() + " <a href=\"\">" + getStringRes(R.string.frmchecktrip_detail_link) + "</a>"));
            TypedArray a = getHostContext().obtainStyledAttributes(null, new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary, android.R.attr.selectableItemBackground}, 0, 0);
            // Index 1 of the requested attributes is textColorSecondary, which tints the gift
            // icon; black is the fallback when the theme lacks it.
            int color = a.getColor(1, getFragmentResources().getColor(R.color.Black));
            ivGift.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            Animation shake = AnimationUtils.loadAnimation(getHostContext(), R.anim.ringing);
            ivGift.startAnimation(shake);
        }
        else {
            tvInfoInvite.setVisibility(View.GONE);
            ivGift.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public String getTitle() {
        return getStringRes(R.string.frmchecktrip_title);
    }

    @OnClick(R.id.llInviteFriends)
    public void onClickInviteFriends() {
        launchActivity(new Intent(getHostActivity(), frmInviteFriends.class));
    }

    /**
     * Starts from an empty chip group, cleared selections and hidden chip views. It shows them
     * again only when the config has a rate level for this rating that allows feedback.
     */
    private void progressTag(int rating) {
        ParamRespConfig cfg = getServiceLocator().getSettings().getCurrentConfig();
        chipGroup.removeAllViews();
        selectedTopicIds.clear();
        tvChipHint.setVisibility(View.GONE);
        chipGroup.setVisibility(View.GONE);
        RateConfig rateConfig = cfg.getRateConfig();
        if (rateConfig != null) {
            RateLevel level = rateConfig.getRateLevel(rating);
            if (level != null && level.isFeedbackAllowed()) {
                chipGroup.setVisibility(View.VISIBLE);
                tvRateCaption.setText(level.getCaption());
                if (!TextUtils.isEmpty(level.getHint())) {
                    tvChipHint.setVisibility(View.VISIBLE);
                    tvChipHint.setText(level.getHint());
                }
                // Adds one chip per topic of the level, each reporting its checks to
                // topicCheckListener, and then adds the action chip last.
                for (RateTopic topic : level.getTopics()) {
                    ChipWidget chip = new ChipWidget(getHostContext());
                    chip.setCheckedChangeListener(topicCheckListener);
                    chip.setRateTopic(topic);
                    chipGroup.addView(chip);
                }
                addActionChip();
            }
        }
    }

    private void addActionChip() {
        ChipWidget chip = new ChipWidget(getHostContext());
        chip.setStyle(R.style.ChipAction);
        chip.setOnChipClickListener(view -> onActionChipClicked());
        chipGroup.addView(chip);
    }

    /**
     * Opens the feedback screen for the current order.
     */
    private void onActionChipClicked(){
        ParamRespOrderInfo info = getServiceLocator().getAppState().getOrderInfo();
        addFragment(FeedbackFragment.Companion.newInstance(info));
    }

    private void submitRating() {
        int rating = (int)rbVoditel.getRating();
        // the order info must be non-null here, because it is read before the rating check.
        String refId = getServiceLocator().getAppState().getOrderInfo().getRefId();

        // A zero rating sends nothing and keeps the rating section visible, yet the check-trip
        // flag below is cleared either way.
        if (rating > 0) {
            getServiceLocator().rateOrder(rating, refId,selectedTopicIds);
            SnackbarHelper.showResId(getRootView(), R.string.rate_success);
            llRating.setVisibility(View.GONE);
        }
        getServiceLocator().getAppState().setCheckTripRequired(false);
    }
}
