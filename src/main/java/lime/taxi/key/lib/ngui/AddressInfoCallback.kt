/*
 * Declares a callback that receives the address-info request, the order info response, and
 * addresses keyed by integer.
 */
package lime.taxi.key.lib.ngui

import java.util.HashMap

import lime.taxi.key.lib.ngui.address.AbstractAddress
import lime.taxi.taxiclient.webAPIv2.ParamReqAddressInfoList
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo

public interface AddressInfoCallback {
    fun onAddressesLoaded(requestParams: ParamReqAddressInfoList, result: ParamRespOrderInfo, addresses: HashMap<Int, AbstractAddress>)
}
