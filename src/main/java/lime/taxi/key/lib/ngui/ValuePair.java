package lime.taxi.key.lib.ngui;

import java.io.Serializable;

/**
 * Serializable holder of a name, a value and a nullable enabled flag.
 */
class ValuePair implements Serializable {

	String name, value;
	Boolean enabled;

	public ValuePair(final String name, final String value, final Boolean enabled) {
		this.name = name;
		this.value = value;
		this.enabled = enabled;
	}
}
