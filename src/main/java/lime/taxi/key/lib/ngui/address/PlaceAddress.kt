/*
 * Named place address built from a RespAddressInfo, shown as the place name plus comment, with an
 * icon chosen from the info's icon file name. Serialization keeps only the info index and the
 * comment. The stored form also keeps the full info.
 */
package lime.taxi.key.lib.ngui.address

import android.text.TextUtils
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedAddress
import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedLimeAddress
import lime.taxi.taxiclient.webAPIv2.RespAddressInfo
import lime.taxi.taxiclient.webAPIv2.SerializedAddress
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress
import lime.taxi.taxiclient.webAPIv2.SerializedLimePlaceAddress

class PlaceAddress(addressInfo: RespAddressInfo, comment: String?) : BaseAddress2(addressInfo, comment) {

    override fun toSerialized(): SerializedAddress {
        return toSerializedLimeAddress()
    }

    /**
     * For example, place "Airport" with comment "gate 3" gives "Airport, gate 3"; without a
     * comment, the info's first line is shown as is.
     */
    private fun displayLine(): String {
        return if (!TextUtils.isEmpty(comment)) {
            info.placeName + ", " + comment
        } else {
            info.firstLine
        }
    }

    private fun placeNameOrEmpty(): String {
        val placeName = info.placeName
        // A null place name becomes an empty string for the last AddressItem argument.
        return placeName ?: ""
    }

    // Falls back to the default place icon when the file name is missing or unknown
    private fun iconResource(): Int {
        var icon = R.drawable.ic_place_grey600_24dp
        try {
            // The name must match an AddressIcon constant exactly; a null name fails at !! and an
            // unknown one makes valueOf throw, and both are caught below.
            val i = AddressIcon.valueOf(info.iconFileName!!)
            icon = i.iconRes
        } catch (e: Exception) {
        }

        return icon
    }

    override fun copy(): AbstractAddress {
        return PlaceAddress(info, comment)
    }

    override fun toAddressItem(): AddressItem {
        return AddressItem(iconResource(), "", displayLine(), info.secondLine, placeNameOrEmpty())
    }

    fun toSerializedLimeAddress(): SerializedLimeAddress {
        return SerializedLimePlaceAddress(info.getIdx(), comment)
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("LimePlaceAddress: [")
        sb.append(toSerializedLimeAddress())
        sb.append("]")
        return sb.toString()
    }

    override fun toStoreSerialized(): StoreSerializedAddress {
        return StoreSerializedLimeAddress(info, toSerializedLimeAddress())
    }
}
