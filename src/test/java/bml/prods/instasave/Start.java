package bml.prods.instasave;

import android.widget.GridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: runs the app in its host, Robolectric, against the stand-in API. It opens
 * ConcreteBaseActivity as Android would, shows the login screen, signs in as the sample user alice
 * through the service's redirect, and leaves the feed on screen; it prints each screen's texts and
 * writes target/start-login.png and target/start.png. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    private InstaSaveApplication app;

    @Test
    public void start() throws Exception {
        app = Host.prepare();
        ConcreteBaseActivity activity = Robolectric.buildActivity(ConcreteBaseActivity.class).setup().get();
        Host.settle();
        System.out.println("Login screen: " + Host.texts(activity));
        Host.screenshot(activity, new File("target/start-login.png"));

        // The service's login page redirects here once the user has signed in.
        Host.redirect(activity, "http://instagram.com/#access_token=alice-token");
        Host.waitUntil(() -> Host.thumbnailsShown((GridView) activity.findViewById(R.id.gridView1)));
        Host.settle();
        System.out.println("Feed screen: " + Host.texts(activity));
        Host.screenshot(activity, new File("target/start.png"));
    }

    @After
    public void finish() throws ReflectiveOperationException {
        Host.finish(app);
    }
}
