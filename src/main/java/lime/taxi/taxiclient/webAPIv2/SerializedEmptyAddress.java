/*
 * Fills an empty slot of the route; with no fields, any two instances are equal through
 * SerializedAddress.equals.
 */
package lime.taxi.taxiclient.webAPIv2;

/**
 * No address (an empty slot of the route).
 */
public class SerializedEmptyAddress extends SerializedAddress {

    public static final String TYPE = "empty";

    public SerializedEmptyAddress() {
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
