package lime.taxi.key.lib.service.state;

import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.taxiclient.webAPIv2.EstimCostInfo;

/** The user composes a new order: addresses, tariff, options, payment. */
public class ComposingOrderState extends AppState {

    private final ComposingOrderData composingOrderData = new ComposingOrderData();

    public ComposingOrderState(String name) {
        super(name);
    }

    /** The order being composed (addresses by ident, options, comment). */
    public ComposingOrderData getComposingOrderData() {
        return composingOrderData;
    }

    // compose
    /** The estimate of the chosen tariff from the last cost check; null while a check runs. */
    public EstimCostInfo getEstimCostInfo() {
        return composingOrderData.getEstimCostInfo();
    }

    /** The estimate as it is at this moment (the check thread may replace it at any time). */
    public EstimCostInfo getEstimCostInfoSnapshot() {
        return composingOrderData.getEstimCostInfo();
    }
}
