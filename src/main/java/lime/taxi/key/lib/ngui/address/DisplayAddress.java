/*
 * Immutable address entry for list display, implementing the list-item contract. The first
 * constructor builds a plain entry that is neither primary nor selected. The second copies an
 * existing entry's icon, title, subtitle and full text, and replaces its label and both flags.
 * getDisplayName joins subtitle and title into one line.
 */
package lime.taxi.key.lib.ngui.address;

import android.text.TextUtils;

public class DisplayAddress implements IAddressListItem {

    private final int icon;

    private final String label;

    private final String title;

    private final String subtitle;

    private final boolean primary;

    private final boolean selected;

    private final String fullText;

    /**
     * The Integer icon is unboxed into an int field, so passing null throws NullPointerException.
     */
    public DisplayAddress(Integer icon, String label, String title, String subtitle, String fullText) {
        this.icon = icon;
        this.label = label;
        this.title = title;
        this.subtitle = subtitle;
        this.primary = false;
        this.selected = false;
        this.fullText = fullText;
    }

    public String getFullText() {
        return fullText;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike. For example, subtitle "Centre" and title "Main
     * St 5" give "Centre, Main St 5", while an empty subtitle gives "Main St 5" alone.
     */
    public String getDisplayName() {
        return (!TextUtils.isEmpty(getSubtitle()) ? (getSubtitle() + ", ") : "") +
                getTitle();
    }

    public boolean isPrimary() {
        return primary;
    }

    @Override
    public Integer getIcon() {
        return icon;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * The source address must be non-null. Only the label and the two flags change, so callers can
     * re-tag an existing entry without rebuilding its text.
     */
    public DisplayAddress(DisplayAddress address, boolean primary, boolean selected, String label) {
        this.icon = address.getIcon();
        this.label = label;
        this.title = address.getTitle();
        this.subtitle = address.getSubtitle();
        this.primary = primary;
        this.selected = selected;
        this.fullText = address.fullText;
    }
}
