/*
 * Pairs a topic's number with its display name; Jackson fills both through the setters.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A topic the user may pick when rating a trip.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RateTopic {

    /**
     * Stays 0 when the JSON lacks idx, and a missing name stays null.
     */
    private int idx;
    private String name;

    public RateTopic() {
    }

    public RateTopic(int idx, String name) {
        this.idx = idx;
        this.name = name;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
