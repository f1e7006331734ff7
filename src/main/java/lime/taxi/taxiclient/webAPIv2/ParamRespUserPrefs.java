/*
 * Wraps the one profile the server returns for a preferences request; Jackson fills it through the
 * no-argument constructor and setUserProfile.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer to the user preferences request; no profile when the credentials are not accepted.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamRespUserPrefs {

    /**
     * Stays null when the response has no userProfile, so callers check for null before reading
     * the profile.
     */
    private ReadUserProfile userProfile;

    public ParamRespUserPrefs() {
    }

    public ParamRespUserPrefs(ReadUserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public ReadUserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(ReadUserProfile userProfile) {
        this.userProfile = userProfile;
    }
}
