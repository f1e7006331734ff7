/*
 * Keeps the ordered trip addresses for a main form as a map from single-character idents to
 * mutable slots. Position n is keyed by the nth character of a string resource, so that string
 * fixes the order and its length caps the slot count. Slot 1 is the from address, and slots 2
 * onward are checked as to addresses. Any change to the set of slots must leave keys contiguous
 * from position 1 and then run recalcAllFlags, because addAddress, shrinkAddressMap and the
 * position flags all treat the map size as the last position.
 */
package lime.taxi.key.lib.dao;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.ngui.ClientApplication;
import lime.taxi.key.lib.ngui.address.AbstractAddress;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;

public class AddressMapHelper {

    public final static String IDENT = "ident";

    private Map<String, AddressForMainForm> addressMap = new HashMap<String, AddressForMainForm>();

    /**
     * Read from app resources when each helper is built. Each character is one slot key, so the
     * string's length is the slot capacity.
     */
    private String idents = ClientApplication.getInstance().getResources().getString(R.string.adr_title_idents);

    /**
     * A null list gives two empty slots. Otherwise there is one slot per address up to capacity,
     * and extra addresses are dropped. An empty list yields no slots, after which getAddressFrom
     * throws NullPointerException.
     */
    public AddressMapHelper(List<AbstractAddress> addressList) {
        addressMap.clear();

        if (addressList == null) {
            // from & to start as null addresses
            addressMap.put(getNthIdent(1), new AddressForMainForm(AbstractAddress.NULL_ADDRESS, AbstractAddress.NULL_ADDRESS));
            addressMap.put(getNthIdent(2), new AddressForMainForm(AbstractAddress.NULL_ADDRESS, AbstractAddress.NULL_ADDRESS));
        } else {
            for (int i = 1; (i <= idents.length()) && (i <= addressList.size()); i++) {
                AbstractAddress address = addressList.get(i - 1);
                AddressForMainForm an = new AddressForMainForm(AbstractAddress.NULL_ADDRESS, AbstractAddress.NULL_ADDRESS);
                addressMap.put(getNthIdent(i), an);
                // Only address is set here; addressEdit stays NULL_ADDRESS, unlike in
                // setAddressByIdent.
                an.setAddress(address);
            }
        }

        recalcAllFlags();
    }

    public AddressMapHelper() {
        this(null);
    }

    /**
     * nth is 1-based; values outside 1 to the idents length throw StringIndexOutOfBoundsException.
     */
    public String getNthIdent(int nth) {
        return idents.substring(nth - 1, nth);
    }

    /**
     * Walks positions in ident order and passes each slot its position and the total slot count.
     * Gaps are skipped but still use up a position, so keys must be contiguous for isLast to fall
     * on the real last slot.
     */
    public void recalcAllFlags() {
        for (int i = 1; i <= idents.length(); i++) {
            String ident = getNthIdent(i);
            AddressForMainForm an = addressMap.get(ident);
            if (an == null) {
                continue;
            }
            an.recalcFlags(i, addressMap.size());
        }
    }

    public AddressForMainForm getAddressByIdent(String ident) {
        return addressMap.get(ident);
    }

    public void setAddressFromCheckFailed(boolean value) {
        AddressForMainForm an = addressMap.get(getNthIdent(1));
        if (an != null) {
            an.checkFailed = value;
        }

    }

    /**
     * Marks each destination slot failed when it holds NULL_ADDRESS and clears the mark otherwise.
     * The flag is assigned before the OR, so every slot is updated even after a failure is found:
     * for slots [from, empty, x] it returns true and only position 2 is marked.
     */
    public boolean checkAddressToAndSetCheckFailed() {
        boolean global_checkFailed = false;
        for (int i = 2; i <= idents.length(); i++) {
            String ident = getNthIdent(i);
            AddressForMainForm an = addressMap.get(ident);
            if (an == null) {
                continue;
            }
            an.checkFailed = an.address == AbstractAddress.NULL_ADDRESS;

            global_checkFailed = global_checkFailed || an.checkFailed;
        }
        return global_checkFailed;
    }

    /**
     * Unknown idents are ignored. For a known ident the check failure is cleared and addressEdit
     * is refreshed from the new address via copy().
     */
    public void setAddressByIdent(AbstractAddress address, String ident) {
        AddressForMainForm an = addressMap.get(ident);
        if (an != null) {
            an.checkFailed = false;

            an.address = address;
            an.addressEdit = an.address.copy();
        }
    }

    /**
     * Appends a slot at position size+1 only when the current config enables many addresses and
     * capacity remains; otherwise it returns null. It relies on contiguous keys, since size+1
     * would otherwise collide with an existing key.
     */
    public AddressForMainForm addAddress() {
        int nToAdd = addressMap.size() + 1;
        AddressForMainForm an;
        if (Session.getInstance().getSettings().getCurrentConfig().isManyAddresesEnabled() && (nToAdd <= idents.length())) {
            an = new AddressForMainForm(AbstractAddress.NULL_ADDRESS, AbstractAddress.NULL_ADDRESS);
            addressMap.put(getNthIdent(nToAdd), an);
            recalcAllFlags();
            return an;
        }
        return null;
    }

    /**
     * Removal leaves a gap, so the reorder shifts later slots down: deleting position 2 of 4 moves
     * 3 to 2 and 4 to 3.
     */
    public void deleteAddress(String ident) {
        addressMap.remove(ident);

        reorderAddressMap();
    }

    /**
     * Keeps slot 1 as it is, even when empty, drops empty destinations and packs the rest from
     * position 2. The loop reads positions 2 to size, so it assumes contiguous keys. For example,
     * [from, empty, x, empty] becomes [from, x].
     */
    public void shrinkAddressMap() {
        String ident;
        Map<String, AddressForMainForm> addressMap_new = new HashMap<String, AddressForMainForm>();
        addressMap_new.put(getNthIdent(1), addressMap.get(getNthIdent(1)));
        int j = 2;

        for (int i = 2; i <= addressMap.size(); i++) {
            ident = getNthIdent(i);
            String identFull = getNthIdent(j);
            AddressForMainForm af = addressMap.get(ident);
            if (af != null && af.address != AbstractAddress.NULL_ADDRESS) {
                addressMap_new.put(identFull, af);
                j++;
            }
        }

        // always keep an empty destination slot
        if (addressMap_new.size() == 1) {
            addressMap_new.put(getNthIdent(2), new AddressForMainForm(AbstractAddress.NULL_ADDRESS, AbstractAddress.NULL_ADDRESS));
        }

        addressMap = addressMap_new;

        recalcAllFlags();
    }

    /**
     * Renumbers the surviving slots in ident order so keys are contiguous from 1 again, then
     * refreshes the flags.
     */
    protected void reorderAddressMap() {
        String ident;
        Map<String, AddressForMainForm> addressMap_new = new HashMap<String, AddressForMainForm>();
        int j = 1;
        for (int i = 1; i <= idents.length(); i++) {
            ident = getNthIdent(i);
            String identFull = getNthIdent(j);
            AddressForMainForm af = addressMap.get(ident);
            if (af != null) {
                addressMap_new.put(identFull, af);
                j++;
            }
        }
        addressMap = addressMap_new;
        recalcAllFlags();
    }

    /**
     * Slot 1 must exist; otherwise the lookup returns null and dereferencing it throws.
     */
    public AbstractAddress getAddressFrom() {
        String ident = getNthIdent(1);
        return addressMap.get(ident).address;
    }

    public void setAddressFrom(AbstractAddress address) {
        setAddressByIdent(address, getNthIdent(1));
    }

    /**
     * Returns the slots in position order and skips missing positions. An empty slot contributes
     * the serialized form of NULL_ADDRESS.
     */
    public List<SerializedAddress> getAddressListSerializable() {
        List<SerializedAddress> result = new ArrayList<SerializedAddress>();

        for (int i = 1; i <= idents.length(); i++) {
            String ident = getNthIdent(i);
            AddressForMainForm an = addressMap.get(ident);
            if (an != null) {
                result.add(an.address.toSerialized());
            }
        }

        return result;
    }

    public List<AbstractAddress> getAddressList() {
        List<AbstractAddress> result = new ArrayList<AbstractAddress>();

        for (int i = 1; i <= idents.length(); i++) {
            String ident = getNthIdent(i);
            AddressForMainForm an = addressMap.get(ident);
            if (an != null) {
                result.add(an.address);
            }
        }

        return result;
    }

    /**
     * Returns the live map. shrinkAddressMap and reorderAddressMap replace it, so a reference held
     * across those calls goes stale.
     */
    public Map<String, AddressForMainForm> getAddressMap() {
        return addressMap;
    }

    /**
     * Mutable state for one slot: the committed address, an edit buffer, the failed-check mark,
     * and the position flags set by recalcFlags.
     */
    public static class AddressForMainForm {
        AbstractAddress address;
        AbstractAddress addressEdit;
        boolean checkFailed = false;
        boolean noDelete = true;
        boolean isFirst = false;
        boolean isLast = false;

        public AddressForMainForm(AbstractAddress address, AbstractAddress addressEdit) {
            this.address = address;
            this.addressEdit = addressEdit;
        }

        /**
         * nth is the 1-based position and all is the slot count. The first slot and a lone slot
         * cannot be deleted: nth=1 sets isFirst and noDelete, while nth=3 with all=3 sets isLast
         * and stays deletable.
         */
        public void recalcFlags(int nth, int all) {
            isFirst = (nth == 1);
            isLast = (nth == all);
            noDelete = isFirst || (all < 2);
        }

        /**
         * Compares by identity with NULL_ADDRESS and shows a placeholder string for an unset slot.
         */
        public String getFirstLine(Context context) {
            if (address == AbstractAddress.NULL_ADDRESS) {
                return context.getString(R.string.address_not_specified);
            }
            return address.toAddressItem().getSubtitle();
        }

        public String getSecondLine() {
            return address.toAddressItem().getDetail();
        }

        public AbstractAddress getAddress() {
            return address;
        }

        public void setAddress(AbstractAddress address) {
            this.address = address;
        }

        public AbstractAddress getAddressEdit() {
            return addressEdit;
        }

        public void setAddressEdit(AbstractAddress addressEdit) {
            this.addressEdit = addressEdit;
        }

        public boolean isCheckFailed() {
            return checkFailed;
        }

        public void setCheckFailed(boolean checkFailed) {
            this.checkFailed = checkFailed;
        }

        public boolean isNoDelete() {
            return noDelete;
        }

        public void setNoDelete(boolean noDelete) {
            this.noDelete = noDelete;
        }

        public boolean isFirst() {
            return isFirst;
        }

        public void setFirst(boolean first) {
            isFirst = first;
        }

        public boolean isLast() {
            return isLast;
        }

        public void setLast(boolean last) {
            isLast = last;
        }
    }

}
