/*
 * Long-touching a grid item opens the big view. For a photo it shows the caption and the poster's
 * details, and tapping that header opens the poster's user info. For a video it plays the served
 * file in a VideoView, and its save menu stores the file in the feed folder with the same bytes
 * the server serves.
 */
package bml.prods.instasave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import bml.prods.instasave.fragments.FragmentUserInfo;
import bml.prods.instasave.fragments.FragmentViewBig;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class ViewBigTest extends AppTest {

    /**
     * Calls the long-click listener directly with the position as the id, then settles so the new
     * fragment is showing.
     */
    static void longTouch(GridView grid, int position) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        Host.settle();
    }

    private static String text(ConcreteBaseActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void photoShowsWithCaptionAndPosterWhoseHeaderOpensUserInfo() {
        ConcreteBaseActivity activity = Host.signedIn("alice-token");
        // Feed position 3 is bob's photo, which has an empty caption.
        longTouch(GridsTest.grid(activity), 3);
        assertTrue(Host.shown(activity) instanceof FragmentViewBig);
        // The photo loads asynchronously, so the test waits for a drawable before reading the
        // texts.
        Host.waitUntil(() -> ((ImageView) activity.findViewById(R.id.photoView)).getDrawable() != null);
        assertEquals("", text(activity, R.id.textViewCaption));
        assertEquals("bob", text(activity, R.id.textViewUsername));
        assertEquals("Bob Stone", text(activity, R.id.textViewFullname));
        assertEquals("Mountains", text(activity, R.id.textViewBio));

        // Tapping the header opens the poster's info, which lists bob's media m7 to m4, newest
        // first.
        activity.findViewById(R.id.topLevel).performClick();
        Host.settle();
        assertTrue(Host.shown(activity) instanceof FragmentUserInfo);
        assertEquals("bob", text(activity, R.id.textViewUsername));
        assertEquals(java.util.List.of("m7", "m6", "m5", "m4"), GridsTest.ids(activity));
    }

    @Test
    public void videoPlaysInAVideoViewAndItsSaveMenuSavesIt() throws Exception {
        ConcreteBaseActivity activity = Host.signedIn("alice-token");
        // Feed position 4 is bob's video m6, the same item SaveTest saves.
        longTouch(GridsTest.grid(activity), 4);
        VideoView video = (VideoView) activity.findViewById(R.id.videoView);
        assertNotNull(video);
        assertEquals(Host.service().getBaseUrl() + "files/m6.mp4", shadowOf(video).getVideoURIString());
        assertEquals("Climbing", text(activity, R.id.textViewCaption));

        shadowOf(activity).clickMenuItem(R.id.action_save);
        SaveTest.answerYes();
        // Saving from the big view of a feed item writes exactly one file into "feed".
        File[] saved = new File(app.getSavePath(), "feed").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("bob_") && saved[0].getName().endsWith(".mp4"));
        assertArrayEquals(SaveTest.served("m6.mp4"), Files.readAllBytes(saved[0].toPath()));
    }
}
