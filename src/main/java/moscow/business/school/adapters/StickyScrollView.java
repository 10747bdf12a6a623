package moscow.business.school.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Vertical ScrollView used as the main scroll area of the list screens (declared in their
 * layouts). The screens only scroll it back to the top when a tab changes and show or hide it,
 * so it adds nothing to ScrollView beyond the constructors the layout inflater needs.
 */
public class StickyScrollView extends ScrollView {

	public StickyScrollView(Context context) {
		super(context);
	}

	/**
	 * The layout inflater calls this one for views declared in XML.
	 */
	public StickyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * defStyle is a theme attribute that supplies default styling.
	 */
	public StickyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
