/*
 * Suggestion row read by Jackson from JSON fields name, name_short and type, with unknown fields
 * skipped; the adapter uses type "street" to fill the query instead of searching.
 */
package lime.taxi.key.lib.ngui.address.suggest

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.address.IAddressListItem

@JsonIgnoreProperties(ignoreUnknown = true)
class CustomSuggestYandex : IAddressListItem {
    var name: String = ""
    @JsonProperty("name_short")
    var shortName: String = ""
    var type: String = ""

    fun getDisplayText(): String {
        // For name "Lenina" and shortName "Moscow" this gives "Lenina, Moscow", which the adapter
        // uses as a query or search text.
        return "$name, $shortName"
    }

    override fun getLabel(): String {
        return name
    }

    override fun getTitle(): String {
        return shortName
    }

    override fun getSubtitle(): String? {
        return null
    }

    override fun getIcon(): Int {
        return R.drawable.ic_suggest_comment
    }

    /**
     * The longitude, latitude and note setters keep nothing, so values passed to them are dropped.
     */
    fun setLongitude(value: Double) {
    }

    fun setLatitude(value: Double) {
    }

    fun setNote(note: String?) {
    }
}
