/*
 * Fills the order confirmation bottom sheet of the given frmOrderProgressOnMap with the assigned
 * car's details, waiting text and image, and wires its cancel and confirm buttons. Display data is
 * read afresh from the Session singleton on each bindOrderInfo call. Views are fetched through the
 * parent's progressTag and cast to non-null types, so the parent's view must already exist when
 * this runs.
 */
package lime.taxi.key.lib.ngui

import android.widget.Button
import android.widget.FrameLayout
import lime.taxi.key.id52.R
import lime.taxi.key.lib.R as LibR
import lime.taxi.key.lib.ngui.orderprogress.frmOrderProgressOnMap
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.utils.ImageView16_9

class OrderProgressBinder(val parent: frmOrderProgressOnMap) {

    private val session = Session.getInstance()

    fun bindOrderInfo() {
        val displayData = session.appState.displayDataIfCorrectState

        val auto = displayData.getAutoinfo()

        AutoInfoFormatter.bindAutoInfo(auto, parent.progressTag(LibR.id.bottom_sheet_confirm) as FrameLayout)
        // waiting_info is a format string filled with the car's waiting value.
        AutoInfoFormatter.bindWaitingText(String.format(parent.getString(R.string.waiting_info), auto.waiting), parent.progressTag(LibR.id.bottom_sheet_confirm) as FrameLayout)

        // The car image is keyed by the car's idx.
        AutoInfoFormatter.loadCarImage((parent.progressTag(LibR.id.ivOrder) as ImageView16_9), auto.idx.toString())

        (parent.progressTag(LibR.id.btnCancelOrder) as Button).setOnClickListener() {
            // Cancel only opens the parent's dialog; it does not cancel the order here.
            parent.showCancelDialog()
        }
        (parent.progressTag(LibR.id.btnConfirmOrder) as Button).setOnClickListener() {
            // Confirm asks the parent to request a refresh of the order.
            parent.requestOrderRefresh()
        }
    }


}
