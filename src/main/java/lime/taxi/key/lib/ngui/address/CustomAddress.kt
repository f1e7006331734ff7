/*
 * Free point address held as raw coordinates with an optional name and an accuracy, not tied to
 * server address info. It serializes to, and rebuilds from, SerializedCustomAddress. Its display
 * item uses the name for both the main line and the last line. When the name is empty, a localized
 * default string from the application resources is used instead.
 */
package lime.taxi.key.lib.ngui.address

import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.ClientApplication
import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedAddress
import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedCustomAddress
import lime.taxi.taxiclient.webAPIv2.Point
import lime.taxi.taxiclient.webAPIv2.SerializedAddress
import lime.taxi.taxiclient.webAPIv2.SerializedCustomAddress
import org.common.text.TextUtil

class CustomAddress : AbstractAddress {
    val latitude: Double
    val longitude: Double
    private val name: String?
    private var accuracy: Int = 0

    constructor(pLat: Double,
                pLong: Double,
                pName: String?,
                pAccuracy: Int) : super() {
        latitude = pLat
        longitude = pLong
        name = pName
        accuracy = pAccuracy
    }

    constructor(s: SerializedCustomAddress) : this(s.latitude, s.longitude, s.name, s.accuracy) {}

    override fun toSerialized(): SerializedAddress {
        return toSerializedCustomAddress()
    }

    fun getIconResource(): Int? {
        return R.drawable.ic_place_grey600_24dp
    }

    /**
     * Reads the default name through ClientApplication.getInstance(), so the application instance
     * must exist before this is called.
     */
    fun getDisplayName(): String? {
        val sb = StringBuilder()
        if (!TextUtil.isEmpty(name)) {
            sb.append(name)
        } else {
            sb.append(ClientApplication.getInstance().getString(R.string.custom_address_default_name))
        }
        return sb.toString()
    }

    fun getSecondLine(): String? {
        return null
    }

    fun toSerializedCustomAddress(): SerializedCustomAddress {
        // SerializedCustomAddress takes accuracy before name, which is the reverse of this class's
        // constructor order.
        return SerializedCustomAddress(latitude, longitude, accuracy, name)
    }

    override fun toPoint(): Point? {
        // A zero latitude or longitude counts as no location, so (0.0, 37.6) yields null.
        return if (latitude == 0.0 || longitude == 0.0) null else Point(latitude, longitude)
    }

    override fun copy(): AbstractAddress {
        return CustomAddress(latitude, longitude, name, accuracy)
    }

    override fun toAddressItem(): AddressItem {
        // The display name is computed twice, once for the main line and once for the last line.
        return AddressItem(getIconResource(), "", getDisplayName(), getSecondLine(), getDisplayName())
    }

    override fun hasContent(): Boolean {
        return true
    }

    override fun toStoreSerialized(): StoreSerializedAddress {
        return StoreSerializedCustomAddress(toSerializedCustomAddress())
    }
}
