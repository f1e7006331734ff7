/*
 * Names one address of the server's base by its number and type string, with no text or point of
 * its own.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An address of the server's base named by number and type.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamShortAddressInfo {

    /**
     * Defaults to 0 when the JSON lacks idx, so a missing number can't be told from number 0; type
     * defaults to null.
     */
    private int idx;
    private String type;

    public ParamShortAddressInfo() {
    }

    public ParamShortAddressInfo(int idx, String type) {
        this.idx = idx;
        this.type = type;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
