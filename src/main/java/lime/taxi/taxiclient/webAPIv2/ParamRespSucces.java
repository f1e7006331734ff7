/*
 * Holds a success flag plus a message, and is also nested inside ParamRespRegisterCard. success
 * reads false when the property is omitted, so a missing flag looks like a failure, and msg is
 * then null.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A plain answer: success flag and a message for the user.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamRespSucces {

    /**
     * Read through isSuccess, so Jackson names the property success.
     */
    private boolean success;
    private String msg;

    public ParamRespSucces() {
    }

    public ParamRespSucces(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
