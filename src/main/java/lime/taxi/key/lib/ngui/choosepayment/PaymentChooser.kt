/*
 * Callback and result contract for a payment-type selection dialog.
 */
package lime.taxi.key.lib.ngui.choosepayment

interface PaymentChooser {
    fun setOnCancel(runnable: Runnable)

    fun setOnConfirm(runnable: Runnable)

    fun getPaymentType(): Int

    fun dismiss()
}
