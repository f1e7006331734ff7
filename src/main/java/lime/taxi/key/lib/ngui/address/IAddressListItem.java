/*
 * Minimal fields a list row reads: title, subtitle, label, icon.
 */
package lime.taxi.key.lib.ngui.address;

public interface IAddressListItem {

    String getTitle();

    String getSubtitle();

    String getLabel();

    Integer getIcon();

}
