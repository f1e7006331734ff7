package lime.taxi.key.lib.service.state;

/** Events of the order service. */
public class ServiceEvents {

    /** Posted when the order data from the server changed; screens showing it refresh. */
    public static class ServiceEvent {
    }
}
