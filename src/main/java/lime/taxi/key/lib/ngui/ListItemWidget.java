/*
 * A list row built from the listitem2lineicon layout, with a header, a first line and an addition
 * to it, a second line, a leading icon, a chevron, and favourite and history markers. Content
 * comes from XML attributes in the constructor or from an AddressDisplay through setAddress, and
 * create and obtain give adapters a new or recycled row. Each setter that changes text or icon
 * visibility calls updateLayout, which works out the container's top margin and minimum height
 * from which views are visible. Theme text colours are stored so the colour setters can restore
 * them when passed null.
 */
package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.ngui.address.AddressDisplay;
import lime.taxi.key.lib.ngui.address.SelectableAddressDisplay;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.utils.AddressUtils;

public class ListItemWidget extends LinearLayout {

    /**
     * Builds the row without an AttributeSet and fills it from display; unlike obtain, it sets no
     * chevron.
     */
    public static ListItemWidget create(Context context, final AddressDisplay display){
        ListItemWidget listItem = new ListItemWidget(context, null);
        listItem.setAddress(display);
        return listItem;
    }

    /**
     * A convertView that is a ListItemWidget is reused and only refilled, keeping whatever chevron
     * it already had; any other view is ignored and a new row with a right chevron is created.
     */
    public static ListItemWidget obtain(Context context, final AddressDisplay display, View convertView){
        if (convertView == null || !(convertView instanceof ListItemWidget)) {
            ListItemWidget view = create(context, display);
            view.setChevronIcon(view.getResources().getDrawable(R.drawable.ic_chevron_right_black_18dp));
            return view;
        }
        ListItemWidget listItem = (ListItemWidget) convertView;
        listItem.setAddress(display);
        return listItem;
    }

    /**
     * With an icon resource, the display's icon is shown, but a title recognised as home or work
     * replaces it with the home or work icon, and work wins if both match. With no icon resource
     * there is no icon, even for a home title. A selectable display that is selected shows the
     * favourite mark; one that is selectable but not selected shows the history mark. Any other
     * display shows neither. The display is stored as the tag so it can be read back from the row.
     */
    public void setAddress(final AddressDisplay display) {
        setHeaderLine(display.getTitle());
        setFirstLine(display.getSubtitle());
        setSecondLine(display.getDetail());
        if (display.getIconRes() != null) {
            setIcon(getResources().getDrawable(display.getIconRes()));
            if (display.getTitle() != null) {
                if (AddressUtils.isHomeAddress(display.getTitle()))
                    setIcon(getResources().getDrawable(R.drawable.ic_home_grey600_24dp));
                if (AddressUtils.isWorkAddress(display.getTitle()))
                    setIcon(getResources().getDrawable(R.drawable.ic_work_grey600_24dp));
            }
        }
        else {
            setIcon(null);
        }
        if (display instanceof SelectableAddressDisplay) {
            boolean selected = ((SelectableAddressDisplay) display).isSelected();
            setFavorited(selected);
            setHistory(((SelectableAddressDisplay) display).isSelectable() && !selected);
        }
        else {
            setFavorited(false);
            setHistory(false);
        }
        setTag(display);
    }

    protected TextView firstLine, secondLine, headerLine;
    private TextView firstLineAdd;
    private ImageView icon, historyIcon, favoritedIcon, chevron;
    protected View iconContainer;
    private LinearLayout container, textArea;

    /**
     * The layout is inflated into this view before any findViewById, because every setter below
     * works on those child views.
     */
    public ListItemWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(infService);
        inflater.inflate(R.layout.listitem2lineicon, this);

        firstLine  = (TextView) findViewById(R.id.tvFirstLine);
        firstLineAdd  = (TextView) findViewById(R.id.tvFirstLineAdd);
        secondLine = (TextView) findViewById(R.id.tvSecondLine);
        headerLine = (TextView) findViewById(R.id.tvHeaderLine);
        iconContainer = findViewById(R.id.frIconContainer);
        icon = (ImageView) findViewById(R.id.ivIcon);
        chevron = (ImageView) findViewById(R.id.ivChevron);
        favoritedIcon = (ImageView) findViewById(R.id.ivFavorited);
        historyIcon = (ImageView) findViewById(R.id.ivHistory);
        container = (LinearLayout) findViewById(R.id.llContainer);
        textArea = (LinearLayout) findViewById(R.id.llTextArea);

        // Custom attributes are read by index from the ListItemWidget styleable, and recycle runs
        // in finally so the TypedArray is returned even if a setter throws.
        TypedArray a = context.obtainStyledAttributes(attrs, lime.taxi.key.lib.R.styleable.ListItemWidget, 0, 0);
        try {
            setFirstLine(a.getString(2));
            setFirstLineAdd(a.getString(3));
            setSecondLine(a.getString(6));
            setHeaderLine(a.getString(4));
            setIcon(a.getDrawable(5));
            setChevronIcon(a.getDrawable(0));
            setFavorited(a.getBoolean(1, false));
        } finally {
            a.recycle();
        }
        // The indexes used below follow this array's order; Black is the fallback for either
        // colour the theme does not define.
        int[] attrList = new int[]{
                android.R.attr.textColorPrimary, //0
                android.R.attr.textColorSecondary, //1
                android.R.attr.selectableItemBackground //2
        };
        a = context.obtainStyledAttributes(attrs, attrList, 0, 0);
        try {
            // The same array is used under this second name, so index 1 below still reads
            // textColorSecondary.
            TypedArray textPrimary = a;
            firstLineColor = textPrimary.getColor(0, getResources().getColor(R.color.Black));
            // Passing null applies firstLineColor, so that field has to be assigned on the line
            // above first.
            setFirstLineTextColor(null);
            firstLineAdd.setTextColor(firstLineColor);
            secondLineColor = textPrimary.getColor(1, getResources().getColor(R.color.Black));
            secondLine.setTextColor(secondLineColor);
            headerLine.setTextColor(secondLineColor);
            // SRC_IN replaces the drawable's colours with the secondary text colour and keeps its
            // alpha, so the icon and chevron take on the same tint as the header and second line.
            icon.setColorFilter(secondLineColor, PorterDuff.Mode.SRC_IN);
            chevron.setColorFilter(secondLineColor, PorterDuff.Mode.SRC_IN);
            // A theme with no selectableItemBackground yields 0, and setBackgroundResource(0)
            // removes the background.
            setBackgroundResource(a.getResourceId(2, 0));
        } finally {
            a.recycle();
        }
        updateLayout();
    }

    /**
     * Theme colours captured in the constructor and used as defaults when the colour setters
     * receive null.
     */
    private int firstLineColor, secondLineColor;

    /**
     * Only setAddress and the constructor's attribute reading call this; outside code uses
     * setIvFavoritedVisible.
     */
    private void setFavorited(boolean fav) {
        favoritedIcon.setVisibility(fav ? VISIBLE : GONE);
    }

    public void setHistory(boolean history) {
        historyIcon.setVisibility(history ? VISIBLE : GONE);
    }

    public void setFirstLine(String text) {
        firstLine.setText(text);
        updateLayout();
    }

    public void setFirstLineAdd(String text) {
        firstLineAdd.setText(text);
        updateLayout();
    }

    /**
     * Null and the empty string both hide the line, and updateLayout runs afterwards because the
     * row height depends on whether it is visible.
     */
    public void setSecondLine(String text) {
        if (text == null || "".equals(text)) {
            secondLine.setVisibility(GONE);
            secondLine.setText(null);
        }
        else {
            secondLine.setVisibility(VISIBLE);
            secondLine.setText(text);
        }
        updateLayout();
    }

    /**
     * Follows the same rules as setSecondLine, and a visible header also keeps the icon container
     * shown in updateLayout.
     */
    public void setHeaderLine(String text) {
        if (text == null || "".equals(text)) {
            headerLine.setVisibility(GONE);
            headerLine.setText(null);
        }
        else {
            headerLine.setVisibility(VISIBLE);
            headerLine.setText(text);
        }
        updateLayout();
    }

    /**
     * The top margin is 20dp with an icon and 16dp without one; the icon container stays visible
     * when either the icon or the header is shown. The minimum height is 72dp with a second line
     * or header, 56dp with only the icon container, and 48dp otherwise. The container gets the
     * minimum height less the margin, so with an icon and a second line it is 72 - 20 = 52dp plus
     * a 20dp margin, which gives 72dp in total.
     */
    protected void updateLayout() {
        int topMarginDp = 16, minHeightDp;
        if (icon.getVisibility() == VISIBLE) {
            topMarginDp = 20;
            iconContainer.setVisibility(VISIBLE);
        }
        else {
            if (headerLine.getVisibility() == VISIBLE) {
                topMarginDp = 16;
                iconContainer.setVisibility(VISIBLE);
            }
            else {
                iconContainer.setVisibility(GONE);
            }
        }
        if (secondLine.getVisibility() == VISIBLE || headerLine.getVisibility() == VISIBLE) {
            minHeightDp = 72;
        }
        else {
            if (iconContainer.getVisibility() == VISIBLE) {
                minHeightDp = 56;
            }
            else {
                minHeightDp = 48;
            }
        }
        Session session = Session.getInstance();
        container.setMinimumHeight(session.dpToPx(minHeightDp - topMarginDp));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
        params.topMargin = session.dpToPx(topMarginDp);
        container.setLayoutParams(params);
    }

    /**
     * Sets the icon container's own margin, which updateLayout does not touch, so the value stays
     * in place through later updates.
     */
    public void setIconMarginTop(float topMarginDp) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iconContainer.getLayoutParams();
        params.topMargin = Session.getInstance().dpToPx(topMarginDp);
        iconContainer.setLayoutParams(params);
    }

    /**
     * Visibility is set before updateLayout because the layout step reads it to pick the margin
     * and height.
     */
    public void setIcon(Drawable drawable) {
        if (drawable == null) {
            icon.setVisibility(GONE);
        }
        else {
            icon.setVisibility(VISIBLE);
        }
        icon.setImageDrawable(drawable);
        updateLayout();
    }

    /**
     * Takes a View visibility constant (VISIBLE, INVISIBLE or GONE) as it is.
     */
    public void setIvFavoritedVisible(int visible) {
        favoritedIcon.setVisibility(visible);
    }

    /**
     * A null drawable hides the chevron, and a non-null one shows it.
     */
    public void setChevronIcon(Drawable drawable) {
        if (drawable == null) {
            chevron.setVisibility(GONE);
        }
        else {
            chevron.setVisibility(VISIBLE);
        }
        chevron.setImageDrawable(drawable);
        updateLayout();
    }

    /**
     * Null restores the theme's primary text colour captured in the constructor.
     */
    public void setFirstLineTextColor(Integer color) {
        if (color == null) {
            color = firstLineColor;
        }
        firstLine.setTextColor(color);
    }

    public void setSecondLineTextColor(Integer color) {
        if (color == null) {
            color = secondLineColor;
        }
        secondLine.setTextColor(color);
    }

    public View getIconContainer() {
        return iconContainer;
    }

    /**
     * Replaces the secondary-colour tint applied to the chevron in the constructor.
     */
    public void setIvChevronColorFilter(int color) {
        chevron.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public View getTextContainer() {
        return textArea;
    }

}
