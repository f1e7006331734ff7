/*
 * Sends only the preference keys placed in the map, together with the authorization record.
 * Jackson writes the map as one JSON object, with each value in the type it was put in as.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.HashMap;
import java.util.Map;

/**
 * Changes to the user's preferences (keys user_name, email, user_agreement_ver).
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamReqUpdateUserPrefs {

    private ParamReqAuthRec authrec;
    /**
     * Starts empty, so a request with no changes is written as an empty object rather than null.
     * Values are plain Objects, so each must be a type Jackson can write.
     */
    private Map<String, Object> userPreferencesMap = new HashMap<>();

    public ParamReqUpdateUserPrefs() {
    }

    /**
     * Leaves the map empty; entries are added afterwards through getUserPreferencesMap().
     */
    public ParamReqUpdateUserPrefs(ParamReqAuthRec authrec) {
        this.authrec = authrec;
    }

    public ParamReqAuthRec getAuthrec() {
        return authrec;
    }

    public void setAuthrec(ParamReqAuthRec authrec) {
        this.authrec = authrec;
    }

    public Map<String, Object> getUserPreferencesMap() {
        return userPreferencesMap;
    }

    public void setUserPreferencesMap(Map<String, Object> userPreferencesMap) {
        this.userPreferencesMap = userPreferencesMap;
    }
}
