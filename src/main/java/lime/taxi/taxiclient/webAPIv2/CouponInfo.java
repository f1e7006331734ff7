/*
 * Holds one coupon and orders coupons so that the one ending soonest comes first, with equal or
 * missing end dates decided by largest nominal.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.Date;

/**
 * A discount coupon of the client; ordered by end date (soonest first), then by nominal (largest first).
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CouponInfo implements Comparable<CouponInfo> {

    private Integer idx;
    private String name;
    private double nominal;
    private Date dateEnd;

    public CouponInfo() {
    }

    public CouponInfo(Integer idx, String name, double nominal, Date dateEnd) {
        this.idx = idx;
        this.name = name;
        this.nominal = nominal;
        this.dateEnd = dateEnd;
    }

    public Integer getIdx() {
        return idx;
    }

    public void setIdx(Integer idx) {
        this.idx = idx;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getNominal() {
        return nominal;
    }

    public void setNominal(double nominal) {
        this.nominal = nominal;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(Date dateEnd) {
        this.dateEnd = dateEnd;
    }

    @Override
    public int compareTo(CouponInfo o) {
        // Two different end dates decide the order outright, earlier first.
        if (dateEnd != null && o.dateEnd != null && !dateEnd.equals(o.dateEnd)) {
            return dateEnd.compareTo(o.dateEnd);
        }
        // A coupon without an end date sorts after any dated one.
        if (dateEnd == null && o.dateEnd != null) {
            return 1;
        }
        if (dateEnd != null && o.dateEnd == null) {
            return -1;
        }
        // Equal or both-missing dates fall back to nominal with the arguments reversed, so larger
        // values come first: a nominal of 500 sorts before 100. Two coupons alike in both return 0
        // even when their idx or name differ.
        return Double.compare(o.nominal, nominal);
    }
}
