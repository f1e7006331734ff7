/*
 * Searches for addresses that match a query through the GeoSearchClient singleton; run stores the
 * returned list in addresses, which stays null until run completes.
 */
package lime.taxi.key.lib.service.task;

import java.util.List;

import lime.taxi.key.lib.ngui.address.YandexAddress;
import lime.taxi.key.lib.service.GeoSearchClient;

public class AddressSearchTask implements Runnable {

    private final String query;
    public List<YandexAddress> addresses;

    public AddressSearchTask(String query) {
        this.query = query;
    }

    @Override
    public void run() {
        addresses = GeoSearchClient.Companion.getInstance().searchAddress(query);
    }
}
