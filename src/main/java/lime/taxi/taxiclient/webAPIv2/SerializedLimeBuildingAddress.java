/*
 * Marks an address of the server's base as a building; number, comment and equality come from
 * SerializedLimeAddress.
 */
package lime.taxi.taxiclient.webAPIv2;

/**
 * A building of the server's address base.
 */
public class SerializedLimeBuildingAddress extends SerializedLimeAddress {

    public static final String TYPE = "building";

    public SerializedLimeBuildingAddress() {
    }

    /**
     * Passes idx and comment to the base unchanged; no range check is made.
     */
    public SerializedLimeBuildingAddress(int idx, String comment) {
        super(idx, comment);
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
