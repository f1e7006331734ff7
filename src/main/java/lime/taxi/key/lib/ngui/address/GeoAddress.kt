/*
 * Holds a geocoded address as coordinates plus optional country, region, city, street, building
 * and place parts, a kind and a private comment. Serialization, store serialization and copying
 * all rebuild the same ten fields, and the first three go through SerializedGoogleAddress. The two
 * format methods build the display strings that toAddressItem combines with the comment and the
 * kind-based icon.
 */
package lime.taxi.key.lib.ngui.address

import android.text.TextUtils

import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedAddress
import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedCustomAddress
import lime.taxi.taxiclient.webAPIv2.Point
import lime.taxi.taxiclient.webAPIv2.SerializedAddress
import lime.taxi.taxiclient.webAPIv2.SerializedGoogleAddress

class GeoAddress(
    val latitude: Double,
    val longitude: Double,
    val kind: String,
    val country: String?,
    val region: String?,
    val city: String?,
    val street: String?,
    val building: String?,
    val place: String?,
    private val comment: String?
) : AbstractAddress() {
    /**
     * A missing kind in the serialized form becomes "house", so such addresses get the home icon.
     */
    constructor(ser: SerializedGoogleAddress) : this(
        ser.latitude,
        ser.longitude,
        ser.kind ?: "house",
        ser.country,
        ser.region,
        ser.city,
        ser.street,
        ser.building,
        ser.place,
        ser.comment
    )

    override fun toSerialized(): SerializedAddress = toGoogleAddress()

    fun toGoogleAddress() = SerializedGoogleAddress(
        latitude, longitude, kind, country, region, city, street, building, place, comment
    )

    /**
     * A coordinate of exactly 0.0 on either axis counts as no location; for example (0.0, 37.6)
     * yields null rather than a Point.
     */
    override fun toPoint() = when (latitude == 0.0 || longitude == 0.0) {
        true -> null
        false -> Point(latitude, longitude)
    }

    override fun copy(): AbstractAddress = GeoAddress(
        latitude, longitude, kind, country, region, city, street, building, place, comment
    )

    /**
     * The title is the street address with the comment appended; street "Main", building "5",
     * comment "gate 2" gives "Main, 5, gate 2", and with no street or building the title is the
     * comment alone.
     */
    override fun toAddressItem(): AddressItem {
        var title = formatStreetAddress()
        if (comment != null && comment.isNotEmpty()) {
            title = if (formatStreetAddress().isNotEmpty()) formatStreetAddress() + ", " + comment else comment
        }
        return AddressItem(iconResId, "", title, formatLocality(), formatStreetAddress())
    }

    /**
     * Only the comment decides this; coordinates and address parts alone do not count as content.
     */
    override fun hasContent() = !TextUtils.isEmpty(comment)

    override fun toStoreSerialized(): StoreSerializedAddress = StoreSerializedCustomAddress(
        toGoogleAddress()
    )

    /**
     * Only kind "house" gets the home icon; an empty or any other kind gets the place icon.
     */
    val iconResId: Int?
        get() {
            if (TextUtils.isEmpty(kind)) return R.drawable.ic_place_grey600_24dp
            if (kind == "house") return R.drawable.ic_home_grey600_24dp
            return R.drawable.ic_place_grey600_24dp
        }

    /**
     * Each non-empty part is appended with a trailing ", " and the last two characters are cut
     * off; street "Main" with no building gives "Main, " and then "Main", and with neither part
     * the result is "".
     */
    fun formatStreetAddress(): String {
        val sb = StringBuilder()
        if (!TextUtils.isEmpty(street)) {
            sb.append(street)
            sb.append(", ")
        }
        if (!TextUtils.isEmpty(building)) {
            sb.append(building)
            sb.append(", ")
        }
        if (!TextUtils.isEmpty(sb.toString())) {
            return sb.toString().substring(0, sb.length - 2)
        }
        return sb.toString()
    }

    /**
     * Same joining rule as formatStreetAddress over country, region and city; region "North" and
     * city "Oslo" with no country give "North, Oslo".
     */
    fun formatLocality(): String {
        val sb = StringBuilder()
        if (!TextUtils.isEmpty(country)) {
            sb.append(country)
            sb.append(", ")
        }
        if (!TextUtils.isEmpty(region)) {
            sb.append(region)
            sb.append(", ")
        }
        if (!TextUtils.isEmpty(city)) {
            sb.append(city)
            sb.append(", ")
        }
        if (!TextUtils.isEmpty(sb.toString())) {
            return sb.toString().substring(0, sb.length - 2)
        }
        return sb.toString()
    }
}
