/*
 * Address-base sources, each tied to a string resource for its label. toString resolves that label
 * through ClientApplication, so it works only once the application instance exists.
 */
package lime.taxi.key.lib.ngui.utils;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.ngui.ClientApplication;

public enum AddressBaseType {
    LIME(R.string.address_base_type_lime),
    YANDEX(R.string.address_base_type_yandex),
    GOOGLE(R.string.address_base_type_google);

    private int resId;

    AddressBaseType(int resId) {
        this.resId = resId;
    }

    @Override
    public String toString() {
        return ClientApplication.getInstance().getResources().getString(resId);
    }

}
