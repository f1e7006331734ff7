/*
 * Fetches place details for a query from the Google address service singleton; run stores the
 * result in place, which the caller reads after run finishes.
 */
package lime.taxi.key.lib.service.task;

import lime.taxi.key.lib.ngui.address.GeoAddress;
import lime.taxi.key.lib.service.GoogleAddressService;

public class AddressLookupTask2 implements Runnable {

    String query;
    public GeoAddress place;

    public AddressLookupTask2(String query) {
        this.query = query;
    }

    @Override
    public void run() {
        place = GoogleAddressService.Companion.getInstance().getPlaceDetails(query);
    }
}
