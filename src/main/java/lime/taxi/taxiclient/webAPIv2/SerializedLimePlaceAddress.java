/*
 * Marks an address of the server's base as a place; number, comment and equality come from
 * SerializedLimeAddress.
 */
package lime.taxi.taxiclient.webAPIv2;

/**
 * A place of the server's address base.
 */
public class SerializedLimePlaceAddress extends SerializedLimeAddress {

    public static final String TYPE = "place";

    public SerializedLimePlaceAddress() {
    }

    /**
     * Passes idx and comment to the base unchanged; no range check is made.
     */
    public SerializedLimePlaceAddress(int idx, String comment) {
        super(idx, comment);
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
