/*
 * Jackson base type for stored addresses. On reading, the kind property picks the subclass ("lime"
 * or "custom"), and on writing it is filled in from the subclass. The shared SerializedAddress
 * travels as a plain bean property. Unknown properties are skipped, so stored JSON with extra
 * fields still reads.
 */
package lime.taxi.key.lib.ngui.address.storeserialized;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lime.taxi.taxiclient.webAPIv2.SerializedAddress;

/**
 * A history entry's address as kept in the address store (JSON); the property "kind" names the wrapper.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "kind")
@JsonSubTypes({
        @JsonSubTypes.Type(value = StoreSerializedLimeAddress.class, name = "lime"),
        @JsonSubTypes.Type(value = StoreSerializedCustomAddress.class, name = "custom")
})
public abstract class StoreSerializedAddress {

    private SerializedAddress serializedAddress;

    // Used by the subclasses' no-argument constructors, which Jackson calls before it sets the
    // properties.
    protected StoreSerializedAddress() {
    }

    protected StoreSerializedAddress(SerializedAddress serializedAddress) {
        this.serializedAddress = serializedAddress;
    }

    public SerializedAddress getSerializedAddress() {
        return serializedAddress;
    }

    public void setSerializedAddress(SerializedAddress serializedAddress) {
        this.serializedAddress = serializedAddress;
    }
}
