package bml.prods.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AnalyticsTest extends AppTest {

    /** Records every report on its way to Google Analytics. */
    static class RecordingAnalytics extends Analytics {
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
            reports.add("error " + errorType + ":" + errorDescription + "@" + location);
            super.reportError(errorType, errorDescription, location);
        }
    }

    @Test
    public void screensActivityStartAndStopAndErrorsAreReported() throws Exception {
        RecordingAnalytics analytics = new RecordingAnalytics(app);
        Field field = InstaSaveApplication.class.getDeclaredField("analytics");
        field.setAccessible(true);
        field.set(app, analytics);

        app.setAccessToken("expired-token");
        ActivityController<ConcreteBaseActivity> controller = Robolectric.buildActivity(ConcreteBaseActivity.class).setup();
        Host.settle();
        controller.stop();

        assertTrue(analytics.reports.contains("start"));
        assertTrue(analytics.reports.contains("screen FragmentListPhotos_FEED"));
        assertTrue(analytics.reports.contains("error HTTP:OAuthAccessTokenException@RestServiceHelper"));
        assertTrue(analytics.reports.contains("screen FragmentLogin"));
        assertEquals("stop", analytics.reports.get(analytics.reports.size() - 1));
    }
}
