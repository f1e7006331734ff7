/*
 * Renders one order option as a list row with a title, an optional price, an optional description,
 * an optional header and an on/off switch, styled from XML attributes and theme colours.
 * setFeatureInfo fills the row and wires the switch. Each switch change is written into the
 * session's composing-order list of saved option values, updating entries with the same index or
 * appending the option, and then the order parameters are rechecked asynchronously. Every text
 * setter calls updateContainerLayout, which picks a 48 or 72 dp row height depending on whether
 * the second line or the header line is visible.
 */
package lime.taxi.key.lib.ngui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v7.widget.SwitchCompat;
import android.support.v4.content.ContextCompat;

import lime.taxi.key.lib.LibResources.StyleableAttrs;

import lime.taxi.key.lib.format.DisplayFormats;

import java.math.BigDecimal;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.FeatureInfo;

public class ListItemFeatureWidget extends LinearLayout {

    private FeatureInfo featureInfo;

    private TextView    firstLineView;
    private TextView    firstLineAddView;
    private TextView    secondLineView;
    private TextView    headerLineView;
    private LinearLayout containerLayout;
    private SwitchCompat featureSwitch;

    private int firstLineTextColor;
    private int secondLineTextColor;

    /**
     * Inflates the row layout into this view. The texts come from the styleable attributes, and
     * the colours come from the theme's primary and secondary text colours, falling back to
     * R.color.Black when a colour is missing.
     */
    public ListItemFeatureWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.listitem2linefeature, this);
        this.firstLineView = (TextView)findViewById(R.id.tvFirstLine);
        this.firstLineAddView = (TextView)findViewById(R.id.tvFirstLineAdd);
        this.secondLineView = (TextView)findViewById(R.id.tvSecondLine);
        this.headerLineView = (TextView)findViewById(R.id.tvHeaderLine);
        this.containerLayout = (LinearLayout)findViewById(R.id.llContainer);
        this.featureSwitch = (SwitchCompat)findViewById(R.id.swValue);


        // Indexes 2, 3, 6 and 4 are positions in StyleableAttrs.ListItemWidget and must follow its
        // order. These setters call updateContainerLayout, so the views must already be looked up.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.ListItemWidget, 0, 0);
        try {
            setFirstLine(a.getString(2));
            setFirstLineAdd(a.getString(3));
            setSecondLine(a.getString(6));
            setHeaderLine(a.getString(4));
        } finally {
            a.recycle();
        }

        // Indexes 0, 1 and 2 read below follow the order of this array: two text colours, then the
        // row background.
        int[] textSizeAttr = new int[] {android.R.attr.textColorPrimary,
                                        android.R.attr.textColorSecondary,
                                        android.R.attr.selectableItemBackground};

        a = context.obtainStyledAttributes(attrs, textSizeAttr, 0, 0);
        try {

            this.firstLineTextColor = a.getColor(0, ContextCompat.getColor(context, R.color.Black));
            // Null makes the setter apply the stored firstLineTextColor, so that field must be
            // assigned first.
            setFirstLineTextColor(null);
            this.firstLineAddView.setTextColor(this.firstLineTextColor);
            this.secondLineTextColor = a.getColor(1, ContextCompat.getColor(context, R.color.Black));
            this.secondLineView.setTextColor(this.secondLineTextColor);
            this.headerLineView.setTextColor(this.secondLineTextColor);
            // If selectableItemBackground is not resolved, the id is 0, and
            // setBackgroundResource(0) leaves the row with no background.
            int rowBackGroundResId = a.getResourceId(2, 0);
            setBackgroundResource(rowBackGroundResId);
        } finally {
            a.recycle();
        }

        updateContainerLayout();
     }

    /**
     * Every saved entry whose index equals this option's index gets the new value. If none
     * matches, this widget's own FeatureInfo is flagged and appended. For example, with saved
     * entries [idx 3], switching idx 5 on appends the idx 5 object with value true, and later
     * toggles then update that same object.
     */
    private void onFeatureCheckedChanged(CompoundButton buttonView, boolean isChecked){
        ComposingOrderData composingOrderData = Session.getInstance().getAppState().COMPOSINGORDER.getComposingOrderData();
        boolean featureIsExists = false;
        for(FeatureInfo info : composingOrderData.getFeatureSavedValues()) {
            if (info.getIdx() == getFeatureInfo().getIdx()) {
                info.setValue(isChecked);
                featureIsExists = true;
            }
        }

        if (!featureIsExists) {
            getFeatureInfo().setValue(isChecked);
            composingOrderData.getFeatureSavedValues().add(getFeatureInfo());
        }
        // Runs after the list is updated, so the check sees the new value.
        Session.getInstance().getAppState().COMPOSINGORDER.getComposingOrderData().checkOrderParamsAsync();
    }

    /**
     * With the second line or the header visible, the row is 72 dp: a 52 dp minimum height plus
     * the 20 dp top margin. Otherwise it is 28 + 20 = 48 dp. The first line never changes the
     * height.
     */
    private void updateContainerLayout(){
        int minHeight = 48;
        if (secondLineView.getVisibility() == VISIBLE || headerLineView.getVisibility() == VISIBLE) {
            minHeight = 72;
        }

        Session sa = Session.getInstance();
        // Subtracts 20 so that the fixed top margin set below brings the total to minHeight.
        containerLayout.setMinimumHeight(sa.dpToPx(minHeight - 20));


        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) containerLayout.getLayoutParams();
        params.topMargin = sa.dpToPx(20);
        containerLayout.setLayoutParams(params);

    }

    public FeatureInfo getFeatureInfo() {
        return featureInfo;
    }

    public void setFeatureInfo(FeatureInfo featureInfo) {
        this.featureInfo = featureInfo;
        setFirstLine(featureInfo.getName());
        setSecondLine(featureInfo.getComment());

        // A zero cost shows no price.
        if (featureInfo.getCost() != 0) {
            // Formats the nonzero cost with the session's display formatters into the cost_exact
            // string.
            DisplayFormats formatters = Session.getInstance().getSettings().getFormatters();
            setFirstLineAdd(getResources().getString(R.string.cost_exact, formatters.formatter.formatOne(featureInfo.getCost())));
        } else {
            setFirstLineAdd(null);
        }
        featureSwitch.setVisibility(VISIBLE);
        // A null value shows the switch as off.
        featureSwitch.setChecked(featureInfo.getValue() == Boolean.TRUE);
        // The listener reads getFeatureInfo when it fires, so it acts on whichever option was set
        // last.
        featureSwitch.setOnCheckedChangeListener(this::onFeatureCheckedChanged);
        this.setTag(featureInfo);
    }

    public void setFirstLine(String value) {
        firstLineView.setText(value);
        updateContainerLayout();
    }

    public void setFirstLineAdd(String value) {
        firstLineAddView.setText(value);
        updateContainerLayout();
    }

    /**
     * Passing null restores the theme colour read in the constructor.
     */
    public void setFirstLineTextColor(Integer value) {
        if (value == null) {
            value = firstLineTextColor;
        }
        firstLineView.setTextColor(value);
    }

    /**
     * A null or empty value hides the header and clears its text. If the second line is also
     * hidden, the row shrinks to 48 dp.
     */
    public void setHeaderLine(String value) {
        if (value != null && !"".equals(value)) {
            headerLineView.setVisibility(VISIBLE);
            headerLineView.setText(value);
        } else {
            headerLineView.setVisibility(GONE);
            headerLineView.setText(null);
        }
        updateContainerLayout();
    }

    /**
     * Same rule as the header: null or empty hides the line, which can drop the row to 48 dp.
     */
    public void setSecondLine(String value) {
        if (value != null && !"".equals(value)) {
            secondLineView.setVisibility(VISIBLE);
            secondLineView.setText(value);
        } else {
            secondLineView.setVisibility(GONE);
            secondLineView.setText(null);
        }
        updateContainerLayout();
    }

    /**
     * Passing null restores the theme's secondary text colour.
     */
    public void setSecondLineTextColor(Integer value) {
        if (value == null) {
            value = secondLineTextColor;
        }
        secondLineView.setTextColor(value);
    }

}
