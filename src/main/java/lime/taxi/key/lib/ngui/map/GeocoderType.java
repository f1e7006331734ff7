/*
 * Lists the geocoder back ends a user can choose, each tied to a label string resource.
 */
package lime.taxi.key.lib.ngui.map;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.ngui.ClientApplication;

/**
 * Настройка на тип карты (геокодера)
 */
public enum GeocoderType {

    LIME(R.string.address_base_type_lime),
    YANDEX(R.string.address_base_type_yandex),
    GOOGLE(R.string.address_base_type_google);

    private int labelResId;

    GeocoderType(int labelResId) {
        this.labelResId = labelResId;
    }

    @Override
    public String toString() {
        // Looks up the label on every call, so it follows the current locale. The application
        // instance must already exist.
        return ClientApplication.getInstance().getResources().getString(labelResId);
    }
}
