/*
 * Loads the order history through the shared Session when run, keeping it in orderHistory for
 * later reading.
 */
package lime.taxi.key.lib.service.task

import lime.taxi.key.lib.service.Session
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderHistory

class OrderHistoryTask : Runnable {

    var orderHistory : ParamRespOrderHistory? = null
        private set

    override fun run() {
        orderHistory = Session.getInstance().getOrderHistory()
    }

}
