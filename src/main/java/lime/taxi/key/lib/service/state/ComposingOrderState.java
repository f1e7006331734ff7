package lime.taxi.key.lib.service.state;

import lime.taxi.key.lib.dao.ComposingOrderData;

/** The user composes a new order: addresses, tariff, options, payment. */
public class ComposingOrderState extends AppState {

    private final ComposingOrderData composingOrderData = new ComposingOrderData();

    public ComposingOrderState(String name) {
        super(name);
    }

    /** The order being composed (addresses by ident, options, comment). */
    public ComposingOrderData getComposingOrderData() {
        return composingOrderData;
    }
}
