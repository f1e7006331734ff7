/*
 * Bundles the client's credentials and device details that go with each request. It can be built
 * in one call with all seven values or field by field through setters. It compares by value, so
 * two records holding the same values are equal, and ParamReqOrder's own equality relies on this.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.Objects;

/**
 * The client's credentials sent with each request: phone, PIN code, district and device.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamReqAuthRec {

    private String phone;
    private String pin;
    /**
     * Primitive, so 0 is sent when it was never set.
     */
    private int districtIdx;
    private String deviceid;
    private String deviceModel;
    private String osVersion;
    private String appVersion;

    public ParamReqAuthRec() {
    }

    /**
     * Arguments follow field order; the four trailing strings share one type, so swapping them
     * compiles, and nothing checks them.
     */
    public ParamReqAuthRec(String phone, String pin, int districtIdx, String deviceid, String deviceModel, String osVersion, String appVersion) {
        this.phone = phone;
        this.pin = pin;
        this.districtIdx = districtIdx;
        this.deviceid = deviceid;
        this.deviceModel = deviceModel;
        this.osVersion = osVersion;
        this.appVersion = appVersion;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public int getDistrictIdx() {
        return districtIdx;
    }

    public void setDistrictIdx(int districtIdx) {
        this.districtIdx = districtIdx;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ParamReqAuthRec that = (ParamReqAuthRec) o;
        // All seven fields count, including pin and the device strings, so a different app version
        // alone makes two records unequal.
        return Objects.equals(phone, that.phone)
                && Objects.equals(pin, that.pin)
                && districtIdx == that.districtIdx
                && Objects.equals(deviceid, that.deviceid)
                && Objects.equals(deviceModel, that.deviceModel)
                && Objects.equals(osVersion, that.osVersion)
                && Objects.equals(appVersion, that.appVersion);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals; since setters change the hash, a record must not be
        // changed while held in a hash-based set or map.
        return Objects.hash(phone, pin, districtIdx, deviceid, deviceModel, osVersion, appVersion);
    }
}
