/*
 * Address provider for the Google address base. isAddressValid stores the given address in the
 * shared field before checking its details. Nearby search goes to the provider held by
 * AddressSearchService, and suggestions use the Google suggestion adapter.
 */
package lime.taxi.key.lib.ngui.address.provider;

import java.util.List;

import lime.taxi.key.lib.ngui.address.Address;
import lime.taxi.key.lib.ngui.address.MapAddress;
import lime.taxi.key.lib.ngui.address.adapter.IParentToSuggestAdapter;
import lime.taxi.key.lib.ngui.address.adapter.ISuggestAddressAdapter;
import lime.taxi.key.lib.ngui.address.adapter.SuggestGoogleAddressAdapter;
import lime.taxi.key.lib.service.AddressSearchService;

public class GoogleAddressProvider extends AddressProvider {

	private boolean isDetailsMissing(boolean showDetails) {
		boolean isDetailsMissing = false;

		// A map address without details always counts as missing them, while other types count
		// only when details were requested.
		if (address instanceof MapAddress && !address.hasDetails()) {
			isDetailsMissing = true;
		} else if (showDetails) {
			if (!address.hasDetails())
				isDetailsMissing = true;
		}

		return isDetailsMissing;
	}

	@Override
	public boolean isAddressValid(Address address, boolean showDetails) {
		this.address = address;
		return isDetailsMissing(showDetails);
	}

	@Override
	public List<Address> searchAddresses(double latitude, double longtitude,
			double radius, int type) {
		// Only latitude and longitude are passed on, so radius and type do not affect the result.
		return AddressSearchService.instance.getProvider().searchAddresses(latitude, longtitude);
	}

	@Override
	public ISuggestAddressAdapter createAdapter(IParentToSuggestAdapter parent) {
		return new SuggestGoogleAddressAdapter(parent);
	}
}
