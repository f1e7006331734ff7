package lime.taxi.key.lib.service.state;

import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.taxiclient.webAPIv2.EstimCostInfo;

/** The user composes a new order: addresses, tariff, options, payment. */
public class ComposingOrderState extends AppState {

    private final ComposingOrderData composingOrderData = new ComposingOrderData();
    private boolean selectFromAddressOnMapFinished;

    public ComposingOrderState(String name) {
        super(name);
    }

    /** The order being composed (addresses by ident, options, comment). */
    public ComposingOrderData getComposingOrderData() {
        return composingOrderData;
    }

    /** Set when the pickup was chosen on the map: the address screen then goes on to the order. */
    public boolean isSelectFromAddressOnMapFinished() {
        return selectFromAddressOnMapFinished;
    }

    public void setSelectFromAddressOnMapFinished(boolean finished) {
        this.selectFromAddressOnMapFinished = finished;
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
