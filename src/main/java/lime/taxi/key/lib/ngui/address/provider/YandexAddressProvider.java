/*
 * Address provider backed by YandexAddressService. isAddressValid stores the address in the
 * inherited field before the private check reads it. Search forwards only the coordinates to the
 * service.
 */
package lime.taxi.key.lib.ngui.address.provider;

import java.util.List;

import lime.taxi.key.lib.ngui.address.Address;
import lime.taxi.key.lib.ngui.address.MapAddress;
import lime.taxi.key.lib.ngui.address.adapter.IParentToSuggestAdapter;
import lime.taxi.key.lib.ngui.address.adapter.ISuggestAddressAdapter;
import lime.taxi.key.lib.ngui.address.adapter.SuggestYandexAddressAdapter;
import lime.taxi.key.lib.service.YandexAddressService;

public class YandexAddressProvider extends AddressProvider {
    /**
     * An address that has a comment is never reported as needing detail. Without a comment, the
     * result is true for a MapAddress or when detail is required.
     */
    private boolean isMapAddressValid(boolean isDetailRequired) {
        if ((this.address instanceof MapAddress) && !this.address.hasComment()) {
            return true;
        }
        if (isDetailRequired && !this.address.hasComment()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isAddressValid(Address address, boolean isDetailRequired) {
        this.address = address;
        return isMapAddressValid(isDetailRequired);
    }

    @Override
    public List<Address> searchAddresses(double latitude, double longitude, double range, int limit) {
        // The range and limit parameters are not passed on, so the result size depends entirely on
        // the service.
        return YandexAddressService.INSTANCE.getInstance().getAddresses(latitude, longitude);
    }

    @Override
    public ISuggestAddressAdapter createAdapter(IParentToSuggestAdapter callback) {
        return new SuggestYandexAddressAdapter(callback);
    }
}
