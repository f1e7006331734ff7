/*
 * Pairs an address with an optional label and selected and editable flags, and passes all four
 * into an AddressItem when asked for the display form.
 */
package lime.taxi.key.lib.ngui.address

open class AddressHolder {

    val address: AbstractAddress
    val label: String?
    val isSelected: Boolean
    private val isEditable: Boolean

    constructor(address: AbstractAddress, label: String?, selected: Boolean, editable: Boolean) {
        this.address = address
        this.label = label
        isSelected = selected
        isEditable = editable
    }

    /**
     * Defaults to no label, unselected and editable.
     */
    constructor(address: AbstractAddress) : this(address, null, false, true)

    constructor(address: AbstractAddress, label: String?, selected: Boolean) : this(address, label, selected, true)

    open fun toDisplayAddress(): AddressItem {
        return AddressItem(address.toAddressItem(), isSelected, isEditable, label)
    }
}
