/*
 * Placeholder address: copy returns the same instance, which AbstractAddress.NULL_ADDRESS holds.
 * hasContent reports true, and serialization yields an empty serialized address. Its row shows the
 * place icon with empty texts, and toPoint gives null. toStoreSerialized throws
 * IllegalStateException, so callers must check for it before storing.
 */
package lime.taxi.key.lib.ngui.address;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedAddress;
import lime.taxi.taxiclient.webAPIv2.Point;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedEmptyAddress;

public class NullAddress extends AbstractAddress {

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public AddressItem toAddressItem() {
		return new AddressItem(R.drawable.ic_place_grey600_24dp,"","","","");
	}

	@Override
	public AbstractAddress copy() {
		return this;
	}

	@Override
	public boolean hasContent() {
		return true;
	}

	@Override
	public String toString() {
		return "NullAddress: []";
	}

	@Override
	public SerializedAddress toSerialized() {
		return new SerializedEmptyAddress();
	}

	@Override
	public StoreSerializedAddress toStoreSerialized() {
		throw new IllegalStateException();
	}

	@Override
	public Point toPoint() {
		return null;
	}

}
