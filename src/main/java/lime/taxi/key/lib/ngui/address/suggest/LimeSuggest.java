/*
 * List item that wraps a server RespAddressInfo together with an optional user comment. The first
 * line of the info, plus the comment, forms the title, and the second line forms the subtitle.
 */
package lime.taxi.key.lib.ngui.address.suggest;

import android.text.TextUtils;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.ngui.address.IAddressListItem;
import lime.taxi.taxiclient.webAPIv2.RespAddressInfo;

public class LimeSuggest implements IAddressListItem {

    RespAddressInfo info;
    String comment;

    public LimeSuggest(RespAddressInfo info, String comment) {
        this.info = info;
        this.comment = comment;
    }

    public RespAddressInfo getInfo() {
        return info;
    }

    /**
     * A non-empty comment is appended after ", ". Example: "Lenina 5" with the comment "gate"
     * gives "Lenina 5, gate". A null or empty comment leaves the first line as it is.
     */
    @Override
    public String getTitle() {
        if (!TextUtils.isEmpty(comment)) {
            return info.getFirstLine() + ", " + comment;
        }
        return info.getFirstLine();
    }

    @Override
    public String getSubtitle() {
        return info.getSecondLine();
    }

    @Override
    public String getLabel() {
        return "";
    }

    public String getType() {
        return info.getType();
    }

    @Override
    public Integer getIcon() {
        return R.drawable.ic_suggest_comment;
    }
}
