/*
 * Checks that the app reports activity starts and stops, screen views and errors to analytics, in
 * two ways. The first swaps the application's private analytics object for a recording subclass
 * through reflection. The second reads the hits Google Analytics logs while in dry run. Both tests
 * sign in with a token the test expects the server to reject, so one run covers the feed screen,
 * the failed request and the return to the login screen.
 */
package bml.prods.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class AnalyticsTest extends AppTest {

    /** Records every report on its way to Google Analytics. */
    static class RecordingAnalytics extends Analytics {
        /**
         * Labels in call order; each override adds its label before delegating, so the real
         * reporting path still runs under the recorder.
         */
        final List<String> reports = new ArrayList<>();

        RecordingAnalytics(Context context) {
            super(context);
        }

        @Override
        public void reportActivityStart(Activity activity) {
            reports.add("start");
            super.reportActivityStart(activity);
        }

        @Override
        public void reportActivityStop(Activity activity) {
            reports.add("stop");
            super.reportActivityStop(activity);
        }

        @Override
        public void reportScreenView(String screen) {
            reports.add("screen " + screen);
            super.reportScreenView(screen);
        }

        @Override
        public void reportError(String errorType, String errorDescription, String location) {
            // Kept as type:description@location so the assertion on the rejected token can match
            // the whole string at once.
            reports.add("error " + errorType + ":" + errorDescription + "@" + location);
            super.reportError(errorType, errorDescription, location);
        }
    }

    @Test
    public void screensActivityStartAndStopAndErrorsAreReported() throws Exception {
        RecordingAnalytics analytics = new RecordingAnalytics(app);
        // The recorder is set before any activity is built, so the activity's start is already
        // recorded; set afterwards, the start report would go to the original object.
        Field field = InstaSaveApplication.class.getDeclaredField("analytics");
        field.setAccessible(true);
        field.set(app, analytics);

        app.setAccessToken("expired-token");
        // setup() drives create, start and resume, settle() lets the feed request fail and the
        // login screen appear, and stop() produces the last report.
        ActivityController<ConcreteBaseActivity> controller = Robolectric.buildActivity(ConcreteBaseActivity.class).setup();
        Host.settle();
        controller.stop();

        assertTrue(analytics.reports.contains("start"));
        assertTrue(analytics.reports.contains("screen FragmentListPhotos_FEED"));
        assertTrue(analytics.reports.contains("error HTTP:OAuthAccessTokenException@RestServiceHelper"));
        assertTrue(analytics.reports.contains("screen FragmentLogin"));
        // The stop report must come last: nothing may be reported after the activity stops.
        assertEquals("stop", analytics.reports.get(analytics.reports.size() - 1));
    }

    /** What Google Analytics, in dry run, says it would have sent. */
    private static List<String> dryRunHits() {
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only log lines with this prefix are hits; each message carries the hit's parameters,
            // which is where sc=start is looked for below.
            if (item.msg.startsWith("Dry run enabled. Would have sent hit")) hits.add(item.msg);
        }
        return hits;
    }

    @Test
    public void theActivityStartReachesTheTrackerAndStartsASession() {
        // A device that has been up for longer than the tracker's session timeout.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        app.setAccessToken("expired-token");
        Robolectric.buildActivity(ConcreteBaseActivity.class).setup();
        // settle() only waits for services and running requests; the tracker's hit can be logged
        // later, so the check below polls for up to ten seconds.
        Host.settle();
        // The tracker marks its first hit after the activity start as the start of a session.
        Host.waitUntil(() -> dryRunHits().stream().anyMatch(hit -> hit.contains("sc=start")));
    }
}
