package moscow.business.school;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * The app's Application: starts ACRA (silent, with no form key, URI or mail address, so crash
 * reports are collected but sent nowhere) and holds the one analytics Tracker of the app.
 */
@ReportsCrashes(formKey = "", mode = ReportingInteractionMode.SILENT)
public class MBSApplication extends Application {

	// Placeholder id: the analytics tracker used here records hits on the device only.
	private static final String TRACKING_ID = "UA-00000000-0";

	private Tracker mTracker;

	@Override
	public void onCreate() {
		super.onCreate();
		// Placed after super.onCreate, so crashes later in startup are already caught by ACRA.
		ACRA.init(this);
	}

	/**
	 * Created lazily. Synchronized so that two first callers on different threads still get the
	 * one Tracker.
	 */
	public synchronized Tracker getTracker() {
		if (mTracker == null) {
			mTracker = new Tracker(TRACKING_ID);
		}
		return mTracker;
	}
}
