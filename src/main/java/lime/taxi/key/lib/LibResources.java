package lime.taxi.key.lib;

import lime.taxi.key.id52.R;

/**
 * Resource ids of the app's own views and attributes, under the names the widgets use.
 */
public final class LibResources {

    private LibResources() {
    }

    /** View ids (R.id). */
    public static final class ViewIds {
        public static final int btnNewMessage = R.id.btnNewMessage;
        public static final int btnOK = R.id.btnOK;
        public static final int cardView = R.id.cardView;
        public static final int chip = R.id.chip;
        public static final int content = R.id.content;
        public static final int edComment = R.id.edComment;
        public static final int edDescription = R.id.edDescription;
        public static final int ivChevron = R.id.ivChevron;
        public static final int ivIcon = R.id.ivIcon;
        public static final int ivImage = R.id.ivImage;
        public static final int ivPlaceIcon = R.id.ivPlaceIcon;
        public static final int llAddresses = R.id.llAddresses;
        public static final int llBack = R.id.llBack;
        public static final int llFeedbackDialog = R.id.llFeedbackDialog;
        public static final int llTextArea = R.id.llTextArea;
        public static final int llTripRec = R.id.llTripRec;
        public static final int lvFeedbackThemes = R.id.lvFeedbackThemes;
        public static final int recyclerView = R.id.recyclerView;
        public static final int tvAddress = R.id.tvAddress;
        public static final int tvCost = R.id.tvCost;
        public static final int tvFirstLine = R.id.tvFirstLine;
        public static final int tvFirstLineAdd = R.id.tvFirstLineAdd;
        public static final int tvHeaderLine = R.id.tvHeaderLine;
        public static final int tvInfo = R.id.tvInfo;
        public static final int tvSecondLine = R.id.tvSecondLine;
        public static final int tvText = R.id.tvText;
        public static final int tvTime = R.id.tvTime;
        public static final int tvTitle = R.id.tvTitle;
        public static final int tvTripStatus = R.id.tvTripStatus;

        private ViewIds() {
        }
    }

    /** Attribute sets of the app's own widgets (R.styleable). */
    public static final class StyleableAttrs {
        public static final int[] ButtonWithImageOval = R.styleable.ButtonWithImageOval;
        public static final int[] ListItemAddressWidget = R.styleable.ListItemAddressWidget;

        private StyleableAttrs() {
        }
    }
}
