/*
 * Runs one address-info request through the shared Session on whatever thread executes it, keeping
 * the reply in addressResult for the caller to read afterwards.
 */
package lime.taxi.key.lib.service.task

import java.util.HashMap

import lime.taxi.key.lib.ngui.address.AbstractAddress
import lime.taxi.key.lib.service.Session
import lime.taxi.taxiclient.webAPIv2.ParamReqAddressInfoList
import lime.taxi.taxiclient.webAPIv2.ParamRespAddress
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo

class AddressLookupTask(private val addressInfoList: ParamReqAddressInfoList, val orderInfo: ParamRespOrderInfo, val mapNotLimeAddress: HashMap<Int, AbstractAddress>) : Runnable {

    /**
     * Null until run has finished; only run sets it.
     */
    var addressResult : ParamRespAddress? = null
        private set

    override fun run() {
        addressResult = Session.getInstance().getAddressInfo(addressInfoList)
    }

}
