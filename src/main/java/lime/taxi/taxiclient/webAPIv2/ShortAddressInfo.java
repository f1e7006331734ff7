/*
 * Holds an order address as display text and a point, with the full address it was made from, so
 * both a simple form and the exact choice travel together.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An address of an order as text and point, with the address it was made from.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ShortAddressInfo {

    private String kindCode;
    private String address;
    /**
     * Null when the JSON has no coord.
     */
    private Point coord;
    /**
     * Read polymorphically through the "type" property of SerializedAddress; a missing serAddress
     * stays null.
     */
    private SerializedAddress serAddress;

    public ShortAddressInfo() {
    }

    /**
     * Leaves serAddress null, so addresses made this way carry only the text and the point.
     */
    public ShortAddressInfo(String kindCode, String address, Point coord) {
        this.kindCode = kindCode;
        this.address = address;
        this.coord = coord;
    }

    public String getKindCode() {
        return kindCode;
    }

    public void setKindCode(String kindCode) {
        this.kindCode = kindCode;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Point getCoord() {
        return coord;
    }

    public void setCoord(Point coord) {
        this.coord = coord;
    }

    public SerializedAddress getSerAddress() {
        return serAddress;
    }

    public void setSerAddress(SerializedAddress serAddress) {
        this.serAddress = serAddress;
    }
}
