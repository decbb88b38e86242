/*
 * Tests start-up and navigation. The app shows the login screen when no token is stored and the
 * feed once one is. The first start stores and creates the save path and counts start-ups. The low
 * bar switches screens and marks exactly one button, and back and up pop detail screens back to
 * the feed.
 */
package bml.prods.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import bml.prods.instasave.fragments.FragmentListPhotos;
import bml.prods.instasave.fragments.FragmentLogin;
import bml.prods.instasave.fragments.FragmentSearch;
import bml.prods.instasave.fragments.FragmentUserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class StartTest extends AppTest {

    @Test
    public void showsLoginWithoutTokenAndFeedOnceOneIsStored() {
        // A plain launch with no stored token lands on the login fragment.
        ConcreteBaseActivity activity = Robolectric.buildActivity(ConcreteBaseActivity.class).setup().get();
        assertTrue(Host.shown(activity) instanceof FragmentLogin);

        activity = Host.signedIn("alice-token");
        assertTrue(Host.shown(activity) instanceof FragmentListPhotos);
        assertEquals("FEED", Host.shown(activity).getTag());
        assertTrue(activity.findViewById(R.id.buttonFeed).isSelected());
    }

    @Test
    public void firstStartStoresSavePathCreatesItAndCountsStartUps() throws Exception {
        // The default save path is an "InstaSave" folder in the public Pictures directory. It is
        // created, and the start-up count is 1 after the first start.
        File expected = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "InstaSave");
        assertEquals(expected.toString(), app.getSavePath());
        assertTrue(expected.isDirectory());
        assertEquals(1, app.getPreferences().getInt("startUps", 0));

        // A path set before a restart survives it, and the second start raises the count to 2.
        app.setSavePath("/elsewhere");
        Host.finish(app);
        app.onCreate();
        assertEquals("/elsewhere", app.getSavePath());
        assertEquals(2, app.getPreferences().getInt("startUps", 0));
    }

    @Test
    public void lowBarSwitchesScreensAndMarksItsButton() {
        ConcreteBaseActivity activity = Host.signedIn("alice-token");
        // buttons and tags are paired by index: pressing buttons[i] must show the fragment tagged
        // tags[i].
        int[] buttons = {R.id.buttonFeed, R.id.buttonPopular, R.id.buttonOwn, R.id.buttonLiked, R.id.buttonPro};
        String[] tags = {"FEED", "SEARCH", "OWN", "LIKED", "PRO"};
        // Going backwards starts at Pro, away from the feed that is showing, and after each press
        // only button i may be selected.
        for (int i = buttons.length - 1; i >= 0; i--) {
            activity.findViewById(buttons[i]).performClick();
            Host.settle();
            assertEquals(tags[i], Host.shown(activity).getTag());
            for (int j = 0; j < buttons.length; j++) {
                assertEquals(i == j, activity.findViewById(buttons[j]).isSelected());
            }
        }
        // Popular's screen, tagged SEARCH, is a FragmentSearch.
        activity.findViewById(R.id.buttonPopular).performClick();
        Host.settle();
        assertTrue(Host.shown(activity) instanceof FragmentSearch);
    }

    @Test
    public void backAndUpPopDetailScreens() {
        ConcreteBaseActivity activity = Host.signedIn("alice-token");
        // Opening user info for id "2" turns on the up arrow.
        activity.setFragmentViewUserInfoVisible("2");
        Host.settle();
        assertTrue(Host.shown(activity) instanceof FragmentUserInfo);
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Up returns to the feed and turns the up arrow off again.
        activity.onSupportNavigateUp();
        Host.settle();
        assertEquals("FEED", Host.shown(activity).getTag());
        assertFalse((activity.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        activity.setFragmentViewUserInfoVisible("2");
        Host.settle();
        // Back pops the detail screen instead of finishing the activity.
        activity.onBackPressed();
        Host.settle();
        assertEquals("FEED", Host.shown(activity).getTag());
        assertFalse(activity.isFinishing());
    }
}
