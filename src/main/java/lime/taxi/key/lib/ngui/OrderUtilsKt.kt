/*
 * Extension functions that refill a ComposingOrderData from an earlier order so it can be placed
 * again. repeatOrder is the entry point. It splits the order's addresses into ones that need a
 * server lookup and ones rebuilt locally. It then either passes a lookup request to the callback
 * or fills the addresses and order data directly and starts order creation. The second
 * setAddresses overload merges lookup results with the locally rebuilt addresses by position.
 */
package lime.taxi.key.lib.ngui

import lime.taxi.key.lib.dao.ComposingOrderData
import lime.taxi.key.lib.ngui.address.AbstractAddress
import lime.taxi.key.lib.ngui.address.BaseAddress2
import lime.taxi.key.lib.service.Session
import lime.taxi.taxiclient.webAPIv2.ParamReqAddressInfoList
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo
import lime.taxi.taxiclient.webAPIv2.ParamShortAddressInfo
import lime.taxi.taxiclient.webAPIv2.RespAddressInfo
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress
import lime.taxi.taxiclient.webAPIv2.ShortAddressInfo

/**
 * Rebuilds the address list from scratch, growing it one slot at a time. Position i is stored
 * under the ident getNthIdent(i + 1), because idents are counted from 1.
 */
fun ComposingOrderData.setAddresses(adrList: List<ShortAddressInfo>) {
    cleanAddresses()
    for (adrInfo in adrList) {
        val i = adrList.indexOf(adrInfo)

        if (i > addressList.size - 1) {
            addAddress()
        }

        val adrIdent = getNthIdent(i + 1)

        val con = Session.getInstance()
        val addr = con.settings.addressProvider.createAddress(adrInfo.serAddress)

        setAddressByIdent(addr, adrIdent)

    }
}


// Positions present in mapNotLimeAddress keep those addresses; the others are filled from adrList in order.
fun ComposingOrderData.setAddresses(adrList: List<RespAddressInfo>, mapNotLimeAddress: HashMap<Int, AbstractAddress>, startAddressType: String?) {
    var adrListIndex = 0
    cleanAddresses()
    // Slot count is both sources combined. For example, with adrList [A, B] and map {1: X}, slots
    // 0..2 become A, X and B.
    for (i in 0..(adrList.size + mapNotLimeAddress.size - 1)) {

        val adrIdent = getNthIdent(i + 1)

        if (i > addressList.size - 1) {
            addAddress()
        }

        if (mapNotLimeAddress[i] != null) {
            setAddressByIdent(mapNotLimeAddress[i]!!, adrIdent)
        } else {
            // Only the first slot receives startAddressType; every later lookup result is created
            // with null.
            if (i == 0) {
                setAddressByIdent(BaseAddress2.create(adrList[adrListIndex], startAddressType), adrIdent)
            } else {
                setAddressByIdent(BaseAddress2.create(adrList[adrListIndex], null), adrIdent)
            }
            adrListIndex++
        }
    }


}

/**
 * Copies the cost estimate, then replaces the saved features with the order's feature list. Only
 * entries whose idx matches a chosen feature are set to true, and null chosen entries are skipped.
 * The comment is copied as well.
 */
fun ComposingOrderData.copyOrderData(orderInfo: ParamRespOrderInfo) {
    setEstimCostInfoAndSync(orderInfo.estimCostInfo)
    featureSavedValues.clear()
    featureSavedValues.addAll(orderInfo.estimCostInfo.featureInfoList)
    for (choosedFeature in orderInfo.choosedFeatures) {
        for (feature in featureSavedValues) {
            if (choosedFeature != null && choosedFeature == feature.idx) {
                feature.value = true
            }
        }
    }
    comment = orderInfo.comment
}

// Lime addresses have to be requested through the callback first; other addresses are restored locally.
fun ComposingOrderData.repeatOrder(orderInfo: ParamRespOrderInfo, callback: AddressInfoCallback) {

    val con = Session.getInstance()

    val mapNotLimeAddress: HashMap<Int, AbstractAddress> = HashMap()


    val paramReqAddressInfoList = ArrayList<ParamShortAddressInfo>()

    for (adr in orderInfo.addressList) {

        val addr = adr.serAddress

        if (addr is SerializedLimeAddress) {

            val paramShortAdr = ParamShortAddressInfo(addr.idx, addr.type)

            paramReqAddressInfoList.add(paramShortAdr)
        } else {

            // The key is the address's position in the order, which the second setAddresses
            // overload uses to keep it in the same slot.
            val i = orderInfo.addressList.indexOf(adr)

            mapNotLimeAddress.put(i, con.settings.addressProvider.createAddress(adr.serAddress))

        }
    }

    // If any address needs a lookup, filling is left to the callback, which receives the request,
    // the order and the locally built addresses. Otherwise everything is filled here and an order
    // is created at once.
    if (paramReqAddressInfoList.size > 0) {

        val request = ParamReqAddressInfoList()
        request.authRec = con.settings.authRec
        request.addressInfoList.addAll(paramReqAddressInfoList)
        callback.onAddressesLoaded(request, orderInfo, mapNotLimeAddress)
    } else {
        setAddresses(orderInfo.addressList)
        copyOrderData(orderInfo)
        con.appState.createOrder(true)
    }

}
