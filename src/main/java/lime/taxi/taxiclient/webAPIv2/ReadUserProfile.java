/*
 * Holds the profile fields the server sends; Jackson sets each through its setter, and a missing
 * field keeps its Java default.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The user's profile as the server keeps it.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReadUserProfile {

    private String userName;
    private String email;
    /**
     * False when the JSON omits it; Jackson maps the property "needEmailConfirm" through
     * isNeedEmailConfirm and setNeedEmailConfirm.
     */
    private boolean needEmailConfirm;

    public ReadUserProfile() {
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isNeedEmailConfirm() {
        return needEmailConfirm;
    }

    public void setNeedEmailConfirm(boolean needEmailConfirm) {
        this.needEmailConfirm = needEmailConfirm;
    }
}
