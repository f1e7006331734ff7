/*
 * Shared base that holds the optional user name; hasContent is true only when that name is
 * non-empty.
 */
package lime.taxi.key.lib.ngui.address.addressbase;

import android.text.TextUtils;

import lime.taxi.key.lib.ngui.address.AbstractAddress;

public abstract class NamedAddress extends AbstractAddress {

	protected String name;

	public NamedAddress() {
		super();
	}

	@Override
	public boolean hasContent() {
		return !TextUtils.isEmpty(name);
	}

}
