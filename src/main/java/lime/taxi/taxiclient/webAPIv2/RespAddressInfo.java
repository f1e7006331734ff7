/*
 * Holds one address from the server's base: its number and type, ready-made display lines, the
 * parts it is built from, their ids, a point and a detail flag. Jackson fills every field through
 * its setter. hasContent is the only logic: it decides whether the entry has enough to be shown.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An address of the server's base: type (place, building, city, detailbuilding, detailplace), texts, point.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RespAddressInfo {

    /**
     * Number of the address in the server's base; stays 0 when missing.
     */
    private int idx;
    private String type;
    private String firstLine;
    private String secondLine;
    private String secondLineOrgs;
    /**
     * The names cityName, ulicaName, houseNumber and placeName go with cityId, ulicaId and
     * buildingId below; which ones are set can differ by type.
     */
    private String cityName;
    private String ulicaName;
    private String houseNumber;
    private String placeName;
    private String iconFileName;
    /**
     * These ids stay 0 when the JSON omits them, so 0 can't be told apart from a missing id.
     */
    private int cityId;
    private int ulicaId;
    private int buildingId;
    /**
     * Null when the JSON has no coords.
     */
    private Point coords;
    private boolean hasDetail;

    public RespAddressInfo() {
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFirstLine() {
        return firstLine;
    }

    public void setFirstLine(String firstLine) {
        this.firstLine = firstLine;
    }

    public String getSecondLine() {
        return secondLine;
    }

    public void setSecondLine(String secondLine) {
        this.secondLine = secondLine;
    }

    public String getSecondLineOrgs() {
        return secondLineOrgs;
    }

    public void setSecondLineOrgs(String secondLineOrgs) {
        this.secondLineOrgs = secondLineOrgs;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getUlicaName() {
        return ulicaName;
    }

    public void setUlicaName(String ulicaName) {
        this.ulicaName = ulicaName;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getIconFileName() {
        return iconFileName;
    }

    public void setIconFileName(String iconFileName) {
        this.iconFileName = iconFileName;
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public int getUlicaId() {
        return ulicaId;
    }

    public void setUlicaId(int ulicaId) {
        this.ulicaId = ulicaId;
    }

    public int getBuildingId() {
        return buildingId;
    }

    public void setBuildingId(int buildingId) {
        this.buildingId = buildingId;
    }

    public Point getCoords() {
        return coords;
    }

    public void setCoords(Point coords) {
        this.coords = coords;
    }

    /**
     * Jackson takes the property name "hasDetail" from this getter and setHasDetail, even though
     * the getter starts with get and not is.
     */
    public boolean getHasDetail() {
        return hasDetail;
    }

    public void setHasDetail(boolean hasDetail) {
        this.hasDetail = hasDetail;
    }

    /**
     * True when there is something to show: a type and a first line.
     */
    public boolean hasContent() {
        // Jackson does not treat hasContent as a getter, so it is never written to JSON; type
        // "place" with firstLine "" gives false, and type "city" with firstLine "Main" gives true.
        return type != null && firstLine != null && !firstLine.isEmpty();
    }
}
