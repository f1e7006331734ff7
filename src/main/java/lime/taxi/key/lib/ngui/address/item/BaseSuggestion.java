/*
 * Common base type for address suggestion entries; it adds nothing to the display contract.
 */
package lime.taxi.key.lib.ngui.address.item;

import lime.taxi.key.lib.ngui.address.AddressDisplay;

public abstract class BaseSuggestion implements AddressDisplay {
}
