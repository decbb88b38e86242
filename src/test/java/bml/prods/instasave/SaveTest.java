/*
 * Tests saving media: selecting grid items, confirming, and checking the files that land under the
 * save path, along with the media scanner broadcasts and the completion notification. It also
 * covers the folder-by-username style, the save helper's queue skipping and error counting, a
 * download cut off part way, and the long-touch help dialog. Saved names embed a local time, so
 * every test runs with UTC as the default zone, restored afterwards. tap, marked, answerYes and
 * served are static because the other test classes call them as well.
 */
package bml.prods.instasave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;

import bml.prods.instasave.fragments.FragmentListPhotos;
import bml.prods.instasave.model.Media;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class SaveTest extends AppTest {
    /**
     * Holds the default zone from before the test so restoreZone can put it back.
     */
    private TimeZone zone;

    @Before
    public void utc() {
        zone = TimeZone.getDefault();
        // Under UTC, a created_time of 0 formats as 1970-01-01_00-00-00 and 60 as
        // 1970-01-01_00-01-00, which is what the file name assertions expect.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Uses the position both as the child index and as the id, which assumes the grid is
     * unscrolled so that child i shows item i.
     */
    static void tap(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    /**
     * An item counts as selected when the selection overlay inside its grid cell is visible.
     */
    static boolean marked(GridView grid, int position) {
        return grid.getChildAt(position).findViewById(R.id.grid_item_selected).getVisibility() == View.VISIBLE;
    }

    /**
     * Presses the positive button of the newest alert dialog, then settles so that whatever it
     * started has finished before the caller asserts.
     */
    static void answerYes() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    /**
     * Reads a file from stubs/api/data/files, the bytes a saved download must equal.
     */
    static byte[] served(String file) throws Exception {
        return Files.readAllBytes(new File("stubs/api/data/files", file).toPath());
    }

    private File saved(String path) {
        return new File(app.getSavePath(), path);
    }

    /**
     * LOWER_CASE_WITH_UNDERSCORES maps JSON keys such as created_time and standard_resolution onto
     * camel-case Java fields.
     */
    private Media media(String json) {
        return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
                .fromJson(json, Media.class);
    }

    @Test
    public void selectedItemsAreSavedIntoTheFeedFolderWithScanAndNotification() throws Exception {
        ConcreteBaseActivity activity = Host.signedIn("alice-token");
        GridView grid = GridsTest.grid(activity);
        // On the feed, positions 0 and 4 are carol's photo and bob's video, the two files checked
        // below.
        tap(grid, 0);
        tap(grid, 4);
        assertTrue(marked(grid, 0));
        assertFalse(marked(grid, 1));

        shadowOf(activity).clickMenuItem(R.id.action_save);
        // The confirmation message gives the number of selected items, 2, and the save path.
        assertEquals(String.format(activity.getString(R.string.save_selected), 2, app.getSavePath()),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answerYes();

        // Items saved from the feed go into "feed" and are named username_date_time, with the
        // extension matching the media type.
        assertArrayEquals(served("m10.jpg"), Files.readAllBytes(saved("feed/carol_2023-11-14_22-30-00.jpg").toPath()));
        assertArrayEquals(served("m6.mp4"), Files.readAllBytes(saved("feed/bob_2023-11-14_22-23-20.mp4").toPath()));
        List<String> scanned = new ArrayList<>();
        // One scanner broadcast is expected for each saved file, so there are two here.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)) scanned.add(intent.getData().getLastPathSegment());
        }
        assertEquals(2, scanned.size());
        // The completion notification has id 0, and tapping it opens ConcreteBaseActivity.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(app.getString(R.string.save_complete), shadowOf(notification).getContentTitle());
        assertEquals(ConcreteBaseActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Saving the same items again finds the files there and starts no download.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        answerYes();
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void selectAllNoneAndSaveWithNothingSelected() {
        ConcreteBaseActivity activity = Host.signedIn("alice-token");
        GridView grid = GridsTest.grid(activity);
        // A second tap on the same item deselects it, so the save below finds nothing selected and
        // only shows a toast.
        tap(grid, 2);
        tap(grid, 2);
        assertFalse(marked(grid, 2));
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals(activity.getString(R.string.select_one_image), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        // Only the cells the grid currently holds as children are checked.
        for (int i = 0; i < grid.getChildCount(); i++) assertTrue(marked(grid, i));
        shadowOf(activity).clickMenuItem(R.id.action_select_none);
        for (int i = 0; i < grid.getChildCount(); i++) assertFalse(marked(grid, i));
    }

    @Test
    public void folderStyleTwoSavesUnderTheUsername() {
        // The folder style is set before signing in. With style "2", files go into a folder per
        // poster's username instead of a folder per screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_folder_style", "2").commit();
        ConcreteBaseActivity activity = Host.signedIn("alice-token");
        GridsTest.open(activity, R.id.buttonLiked);
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        answerYes();
        assertTrue(saved("alice/alice_2023-11-14_22-16-40.jpg").isFile());
        assertTrue(saved("bob/bob_2023-11-14_22-21-40.jpg").isFile());
        assertTrue(saved("carol/carol_2023-11-14_22-28-20.jpg").isFile());
    }

    @Test
    public void queuedFilesAreSkippedAndErrorsAreCountedAndToasted() {
        // Built from the service's base URL so the downloads hit the same server as the rest of
        // the tests.
        String base = Host.service().getBaseUrl() + "files/";
        // good points at a file that exists. missing and missing2 point at names that cannot be
        // downloaded.
        Media good = media("{\"id\":\"m1\",\"type\":\"image\",\"created_time\":\"0\",\"user\":{\"username\":\"alice\"},"
                + "\"images\":{\"standard_resolution\":{\"url\":\"" + base + "m1.jpg\"}}}");
        Media missing = media("{\"id\":\"x1\",\"type\":\"image\",\"created_time\":\"60\",\"user\":{\"username\":\"eve\"},"
                + "\"images\":{\"standard_resolution\":{\"url\":\"" + base + "gone1.jpg\"}}}");
        Media missing2 = media("{\"id\":\"x2\",\"type\":\"video\",\"created_time\":\"120\",\"user\":{\"username\":\"eve\"},"
                + "\"videos\":{\"standard_resolution\":{\"url\":\"" + base + "gone2.mp4\"}}}");

        // The second call repeats two items that are still queued from the first. Only one service
        // start is recorded, and after settling there are 2 errors, not 3, with a single toast, so
        // queued items are skipped rather than fetched twice.
        app.getSaveServiceHelper().saveMediaList(List.of(good, missing, missing2), FragmentListPhotos.RequestType.POPULAR);
        app.getSaveServiceHelper().saveMediaList(List.of(good, missing), FragmentListPhotos.RequestType.POPULAR);
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        Host.settle();

        // POPULAR items go into "etc". created_time 0 gives alice's 00-00-00 file, while eve's
        // 00-01-00 file was never written.
        assertTrue(saved("etc/alice_1970-01-01_00-00-00.jpg").isFile());
        assertFalse(saved("etc/eve_1970-01-01_00-01-00.jpg").exists());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("2 errors while saving: "));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aDownloadCutOffPartWayLeavesNoFileSoSavingAgainDownloadsIt() throws Exception {
        // Binds to a free local port. The handler sends a 200 header with length 0, which the JDK
        // server treats as a chunked body, then 4096 bytes, then throws so the connection drops
        // part way through.
        HttpServer cutOff = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cutOff.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[4096]);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        cutOff.start();
        try {
            Media media = media("{\"id\":\"c1\",\"type\":\"image\",\"created_time\":\"0\",\"user\":{\"username\":\"eve\"},"
                    + "\"images\":{\"standard_resolution\":{\"url\":\"http://127.0.0.1:" + cutOff.getAddress().getPort() + "/c1.jpg\"}}}");
            app.getSaveServiceHelper().saveMedia(media, FragmentListPhotos.RequestType.POPULAR);
            Host.settle();
            // The cut-off download leaves no partial file, and it is counted as one error.
            assertFalse(saved("etc/eve_1970-01-01_00-00-00.jpg").exists());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("1 errors while saving: "));

            // Because no file was left, saving the same item again starts a download instead of
            // skipping it.
            app.getSaveServiceHelper().saveMedia(media, FragmentListPhotos.RequestType.POPULAR);
            assertNotNull(shadowOf(app).peekNextStartedService());
        } finally {
            // stop(0) closes the server at once without waiting for open exchanges.
            cutOff.stop(0);
        }
    }

    @Test
    public void longTouchHelpShowsOnceAfterFiveStartUps() {
        ConcreteBaseActivity activity = Host.signedIn("alice-token");
        GridView grid = GridsTest.grid(activity);
        // On this first start-up no dialog is shown for a tap.
        tap(grid, 0);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // With the start-up count raised to 6, the next tap shows the long-touch help. The third
        // tap shows no second dialog, so the help appears only once.
        app.getPreferences().edit().putInt("startUps", 6).commit();
        tap(grid, 1);
        assertEquals(activity.getString(R.string.long_touch_help),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tap(grid, 2);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
