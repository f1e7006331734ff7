/*
 * Models how an order is paid as value types. PaymentTypeCash and PaymentTypeCard are data classes
 * and are equal when every field matches, couponId and cardBindInfo included.
 */
package lime.taxi.key.lib.comm.payment

import lime.taxi.taxiclient.webAPIv2.CardBindInfo

/** How the order being composed is paid; values, compared by equals. */
abstract class PaymentType

/** Cash, optionally with bonus and a coupon. */
data class PaymentTypeCash(val withBouns: Boolean, val couponId: Long?) : PaymentType()

/** A bound card, optionally with bonus and a coupon. */
data class PaymentTypeCard(val withBouns: Boolean, val couponId: Long?, val cardBindInfo: CardBindInfo?) : PaymentType()

/** By the client's contract with the taxi company. */
class PaymentTypeContract : PaymentType() {
    /**
     * Any two PaymentTypeContract instances are equal, since the class has no fields; hashCode
     * below gives them all one hash to match.
     */
    override fun equals(other: Any?): Boolean = other is PaymentTypeContract

    override fun hashCode(): Int = PaymentTypeContract::class.hashCode()
}
