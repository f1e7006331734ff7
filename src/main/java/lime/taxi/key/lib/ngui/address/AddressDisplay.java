package lime.taxi.key.lib.ngui.address;

/**
 * Text and icon for showing an address in a list row.
 */
public interface AddressDisplay {
	String getTitle();
	/**
	 * Android drawable resource id, boxed.
	 */
	Integer getIconRes();
	String getSubtitle();
	String getDetail();
}
