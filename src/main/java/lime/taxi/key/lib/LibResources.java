/*
 * Copies the resource ids of the lime.taxi.key.id52 R class into fields with the same names, so
 * widget code reads view ids and attribute sets from LibResources instead of from R. Each field
 * takes its value from the matching R field when its nested class is first initialised, so the two
 * agree within one build. ViewIds carries view ids and StyleableAttrs carries attribute arrays.
 * The outer class and both nested classes have private constructors and hold only statics.
 */
package lime.taxi.key.lib;

import lime.taxi.key.id52.R;

/**
 * Resource ids of the app's own views and attributes, under the names the widgets use.
 */
public final class LibResources {

    /**
     * Private so the class is never instantiated; it only groups the two nested holders.
     */
    private LibResources() {
    }

    /** View ids (R.id). */
    public static final class ViewIds {
        /**
         * Each field here is the int id of one view in the app's layouts and maps to exactly one
         * R.id entry. Renaming a field here does not rename the view. Removing or renaming the id
         * in the layouts makes the matching line here fail to compile.
         */
        public static final int btnNewMessage = R.id.btnNewMessage;
        /**
         * btnOK and btnOk further down are two separate ids, because case matters; each finds only
         * a view that declares its own spelling.
         */
        public static final int btnOK = R.id.btnOK;
        public static final int cardView = R.id.cardView;
        public static final int chip = R.id.chip;
        public static final int bottom_sheet_confirm = R.id.bottom_sheet_confirm;
        public static final int btnSpeedSearch = R.id.btnSpeedSearch;
        /**
         * This is the app's own R.id.content from the imported R, not android.R.id.content, so it
         * finds only a view that declares this id in the app's layouts.
         */
        public static final int content = R.id.content;
        public static final int edComment = R.id.edComment;
        public static final int edDescription = R.id.edDescription;
        public static final int fab = R.id.fab;
        public static final int ivAddress = R.id.ivAddress;
        public static final int ivAutoCircle = R.id.ivAutoCircle;
        public static final int ivAutoContainer = R.id.ivAutoContainer;
        public static final int ivChevron = R.id.ivChevron;
        public static final int ivIcon = R.id.ivIcon;
        public static final int ivImage = R.id.ivImage;
        public static final int ivPlaceIcon = R.id.ivPlaceIcon;
        /**
         * llAddresses, llAddreses and llAddress are three distinct ids bound to three R.id
         * entries; swapping one for another looks up a different view or none.
         */
        public static final int llAddresses = R.id.llAddresses;
        public static final int llBack = R.id.llBack;
        public static final int llFeedbackDialog = R.id.llFeedbackDialog;
        public static final int llTextArea = R.id.llTextArea;
        public static final int llTripRec = R.id.llTripRec;
        public static final int lvFeedbackThemes = R.id.lvFeedbackThemes;
        public static final int recyclerView = R.id.recyclerView;
        public static final int tvAddress = R.id.tvAddress;
        public static final int tvCost = R.id.tvCost;
        public static final int ivLine1 = R.id.ivLine1;
        public static final int ivLine2 = R.id.ivLine2;
        public static final int ivPayment = R.id.ivPayment;
        public static final int ivStar = R.id.ivStar;
        public static final int liComment = R.id.liComment;
        public static final int liOption = R.id.liOption;
        public static final int llAddreses = R.id.llAddreses;
        public static final int llAuto = R.id.llAuto;
        public static final int llContainer = R.id.llContainer;
        public static final int llFeatures = R.id.llFeatures;
        public static final int llInfoSearchCollapsed = R.id.llInfoSearchCollapsed;
        public static final int llInfoSearchExpanded = R.id.llInfoSearchExpanded;
        public static final int llPaymentChange = R.id.llPaymentChange;
        public static final int llPeekAutoInfoCollapsed = R.id.llPeekAutoInfoCollapsed;
        public static final int llSearchFabContainer = R.id.llSearchFabContainer;
        public static final int llTransferCompany = R.id.llTransferCompany;
        public static final int tvAutoInfo = R.id.tvAutoInfo;
        public static final int tvAutoNumber = R.id.tvAutoNumber;
        public static final int tvBonusInfo = R.id.tvBonusInfo;
        public static final int tvComment = R.id.tvComment;
        public static final int tvDriverName = R.id.tvDriverName;
        public static final int tvFeatures = R.id.tvFeatures;
        public static final int tvFirstLine = R.id.tvFirstLine;
        public static final int tvFirstLineAdd = R.id.tvFirstLineAdd;
        public static final int tvHeaderLine = R.id.tvHeaderLine;
        public static final int tvInfo = R.id.tvInfo;
        public static final int tvOptionFirstLine = R.id.tvOptionFirstLine;
        public static final int tvOptionFirstLineAdd = R.id.tvOptionFirstLineAdd;
        public static final int tvOptionSecondLine = R.id.tvOptionSecondLine;
        public static final int tvPaymentVariant = R.id.tvPaymentVariant;
        public static final int tvRating = R.id.tvRating;
        public static final int tvSecondLine = R.id.tvSecondLine;
        public static final int tvText = R.id.tvText;
        public static final int tvTime = R.id.tvTime;
        public static final int tvTitle = R.id.tvTitle;
        public static final int tvTripStatus = R.id.tvTripStatus;
        public static final int tvTransferCompanyDescrUser = R.id.tvTransferCompanyDescrUser;
        public static final int tvTripStateInfo = R.id.tvTripStateInfo;
        // the order screen and its widgets
        public static final int bottom_content = R.id.bottom_content;
        public static final int btnAdd = R.id.btnAdd;
        public static final int btnChooseAuto = R.id.btnChooseAuto;
        public static final int btnCreateOrder = R.id.btnCreateOrder;
        public static final int btnOk = R.id.btnOk;
        public static final int fbAlignMap = R.id.fbAlignMap;
        public static final int ivCar = R.id.ivCar;
        public static final int ivOrder = R.id.ivOrder;
        public static final int ivPlus = R.id.ivPlus;
        public static final int liPayType = R.id.liPayType;
        public static final int liTime = R.id.liTime;
        public static final int liWishes = R.id.liWishes;
        public static final int llAction = R.id.llAction;
        public static final int llAdd = R.id.llAdd;
        public static final int llAddress = R.id.llAddress;
        /**
         * The R.id entry on the right must exist exactly as spelled, so llAdressWithAction is used
         * as it stands.
         */
        public static final int llAdressWithAction = R.id.llAdressWithAction;
        public static final int llFrom = R.id.llFrom;
        public static final int llTo = R.id.llTo;
        public static final int orderAddresses = R.id.orderAddresses;
        public static final int orderOptions = R.id.orderOptions;
        public static final int progressBar = R.id.progressBar;
        public static final int rlChooseAuto = R.id.rlChooseAuto;
        public static final int rvOptions = R.id.rvOptions;
        public static final int svContainer = R.id.svContainer;
        public static final int tvDescrUserAttention = R.id.tvDescrUserAttention;
        public static final int tvDistance = R.id.tvDistance;
        public static final int tvFromFirstLine = R.id.tvFromFirstLine;
        public static final int tvFromSecondLine = R.id.tvFromSecondLine;
        public static final int tvNearestAutoCount = R.id.tvNearestAutoCount;
        public static final int tvOptionDescrUser = R.id.tvOptionDescrUser;
        public static final int tvOptionName = R.id.tvOptionName;
        public static final int tvTariffName = R.id.tvTariffName;
        public static final int tvToFirstLine = R.id.tvToFirstLine;
        public static final int tvWishesInfo = R.id.tvWishesInfo;

        /**
         * The ids after the blank line are read the same way, each from its own R.id entry when
         * ViewIds is first initialised.
         */
        public static final int listTrip = R.id.listTrip;
        public static final int llHaveDialog = R.id.llHaveDialog;
        public static final int llOption = R.id.llOption;
        public static final int llTripHistoryItem = R.id.llTripHistoryItem;
        public static final int mapView = R.id.mapView;
        public static final int tvEmpty = R.id.tvEmpty;

        /**
         * Private so ViewIds only holds constants and is never instantiated.
         */
        private ViewIds() {
        }
    }

    /** Attribute sets of the app's own widgets (R.styleable). */
    public static final class StyleableAttrs {
        /**
         * Each field is the same int[] object as its R.styleable entry, not a copy. It is the
         * attribute set a widget passes to obtainStyledAttributes, and the R.styleable index
         * constants of that set refer to its element order. The array must therefore be read and
         * never reordered.
         */
        public static final int[] ButtonOvalAccent = R.styleable.ButtonOvalAccent;
        public static final int[] ButtonWithImageOval = R.styleable.ButtonWithImageOval;
        public static final int[] ListItemAddressWidget = R.styleable.ListItemAddressWidget;

        /**
         * The blank line above only separates groups; ListItemWidget and PayItemWidget are read
         * from R.styleable exactly like the three above.
         */
        public static final int[] ListItemWidget = R.styleable.ListItemWidget;
        public static final int[] PayItemWidget = R.styleable.PayItemWidget;

        /**
         * Private for the same reason as the ViewIds constructor.
         */
        private StyleableAttrs() {
        }
    }
}
