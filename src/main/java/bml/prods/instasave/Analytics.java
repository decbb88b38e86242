/*
 * Wraps one Google Analytics tracker, created in the constructor with advertising-ID collection
 * on, and sends activity lifecycle events, screen views and non-fatal exception hits through it.
 */
package bml.prods.instasave;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Analytics {

	private GoogleAnalytics googleAnalytics;
	private Tracker gaTracker;

    public Analytics(Context context) {
        googleAnalytics = GoogleAnalytics.getInstance(context);
        gaTracker = googleAnalytics.newTracker(R.xml.global_tracker);
        gaTracker.enableAdvertisingIdCollection(true);
    }
    
    public void reportActivityStart(Activity activity) {
        googleAnalytics.reportActivityStart(activity);
    }

    public void reportActivityStop(Activity activity) {
        googleAnalytics.reportActivityStop(activity);
    }

    public void reportScreenView(String screen) {
        gaTracker.setScreenName(screen);
        gaTracker.send(new HitBuilders.AppViewBuilder().build());
    }

	public void reportError(String errorType, String errorDescription, String location) {
        // The description is packed as type:description@location, so reportError("Network",
        // "timeout", "Feed") sends "Network:timeout@Feed".
        gaTracker.send(new HitBuilders.ExceptionBuilder().setDescription(errorType + ":" + errorDescription + "@" + location).setFatal(false).build());
	}

	public void reportCaughtException(Exception e) {
		String exceptionName;
		String exceptionLocation = "";

        if (e != null) {
			exceptionName = e.getClass().getSimpleName();

			// Takes the first stack frame whose class name contains bml.prods and that has a file
			// name, so the location points into app code, for example "FragmentPro:560". If no
			// frame matches, the location stays empty.
			for (StackTraceElement elem : e.getStackTrace()) {
				String className = elem.getClassName();
				if (className.contains("bml.prods")) {
					String fileName = elem.getFileName();
					if (fileName != null) {
						exceptionLocation = fileName.replace(".java", "") + ":" + elem.getLineNumber();
						break;
					}
				}
			}

		} else {
			// A null exception is still reported, under a fixed name and location.
			exceptionName = "Exception is null";
			exceptionLocation = "Analytics.reportCaughtException";
		}

		gaTracker.send(new HitBuilders.ExceptionBuilder().setDescription(exceptionName + "@" + exceptionLocation).setFatal(false).build());
	}
}
