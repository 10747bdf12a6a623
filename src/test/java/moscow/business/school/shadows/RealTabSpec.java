package moscow.business.school.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** With RealTabHost: the framework's TabHost.TabSpec runs instead of Robolectric's shadow. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
