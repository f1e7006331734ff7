/*
 * Presents an address record returned by the server as a suggestion. The subtitle is the record's
 * first line plus an optional suffix, and the detail is its second line. The title is always
 * empty.
 */
package lime.taxi.key.lib.ngui.address.item;

import android.text.TextUtils;

import lime.taxi.key.id52.R;
import lime.taxi.taxiclient.webAPIv2.RespAddressInfo;

public class RespAddressSuggestion extends BaseSuggestion {

    RespAddressInfo info;
    String suffix;

    public RespAddressSuggestion(RespAddressInfo info, String suffix) {
        this.info = info;
        this.suffix = suffix;
    }

    @Override
    public String getTitle() {
        return "";
    }

    public String getType(){
        return info.getType();
    }

    public RespAddressInfo getInfo() {
        return info;
    }

    @Override
    public Integer getIconRes() {
        return R.drawable.ic_suggest_comment;
    }

    @Override
    public String getSubtitle() {
        String accum = "";
        // Example: a first line "Main 5" and the suffix "entrance 2" give "Main 5, entrance 2". A
        // null or empty suffix yields the first line alone.
        if (!TextUtils.isEmpty(suffix)) {
            accum += info.getFirstLine() + ", " + suffix;
        } else {
            accum += info.getFirstLine();
        }
        return accum;
    }

    @Override
    public String getDetail() {
        return info.getSecondLine();
    }


}
