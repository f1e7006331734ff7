/*
 * Holds an address suggestion read from JSON, with its coordinates, names and city, and shows it
 * in the suggestion list with the short name as subtitle and the full name as detail.
 */
package lime.taxi.key.lib.ngui.address.item

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import lime.taxi.key.id52.R

/**
 * Fields in the JSON that this class lacks are skipped instead of failing the whole read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class AddressRecord: BaseSuggestion() {
    var latitude = 0.0
    var longitude = 0.0
    var note: String? = null
    var fullName = ""
    /**
     * Filled from the JSON key "name_short".
     */
    @JsonProperty("name_short")
    var shortName = ""
    var city = ""


    fun formatLabel(): String {
        return "$fullName, $shortName"
    }

    override val iconRes: Int? = R.drawable.ic_suggest_comment
    override val title: String? = null
    override val subtitle: String?
        get() = shortName
    override val detail: String?
        get() = fullName
}
