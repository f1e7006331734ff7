/*
 * Roots a family of address kinds that Jackson reads and writes polymorphically. The JSON property
 * "type" picks the subclass on reading, and each subclass's getType supplies that value on
 * writing. Equality is built in layers: this class first requires the same runtime class, then
 * each intermediate class compares its own fields. hashCode here depends only on the kind.
 */
package lime.taxi.taxiclient.webAPIv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * An address in the form it is stored and sent in; the JSON property "type" names the kind:
 * empty, place, city, building (addresses of the server's base), custom, map, yandex, google.
 * Server data (webAPIv2), as Jackson reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
        // With EXISTING_PROPERTY, Jackson reads "type" to choose the class but writes no type id
        // of its own, so it comes from getType. A new kind needs a TYPE constant, getType and an
        // entry here. Otherwise a JSON value with its type name fails to read.
        @JsonSubTypes.Type(value = SerializedEmptyAddress.class, name = SerializedEmptyAddress.TYPE),
        @JsonSubTypes.Type(value = SerializedLimePlaceAddress.class, name = SerializedLimePlaceAddress.TYPE),
        @JsonSubTypes.Type(value = SerializedLimeCityAddress.class, name = SerializedLimeCityAddress.TYPE),
        @JsonSubTypes.Type(value = SerializedLimeBuildingAddress.class, name = SerializedLimeBuildingAddress.TYPE),
        @JsonSubTypes.Type(value = SerializedCustomAddress.class, name = SerializedCustomAddress.TYPE),
        @JsonSubTypes.Type(value = SerializedMapAddress.class, name = SerializedMapAddress.TYPE),
        @JsonSubTypes.Type(value = SerializedYandexAddress.class, name = SerializedYandexAddress.TYPE),
        @JsonSubTypes.Type(value = SerializedGoogleAddress.class, name = SerializedGoogleAddress.TYPE)
})
public abstract class SerializedAddress {

    // Each subclass returns its TYPE constant, so the value written to JSON always matches the
    // name registered above.
    public abstract String getType();

    /**
     * Addresses of different kinds are never equal; each kind compares its own fields after this.
     */
    @Override
    public boolean equals(Object o) {
        // The check is on getClass and not instanceof, so subclasses can cast o to their own type
        // after calling super.equals.
        return this == o || o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
        // Used as is only by kinds with no fields, so every empty address gets the same hash,
        // matching equals, which makes all of them equal.
        return getType().hashCode();
    }
}
