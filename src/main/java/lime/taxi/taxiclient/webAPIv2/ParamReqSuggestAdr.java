/*
 * Carries one address-suggestion query as a Jackson bean. The int fields start at 0 and stay 0
 * when a caller never sets them or when the JSON omits them. For the two filters, 0 means no
 * filter; a caller that sets only the template therefore sends an unfiltered search with limit 0.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Typed-address search: the text, street and city filters (0: none), and the number of answers wanted.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamReqSuggestAdr {

    private ParamReqAuthRec authrec;
    /**
     * The text the user has typed so far. It is null until set, and nothing here checks it.
     */
    private String template;
    private int filterulicaid;
    private int filtercityid;
    /**
     * No bound or check is applied here, so 0 or a negative value is sent as given.
     */
    private int limit;

    public ParamReqSuggestAdr() {
    }

    public ParamReqAuthRec getAuthrec() {
        return authrec;
    }

    public void setAuthrec(ParamReqAuthRec authrec) {
        this.authrec = authrec;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public int getFilterulicaid() {
        return filterulicaid;
    }

    public void setFilterulicaid(int filterulicaid) {
        this.filterulicaid = filterulicaid;
    }

    public int getFiltercityid() {
        return filtercityid;
    }

    public void setFiltercityid(int filtercityid) {
        this.filtercityid = filtercityid;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
