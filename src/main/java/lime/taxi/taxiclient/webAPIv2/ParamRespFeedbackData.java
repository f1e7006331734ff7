/*
 * Wraps the feedback messages in a single property, messages, kept in the order received. An
 * answer without that property yields an empty list. The constructor keeps the given list by
 * reference.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.ArrayList;
import java.util.List;

/**
 * The feedback conversation about an order.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamRespFeedbackData {

    private List<FeedbackMessage> messages = new ArrayList<>();

    public ParamRespFeedbackData() {
    }

    public ParamRespFeedbackData(List<FeedbackMessage> messages) {
        this.messages = messages;
    }

    public List<FeedbackMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<FeedbackMessage> messages) {
        this.messages = messages;
    }
}
