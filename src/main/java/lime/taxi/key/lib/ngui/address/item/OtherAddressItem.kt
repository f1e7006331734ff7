/*
 * Shows a fixed "other" row in the address list, with empty title and detail and a subtitle taken
 * from a string resource.
 */
package lime.taxi.key.lib.ngui.address.item

import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.ClientApplication
import lime.taxi.key.lib.ngui.address.AddressDisplay

class OtherAddressItem: AddressDisplay {
    override val iconRes: Int? = R.drawable.ic_suggest_comment
    /**
     * Looked up again on each read through the application singleton, so it follows the current
     * locale.
     */
    override val subtitle: String?
        get() = ClientApplication.getInstance().getResources().getString(R.string.frmaddressdetail_other)
    override val title: String? = ""
    override val detail: String? = ""
}
