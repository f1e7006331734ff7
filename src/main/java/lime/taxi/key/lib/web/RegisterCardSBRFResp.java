/*
 * Jackson binds the gateway's reply into public fields and ignores keys it does not know.
 */
package lime.taxi.key.lib.web;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The card gateway's answer to a card registration: errorCode 0 and no error mean accepted; info is
 * a message for the user; regCardInfo, when present, names the 3-D Secure page to open.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegisterCardSBRFResp {

    public int errorCode;
    /**
     * Typed as Object so that any JSON shape binds, whether a string, a number, an object or null.
     */
    public Object error;
    public String info;
    public RegisterCard3dsInfo regCardInfo;

    public RegisterCardSBRFResp() {
    }
}
