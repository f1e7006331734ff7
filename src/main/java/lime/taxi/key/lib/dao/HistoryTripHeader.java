/*
 * Holds a past trip's reference id, end time and address list, and derives the trip's start and
 * end addresses from the order of that list.
 */
package lime.taxi.key.lib.dao;

import java.util.Date;

import lime.taxi.key.lib.ngui.address.AbstractAddress;

public class HistoryTripHeader {
    private String refId;
    private Date endtime;
    /**
     * Created up front so the address getters have a helper before setAddressList is called.
     */
    private AddressMapHelper addressList = new AddressMapHelper(null);

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public Date getEndtime() {
        return endtime;
    }

    public void setEndtime(Date endtime) {
        this.endtime = endtime;
    }

    public AddressMapHelper getAddressList() {
        return addressList;
    }

    public void setAddressList(AddressMapHelper addressList) {
        this.addressList = addressList;
    }

    /**
     * First entry of the list, or NULL_ADDRESS when the list is empty.
     */
    public AbstractAddress getAddressFrom() {
        AbstractAddress res = AbstractAddress.NULL_ADDRESS;
        if (getAddressList().getAddressList().size() > 0) {
            res = getAddressList().getAddressList().get(0);
        }
        return res;
    }

    /**
     * Last entry only when at least two exist, so a single address yields NULL_ADDRESS here rather
     * than repeating the start.
     */
    public AbstractAddress getAddressTo() {
        AbstractAddress res = AbstractAddress.NULL_ADDRESS;
        if (getAddressList().getAddressList().size() > 1) {
            res = getAddressList().getAddressList().get(getAddressList().getAddressList().size() - 1);
        }
        return res;
    }
}
