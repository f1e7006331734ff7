/*
 * Displays a saved payment card as a row with the card-type logo, the formatted number, an expiry
 * label and an optional chevron. updateViews redraws everything from the stored CardBindInfo. The
 * chevron and selection flags only take effect on the next redraw or press change. While the card
 * is marked selected the view stays in the pressed state.
 */
package lime.taxi.key.lib.ngui.widgets;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import lime.taxi.key.id52.R;
import lime.taxi.taxiclient.webAPIv2.CardBindInfo;

public class PaymentCardView extends FrameLayout {
    private ImageView chevronView;
    private ImageView cardLogoView;
    private TextView panTextView;
    private TextView expiredTextView;
    private CardBindInfo cardBindInfo;
    /**
     * Read only in updateViews, so setWithChevron needs a following updateViews to show.
     */
    private boolean withChevron;
    private int defaultPanColor;
    private boolean cardSelected;

    public void setPanTextColor(Integer panTextColor) {
        if (panTextColor == null) {
            panTextColor = defaultPanColor;
        }
        panTextView.setTextColor(panTextColor);
    }

    public CardBindInfo getCardBindInfo() {
        return cardBindInfo;
    }

    private void setCardBindInfo(CardBindInfo cardBindInfo) {
        this.cardBindInfo = cardBindInfo;
        updateViews();
    }

    /**
     * Requires cardBindInfo to be set; with it null the first call dereferences null. Also sets
     * the tag so callers can get the card back from the view.
     */
    public void updateViews() {

        if (cardBindInfo.expired()) {
            expiredTextView.setVisibility(VISIBLE);
        } else {
            expiredTextView.setVisibility(GONE);
        }

        panTextView.setText(cardBindInfo.formattedPan());

        // The logo comes from the card type derived from the number, mapped through
        // getCardLogoResource.
        cardLogoView.setImageDrawable(getResources().getDrawable(getCardLogoResource(cardBindInfo.cardTypeByPan())));

        if (withChevron)
            chevronView.setVisibility(VISIBLE);
        else
            chevronView.setVisibility(GONE);

        setTag(cardBindInfo);
    }

    public void setWithChevron(boolean withChevron) {
        this.withChevron = withChevron;
    }

    public void setCardSelected(boolean cardSelected) {
        this.cardSelected = cardSelected;
    }

    @Override
    public void setPressed(boolean pressed) {
        // A selected card ignores release events and always reports pressed, keeping the pressed
        // look as the selection highlight.
        if (cardSelected) {
            super.setPressed(true);
        } else {
            super.setPressed(pressed);
        }
    }

    /**
     * Types 1, 2 and 3 get the Visa, Mastercard and Maestro logos. Any other value, such as 0,
     * gets the generic card logo.
     */
    public static int getCardLogoResource(int cardTypeByPan) {
        switch (cardTypeByPan) {
            case 1:
                return R.drawable.visa_logo;
            case 2:
                return R.drawable.mastercard_logo;
            case 3:
                return R.drawable.maestro_logo;
            default:
                return R.drawable.card_logo;
        }
    }

    protected PaymentCardView() {
        super(null);
    }
}
