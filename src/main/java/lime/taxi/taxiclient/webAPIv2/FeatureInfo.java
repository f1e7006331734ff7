/*
 * Holds one order option with its extra cost and chosen value, compares options by all five
 * fields, and copies option lists so that values set on the copies leave the originals alone.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An order option (wish) with its extra cost; value is Boolean.TRUE when chosen.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeatureInfo {

    private int idx;
    private String name;
    private String comment;
    private double cost;
    /**
     * Declared as Object, so Jackson fills it with whatever JSON type arrives, such as a Boolean
     * or a String; TRUE marks a chosen option.
     */
    private Object value;

    public FeatureInfo() {
    }

    public FeatureInfo(int idx, String name, String comment, double cost, Object value) {
        this.idx = idx;
        this.name = name;
        this.comment = comment;
        this.cost = cost;
        this.value = value;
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

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FeatureInfo that = (FeatureInfo) o;
        // Every field takes part, value included, so an option turned on differs from the same
        // option turned off; option lists in ParamReqOrder compare through this.
        return idx == that.idx
                && Objects.equals(name, that.name)
                && Objects.equals(comment, that.comment)
                && Double.compare(cost, that.cost) == 0
                && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields as equals, keeping the two consistent; changing value
        // through the setter changes the hash.
        return Objects.hash(idx, name, comment, cost, value);
    }

    /**
     * Copies of the given features, so that values set on them leave the originals alone.
     */
    public static List<FeatureInfo> createCopy(List<FeatureInfo> features) {
        // A null input gives an empty list rather than null.
        List<FeatureInfo> copy = new ArrayList<>();
        if (features != null) {
            for (FeatureInfo f : features) {
                // Shallow per element: a new FeatureInfo is made but value is shared by reference,
                // so only replacing it through setValue keeps the original apart.
                copy.add(new FeatureInfo(f.idx, f.name, f.comment, f.cost, f.value));
            }
        }
        return copy;
    }
}
