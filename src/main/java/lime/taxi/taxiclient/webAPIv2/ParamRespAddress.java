/*
 * Wraps the address list in a single property, adrlist, so Jackson reads it as a JSON object. When
 * the property is absent, the list stays empty rather than null.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of addresses of the server's base.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamRespAddress {

    private List<RespAddressInfo> adrlist = new ArrayList<>();

    public ParamRespAddress() {
    }

    /**
     * Keeps the given list by reference, not a copy.
     */
    public ParamRespAddress(List<RespAddressInfo> adrlist) {
        this.adrlist = adrlist;
    }

    public List<RespAddressInfo> getAdrlist() {
        return adrlist;
    }

    public void setAdrlist(List<RespAddressInfo> adrlist) {
        this.adrlist = adrlist;
    }
}
