/*
 * Base class for the address providers. It holds the address currently being edited, along with a
 * separate comment. It also supplies the shared steps: turning a serialized address into a
 * concrete one, rebuilding the address with a new comment, and picking which fragment a search
 * opens. Each subclass supplies nearby search, the check that decides whether more input is
 * needed, and the suggestion list.
 */
package lime.taxi.key.lib.ngui.address.source;

import android.support.v4.app.Fragment;

import java.util.List;

import lime.taxi.key.lib.ngui.address.AbstractAddress;
import lime.taxi.key.lib.ngui.address.BaseAddress2;
import lime.taxi.key.lib.ngui.address.CityAddress;
import lime.taxi.key.lib.ngui.address.CustomAddress;
import lime.taxi.key.lib.ngui.address.CustomMapAddress;
import lime.taxi.key.lib.ngui.address.GeoAddress;
import lime.taxi.key.lib.ngui.address.YandexAddress;
import lime.taxi.key.lib.ngui.address.suggest.SuggestList;
import lime.taxi.key.lib.ngui.address.suggest.SuggestView;
import lime.taxi.key.lib.ngui.suggest.SearchMode;
import lime.taxi.key.lib.ngui.suggest.SuggestFragment;
import lime.taxi.key.lib.ngui.suggest.SuggestFragment2;
import lime.taxi.key.lib.ngui.suggest.callback.CommentFragment;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedCustomAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedGoogleAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedMapAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedYandexAddress;

public abstract class AddressSource {
	/**
	 * Set directly by subclasses in setAddressAndCheck, which their checks then read.
	 */
	protected AbstractAddress address;

	private String comment;

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public AbstractAddress getAddress() {
		return address;
	}

	public void setAddress(AbstractAddress address) {
		this.address = address;
	}

	/**
	 * Resets both the address and the comment together.
	 */
	public void clearAddress() {
		address = null;
		setComment(null);
	}


	/**
	 * Handles only Yandex, Google, custom and map serialized types. Any other type, including Lime
	 * serialized addresses, throws IllegalStateException.
	 */
	public AbstractAddress createAddress(SerializedAddress address) {
		if (address instanceof SerializedYandexAddress) {
			return new YandexAddress((SerializedYandexAddress) address);
		}
		if (address instanceof SerializedGoogleAddress) {
			return new GeoAddress((SerializedGoogleAddress) address);
		}
		if (address instanceof SerializedCustomAddress) {
			return new CustomAddress((SerializedCustomAddress) address);
		}
		if (!(address instanceof SerializedMapAddress)) {
			throw new IllegalStateException("unknown type address");
		}
		return new CustomMapAddress((SerializedMapAddress) address);
	}

	public abstract List<AbstractAddress> searchNearby(double latitude, double longitude, double range, int limit);

	public abstract boolean setAddressAndCheck(AbstractAddress address, boolean checkRequested);

	/**
	 * Addresses are replaced rather than changed, so each supported type is rebuilt with every
	 * field copied and only the comment swapped. This does not touch the comment field kept by
	 * setComment. A CustomAddress, or any type not listed, throws IllegalStateException.
	 */
	public void withComment(String comment) {
		if (address instanceof BaseAddress2) {
			setAddress(BaseAddress2.AddressFactory.create(((BaseAddress2) address).getInfo(), comment));
		} else if (address instanceof YandexAddress) {
			YandexAddress addr = (YandexAddress) address;
			setAddress(new YandexAddress(addr.getLatitude(), addr.getLongitude(), addr.getKind(), addr.getCountry(), addr.getRegion(), addr.getCity(), addr.getStreet(), addr.getBuilding(), addr.getPlace(), comment));
		} else if (address instanceof GeoAddress) {
			GeoAddress addr = (GeoAddress) address;
			setAddress(new GeoAddress(addr.getLatitude(), addr.getLongitude(), addr.getKind(), addr.getCountry(), addr.getRegion(), addr.getCity(), addr.getStreet(), addr.getBuilding(), addr.getPlace(), comment));
		} else if (address instanceof CustomMapAddress) {
			CustomMapAddress addr = (CustomMapAddress) address;
			setAddress(new CustomMapAddress(addr.getLatitude(), addr.getLongitude(), comment, addr.getAccuracy(), addr.getSkipComment()));
		} else {
			throw new IllegalStateException("unknown type address");
		}
	}

	public abstract SuggestList createResult(SuggestView view);

	/**
	 * Uses the cached results and leaves map-search mode off.
	 */
	public Fragment search(String query, SearchMode searchMode) {
		return searchWithFlags(query, searchMode, true, false);
	}

	public Fragment searchWithFlags(String query, SearchMode searchMode, boolean requestCache, boolean mapSearch) {
		// In map search, a map-picked point or a city needs only a comment, so the comment screen
		// opens instead of the suggestion list.
		if (mapSearch)
			if (address instanceof CustomMapAddress || address instanceof CityAddress) {
				return new CommentFragment();
			}

		SuggestFragment2.SuggestParams params = new SuggestFragment2.SuggestParams(query, searchMode, requestCache);
		return SuggestFragment2.Factory.newInstance(params);
	}

	/**
	 * Wires the new fragment to its parent and search mode by setting its fields directly.
	 */
	public SuggestFragment createRequest(SuggestFragment2 parent, SearchMode searchMode) {
		SuggestFragment res = new SuggestFragment();
		res.parent = parent;
		res.searchMode = searchMode;
		return res;
	}

}
