/*
 * Read-only display fields that a list row uses for an address; each of them may be null.
 */
package lime.taxi.key.lib.ngui.address

/**
 * Text and icon for showing an address in a list row.
 */
interface AddressDisplay {
    val title: String?

    /**
     * Android drawable resource id, boxed.
     */
    val iconRes: Int?
    val subtitle: String?
    val detail: String?
}
