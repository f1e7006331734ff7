package lime.taxi.key.lib.ngui.address.suggest

import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.ClientApplication
import lime.taxi.key.lib.ngui.address.IAddressListItem

/**
 * The "other" entry at the end of the address list. Clicking it clears the suggestions. Its label
 * is empty.
 */
class ManualSuggest : IAddressListItem {
    override fun getTitle(): String {
        return ClientApplication.getInstance().resources.getString(R.string.frmaddressdetail_other)
    }

    override fun getSubtitle(): String {
        return ""
    }

    override fun getIcon(): Int? {
        return R.drawable.ic_suggest_comment
    }

    override fun getLabel(): String {
        return ""
    }
}
