package bml.prods.instasave;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs a test in the app's host against the stand-in API, with the application's helpers
 * unregistered afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTest {
    protected InstaSaveApplication app;

    @Before
    public void prepareHost() throws Exception {
        app = Host.prepare();
    }

    @After
    public void finishHost() throws ReflectiveOperationException {
        Host.finish(app);
    }
}
