/*
 * City-level address built from a RespAddressInfo. When a comment is set, the display line is the
 * city name plus the comment; otherwise it is the info's prepared first line. Serialization keeps
 * only the info index and the comment.
 */
package lime.taxi.key.lib.ngui.address

import android.text.TextUtils
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedAddress
import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedLimeAddress
import lime.taxi.taxiclient.webAPIv2.RespAddressInfo
import lime.taxi.taxiclient.webAPIv2.SerializedAddress
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress
import lime.taxi.taxiclient.webAPIv2.SerializedLimeCityAddress

class CityAddress(addressInfo: RespAddressInfo, comment: String?) : BaseAddress2(addressInfo, comment) {

    private val iconResource = R.drawable.ic_location_city_grey600_24dp

    override fun toSerialized(): SerializedAddress {
        return toSerializedLimeAddress()
    }

    /**
     * For example, city "North" with comment "station" gives "North, station"; with no comment,
     * firstLine is used unchanged.
     */
    private fun displayLine(): String {
        return if (!TextUtils.isEmpty(comment)) {
            info.cityName + ", " + comment
        } else {
            info.firstLine
        }
    }

    /**
     * A null city name becomes an empty string, so the last AddressItem argument is never null.
     */
    private fun cityNameOrEmpty(): String {
        val cityName = info.cityName
        return cityName ?: ""
    }

    override fun copy(): AbstractAddress {
        return CityAddress(info, comment)
    }

    override fun toAddressItem(): AddressItem {
        return AddressItem(iconResource, "", displayLine(), info.secondLine, cityNameOrEmpty())
    }

    fun toSerializedLimeAddress(): SerializedLimeAddress {
        return SerializedLimeCityAddress(info.getIdx(), comment)
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("LimeCityAddress: [")
        sb.append(toSerializedLimeAddress())
        sb.append("]")
        return sb.toString()
    }

    /**
     * Stored form keeps the full info alongside the serialized index and comment.
     */
    override fun toStoreSerialized(): StoreSerializedAddress {
        return StoreSerializedLimeAddress(info, toSerializedLimeAddress())
    }
}
