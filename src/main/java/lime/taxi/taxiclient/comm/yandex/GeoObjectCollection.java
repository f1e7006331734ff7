/*
 * Holds the list of found objects from a geocoder answer, each wrapped in a FeatureMember.
 */
package lime.taxi.taxiclient.comm.yandex;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/**
 * Yandex geocoder answer (format=json): the found objects.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoObjectCollection {

    /**
     * Stays null when the answer lacks the key, so callers must check it before iterating.
     */
    private List<FeatureMember> featureMember;

    public List<FeatureMember> getFeatureMember() {
        return featureMember;
    }

    public void setFeatureMember(List<FeatureMember> featureMember) {
        this.featureMember = featureMember;
    }
}
