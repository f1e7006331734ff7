/*
 * Keeps the rating screen levels sent by the server and finds the level for a given rating by a
 * linear search.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.ArrayList;
import java.util.List;

/**
 * Rating screen settings: one level per rating value.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RateConfig {

    private List<RateLevel> levels = new ArrayList<>();

    public RateConfig() {
    }

    public List<RateLevel> getLevels() {
        return levels;
    }

    public void setLevels(List<RateLevel> levels) {
        this.levels = levels;
    }

    /**
     * The level for a rating value, or null when there is none.
     */
    public RateLevel getRateLevel(int rating) {
        // The list can be null only through setLevels; the default is an empty list.
        if (levels != null) {
            // The first level whose rating matches wins, so for ratings [5, 4, 5] a call with 5
            // returns the first entry and never the third.
            for (RateLevel level : levels) {
                if (level.getRating() == rating) {
                    return level;
                }
            }
        }
        return null;
    }
}
