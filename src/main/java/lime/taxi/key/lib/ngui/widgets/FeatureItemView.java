/*
 * Shows one order feature as a list row with a title, an optional cost, an optional comment, a
 * header line and an on/off switch. The constructor inflates the row layout, applies text from XML
 * attributes and takes colours from the theme. setFeatureInfo fills the row from a FeatureInfo and
 * wires the switch so each toggle is written into the session's composing order, which is then
 * rechecked asynchronously. Every text setter ends by recomputing the container height from which
 * lines are visible.
 */
package lime.taxi.key.lib.ngui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.LibResources.StyleableAttrs;
import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.key.lib.format.DisplayFormats;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.FeatureInfo;

public class FeatureItemView extends LinearLayout {

    private TextView firstLineView;
    private TextView firstLineAddView;
    private TextView secondLineView;
    private TextView headerLineView;
    private LinearLayout containerView;
    private SwitchCompat valueSwitch;

    /**
     * Theme colours captured in the constructor; passing null to the colour setters restores
     * these.
     */
    private int firstLineTextColor;
    private int secondLineTextColor;

    private FeatureInfo featureInfo;

    public FeatureInfo getFeatureInfo() {
        return featureInfo;
    }

    /**
     * Call only after construction, since it writes to views found in the constructor; fi must not
     * be null.
     */
    public void setFeatureInfo(FeatureInfo fi) {
        this.featureInfo = fi;
        setFirstLine(fi.getName());
        setSecondLine(fi.getComment());
        // A zero cost hides the cost text.
        if (fi.getCost() == 0) {
            this.setFirstLineAdd(null);
        } else {
            DisplayFormats dfc = Session.getInstance().getSettings().getFormatters();
            // The cost goes through the session formatters and the cost_exact string before being
            // shown beside the title.
            this.setFirstLineAdd(getResources().getString(R.string.cost_exact, dfc.formatter.formatOne(fi.getCost())));
        }

        // show the switch with the feature's value and store changes in the composing order
        this.valueSwitch.setVisibility(View.VISIBLE);
        // The checked state is set before the new listener is attached, so this initial value is
        // not written back through that listener.
        this.valueSwitch.setChecked(fi.getValue() == Boolean.TRUE);
        this.valueSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Looks in the order's saved feature list for an entry with the same idx and
                // updates every match.
                ComposingOrderData cod = Session.getInstance().getAppState().COMPOSINGORDER.getComposingOrderData();
                boolean found = false;
                for (FeatureInfo fi : cod.getFeatureSavedValues()) {
                    // This loop variable shadows the method parameter fi. getFeatureInfo() is used
                    // for the row's own feature.
                    if (fi.getIdx() == getFeatureInfo().getIdx()) {
                        fi.setValue(isChecked);
                        found = true;
                    }
                }
                if (!found) {
                    // With no saved entry, this row's own FeatureInfo object is stored in the
                    // list, so later toggles find and update that same object.
                    getFeatureInfo().setValue(isChecked);
                    cod.getFeatureSavedValues().add(getFeatureInfo());
                }
                // Runs after every toggle so the order's parameters are rechecked with the new
                // feature value.
                Session.getInstance().getAppState().COMPOSINGORDER.getComposingOrderData().checkOrderParamsAsync();
            }
        });

        // The tag exposes the feature to code that only holds the view, for example a click
        // handler.
        setTag(fi);
    }

    public FeatureItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this LinearLayout itself, so the row's children become direct content of
        // the widget.
        inflater.inflate(R.layout.listitem2linefeature, this);
        this.firstLineView = (TextView) findViewById(R.id.tvFirstLine);
        this.firstLineAddView = (TextView) findViewById(R.id.tvFirstLineAdd);
        this.secondLineView = (TextView) findViewById(R.id.tvSecondLine);
        this.headerLineView = (TextView) findViewById(R.id.tvHeaderLine);
        this.containerView = (LinearLayout) findViewById(R.id.llContainer);
        this.valueSwitch = (SwitchCompat) findViewById(R.id.swValue);

        // Map XML style attributes to local fields
        TypedArray a = context.obtainStyledAttributes(
                attrs, StyleableAttrs.ListItemWidget, 0, 0
        );
        try {
            // Indices 2, 3, 6 and 4 select entries of StyleableAttrs.ListItemWidget. A missing
            // attribute yields null, which the setters treat as an empty line.
            this.setFirstLine(a.getString(2));
            this.setFirstLineAdd(a.getString(3));
            this.setSecondLine(a.getString(6));
            this.setHeaderLine(a.getString(4));
        } finally {
            // recycle() returns the TypedArray to the framework pool. It sits in finally so it
            // also runs if a setter throws.
            a.recycle();
        }

        int currAttributes[] = new int[]{
                android.R.attr.textColorPrimary,
                android.R.attr.textColorSecondary,
                android.R.attr.selectableItemBackground,
        };
        TypedArray b = context.obtainStyledAttributes(attrs, currAttributes, 0, 0);
        try {
            // Falls back to the Black colour resource when the theme gives no textColorPrimary.
            this.firstLineTextColor = b.getColor(0/*textColorPrimary*/, getResources().getColor(R.color.Black));
            // null makes setFirstLineTextColor apply the colour stored on the line above.
            this.setFirstLineTextColor(null);
            this.firstLineAddView.setTextColor(this.firstLineTextColor);
            this.secondLineTextColor = b.getColor(1/*textColorSecondary*/, getResources().getColor(R.color.Black));
            this.secondLineView.setTextColor(this.secondLineTextColor);
            this.headerLineView.setTextColor(this.secondLineTextColor);
            // If the theme lacks selectableItemBackground this is 0, and setBackgroundResource(0)
            // removes the background.
            int backgroundId = b.getResourceId(2/*selectableItemBackground*/, 0);
            this.setBackgroundResource(backgroundId);
        } finally {
            b.recycle();
        }

        updateContainerLayout();
    }

    public void setFirstLine(String text) {
        this.firstLineView.setText(text);
        updateContainerLayout();
    }

    public void setFirstLineAdd(String text) {
        this.firstLineAddView.setText(text);
        updateContainerLayout();
    }

    public void setSecondLine(String text) {
        // Both null and "" hide the line completely (GONE). This changes the row height chosen by
        // updateContainerLayout.
        if (text == null || "".equals(text)) {
            this.secondLineView.setVisibility(View.GONE);
            this.secondLineView.setText(null);
        } else {
            this.secondLineView.setVisibility(View.VISIBLE);
            this.secondLineView.setText(text);
        }
        updateContainerLayout();
    }

    public void setHeaderLine(String text) {
        if (text == null || "".equals(text)) {
            this.headerLineView.setVisibility(View.GONE);
            this.headerLineView.setText(null);
        } else {
            this.headerLineView.setVisibility(View.VISIBLE);
            this.headerLineView.setText(text);
        }
        updateContainerLayout();
    }

    private void updateContainerLayout() {
        // The row is 48 dp tall, or 72 dp when a comment or header line shows. The container gets
        // a minimum of height minus 20 dp plus a 20 dp top margin, for example 52 + 20 = 72 dp.
        int height = 48;
        if (this.secondLineView.getVisibility() == VISIBLE
            || this.headerLineView.getVisibility() == VISIBLE) {
            height = 72;
        }
        Session session = Session.getInstance();
        this.containerView.setMinimumHeight(session.dpToPx(height - 20));
        // The cast assumes the container's parent is a LinearLayout, since it uses
        // LinearLayout.LayoutParams.
        LayoutParams layoutParams = (LayoutParams) this.containerView.getLayoutParams();
        layoutParams.topMargin = session.dpToPx(20);
        this.containerView.setLayoutParams(layoutParams);
    }

    public void setFirstLineTextColor(Integer color) {
        if (color == null) {
            color = this.firstLineTextColor;
        }
        this.firstLineView.setTextColor(color);
    }

    public void setSecondLineTextColor(Integer color) {
        if (color == null) {
            color = this.secondLineTextColor;
        }
        this.secondLineView.setTextColor(color);
    }
}
