/*
 * Submits the order being composed: run sends its request parameters through the session and
 * stores the reply in createOrderResult.
 */
package lime.taxi.key.lib.service.task;

import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamRespCreateOrder;

public class CreateOrderTask implements Runnable {

    public ParamRespCreateOrder createOrderResult = null;
    private ComposingOrderData composingOrder;

    public CreateOrderTask(ComposingOrderData composingOrder) {
        this.composingOrder = composingOrder;
    }

    @Override
    public void run() {
        createOrderResult = Session.getInstance().createOrder(composingOrder.getParamReqOrder());
        // When the reply carries a check-order part, it is passed back into the composing order;
        // refreshData still runs afterwards, even for a null reply.
        if (createOrderResult != null && createOrderResult.getRespCheckOrder() != null) {
            composingOrder.updateRespCheckOrder(createOrderResult.getRespCheckOrder(), true);
        }
        Session.getInstance().refreshData();
    }
}
