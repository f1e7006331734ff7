/*
 * Pairs a theme title with a hint text for a message to the dispatcher; both stay null when not
 * sent.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A theme of a message to the dispatcher.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedbackTheme {

    private String title;
    private String hint;

    public FeedbackTheme() {
    }

    /**
     * The two-argument constructor builds themes in code; Jackson uses the empty one.
     */
    public FeedbackTheme(String title, String hint) {
        this.title = title;
        this.hint = hint;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }
}
