/*
 * The "custom" kind of stored address adds nothing to the base. Its public no-argument constructor
 * lets Jackson create it on reading.
 */
package lime.taxi.key.lib.ngui.address.storeserialized;

import lime.taxi.taxiclient.webAPIv2.SerializedAddress;

/**
 * An address that is its serialized form alone (map point, Yandex, Google, custom).
 */
public class StoreSerializedCustomAddress extends StoreSerializedAddress {

    public StoreSerializedCustomAddress() {
    }

    public StoreSerializedCustomAddress(SerializedAddress serializedAddress) {
        super(serializedAddress);
    }
}
