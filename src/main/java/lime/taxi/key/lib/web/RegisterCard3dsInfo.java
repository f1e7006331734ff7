/*
 * A Jackson-bound pair: the page address and the form fields for it. Unknown JSON keys are
 * skipped.
 */
package lime.taxi.key.lib.web;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * The 3-D Secure page of a card registration: its address and the form fields to post to it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegisterCard3dsInfo {

    public String url;
    /**
     * Starts as an empty map, so a reply without params gives no fields rather than null.
     */
    public Map<String, String> params = new HashMap<>();

    public RegisterCard3dsInfo() {
    }
}
