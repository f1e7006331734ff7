/*
 * Map-picked point held as coordinates with an optional comment, an accuracy and a flag that lets
 * the address count as complete without a comment. It round-trips through SerializedMapAddress.
 * Its display item shows the comment as the main line with the localized default name underneath,
 * or the default name alone when there is no comment.
 */
package lime.taxi.key.lib.ngui.address

import android.text.TextUtils
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.ClientApplication
import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedAddress
import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedCustomAddress
import lime.taxi.taxiclient.webAPIv2.Point
import lime.taxi.taxiclient.webAPIv2.SerializedAddress
import lime.taxi.taxiclient.webAPIv2.SerializedMapAddress

class CustomMapAddress : AbstractAddress {
    val latitude: Double
    val longitude: Double
    val comment: String?
    var accuracy: Int = 0
        private set
    var skipComment: Boolean = false

    constructor(pLat: Double,
                pLong: Double,
                pComment: String?,
                pAccuracy: Int?,
                pSkipComment: Boolean) : super() {
        latitude = pLat
        longitude = pLong
        comment = pComment
        // A null accuracy keeps the default of 0.
        if (pAccuracy != null) {
            accuracy = pAccuracy
        }
        skipComment = pSkipComment
    }

    constructor(s: SerializedMapAddress) : super() {
        latitude = s.latitude
        longitude = s.longitude
        accuracy = s.accuracy
        comment = s.comment
        // A serialized address without a comment is restored with skipComment on, so hasContent
        // still reports true.
        if (TextUtils.isEmpty(comment)) {
            skipComment = true
        }
    }

    override fun toSerialized(): SerializedAddress {
        return toSerializedMapAddress()
    }

    fun getIconResource(): Int? {
        return R.drawable.ic_place_grey600_24dp
    }

    fun getDisplayName(): String? {
        val text: String
        if (TextUtils.isEmpty(comment)) {
            text = ClientApplication.getInstance().getString(R.string.custom_address_default_name)
        } else {
            text = comment!!
        }
        return text
    }

    fun getSecondLine(): String? {
        // With a comment, the default name moves to the second line; without one, the second line
        // is empty because the default name is already the main line.
        return if (!TextUtils.isEmpty(comment)) ClientApplication.getInstance().getString(R.string.custom_address_default_name) else ""
    }

    fun toSerializedMapAddress(): SerializedMapAddress {
        return SerializedMapAddress(latitude, longitude, accuracy, comment)
    }

    override fun toPoint(): Point? {
        return if (latitude == 0.0 || longitude == 0.0) null else Point(latitude, longitude)
    }

    override fun copy(): AbstractAddress {
        return CustomMapAddress(latitude, longitude, comment, accuracy, skipComment)
    }

    override fun toAddressItem(): AddressItem {
        return AddressItem(getIconResource(), "", getDisplayName(), getSecondLine(), getDisplayName())
    }

    override fun hasContent(): Boolean {
        // True when a comment exists or the comment was explicitly skipped.
        return !TextUtils.isEmpty(comment) || skipComment
    }

    override fun toStoreSerialized(): StoreSerializedAddress {
        return StoreSerializedCustomAddress(toSerializedMapAddress())
    }
}
