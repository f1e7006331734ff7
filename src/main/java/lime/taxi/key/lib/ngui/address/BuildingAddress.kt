/*
 * Building address built from a RespAddressInfo: its display lines are composed from the street
 * name, house number and comment. It serializes to a building entry carrying only the info's index
 * and the comment. The wire form and the stored form both go through toSerializedLimeAddress, and
 * the stored form also keeps the full info.
 */
package lime.taxi.key.lib.ngui.address

import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedAddress
import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedLimeAddress
import lime.taxi.taxiclient.webAPIv2.RespAddressInfo
import lime.taxi.taxiclient.webAPIv2.SerializedAddress
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress
import lime.taxi.taxiclient.webAPIv2.SerializedLimeBuildingAddress
import org.common.text.TextUtil

class BuildingAddress(addressInfo: RespAddressInfo, comment: String?) : BaseAddress2(addressInfo, comment) {

    private val iconResource = R.drawable.ic_home_grey600_24dp

    override fun toSerialized(): SerializedAddress {
        return toSerializedLimeAddress()
    }

    /**
     * Street line followed by ", comment" when a comment is set; for example, street name "Main",
     * house "5" and comment "gate" give "Main, 5, gate".
     */
    private fun fullAddressLine(): String {
        val sb = StringBuilder()
        if (!TextUtil.isEmpty(streetLine())) {
            sb.append(streetLine())
        }
        if (!TextUtil.isEmpty(comment)) {
            sb.append(", ")
            sb.append(comment)
        }
        return sb.toString()
    }

    /**
     * Street name, then ", " and the house number when the number is non-empty.
     */
    private fun streetLine(): String {
        val sb = StringBuilder()
        if (!TextUtil.isEmpty(info.ulicaName)) {
            sb.append(info.ulicaName)
        }
        if (!TextUtil.isEmpty(info.houseNumber)) {
            sb.append(", ")
            sb.append(info.houseNumber)
        }
        return sb.toString()
    }

    override fun copy(): AbstractAddress {
        return BuildingAddress(info, comment)
    }

    override fun toAddressItem(): AddressItem {
        // The full line with the comment goes third, and the bare street line goes last.
        return AddressItem(iconResource, "", fullAddressLine(), info.secondLine, streetLine())
    }

    fun toSerializedLimeAddress(): SerializedLimeAddress {
        return SerializedLimeBuildingAddress(info.getIdx(), comment)
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("LimeBuildingAddress: [")
        sb.append(toSerializedLimeAddress())
        sb.append("]")
        return sb.toString()
    }

    /**
     * Stored form keeps the full info next to the serialized index and comment.
     */
    override fun toStoreSerialized(): StoreSerializedAddress {
        return StoreSerializedLimeAddress(info, toSerializedLimeAddress())
    }
}
