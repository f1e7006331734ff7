/*
 * Owns the draft order and the steps around it: newOrder and onEnter both pull in addresses left
 * by an order link. The cost estimate is read live from the draft, or from a snapshot taken on the
 * main thread. The draft is created lazily and its accessors are synchronized on this state, so
 * link handling and resets do not interleave.
 */
package lime.taxi.key.lib.service.state;

import java.util.List;

import lime.taxi.key.lib.comm.payment.PaymentTypeCash;
import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.ngui.address.AbstractAddress;
import lime.taxi.key.lib.ngui.address.Address;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.EstimCostInfo;

/** The user composes a new order: addresses, tariff, options, payment. */
public class ComposingOrderState extends AppState {

    private ComposingOrderData composingOrderData;
    private boolean selectFromAddressOnMapFinished;
    private EstimCostInfo estimCostInfoSnapshot;

    public ComposingOrderState(String name) {
        super(name);
    }

    /** The order being composed (addresses by ident, options, comment); made on first use. */
    public synchronized ComposingOrderData getComposingOrderData() {
        // Creating it lazily under the lock keeps a single draft even with callers on several
        // threads.
        if (composingOrderData == null) {
            composingOrderData = new ComposingOrderData();
        }
        return composingOrderData;
    }

    /**
     * A new order begins: the draft gets a new refid and, unless keepOrderData, the addresses, wishes, chosen car,
     * comment, time and payment of a new order.
     */
    public synchronized void newOrder(boolean keepOrderData) {
        ComposingOrderData data = getComposingOrderData();
        data.updateRefId();
        if (!keepOrderData) {
            data.cleanAddresses();
            data.getFeatureSavedValues().clear();
            data.setToAutoId(null);
            data.setPaymentType(new PaymentTypeCash(false, null));
            data.setComment(null);
            data.setEndTime(null);
        }
        // Runs after the reset, so link addresses overwrite the cleared or kept ones; it is needed
        // here because onEnter does not run when the state is already current.
        takeLinkAddresses();
    }

    @Override
    protected void onEnter() {
        takeLinkAddresses();
    }

    /** The addresses (from, to) an order link left become the draft's, once; a NULL_ADDRESS leaves its slot as it is. */
    private synchronized void takeLinkAddresses() {
        Settings settings = Session.getInstance().getSettings();
        List<Address> link = settings.getAddressListRefererCreateOrder();
        if (link == null) {
            return;
        }
        // Cleared before use, so a link is applied only once even when onEnter and newOrder both
        // run.
        settings.setAddressListRefererCreateOrder(null);
        ComposingOrderData data = getComposingOrderData();
        for (int i = 0; i < link.size(); i++) {
            if (link.get(i) != AbstractAddress.NULL_ADDRESS) {
                // Link position i fills the ident numbered i + 1: for a link [NULL_ADDRESS, B],
                // the first slot keeps its address and B goes to ident 2.
                data.setAddressByIdent((AbstractAddress) link.get(i), data.getNthIdent(i + 1));
            }
        }
    }

    /** Set when the pickup was chosen on the map: the address screen then goes on to the order. */
    public boolean isSelectFromAddressOnMapFinished() {
        return selectFromAddressOnMapFinished;
    }

    public void setSelectFromAddressOnMapFinished(boolean finished) {
        this.selectFromAddressOnMapFinished = finished;
    }

    /** The estimate of the chosen tariff from the last cost check; null while a check runs. */
    public EstimCostInfo getEstimCostInfo() {
        // A live value: it may change between two reads while a check thread works.
        return getComposingOrderData().getEstimCostInfo();
    }

    /**
     * The estimate as the screens last saw it: taken on the main thread at each change of the order
     * ({@link #onOrderChanged}), so the check thread cannot replace it between two reads of a screen.
     */
    public EstimCostInfo getEstimCostInfoSnapshot() {
        return estimCostInfoSnapshot;
    }

    /** A change of the order being composed, passed on by the launcher (main thread): the estimate is taken. */
    public void onOrderChanged() {
        estimCostInfoSnapshot = getComposingOrderData().getEstimCostInfo();
    }
}
