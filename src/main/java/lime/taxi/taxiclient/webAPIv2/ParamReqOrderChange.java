/*
 * Builds an order change request for Jackson to write. It holds the authorization record, the
 * refid of the target order and a free-form map of parameters. Jackson reaches the fields only
 * through the accessors, so the JSON properties are authRec, refid and mapParams. Unknown incoming
 * properties are skipped.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.HashMap;
import java.util.Map;

/**
 * A change to an order, or an action on it: the order's refid and named parameters.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamReqOrderChange {

    private ParamReqAuthRec authRec;
    private String refid;
    /**
     * Starts empty rather than null, so callers can add entries through getMapParams() at once.
     * setMapParams keeps the given map by reference.
     */
    private Map<String, Object> mapParams = new HashMap<>();

    public ParamReqOrderChange() {
    }

    /**
     * Fills only the authorization record; refid and the parameter map are still set afterwards.
     */
    public ParamReqOrderChange(ParamReqAuthRec authRec) {
        this.authRec = authRec;
    }

    public ParamReqAuthRec getAuthRec() {
        return authRec;
    }

    public void setAuthRec(ParamReqAuthRec authRec) {
        this.authRec = authRec;
    }

    public String getRefid() {
        return refid;
    }

    public void setRefid(String refid) {
        this.refid = refid;
    }

    public Map<String, Object> getMapParams() {
        return mapParams;
    }

    public void setMapParams(Map<String, Object> mapParams) {
        this.mapParams = mapParams;
    }
}
