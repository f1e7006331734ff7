package lime.taxi.key.lib.service.state;

/** The user composes a new order: addresses, tariff, options, payment. */
public class ComposingOrderState extends AppState {

    public ComposingOrderState(String name) {
        super(name);
    }
}
