/*
 * Describes one rating value on the rating screen: its caption, hint, topics to pick and whether
 * feedback may be written.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.ArrayList;
import java.util.List;

/**
 * What the rating screen shows for one rating value.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RateLevel {

    /**
     * This is the key that RateConfig.getRateLevel matches; it stays 0 when the JSON lacks it.
     */
    private int rating;
    private String caption;
    private String hint;
    /**
     * Empty by default, so a level sent without topics has an empty list; a JSON null sets it to
     * null.
     */
    private List<RateTopic> topics = new ArrayList<>();
    /**
     * False when the JSON omits it.
     */
    private boolean feedbackAllowed;

    public RateLevel() {
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public List<RateTopic> getTopics() {
        return topics;
    }

    public void setTopics(List<RateTopic> topics) {
        this.topics = topics;
    }

    public boolean isFeedbackAllowed() {
        return feedbackAllowed;
    }

    public void setFeedbackAllowed(boolean feedbackAllowed) {
        this.feedbackAllowed = feedbackAllowed;
    }
}
