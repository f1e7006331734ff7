/*
 * Base for the concrete addresses: clone() delegates to the subclass's copy(), and toString()
 * wraps the toSerialized() result as "Address: [...]", so each subclass must supply both.
 */
package lime.taxi.key.lib.ngui.address;

public abstract class AbstractAddress implements Address {

	public static final NullAddress NULL_ADDRESS = new NullAddress();

	public AbstractAddress() {
	}

	public abstract AbstractAddress copy();

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("Address: [");
		sb.append(toSerialized().toString());
		sb.append("]");
		return sb.toString();

	}


 }
