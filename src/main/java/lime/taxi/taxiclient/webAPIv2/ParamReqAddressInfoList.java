/*
 * Carries the client's credentials and a list of short addresses for a request to the server,
 * written by Jackson through the getters.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.ArrayList;
import java.util.List;

/**
 * Request for the details of addresses of the server's base.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamReqAddressInfoList {

    private ParamReqAuthRec authRec;
    /**
     * Starts as an empty list, so a request built without setting addresses serializes an empty
     * array rather than null.
     */
    private List<ParamShortAddressInfo> addressInfoList = new ArrayList<>();

    public ParamReqAddressInfoList() {
    }

    public ParamReqAuthRec getAuthRec() {
        return authRec;
    }

    public void setAuthRec(ParamReqAuthRec authRec) {
        this.authRec = authRec;
    }

    public List<ParamShortAddressInfo> getAddressInfoList() {
        return addressInfoList;
    }

    public void setAddressInfoList(List<ParamShortAddressInfo> addressInfoList) {
        this.addressInfoList = addressInfoList;
    }
}
