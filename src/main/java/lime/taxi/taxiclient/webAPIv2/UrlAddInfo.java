/*
 * Holds the display name and address of one extra menu link, filled by Jackson or the two-argument
 * constructor.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An extra link shown in the menu.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UrlAddInfo {

    private String name;
    /**
     * Kept as received; this class does not check or parse it.
     */
    private String url;

    public UrlAddInfo() {
    }

    public UrlAddInfo(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
