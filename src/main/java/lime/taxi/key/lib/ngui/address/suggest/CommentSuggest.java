/*
 * Suggestion row whose title is a comment text and whose subtitle describes the address it belongs
 * to. Callers attach the address through the setters after construction. A separately set building
 * address takes priority over the general address when the subtitle is built.
 */
package lime.taxi.key.lib.ngui.address.suggest;

import android.text.TextUtils;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.ngui.address.LimeAddress;
import lime.taxi.key.lib.ngui.address.LimeBuildingAddress;

public class CommentSuggest extends SuggestPart {

    String text;

    LimeAddress address;

    LimeBuildingAddress buildingAddress;

    boolean hasDetail;

    public void setAddress(LimeAddress address) {
        this.address = address;
    }

    public CommentSuggest(String text) {
        this.text=text;
    }

    public String getText(){
        return text;
    }

    public void setBuildingAddress(LimeBuildingAddress buildingAddress){
        this.buildingAddress = buildingAddress;
    }

    public void setHasDetail(boolean hasDetail){
        this.hasDetail=hasDetail;
    }

    @Override
    public String getTitle() {
        return getText();
    }

    /**
     * Order of precedence: buildingAddress, then address formatted with its city if it is a
     * building, then the address's plain display text. The result is null when neither address is
     * set.
     */
    @Override
    public String getSubtitle() {
        if(buildingAddress!=null)
            return formatBuildingAddress(buildingAddress);

        if(address==null)
            return null;

        if(address instanceof LimeBuildingAddress)
            return formatBuildingAddress((LimeBuildingAddress)address);
        return address.toDisplayAddress().getText();
    }

    @Override
    public String getHint() {
        // Comment suggestions have no hint, so an empty string is returned instead of null.
        return "";
    }

    public LimeBuildingAddress getBuildingAddress() {
        return buildingAddress;
    }

    @Override
    public Integer getIcon() {
        return R.drawable.ic_suggest_comment;
    }

    public boolean getHasDetail(){
        return this.hasDetail;
    }

    /**
     * Prefixes the city name and ", " only when the city name is non-empty. Example: city "Kazan"
     * with text "Lenina 5" gives "Kazan, Lenina 5", while an empty city gives "Lenina 5".
     */
    private String formatBuildingAddress(LimeBuildingAddress address){
        String subtitle = "";
        if (!TextUtils.isEmpty(address.getBaseAddress().getCityName())) {
            subtitle += address.getBaseAddress().getCityName();
            subtitle += ", ";
        }
        subtitle += address.toDisplayAddress().getText();
        return subtitle;
    }
}
