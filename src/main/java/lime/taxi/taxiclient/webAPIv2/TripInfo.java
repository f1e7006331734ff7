/*
 * Carries the figures of a finished trip as plain doubles that Jackson fills by name. Any field
 * missing from the JSON stays 0.0, so a missing value looks the same as a true zero. The class
 * does no arithmetic; any relation between the sums is left to the server that sent them.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The figures of a finished trip: cost, bonuses, coupon, distance (km) and time (minutes).
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TripInfo {

    /**
     * Money values are doubles, so a sum such as 0.1 plus 0.2 is not exactly 0.3; rounding is left
     * to whoever displays or compares them.
     */
    private double cost;
    private double costWithoutBonus;
    private double couponValue;
    private double bonusPaySum;
    private double bonusAccSum;
    private double balanceBonus;
    private double distance;
    private double time;

    public TripInfo() {
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public double getCostWithoutBonus() {
        return costWithoutBonus;
    }

    public void setCostWithoutBonus(double costWithoutBonus) {
        this.costWithoutBonus = costWithoutBonus;
    }

    public double getCouponValue() {
        return couponValue;
    }

    public void setCouponValue(double couponValue) {
        this.couponValue = couponValue;
    }

    public double getBonusPaySum() {
        return bonusPaySum;
    }

    public void setBonusPaySum(double bonusPaySum) {
        this.bonusPaySum = bonusPaySum;
    }

    public double getBonusAccSum() {
        return bonusAccSum;
    }

    public void setBonusAccSum(double bonusAccSum) {
        this.bonusAccSum = bonusAccSum;
    }

    public double getBalanceBonus() {
        return balanceBonus;
    }

    public void setBalanceBonus(double balanceBonus) {
        this.balanceBonus = balanceBonus;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getTime() {
        return time;
    }

    public void setTime(double time) {
        this.time = time;
    }
}
