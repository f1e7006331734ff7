/*
 * Holds one car as the server reports it: identity, position and heading, car and driver details,
 * rating and arrival wait. Jackson builds it through the no-argument constructor and setters,
 * skipping keys not declared here. The snake_case fields bind to keys of the same spelling,
 * because Jackson derives the property name from the getter and setter names, e.g. getAuto_color
 * gives auto_color.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A car: position, driver and car details, and the minutes it needs to arrive.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AutoInfo {

    private int idx;
    /**
     * Null when the answer has no coord key, so callers must check it before reading a position.
     */
    private Point coord;
    /**
     * Doubles default to 0.0 when absent, so a missing azimuth or distance looks the same as a
     * real zero.
     */
    private double azimuth;
    private double distance;
    private String auto_color;
    private String auto_model;
    private String auto_number;
    private String voditelname;
    private String voditel_phone;
    private String transferCompanyDescrUser;
    /**
     * Average rating; ratingcnt counts the ratings behind it, and both read 0 when the keys are
     * missing.
     */
    private double rating;
    private int ratingcnt;
    private int year;
    /**
     * Minutes the car needs to arrive; a missing key also reads 0, the same as an immediate
     * arrival.
     */
    private int waiting;

    /**
     * Jackson needs this no-argument constructor to create instances before calling the setters.
     */
    public AutoInfo() {
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public Point getCoord() {
        return coord;
    }

    public void setCoord(Point coord) {
        this.coord = coord;
    }

    public double getAzimuth() {
        return azimuth;
    }

    public void setAzimuth(double azimuth) {
        this.azimuth = azimuth;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getAuto_color() {
        return auto_color;
    }

    public void setAuto_color(String auto_color) {
        this.auto_color = auto_color;
    }

    public String getAuto_model() {
        return auto_model;
    }

    public void setAuto_model(String auto_model) {
        this.auto_model = auto_model;
    }

    public String getAuto_number() {
        return auto_number;
    }

    public void setAuto_number(String auto_number) {
        this.auto_number = auto_number;
    }

    public String getVoditelname() {
        return voditelname;
    }

    public void setVoditelname(String voditelname) {
        this.voditelname = voditelname;
    }

    public String getVoditel_phone() {
        return voditel_phone;
    }

    public void setVoditel_phone(String voditel_phone) {
        this.voditel_phone = voditel_phone;
    }

    public String getTransferCompanyDescrUser() {
        return transferCompanyDescrUser;
    }

    public void setTransferCompanyDescrUser(String transferCompanyDescrUser) {
        this.transferCompanyDescrUser = transferCompanyDescrUser;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public int getRatingcnt() {
        return ratingcnt;
    }

    public void setRatingcnt(int ratingcnt) {
        this.ratingcnt = ratingcnt;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getWaiting() {
        return waiting;
    }

    public void setWaiting(int waiting) {
        this.waiting = waiting;
    }
}
