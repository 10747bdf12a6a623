/*
 * A map marker that adds two strings to position, title and snippet: a phone text shown in its
 * balloon, and an extra string handed to ActivityMapInfo when the balloon is tapped.
 */
package moscow.business.school.adapters;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class MapCustomOverlayItem extends OverlayItem {
	protected String infoExtra;
	protected String phoneText;
	public MapCustomOverlayItem(GeoPoint point, String title, String snippet, String phone, String extra) {
	    super(point, title, snippet);
	    this.infoExtra = extra;
	    this.phoneText = phone;
	  }
	public String getPhone() {
		return phoneText;
	}
	public void setPhone(String phoneT) {
		this.phoneText = phoneT;
	}
	public String getExtra() {
		return infoExtra;
	}
	public void setExtra(String extraT) {
		this.infoExtra = extraT;
	}
}
