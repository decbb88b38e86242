/*
 * Drives the Pro screen's backup and zip features through its widgets, much as a user would.
 * openPro signs in and switches to the Pro screen, and it must run first, because backup and the
 * assertions read the activity field it sets. backup picks a backup type and a content filter from
 * two spinners, presses Backup and confirms. The tests then count the sorted file names under the
 * save path. The zip tests write files under the save path themselves, then check the archive's
 * name, its entries and the send chooser that follows.
 */
package bml.prods.instasave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ProTest extends AppTest {
    /**
     * Set by openPro and read by every helper and assertion below, so each test has to open the
     * Pro screen before anything else.
     */
    private ConcreteBaseActivity activity;

    private void openPro(String token) {
        activity = Host.signedIn(token);
        GridsTest.open(activity, R.id.buttonPro);
    }

    /**
     * Both arguments are spinner positions. As these tests use them, type 0 fills only "own", 1
     * fills only "likes" and 2 fills both.
     */
    private void backup(int type, int filter) {
        ((Spinner) activity.findViewById(R.id.spinnerBackupType)).setSelection(type);
        ((Spinner) activity.findViewById(R.id.spinnerContentFilter)).setSelection(filter);
        // Settles after the two selections, before the button is clicked.
        Host.settle();
        activity.findViewById(R.id.buttonBackup).performClick();
        // Backup asks for confirmation first, and answerYes presses its positive button and
        // settles, so the files are on disk once this returns.
        SaveTest.answerYes();
    }

    /**
     * Returns the sorted file names in one folder under the save path. File.list returns null for
     * a folder that does not exist, which becomes an empty list, so a test can assert that a
     * backup never created a folder.
     */
    private List<String> saved(String folder) {
        String[] names = new File(app.getSavePath(), folder).list();
        List<String> list = new ArrayList<>(names == null ? List.of() : List.of(names));
        Collections.sort(list);
        return list;
    }

    @Test
    public void ownAndLikesBackupFetchesEveryPageIntoEachFolder() {
        openPro("bob-token");
        backup(2, 0);
        assertEquals(4, saved("own").size());
        List<String> likes = saved("likes");
        assertEquals(5, likes.size());
        // Saved names start with the poster's username and are sorted, so this checks that the
        // likes come from three posters: two from alice, one from bob and two from carol.
        assertTrue(likes.get(0).startsWith("alice_") && likes.get(1).startsWith("alice_") && likes.get(2).startsWith("bob_")
                && likes.get(3).startsWith("carol_") && likes.get(4).startsWith("carol_"));
        // The progress dialog has to be closed once the last page has been fetched.
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backupKeepsWhatTheFilterKeeps() {
        openPro("alice-token");
        backup(0, 2);
        assertEquals(1, saved("own").size());
        assertTrue(saved("own").get(0).endsWith(".mp4"));
        assertEquals(List.of(), saved("likes"));

        // The second run, type 1 with filter 1, adds three likes, while "own" still holds the one
        // file from the first run, so earlier files are kept.
        backup(1, 1);
        assertEquals(3, saved("likes").size());
        assertEquals(1, saved("own").size());
    }

    @Test
    public void failedBackupToastsAndStops() {
        openPro("alice-token");
        // Swapping in an expired token and going to the Pro screen again by way of Feed makes the
        // backup use that token. It fails with status 400 and the exception type named in the
        // toast, and no file is saved.
        app.setAccessToken("expired-token");
        GridsTest.open(activity, R.id.buttonFeed);
        GridsTest.open(activity, R.id.buttonPro);
        backup(2, 0);
        assertTrue(ShadowToast.showedToast(String.format(activity.getString(R.string.instagram_response_error), 400, "OAuthAccessTokenException")));
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
        assertEquals(List.of(), saved("own"));
    }

    @Test
    public void zipHoldsEveryPhotoAndVideoAndIsOfferedForSending() throws Exception {
        openPro("alice-token");
        write("own/a.jpg", "photo");
        write("likes/b.mp4", "video");
        // A non-media file is written so the entry check below can show that it is left out of the
        // archive.
        write("notes.txt", "text");
        activity.findViewById(R.id.buttonZip).performClick();
        // The confirmation message names the save path being zipped.
        assertEquals(String.format(activity.getString(R.string.zip_confirmation), app.getSavePath()),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        SaveTest.answerYes();
        // The send confirmation only appears once zipping has finished, so waiting for it also
        // waits for the archive.
        Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && activity.getString(R.string.send_confirmation)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        // Exactly one archive must exist, named "backup_" followed by three two-digit groups, a
        // four-digit group and ".zip".
        File[] zips = new File(app.getSavePath()).listFiles((dir, name) -> name.matches("backup_\\d\\d_\\d\\d_\\d\\d_\\d{4}\\.zip"));
        assertEquals(1, zips.length);
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zips[0])) {
            for (ZipEntry entry : Collections.list(zip.entries())) entries.add(entry.getName());
            // Entry names are relative to the save path, and the content has to match the bytes
            // written above.
            assertArrayEquals("photo".getBytes(), zip.getInputStream(zip.getEntry("own/a.jpg")).readAllBytes());
        }
        Collections.sort(entries);
        assertEquals(List.of("likes/b.mp4", "own/a.jpg"), entries);

        // The second confirmation accepts sending the archive.
        SaveTest.answerYes();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The SEND intent wrapped in the chooser attaches the archive as a file URI built from its
        // path.
        assertEquals(Uri.parse("file://" + zips[0].getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void zipFailureToasts() {
        openPro("alice-token");
        // Points the save path at a folder that does not exist, so zipping fails and the zip_error
        // toast is shown.
        app.setSavePath(new File(app.getSavePath(), "missing").getPath());
        activity.findViewById(R.id.buttonZip).performClick();
        SaveTest.answerYes();
        Host.waitUntil(() -> activity.getString(R.string.zip_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Creates any missing parent folders under the save path, then writes the text's bytes.
     */
    private void write(String path, String content) throws Exception {
        File file = new File(app.getSavePath(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
    }
}
