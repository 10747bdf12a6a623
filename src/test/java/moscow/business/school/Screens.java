package moscow.business.school;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.text.Html;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import school.api.ApiServer;

/** Test helpers: the replacement API server, waiting for loads, and reading what a screen shows. */
public final class Screens {
	private Screens() {
	}

	/** Starts the replacement server (once) with its content as the data files give it. */
	public static void server() throws Exception {
		ApiServer.start();
		// Resets content for every test, since tests edit the live data through ApiServer.data.
		ApiServer.reset();
	}

	/** Runs the main looper until the condition holds (AsyncTasks and image loads finish). */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long deadline = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < deadline) {
			// Idles first so results posted by background threads reach the UI before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				// The short sleep lets worker threads run between idles.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		// One last idle and check, so a load that ends right at the deadline still counts.
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}

	/** Runs the action while loads wait to start, as on a slow network, then lets them all end and show. */
	public static <T> T whileLoadsWait(Supplier<T> action) throws InterruptedException {
		CountDownLatch gate = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(1);
		// This first task blocks the serial executor, so AsyncTasks queued during the action
		// cannot start until the gate opens.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		try {
			return action.get();
		} finally {
			// The gate opens in finally, so an exception from the action cannot leave the executor
			// blocked.
			gate.countDown();
			// Queued after every task the action started, so done only counts down once they have
			// all run. The wait is capped at 15 s and its result is ignored.
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			done.await(15, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** True once the screen's loading overlay is gone or shows its retry block. */
	public static boolean loaded(Activity activity) {
		View load = activity.findViewById(R.id.load_layout);
		View retry = activity.findViewById(R.id.try_reload);
		// A screen with no overlay counts as loaded, and so does a shown retry block, so failed
		// loads end the wait early.
		return load == null || !load.isShown() || (retry != null && retry.isShown());
	}

	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setClass makes the intent explicit, and it modifies the intent it is given. setup() runs
		// the activity through create, start and resume.
		T activity = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
		waitFor(() -> loaded(activity), 15000);
		return activity;
	}

	/** The screen that the given one started last, opened as the app would (null if none). */
	@SuppressWarnings("unchecked")
	public static Activity next(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Chooser, browser and mail intents have no component and give null here.
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		return open((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** Every text the screen shows, one per line, in layout order. */
	public static String text(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// A hidden view skips its whole subtree.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof WebView) { // Robolectric's WebView draws nothing: tell what it holds
			ShadowWebView web = shadowOf((WebView) view);
			// Prefers data loaded with a base URL, then plain data, and only then the loaded URL.
			String html = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data
					: web.getLastLoadData() != null ? web.getLastLoadData().data : null;
			if (html != null) {
				out.append(Html.fromHtml(html).toString().trim()).append('\n');
			} else if (web.getLastLoadedUrl() != null) {
				out.append("[page ").append(web.getLastLoadedUrl()).append("]\n");
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
