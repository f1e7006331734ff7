/*
 * Wraps a ParamRespCheckOrder under the property respCheckOrder, so a created order answers with
 * the same cost, route and error data as a check. The wrapped object is null when the property is
 * missing, so test it before reading its errors.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer to order creation: the check of the order; no errors means it was created.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamRespCreateOrder {

    private ParamRespCheckOrder respCheckOrder;

    public ParamRespCreateOrder() {
    }

    public ParamRespCreateOrder(ParamRespCheckOrder respCheckOrder) {
        this.respCheckOrder = respCheckOrder;
    }

    public ParamRespCheckOrder getRespCheckOrder() {
        return respCheckOrder;
    }

    public void setRespCheckOrder(ParamRespCheckOrder respCheckOrder) {
        this.respCheckOrder = respCheckOrder;
    }
}
