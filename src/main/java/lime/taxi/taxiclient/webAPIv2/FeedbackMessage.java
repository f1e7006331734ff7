/*
 * Holds one message of an order's feedback conversation: its text, its timestamp and whether the
 * dispatcher sent it.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One message of the feedback conversation about an order.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedbackMessage {

    private String message;
    /**
     * A long timestamp whose unit isn't fixed here; it reads 0 when absent.
     */
    private long ts;
    /**
     * False both when the message isn't the dispatcher's and when the key is missing.
     */
    private boolean dispatcher;

    public FeedbackMessage() {
    }

    public FeedbackMessage(String message, long ts, boolean dispatcher) {
        this.message = message;
        this.ts = ts;
        this.dispatcher = dispatcher;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public boolean isDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(boolean dispatcher) {
        this.dispatcher = dispatcher;
    }
}
