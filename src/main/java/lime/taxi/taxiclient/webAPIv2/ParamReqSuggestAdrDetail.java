/*
 * Identifies one address of the server's base by a type string and an int index, together with the
 * authorization record. The class has only the no-arg constructor, so the caller or Jackson fills
 * every field through the setters.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Request for the details (entrances, parts) of an address of the server's base.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamReqSuggestAdrDetail {

    private ParamReqAuthRec authrec;
    /**
     * Works together with idx to name the address. Either value alone is not enough.
     */
    private String type;
    /**
     * Is 0 until set.
     */
    private int idx;

    public ParamReqSuggestAdrDetail() {
    }

    public ParamReqAuthRec getAuthrec() {
        return authrec;
    }

    public void setAuthrec(ParamReqAuthRec authrec) {
        this.authrec = authrec;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }
}
