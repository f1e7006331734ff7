/*
 * Geocoded address that carries its own coordinates plus country, region, city, street, building
 * and place fields, rather than a server index. It round-trips through SerializedYandexAddress.
 * Its display item joins the non-empty street and building into the main line and appends the
 * comment. Country, region and city form the second line.
 */
package lime.taxi.key.lib.ngui.address

import android.text.TextUtils
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedAddress
import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedCustomAddress
import lime.taxi.taxiclient.webAPIv2.Point
import lime.taxi.taxiclient.webAPIv2.SerializedAddress
import lime.taxi.taxiclient.webAPIv2.SerializedYandexAddress
import org.common.text.TextUtil

class YandexAddress : AbstractAddress {
    val latitude: Double
    val longitude: Double
    val kind: String
    val country: String?
    val region: String?
    val city: String?
    val street: String?
    val building: String?
    val place: String?
    val comment: String?
    var label = ""

    constructor(pLat: Double,
                pLong: Double,
                kind: String,
                country: String?,
                region: String?,
                city: String?,
                street: String?,
                building: String?,
                place: String?,
                pComment: String?) : super() {
        this.kind = kind
        this.country = country
        this.region = region
        this.city = city
        this.street = street
        this.building = building
        this.place = place
        latitude = pLat
        longitude = pLong
        comment = pComment
    }

    constructor(s: SerializedYandexAddress) : this(s.latitude, s.longitude, s.kind, s.country, s.region, s.city, s.street, s.building, s.place, s.comment) {}

    override fun toSerialized(): SerializedAddress {
        return toSerializedYandexAddress()
    }

    /**
     * Only kind "house" gets the home icon; an empty or any other kind gets the place icon.
     */
    fun getIconResource(): Int? {
        if (TextUtils.isEmpty(kind)) {
            return R.drawable.ic_place_grey600_24dp
        } else if (kind == "house") {
            return R.drawable.ic_home_grey600_24dp
        }
        return R.drawable.ic_place_grey600_24dp
    }

    /**
     * Each non-empty part is written with a trailing ", " and the last one is cut off; for
     * example, street "Main" and building "7" give "Main, 7", and both empty give "".
     */
    fun fullAddressLine(): String {
        val sb = StringBuilder()
        if (!TextUtil.isEmpty(street)) {
            sb.append(street)
            sb.append(", ")
        }

        if (!TextUtil.isEmpty(building)) {
            sb.append(building)
            sb.append(", ")
        }
        var result = sb.toString()
        // drop the trailing ", "
        if (!TextUtil.isEmpty(result)) {
            // A non-empty result always ends in ", ", so removing two characters leaves only the
            // joined parts.
            result = result.substring(0, result.length - 2)
        }
        return result
    }

    /**
     * Same join as fullAddressLine over country, region and city in that order; for example,
     * "Land", an empty region and "Town" give "Land, Town".
     */
    fun regionLine(): String {
        val sb = StringBuilder()
        if (!TextUtil.isEmpty(country)) {
            sb.append(country)
            sb.append(", ")
        }
        if (!TextUtil.isEmpty(region)) {
            sb.append(region)
            sb.append(", ")
        }
        if (!TextUtil.isEmpty(city)) {
            sb.append(city)
            sb.append(", ")
        }
        var result = sb.toString()
        // drop the trailing ", "
        if (!TextUtil.isEmpty(result)) {
            result = result.substring(0, result.length - 2)
        }
        return result
    }

    fun toSerializedYandexAddress(): SerializedYandexAddress {
        return SerializedYandexAddress(latitude, longitude, kind, country, region, city, street, building, place, comment)
    }

    override fun toPoint(): Point? {
        // Zero in either coordinate means no location and gives null.
        return if (latitude == 0.0 || longitude == 0.0) null else Point(latitude, longitude)
    }

    override fun copy(): AbstractAddress {
        return YandexAddress(latitude, longitude, kind, country, region, city, street, building, place, comment)
    }

    override fun toAddressItem(): AddressItem {
        // The comment is appended after the address line, or stands alone when that line is empty;
        // for example, "Main, 7" and "door 2" give "Main, 7, door 2", while the last argument
        // stays the bare address line.
        var line = fullAddressLine()
        if (comment != null && comment.isNotEmpty()) {
            if (fullAddressLine().isNotEmpty()) {
                line = fullAddressLine() + ", " + comment
            } else {
                line = comment
            }
        }
        return AddressItem(getIconResource(), "", line, regionLine(), fullAddressLine())
    }

    override fun hasContent(): Boolean {
        // Content depends only on the comment, not on the address parts.
        return !TextUtils.isEmpty(comment)
    }

    override fun toStoreSerialized(): StoreSerializedAddress {
        // Stored through the same StoreSerializedCustomAddress wrapper used by the
        // coordinate-based addresses.
        return StoreSerializedCustomAddress(toSerializedYandexAddress())
    }
}
