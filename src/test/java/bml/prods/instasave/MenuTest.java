/*
 * Tests the options menu of a signed-in activity. It covers the preferences with their summaries
 * and the directory chooser, logout, and signing in again as another user. It also covers the
 * about dialog's rate button, with and without a market app. Started activities are read from the
 * shadow and built by hand, and the chooser's result is handed back to the preferences activity as
 * if it had returned.
 */
package bml.prods.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import bml.prods.instasave.fragments.FragmentLogin;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

public class MenuTest extends AppTest {
    private ConcreteBaseActivity activity;

    @Before
    public void signIn() {
        activity = Host.signedIn("alice-token");
    }

    /**
     * Walks a fixed path, the first child of content and then that child's second child, and
     * clicks each button whose label matches; a different chooser layout would break the casts.
     */
    private static void press(Activity chooser, String label) {
        ViewGroup buttons = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        buttons = (ViewGroup) buttons.getChildAt(1);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            if (((Button) button).getText().toString().equals(label)) button.performClick();
        }
    }

    @Test
    public void preferencesShowSummariesAndTheChosenDirectoryBecomesTheSavePath() {
        shadowOf(activity).clickMenuItem(R.id.action_preferences);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), open.getComponent().getClassName());
        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class, open).setup().get();
        assertEquals("Photos and videos", preferences.findPreference("pref_filter").getSummary());
        // Summaries show current values, and setValue updates the filter's summary at once.
        assertEquals("3", preferences.findPreference("pref_grid_size").getSummary());
        ((ListPreference) preferences.findPreference("pref_filter")).setValue("1");
        assertEquals("Photos only", preferences.findPreference("pref_filter").getSummary());

        Preference directory = preferences.findPreference("pref_directory");
        // The click listener is invoked directly, as a tap on the preference would invoke it.
        directory.getOnPreferenceClickListener().onPreferenceClick(directory);
        Intent choose = shadowOf(preferences).getNextStartedActivity();
        // The chooser opens at the current save path.
        assertEquals(app.getSavePath(), choose.getStringExtra("start_directory"));
        Activity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, choose).setup().get();
        // New folder followed by Select creates the InstaSave folder under the save path and
        // finishes the chooser with result code 1.
        press(chooser, "New folder");
        press(chooser, "Select");
        String chosen = new File(app.getSavePath(), "InstaSave").getAbsolutePath();
        assertTrue(new File(chosen).isDirectory());
        assertEquals(1, shadowOf(chooser).getResultCode());

        // Handed back with the same request intent and code 1; the save path, the toast and the
        // directory summary must all show the new folder.
        shadowOf(preferences).receiveResult(choose, 1, shadowOf(chooser).getResultIntent());
        assertEquals(chosen, app.getSavePath());
        String savingTo = String.format(app.getString(R.string.saving_to), chosen);
        assertEquals(savingTo, ShadowToast.getTextOfLatestToast());
        assertEquals(savingTo, directory.getSummary());
    }

    @Test
    public void logoutClearsTheTokenAndEveryTabLeadsToLogin() {
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        Host.settle();
        assertNull(app.getAccessToken());
        assertEquals(app.getString(R.string.logged_out), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.shown(activity) instanceof FragmentLogin);
        activity.findViewById(R.id.buttonOwn).performClick();
        Host.settle();
        assertTrue(Host.shown(activity) instanceof FragmentLogin);
    }

    @Test
    public void afterLogoutTheNextUserSeesTheirOwnFeedFromTheServer() {
        // After logout the next sign-in must not reuse the previous user's feed.
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        Host.settle();
        Host.redirect(activity, "http://instagram.com/#access_token=carol-token");
        shadowOf(Looper.getMainLooper()).idle();
        // The new token starts a request at once, and the list that follows is the ids the test
        // expects for the second user.
        assertNotNull(shadowOf(app).peekNextStartedService());
        Host.settle();
        assertEquals(List.of("m3", "m2", "m1"), GridsTest.ids(activity));
    }

    @Test
    public void aboutShowsTheVersionAndRateOpensTheMarket() {
        shadowOf(activity).clickMenuItem(R.id.action_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(about).getMessage().toString().contains("2.7.1"));
        // The negative button is the rate action; it opens a market view for the app's package and
        // stores rated as true.
        about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertTrue(app.getPreferences().getBoolean("rated", false));
    }

    @Test
    public void rateWithoutAMarketAppToasts() {
        // checkActivities(true) makes starting an activity that nothing resolves fail, as on a
        // device without a market app; the test expects rated to be stored as true even then.
        shadowOf(app).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action_about);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertEquals("Sorry, unable to find market app", ShadowToast.getTextOfLatestToast());
        assertTrue(app.getPreferences().getBoolean("rated", false));
    }
}
