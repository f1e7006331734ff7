/*
 * Reports the start of card registration: a ParamRespSucces result, the card form url and a map of
 * extra strings. The fields are public and mirrored by accessors. result and url are null when
 * absent, while ext starts empty, and the two-argument constructor also leaves ext empty.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.HashMap;
import java.util.Map;

/**
 * Answer to a card registration start: the result, the card form's address and extra data.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamRespRegisterCard {

    /**
     * When absent this is null, so check it before calling isSuccess().
     */
    public ParamRespSucces result;
    public String url;
    /**
     * Holds string keys and values as sent. It is empty rather than null when the property is
     * omitted.
     */
    public Map<String, String> ext = new HashMap<>();

    public ParamRespRegisterCard() {
    }

    public ParamRespRegisterCard(ParamRespSucces result, String url) {
        this.result = result;
        this.url = url;
    }

    public ParamRespSucces getResult() {
        return result;
    }

    public void setResult(ParamRespSucces result) {
        this.result = result;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, String> getExt() {
        return ext;
    }

    public void setExt(Map<String, String> ext) {
        this.ext = ext;
    }
}
