/*
 * Shows one bound payment card as a row: an expired marker, the formatted card number, a logo
 * chosen from the card type, and an optional chevron. refreshDisplay reads the stored card info
 * and the withChevron flag, so a setWithChevron call shows only after the next refresh. The
 * selected flag holds the row in the pressed state through setPressed.
 */
package lime.taxi.key.lib.ngui.widgets;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;

import lime.taxi.key.id52.R;
import lime.taxi.taxiclient.webAPIv2.CardBindInfo;

public class CardBindItemWidget extends FrameLayout {

    private CardBindInfo cardBindInfo;

    private TextView     expiredLabel;
    private TextView     panTextView;

    private ImageView    cardLogoView;
    private boolean      selected;

    private ImageView    chevronView;
    private boolean      withChevron;
    private int          defaultPanTextColor;

    private void setCardBindInfo(CardBindInfo cardBindInfo) {
        this.cardBindInfo = cardBindInfo;
        refreshDisplay();
    }

    public CardBindInfo getCardBindInfo() {
        return cardBindInfo;
    }

    /**
     * Needs cardBindInfo to be set first. The card info is also stored as the view tag, so a click
     * handler can read it back from the view.
     */
    public void refreshDisplay() {
        if (cardBindInfo.expired()) {
            expiredLabel.setVisibility(VISIBLE);
        } else {
            expiredLabel.setVisibility(GONE);
        }
        panTextView.setText(cardBindInfo.formattedPan());
        cardLogoView.setImageDrawable(ContextCompat.getDrawable(getContext(), getCardLogoResource(cardBindInfo.cardTypeByPan())));

        if (withChevron) {
            chevronView.setVisibility(VISIBLE);
        } else{
            chevronView.setVisibility(GONE);
        }

        this.setTag(cardBindInfo);
    }

    /**
     * Only stores the flag. The pressed state changes on the next setPressed call, not here.
     */
    public void setCardSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Passing null restores defaultPanTextColor.
     */
    public void setPanTextColor(Integer value) {
        if (value == null) {
            value = defaultPanTextColor;
        }
        panTextView.setTextColor(value);
    }

    /**
     * While the card is marked as selected, the view always stays in the pressed state.
     */
    @Override
    public void setPressed(boolean pressed) {
        if (selected) {
            super.setPressed(true);
        } else {
            super.setPressed(pressed);
        }
    }

    public void setWithChevron(boolean value) {
        this.withChevron = value;
    }

    /**
     * Types 1 to 3 each map to a brand logo drawable. Any other value, such as 0 or -1, falls back
     * to the generic card_logo.
     */
    public static int getCardLogoResource(int cardType) {
        switch (cardType){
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

    protected CardBindItemWidget() {
        super(null);
    }

}
