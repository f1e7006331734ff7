/*
 * Adds order-specific map controls on top of the map base. After the base wiring, the ring view
 * and align button are fetched from the same host. Each OrderRepository.ChangedEvent triggers the
 * subclass's refreshOrderView. askCancel asks for confirmation before cancelling an order and
 * reporting it to the order events.
 */
package lime.taxi.key.lib.ngui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.support.design.widget.FloatingActionButton
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.utils.AlertUtils
import lime.taxi.key.lib.ngui.utils.DialogBtnData
import lime.taxi.key.lib.service.orders.OrderRepository

abstract class AbstractBaseMapOrderFragment : AbstractBaseMapFragment() {
    lateinit var fbAlignMap: FloatingActionButton
    lateinit var ivRing: ImageView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // super must run first, because mapHolder is only assigned inside the parent's
        // onViewCreated. Reading it earlier throws UninitializedPropertyAccessException.
        super.onViewCreated(view, savedInstanceState)
        ivRing = mapHolder.ringView()
        fbAlignMap = mapHolder.alignMapButton()
    }

    protected abstract fun refreshOrderView()

    open fun onEventMainThread(evt: OrderRepository.ChangedEvent) {
        refreshOrderView()
    }

    protected open fun cancelOrder(refId: String) {
        // An unknown refId makes findOrder return null, and nothing is cancelled.
        services.findOrder(refId)?.cancel()
    }

    open fun askCancel(refId: String) {
        val title = getString(R.string.cancel_confirm_title)
        val positiveText = getString(R.string.cancel_confirm_yes)
        val positive =
            DialogBtnData(positiveText) {
                // The order is cancelled before onOrderCancelled fires; the negative button has an
                // empty action.
                cancelOrder(refId)
                services.orderEvents().onOrderCancelled()
            }
        val negativeText = getString(R.string.cancel_confirm_no)
        val negative =
            DialogBtnData(negativeText) {

            }
        AlertUtils.createDialog(title, null, positive, negative).x1(instanceof_(), null)
    }
}
