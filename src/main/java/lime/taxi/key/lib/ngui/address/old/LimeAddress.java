/*
 * Shared base for these address types: it holds the comment, treats a non-empty comment as
 * details, and makes clone return a new object through copy.
 */
package lime.taxi.key.lib.ngui.address.old;

import android.text.TextUtils;

import lime.taxi.key.lib.ngui.address.Address;

public abstract class LimeAddress extends Address {
    protected String comment;

    @Override
    public boolean hasDetails() {
        return !TextUtils.isEmpty(comment);
    }

    @Override
    public Object clone() {
        return copy();
    }
}
