/*
 * Exposes one address in several forms: storable serialized, web-API serialized, display entry and
 * map point, plus an emptiness check.
 */
package lime.taxi.key.lib.ngui.address;

import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedAddress;
import lime.taxi.taxiclient.webAPIv2.Point;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;

public interface IAddressDetails {

    boolean isEmpty();

    StoreSerializedAddress getStoreSerialized();

    SerializedAddress getSerialized();

    DisplayAddress getDisplayAddress();

    Point getPoint();

}
