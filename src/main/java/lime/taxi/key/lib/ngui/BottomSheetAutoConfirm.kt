/*
 * Fills the auto-confirm bottom sheet of a frmOrderProgressOnMap from the session's current
 * display data. It binds the car info, the waiting text and the car image, then wires two
 * debounced buttons to the parent's cancel dialog and order refresh. updateDisplayState needs the
 * parent's view to exist, because the button lookups use view!!.
 */
package lime.taxi.key.lib.ngui

import android.widget.Button
import android.widget.ImageView
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.orderprogress.frmOrderProgressOnMap
import lime.taxi.key.lib.ngui.utils.debounce.setDebouncedClickListener
import lime.taxi.key.lib.ngui.widgets.ButtonWaiting
import lime.taxi.key.lib.ngui.widgets.ButtonWaitingBorderless
import lime.taxi.key.lib.service.Session
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo

class BottomSheetAutoConfirm(val parent: frmOrderProgressOnMap) {

    private val orderService: Session = Session.getInstance()

    fun updateDisplayState() {
        val currentOrderItem = orderService.appState.displayDataIfCorrectState
        // When the session has no data in a correct state, an empty ParamRespOrderInfo is used, so
        // the views show its defaults instead of failing.
        val respOrderInfo = currentOrderItem
            ?: ParamRespOrderInfo()

        val autoinfo = respOrderInfo.autoinfo

        AutoDisplayUtils.bindAutoInfo(autoinfo, parent.view?.findViewById(R.id.auto_info))

        // The template receives autoinfo.waiting.

        val waitingtText = parent.run {
            String.format(getString(R.string.waiting_info), autoinfo.waiting)
        }
        AutoDisplayUtils.bindWaitingText(waitingtText, parent.view?.findViewById(R.id.auto_info))
        AutoDisplayUtils.loadCarImage(parent.view?.findViewById<ImageView>(R.id.create_phone_btn), respOrderInfo.refId)

        // Each button is a composite widget, and the click listener goes on its inner btnOk; the
        // listeners are set again on every call.
        parent.view!!.findViewById<ButtonWaitingBorderless>(R.id.non_waiting_auto_cancel_btn)
            .findViewById<Button>(R.id.btnOk).setDebouncedClickListener {
                parent.showCancelDialog()
            }

        parent.view!!.findViewById<ButtonWaiting>(R.id.non_waiting_auto_pay_btn)
            .findViewById<Button>(R.id.btnOk).setDebouncedClickListener {
                parent.requestOrderRefresh()
            }
    }
}
