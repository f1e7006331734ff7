/*
 * Describes one served district by number, name and a rectangular bounding box given as two corner
 * points; Jackson maps the underscored fields through their getter and setter names.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A city district the taxi serves: its number, name and bounding box.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DistrictInfo {

    private int idx;
    private String name;
    /**
     * bound_latne and bound_lonne form one corner of the box and the _sw pair the other; nothing
     * here checks their order, and absent values read 0.0.
     */
    private double bound_latne;
    private double bound_lonne;
    private double bound_latsw;
    private double bound_lonsw;

    public DistrictInfo() {
    }

    /**
     * Takes the corner values in field order latne, lonne, latsw, lonsw; all four are doubles, so
     * swapped arguments compile without any warning.
     */
    public DistrictInfo(int idx, String name, double bound_latne, double bound_lonne, double bound_latsw, double bound_lonsw) {
        this.idx = idx;
        this.name = name;
        this.bound_latne = bound_latne;
        this.bound_lonne = bound_lonne;
        this.bound_latsw = bound_latsw;
        this.bound_lonsw = bound_lonsw;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getBound_latne() {
        return bound_latne;
    }

    public void setBound_latne(double bound_latne) {
        this.bound_latne = bound_latne;
    }

    public double getBound_lonne() {
        return bound_lonne;
    }

    public void setBound_lonne(double bound_lonne) {
        this.bound_lonne = bound_lonne;
    }

    public double getBound_latsw() {
        return bound_latsw;
    }

    public void setBound_latsw(double bound_latsw) {
        this.bound_latsw = bound_latsw;
    }

    public double getBound_lonsw() {
        return bound_lonsw;
    }

    public void setBound_lonsw(double bound_lonsw) {
        this.bound_lonsw = bound_lonsw;
    }
}
