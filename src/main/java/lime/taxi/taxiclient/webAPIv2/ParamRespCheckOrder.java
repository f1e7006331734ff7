/*
 * Collects everything returned when an order is checked; ParamRespCreateOrder embeds it whole.
 * Every list starts empty, so an answer that omits one still yields an empty list rather than
 * null. The contract offer arrives as four fields that belong together: id, name, comment and the
 * block flag. Errors arrive as data in responseErrorInfoList, so nothing in this class throws on a
 * failed check.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.ArrayList;
import java.util.List;

/**
 * Answer to an order check: cost per tariff option, route, nearest cars, contract offer and errors.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamRespCheckOrder {

    /**
     * The list keeps the server's order; nothing here sorts it.
     */
    private List<EstimCostInfo> estimCostList = new ArrayList<>();
    /**
     * The route as Point objects, in list order.
     */
    private List<Point> coords = new ArrayList<>();
    /**
     * Stays empty when the answer carries no cars.
     */
    private List<AutoInfo> nearestAutos = new ArrayList<>();
    /**
     * The accessors are getIspredvar and setIspredvar, so Jackson uses the property name
     * ispredvar. The value is false when absent.
     */
    private boolean ispredvar;
    /**
     * Boxed, so it is null when the answer carries no offer id. The primitive fields instead fall
     * back to 0 or false.
     */
    private Integer predlagdogovorid;
    private String predlagdogovorname;
    private String predlagdogovorcomment;
    /**
     * Primitive, so it reads false when absent, even if the other offer fields are present.
     */
    private boolean predlagdogovorblock;
    /**
     * An empty list means the server reported no errors.
     */
    private List<ResponseErrorInfo> responseErrorInfoList = new ArrayList<>();

    public ParamRespCheckOrder() {
    }

    public List<EstimCostInfo> getEstimCostList() {
        return estimCostList;
    }

    public void setEstimCostList(List<EstimCostInfo> estimCostList) {
        this.estimCostList = estimCostList;
    }

    public List<Point> getCoords() {
        return coords;
    }

    public void setCoords(List<Point> coords) {
        this.coords = coords;
    }

    public List<AutoInfo> getNearestAutos() {
        return nearestAutos;
    }

    public void setNearestAutos(List<AutoInfo> nearestAutos) {
        this.nearestAutos = nearestAutos;
    }

    public boolean getIspredvar() {
        return ispredvar;
    }

    public void setIspredvar(boolean ispredvar) {
        this.ispredvar = ispredvar;
    }

    public Integer getPredlagdogovorid() {
        return predlagdogovorid;
    }

    public void setPredlagdogovorid(Integer predlagdogovorid) {
        this.predlagdogovorid = predlagdogovorid;
    }

    public String getPredlagdogovorname() {
        return predlagdogovorname;
    }

    public void setPredlagdogovorname(String predlagdogovorname) {
        this.predlagdogovorname = predlagdogovorname;
    }

    public String getPredlagdogovorcomment() {
        return predlagdogovorcomment;
    }

    public void setPredlagdogovorcomment(String predlagdogovorcomment) {
        this.predlagdogovorcomment = predlagdogovorcomment;
    }

    public boolean getPredlagdogovorblock() {
        return predlagdogovorblock;
    }

    public void setPredlagdogovorblock(boolean predlagdogovorblock) {
        this.predlagdogovorblock = predlagdogovorblock;
    }

    public List<ResponseErrorInfo> getResponseErrorInfoList() {
        return responseErrorInfoList;
    }

    public void setResponseErrorInfoList(List<ResponseErrorInfo> responseErrorInfoList) {
        this.responseErrorInfoList = responseErrorInfoList;
    }
}
