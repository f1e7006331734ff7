package lime.taxi.key.lib.ngui.address;

import lime.taxi.key.lib.ngui.address.storeserialized.StoreSerializedAddress;
import lime.taxi.taxiclient.webAPIv2.Point;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;

/**
 * Любой адрес - като минимум, тоест независимо от името и типа (сграда, град и т.н.)
 * - трябва да умее да се превърне в адрес от тип пойнт, сериализиран адрес и за отображение
 */
public interface Address {

	/**
	 * Form of the address that is sent through the web API.
	 */
	SerializedAddress toSerialized();

	/**
	 * Ще върне адреса във вид `Point`
	 * Може да е точен, може да е не-точен! може да е концепция
	 */
	Point toPoint();

	/**
	 * За отображение и избор
     */
	AddressItem toAddressItem();

	/**
	 * Ако обекта е наименован (има име), в случай, че не, ще върне false
     */
	boolean hasContent();

	/**
	 * Implementations may return null or throw. NullAddress always throws here.
	 */
	StoreSerializedAddress toStoreSerialized();
}
