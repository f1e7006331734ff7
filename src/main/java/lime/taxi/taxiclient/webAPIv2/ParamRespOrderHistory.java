/*
 * Lists past orders as full ParamRespOrderInfo objects under orderInfoList, so each entry carries
 * the same state codes and fields as a live order. The list is empty rather than null when the
 * property is missing.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.ArrayList;
import java.util.List;

/**
 * The client's past orders.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamRespOrderHistory {

    private List<ParamRespOrderInfo> orderInfoList = new ArrayList<>();

    public ParamRespOrderHistory() {
    }

    public ParamRespOrderHistory(List<ParamRespOrderInfo> orderInfoList) {
        this.orderInfoList = orderInfoList;
    }

    public List<ParamRespOrderInfo> getOrderInfoList() {
        return orderInfoList;
    }

    public void setOrderInfoList(List<ParamRespOrderInfo> orderInfoList) {
        this.orderInfoList = orderInfoList;
    }
}
