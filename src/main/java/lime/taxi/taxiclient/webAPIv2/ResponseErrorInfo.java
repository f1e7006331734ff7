/*
 * Carries the code, title and message of an error the server reports for a request; Jackson fills
 * them through the setters or the three-argument constructor.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An error the server found in a request; code "04" means the cost has changed.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseErrorInfo {

    /**
     * Kept as a string, so matching must use equals: "04" and "4" are different codes.
     */
    private String code;
    private String title;
    private String message;

    public ResponseErrorInfo() {
    }

    public ResponseErrorInfo(String code, String title, String message) {
        this.code = code;
        this.title = title;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
