package moscow.business.school.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps the tabs in a list, puts the indicators into the TabHost
 * instead of its TabWidget and never switches the content, so screens that reach their tab views
 * through getTabWidget() fail. This shadow implements nothing: the framework's TabHost runs.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
