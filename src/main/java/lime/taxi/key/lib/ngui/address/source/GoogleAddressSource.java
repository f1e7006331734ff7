/*
 * Address source backed by Google geocoding: nearby search is a reverse geocode, and suggestions
 * use SuggestAdapter2.
 */
package lime.taxi.key.lib.ngui.address.source;

import java.util.List;

import lime.taxi.key.lib.ngui.address.AbstractAddress;
import lime.taxi.key.lib.ngui.address.CustomMapAddress;
import lime.taxi.key.lib.ngui.address.suggest.SuggestAdapter2;
import lime.taxi.key.lib.ngui.address.suggest.SuggestList;
import lime.taxi.key.lib.ngui.address.suggest.SuggestView;
import lime.taxi.key.lib.service.GoogleAddressService;

public class GoogleAddressSource extends AddressSource {
	@Override
	public List<AbstractAddress> searchNearby(double latitude, double longitude, double range, int limit) {
		// Ignores range and limit, and returns whatever the reverse geocode of the point yields.
		return GoogleAddressService.Companion.getInstance().reverseGeocode(latitude, longitude);
	}

	@Override
	public boolean setAddressAndCheck(AbstractAddress address, boolean checkRequested) {
		this.address = address;
		return shouldRequest(checkRequested);
	}

	private boolean shouldRequest(boolean checkRequested) {
		// An empty map-picked point always needs a request. Any other address needs one only when
		// checking was asked for and the address has no content.
		if (address instanceof CustomMapAddress && !address.hasContent())
			return true;
		return checkRequested && !address.hasContent();
	}

	@Override
	public SuggestList createResult(SuggestView view) {
		return new SuggestAdapter2(view);
	}
}
