/*
 * The "lime" kind of stored address keeps the server's RespAddressInfo besides the base's
 * serialized form. Jackson writes and reads that record through its getter and setter, and uses
 * the no-argument constructor when reading.
 */
package lime.taxi.key.lib.ngui.address.storeserialized;

import lime.taxi.taxiclient.webAPIv2.RespAddressInfo;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress;

/**
 * An address of the app's own server: its server record and its serialized form.
 */
public class StoreSerializedLimeAddress extends StoreSerializedAddress {

    private RespAddressInfo respAddressInfo;

    public StoreSerializedLimeAddress() {
    }

    public StoreSerializedLimeAddress(RespAddressInfo respAddressInfo, SerializedLimeAddress serializedAddress) {
        // The typed SerializedLimeAddress is kept in the base as a plain SerializedAddress.
        super(serializedAddress);
        this.respAddressInfo = respAddressInfo;
    }

    public RespAddressInfo getRespAddressInfo() {
        return respAddressInfo;
    }

    public void setRespAddressInfo(RespAddressInfo respAddressInfo) {
        this.respAddressInfo = respAddressInfo;
    }
}
