/*
 * Sends a prepared order-change request through the session; the reply lands in orderChangeResult,
 * which is null until run completes.
 */
package lime.taxi.key.lib.service.task;

import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamReqOrderChange;
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces;

public class OrderChangeTask implements Runnable {

    public ParamRespSucces orderChangeResult;
    private final ParamReqOrderChange orderChangeRequest;

    public OrderChangeTask(ParamReqOrderChange orderChangeRequest) {
        this.orderChangeRequest = orderChangeRequest;
    }

    @Override
    public void run() {
        orderChangeResult = Session.getInstance().orderChange(orderChangeRequest);
    }
}
