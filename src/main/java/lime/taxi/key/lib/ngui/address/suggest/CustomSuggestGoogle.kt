/*
 * Google suggestion row: its title field serves as the list label, its subtitle field is shown as
 * the title, and getDisplayText joins both.
 */
package lime.taxi.key.lib.ngui.address.suggest

import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.address.IAddressListItem

class CustomSuggestGoogle : IAddressListItem {
    var comment: String = ""
    var type: String? = null
    // getters named apart from IAddressListItem's getTitle/getSubtitle, which return other values
    @get:JvmName("subtitleValue")
    var subtitle: String? = null
    @get:JvmName("titleValue")
    var title: String? = null

    fun getDisplayText(): String? {
        // Null fields print as "null"; title "Main St" with a null subtitle gives "Main St, null".
        return title + ", " + subtitle
    }

    override fun getTitle(): String? {
        return subtitle
    }

    override fun getIcon(): Int? {
        return R.drawable.ic_suggest_comment
    }

    override fun getSubtitle(): String? {
        return null
    }

    override fun getLabel(): String? {
        return title
    }
}
