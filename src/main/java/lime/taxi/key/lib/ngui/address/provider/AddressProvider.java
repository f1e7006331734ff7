/*
 * Base for the address sources the ordering screens use: it holds the address being edited and a
 * separate comment string that callers set and clear. Subclasses supply validation, nearby search
 * and the suggestion adapter. setAddressComment rebuilds the held address with a new comment and
 * stores it through setAddress. createFragment chooses between the comment screen and the
 * suggestion list from the held address, and fromSerialized rebuilds the non-Lime address types
 * from their serialized forms.
 */
package lime.taxi.key.lib.ngui.address.provider;

import android.os.Bundle;

import android.support.v4.app.Fragment;

import java.util.List;

import lime.taxi.key.lib.ngui.address.Address;
import lime.taxi.key.lib.ngui.address.CustomAddress;
import lime.taxi.key.lib.ngui.address.GoogleAddress;
import lime.taxi.key.lib.ngui.address.LimeAddress;
import lime.taxi.key.lib.ngui.address.LimeCityAddress;
import lime.taxi.key.lib.ngui.address.MapAddress;
import lime.taxi.key.lib.ngui.address.YandexAddress;
import lime.taxi.key.lib.ngui.address.adapter.IParentToSuggestAdapter;
import lime.taxi.key.lib.ngui.address.adapter.ISuggestAddressAdapter;
import lime.taxi.key.lib.ngui.suggest.SearchMode;
import lime.taxi.key.lib.ngui.suggest.comment.frmAddressComment;
import lime.taxi.key.lib.ngui.suggest.frmBottomSuggest;
import lime.taxi.key.lib.ngui.suggest.frmSuggest;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedCustomAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedGoogleAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedMapAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedYandexAddress;

public abstract class AddressProvider {
	/**
	 * Set and read only through setComment and getComment; setAddressComment does not touch it.
	 */
	private String comment;
	/**
	 * Protected so subclasses can replace it, as isAddressValid does in the Google provider.
	 */
	protected Address address;

	public abstract boolean isAddressValid(Address address, boolean showDetails);
	public abstract List<Address> searchAddresses(double latitude, double longtitude, double radius, int type);
	public abstract ISuggestAddressAdapter createAdapter(IParentToSuggestAdapter parent);
	
	public void setAddressComment(String comment) {
		// Each branch builds a new address from the old one's fields with only the comment
		// changed, instead of altering the existing object.
		if (address instanceof LimeAddress) {
			setAddress(LimeAddress.factory.create(((LimeAddress) address).getBuildingInfo(), comment));
		} else if (address instanceof YandexAddress) {
			YandexAddress a = (YandexAddress) address;
			setAddress(new YandexAddress(a.getLatitude(),a.getLongitude(),a.getKind(),a.getCountry(),a.getRegion(),a.getCity(),a.getStreet(),a.getBuilding(),a.getPlace(),comment));
		} else if (address instanceof GoogleAddress) {
			GoogleAddress a = (GoogleAddress) address;
			setAddress(new GoogleAddress(a.getLatitude(),a.getLongitude(),a.getKind(),a.getCountry(),a.getRegion(),a.getCity(),a.getStreet(),a.getBuilding(),a.getPlace(),comment));
		} else if (address instanceof MapAddress) {
			MapAddress a = (MapAddress) address;
			setAddress(new MapAddress(a.getTitle(),a.getSubtitle(),comment,a.getZoom(),a.getLocation()));
		} else {
			// Any other type, a null address or a CustomAddress included, ends in this exception.
			throw new IllegalStateException("unknown type address");
		}
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public void setAddress(Address address) {
		this.address = address;
	}
	/**
	 * Resets both the held address and the separate comment.
	 */
	public void clear() {
		address = null;
		setComment(null);
	}
	
	public Fragment createFragment(String filter, SearchMode searchMode, boolean needLoadAddresses, boolean showDetails) {
		// With details requested, a map address or a city-level Lime address opens the comment
		// screen instead of the search list.
		if (showDetails && (address instanceof MapAddress || address instanceof LimeCityAddress))
			return new frmAddressComment();
		
		frmSuggest.frmSuggestParams params = new frmSuggest.frmSuggestParams(filter, searchMode, needLoadAddresses);
		return frmSuggest.factory.create(params);
	}
	
	/**
	 * Lime serialized addresses are not handled here and fall through to the exception, like any
	 * other unlisted type.
	 */
	public Address fromSerialized(SerializedAddress serializedAddress) {
		if (serializedAddress instanceof SerializedYandexAddress) {
			return new YandexAddress((SerializedYandexAddress) serializedAddress);
		} else if (serializedAddress instanceof SerializedGoogleAddress) {
			return new GoogleAddress((SerializedGoogleAddress) serializedAddress);
		} else if (serializedAddress instanceof SerializedCustomAddress) {
			return new CustomAddress((SerializedCustomAddress)serializedAddress);
		} else if (serializedAddress instanceof SerializedMapAddress) {
			return new MapAddress((SerializedMapAddress) serializedAddress);
		}
		throw new IllegalStateException("unknown type address");
	}
	
	public String getComment() {
		return comment;
	}

	public Address getAddress() {
		return address;
	}
	
	/**
	 * showDetails is false here, so this always builds the suggestion fragment with address
	 * loading on.
	 */
	public Fragment createSuggestFragment(String filter, SearchMode searchMode) {
		return createFragment(filter, searchMode, true, false);
	}
	
	public frmBottomSuggest createBottomSuggest(SearchMode searchMode) {
		frmBottomSuggest bottomSheetDialog = new frmBottomSuggest();

		Bundle bundle = new Bundle();
		// The search mode travels in the fragment's arguments under the key "param_search_mode".
		bundle.putSerializable("param_search_mode", searchMode);
		bottomSheetDialog.setArguments(bundle);

		return bottomSheetDialog;
	}
}
