/*
 * Base for addresses built from a RespAddressInfo plus an optional comment; the point comes from
 * the info's coords, and content exists only when the comment is non-empty.
 */
package lime.taxi.key.lib.ngui.address

import android.text.TextUtils
import lime.taxi.taxiclient.webAPIv2.Point
import lime.taxi.taxiclient.webAPIv2.RespAddressInfo

abstract class BaseAddress2(val info: RespAddressInfo, val comment: String?) : AbstractAddress() {

    override fun hasContent(): Boolean {
        return !TextUtils.isEmpty(comment)
    }

    override fun toPoint(): Point? {
        return info.coords
    }

    companion object AddressFactory {

        fun create(addressInfo: RespAddressInfo, comment: String?): BaseAddress2 {
            // Picks the subclass from the info's type string; any other value throws
            // IllegalStateException.
            when (addressInfo.type) {
                "place" -> return PlaceAddress(addressInfo, comment)
                "city" -> return CityAddress(addressInfo, comment)
                "building" -> return BuildingAddress(addressInfo, comment)
                else -> throw IllegalStateException("unknown type address")
            }
        }
    }
}
