package lime.taxi.key.lib.service.state;

import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.taxiclient.webAPIv2.EstimCostInfo;

/** The user composes a new order: addresses, tariff, options, payment. */
public class ComposingOrderState extends AppState {

    private ComposingOrderData composingOrderData;
    private boolean selectFromAddressOnMapFinished;

    public ComposingOrderState(String name) {
        super(name);
    }

    /** The order being composed (addresses by ident, options, comment); made on first use. */
    public synchronized ComposingOrderData getComposingOrderData() {
        if (composingOrderData == null) {
            composingOrderData = new ComposingOrderData();
        }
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
