/*
 * Holds an address suggestion with nullable city and street and a non-null note, and shows it in
 * the suggestion list with city as subtitle and street as detail.
 */
package lime.taxi.key.lib.ngui.address.item

import lime.taxi.key.id52.R

class AddressEntry: BaseSuggestion() {
    var fullName: String? = null
    var city: String? = null
    var street: String? = null
    var note: String = ""

    /**
     * A null street or city appears as the text "null", so an entry with only a city gives "null,
     * Paris".
     */
    fun formatAddress(): String {
        return "$street, $city"
    }

    override val iconRes: Int? = R.drawable.ic_suggest_comment
    override val subtitle: String?
        get() = city
    override val detail: String?
        get() = street
    override val title: String? = null
}
