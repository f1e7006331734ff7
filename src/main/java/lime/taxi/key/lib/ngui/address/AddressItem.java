/*
 * Row model for an address list, made of three text lines, an icon, a key and selection flags.
 * Address implementations build it with the five-argument constructor. The second constructor
 * makes a copy with new selection state and a new title.
 */
package lime.taxi.key.lib.ngui.address;

import android.text.TextUtils;

public class AddressItem implements SelectableAddressDisplay {

	private final int iconRes;
	private final String title;
	private final String subtitle;
	private final String detail;
	private final boolean selected;
	private final boolean selectable;
	private final String key;

	/**
	 * Arguments go into differently named fields: headline becomes title, cityname becomes
	 * subtitle and the parameter named title becomes detail. Both selection flags start false.
	 */
	public AddressItem(final Integer iconRes,final String headline,
					   final String cityname, String title,
					   final String key) {
		this.iconRes = iconRes;
		this.title = headline;
		this.subtitle = cityname;
		this.detail = title;
		this.selected = false;
		this.selectable = false;
		this.key = key;
		
	}

	/**
	 * Copies the icon, subtitle, detail and key from ai, and takes the title from the argument.
	 */
	public AddressItem(AddressItem ai, boolean selected, boolean selectable, String title) {
		this.iconRes=ai.getIconRes();
		this.title=title;
		this.subtitle=ai.getSubtitle();
		this.detail =ai.getDetail();
		this.selected = selected;
		this.selectable=selectable;
		this.key = ai.key;
	
	}
	
	/**
	 * Detail "X" with subtitle "Y" gives "X, Y"; a null or empty detail gives just "Y".
	 */
	public String buildSummary(){
		StringBuilder sb = new StringBuilder();
		if(!TextUtils.isEmpty(getDetail())){
			sb.append(getDetail());
			sb.append(", ");
		}
		sb.append(getSubtitle());
		return sb.toString();
	}

	@Override
	public Integer getIconRes() {
		return iconRes;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getSubtitle() {
		return subtitle;
	}
	
	@Override
	public String getDetail() {
		return detail;
	}

	@Override
	public boolean isSelected() {
		return this.selected;
	}

	@Override
	public boolean isSelectable() {
		return this.selectable;
	}

	public String getKey() {
		return key;
	}

}
