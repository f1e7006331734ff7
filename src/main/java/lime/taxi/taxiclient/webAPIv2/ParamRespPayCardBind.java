/*
 * Reports the outcome of charging a bound card as an int code and a message. The fields are public
 * and also have accessors of the same names, so Jackson sees one property for each. Only 0 is
 * given a meaning, namely paid, so test for 0 rather than for any particular failure code.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer to a payment by a bound card: success 0 means paid.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamRespPayCardBind {

    /**
     * The default value is 0, so an answer that omits this property reads as paid.
     */
    public int success;
    /**
     * May be null, for example when the property is absent.
     */
    public String errorMessage;

    public ParamRespPayCardBind() {
    }

    public ParamRespPayCardBind(int success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
