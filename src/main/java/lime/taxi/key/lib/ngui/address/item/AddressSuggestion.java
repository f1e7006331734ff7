/*
 * Shows a free-text address suggestion as a list entry. The typed text is the subtitle, and the
 * detail line comes from an address attached later through the setters. getDetail prefers the
 * resolved building address, falls back to the candidate, and returns null when neither is set.
 * The selected flag is only stored here and read back by callers.
 */
package lime.taxi.key.lib.ngui.address.item;

import android.text.TextUtils;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.ngui.address.BaseAddress2;
import lime.taxi.key.lib.ngui.address.BuildingAddress;

public class AddressSuggestion extends BaseSuggestion {

    String text;

    boolean selected;

    /**
     * Set from outside once the text is matched to a building. When non-null, it takes priority
     * over the candidate in getDetail.
     */
    BuildingAddress resolvedAddress;
    /**
     * Fallback source for the detail line while no resolved address exists; it may or may not be a
     * building address.
     */
    BaseAddress2 candidate;

    public AddressSuggestion(String text) {
        this.text = text;
    }

    @Override
    public String getTitle() {
        return "";
    }

    public String getText() {
        return text;
    }

    @Override
    public Integer getIconRes() {
        return R.drawable.ic_suggest_comment;
    }

    @Override
    public String getSubtitle() {
        return getText();
    }

    @Override
    public String getDetail() {
        // Only building addresses get a city prefix; any other candidate shows just its own
        // summary.
        if (resolvedAddress != null) {
            return formatAddress(resolvedAddress);
        } else if (candidate != null){
            if (candidate instanceof BuildingAddress) {
                return formatAddress((BuildingAddress) candidate);
            } else {
                return candidate.toAddressItem().buildSummary();
            }
        } else {
            return null;
        }
    }

    private String formatAddress(BuildingAddress buildingAddress) {
        // Example: a city name "CityA" and a summary "Main 5" give "CityA, Main 5". An empty or
        // null city name leaves only the summary, with no leading comma.
        String accum = "";
        if (!TextUtils.isEmpty(buildingAddress.getInfo().getCityName())) {
            accum += buildingAddress.getInfo().getCityName() + ", ";
        }
        accum += buildingAddress.toAddressItem().buildSummary();
        return accum;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public BuildingAddress getResolvedAddress() {
        return resolvedAddress;
    }

    public void setResolvedAddress(BuildingAddress resolvedAddress) {
        this.resolvedAddress = resolvedAddress;
    }

    public void setCandidate(BaseAddress2 candidate) {
        this.candidate = candidate;
    }
}
