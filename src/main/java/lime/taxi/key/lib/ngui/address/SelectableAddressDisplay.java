/*
 * Adds selection state to a display row; AddressItem implements both flags.
 */
package lime.taxi.key.lib.ngui.address;

public interface SelectableAddressDisplay extends AddressDisplay {
	boolean isSelected();
	boolean isSelectable();
}
