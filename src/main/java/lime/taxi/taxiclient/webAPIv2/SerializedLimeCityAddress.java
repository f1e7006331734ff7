/*
 * Marks an address of the server's base as a city; number, comment and equality come from
 * SerializedLimeAddress.
 */
package lime.taxi.taxiclient.webAPIv2;

/**
 * A city of the server's address base.
 */
public class SerializedLimeCityAddress extends SerializedLimeAddress {

    public static final String TYPE = "city";

    public SerializedLimeCityAddress() {
    }

    /**
     * Passes idx and comment to the base unchanged; no check is made.
     */
    public SerializedLimeCityAddress(int idx, String comment) {
        super(idx, comment);
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
