package bml.prods.instasave;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import bml.prods.instasave.rest.RestClient;
import bml.prods.instasave.rest.service.RestService;
import bml.prods.instasave.rest.service.RestServiceHelper;
import bml.prods.instasave.save.SaveService;

import com.google.android.gms.analytics.GoogleAnalytics;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import photoservice.StubPhotoService;

/**
 * The host's part under Robolectric: the stand-in API server on 127.0.0.1, the app's started
 * services run as Android would run them, and the screen read as text or drawn to a PNG.
 */
public final class Host {
    private static StubPhotoService service;

    private Host() {
    }

    /** Starts the stand-in server once and points the app at it; keeps analytics off the network. */
    public static InstaSaveApplication prepare() throws IOException {
        if (service == null) {
            service = new StubPhotoService(new File("stubs/api/data"), 0);
            service.start();
        }
        System.setProperty(RestClient.BASE_URL_PROPERTY, service.getApiUrl());
        InstaSaveApplication app = (InstaSaveApplication) RuntimeEnvironment.getApplication();
        GoogleAnalytics.getInstance(app).setDryRun(true);
        return app;
    }

    public static StubPhotoService service() {
        return service;
    }

    /**
     * Unregisters the application's helpers, which the shared EventBus would otherwise keep, and
     * drops Google Analytics' process-wide instance, which holds the application it first saw,
     * so that the next test's application gets one of its own, as each process does on a device.
     */
    public static void finish(InstaSaveApplication app) throws ReflectiveOperationException {
        EventBus.getDefault().unregister(app.getRestServiceHelper());
        EventBus.getDefault().unregister(app.getSaveServiceHelper());
        Field analyticsInstance = com.google.android.gms.analytics.internal.zzf.class.getDeclaredField("zzQn");
        analyticsInstance.setAccessible(true);
        analyticsInstance.set(null, null);
    }

    /** Runs every service the app has started since the last call. */
    public static void runServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(RestService.class.getName())) {
                Robolectric.buildService(RestService.class, intent).create().startCommand(0, 1);
            } else if (name.equals(SaveService.class.getName())) {
                Robolectric.buildIntentService(SaveService.class, intent).create().handleIntent();
            }
        }
    }

    /** Runs services and the main looper until the condition holds, failing after ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity signed in with the token and waits until its feed has loaded. */
    public static ConcreteBaseActivity signedIn(String token) {
        ((InstaSaveApplication) RuntimeEnvironment.getApplication()).setAccessToken(token);
        ConcreteBaseActivity activity = Robolectric.buildActivity(ConcreteBaseActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Hands the login screen's web view the service's redirect to the url, as its sign-in page does. */
    public static void redirect(Activity activity, String url) {
        WebView webView = (WebView) activity.getWindow().getDecorView().findViewWithTag("WebView");
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
    }

    /** True once the grid shows cells and every cell shows its thumbnail. */
    public static boolean thumbnailsShown(GridView grid) {
        if (grid == null || grid.getChildCount() == 0) return false;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((ImageView) grid.getChildAt(i).findViewById(R.id.grid_item_image)).getDrawable() == null) return false;
        }
        return true;
    }

    /** The top fragment in the activity's container. */
    public static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Waits until every service the app has started has run and every request has been answered. */
    public static void settle() {
        final long end = System.currentTimeMillis() + 100;
        waitUntil(() -> System.currentTimeMillis() > end && requestsRunning() == 0
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null);
    }

    private static int requestsRunning() {
        try {
            Field field = RestServiceHelper.class.getDeclaredField("requestsRunningOnService");
            field.setAccessible(true);
            return field.getInt(((InstaSaveApplication) RuntimeEnvironment.getApplication()).getRestServiceHelper());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of every shown TextView of the activity's window, top to bottom. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
            out.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Draws the whole window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
