/*
 * Opens another member's profile as david, with openProfile given david's id "1" and rachel's id
 * "3", and checks what it shows and what each action stores in the service. Likes are kept in
 * service.likes under "1:3" as "1" for a like and "0" for a pass. Bookmarks and blocks are kept as
 * the same key in sets, and reports as arrays. Several tests open the profile again to check that
 * the state it shows comes from the service.
 */
package com.calravo.mazelmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.Menu;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Another member's profile: pictures, details, insights, and what the user does there.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTestBase {

    private static String row(DetailViewController profile, int list, int position) {
        // Reads the row's text straight from the adapter, so the row need not be laid out on
        // screen.
        return (String) ((StickyListHeadersListView) profile.findViewById(list)).getAdapter().getItem(position);
    }

    private static void tapVideo(DetailViewController profile, int position) {
        StickyListHeadersListView insights = profile.findViewById(R.id.tableViewInsights);
        // Builds the row's view through the adapter without a convertView and clicks its video
        // button directly.
        insights.getAdapter().getView(position, null, insights.getWrappedList()).findViewById(R.id.questionVid).performClick();
    }

    @Test
    public void showsPicturesDetailsAndInsights() {
        DetailViewController rachel = openProfile("1", "3", "rachel");
        // Four pictures give four pages and four dots.
        assertEquals(4, ((ViewPager) rachel.findViewById(R.id.viewPageAndroid)).getAdapter().getCount());
        assertEquals(4, ((LinearLayout) rachel.findViewById(R.id.SliderDots)).getChildCount());

        ((TabLayout) rachel.findViewById(R.id.panelButtons)).getTabAt(1).select();
        assertTrue(shown(rachel.findViewById(R.id.tableView)));
        assertEquals("Marital status:\nDivorced", row(rachel, R.id.tableView, 1));
        // The details adapter groups rows under headers; row 1 falls under "About me".
        assertEquals("About me", ((ListAdapterDetails) ((StickyListHeadersListView) rachel.findViewById(R.id.tableView)).getAdapter()).getHeaderItem(1));

        ((TabLayout) rachel.findViewById(R.id.panelButtons)).getTabAt(2).select();
        assertEquals("Singing at the table.", row(rachel, R.id.tableViewInsights, 1));
        tapVideo(rachel, 0); // rachel has neither liked nor written to david
        assertEquals(rachel.getString(R.string.INS_VID_GENTS), lastDialogText());
        // The dialog replaces the playback: no activity is started.
        assertEquals(null, shadowOf(rachel).getNextStartedActivity());

        // With david (user 1) subscribed, the same tap opens the recorder in playback mode.
        service.setSubscribed(1, true);
        DetailViewController again = openProfile("1", "3", "rachel");
        tapVideo(again, 0);
        CameraRecorderController playback = follow(again, CameraRecorderController.class);
        // The recorder plays the URL of rachel's video stored under media key 1.
        assertEquals(service.user("rachel").media.get(1).url, playback.getIntent().getStringExtra("url"));
        assertTrue(shown(playback.findViewById(R.id.video_view)));
        assertFalse(shown(playback.findViewById(R.id.btnRec)));
    }

    @Test
    public void likePassBookmarkAndMessageAreKept() {
        DetailViewController rachel = openProfile("1", "3", "rachel");
        rachel.findViewById(R.id.btnLike).performClick();
        waitFor("the like", () -> shown(rachel.findViewById(R.id.statsblockLike)));
        assertEquals("1", service.likes.get("1:3"));
        rachel.findViewById(R.id.btnLike).performClick();
        // A second like on the same profile only shows this dialog.
        assertEquals(rachel.getString(R.string.MSG_ALREADY_LIKED), lastDialogText());

        rachel.findViewById(R.id.btnPass).performClick();
        waitFor("the pass", () -> shown(rachel.findViewById(R.id.statsblockPass)));
        // A pass overwrites the same key with "0", so a like and a pass cannot both be kept, as
        // the reopened profile shows below.
        assertEquals("0", service.likes.get("1:3"));
        rachel.findViewById(R.id.btnPass).performClick();
        assertEquals(rachel.getString(R.string.MSG_ALREADY_PASSED), lastDialogText());

        rachel.findViewById(R.id.btnToggleTag).performClick();
        waitFor("the bookmark", () -> shown(rachel.findViewById(R.id.statsblockBookmark)));
        assertTrue(service.favourites.contains("1:3"));

        rachel.findViewById(R.id.btnMsg).performClick();
        BubbleMessageViewController chat = follow(rachel, BubbleMessageViewController.class);
        // The chat is started with rachel's id as the receiver.
        assertEquals("3", chat.getIntent().getStringExtra("receiverId"));

        DetailViewController again = openProfile("1", "3", "rachel");
        assertTrue(shown(again.findViewById(R.id.statsblockPass)));
        assertFalse(shown(again.findViewById(R.id.statsblockLike)));
        assertTrue(shown(again.findViewById(R.id.statsblockBookmark)));
        again.findViewById(R.id.btnToggleTag).performClick();
        waitFor("the bookmark removed", () -> !shown(again.findViewById(R.id.statsblockBookmark)));
        assertFalse(service.favourites.contains("1:3"));
    }

    @Test
    public void blockWithConfirmationThenUnblock() {
        DetailViewController rachel = openProfile("1", "3", "rachel");
        shadowOf(rachel).clickMenuItem(R.id.menu_block);
        assertEquals(rachel.getString(R.string.BLOCK_VERBIAGE), lastDialogText());
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming both stores the block and closes the profile.
        waitFor("the block", () -> service.blocks.contains("1:3") && rachel.isFinishing());

        DetailViewController again = openProfile("1", "3", "rachel");
        // On a blocked profile the contact buttons are hidden, and the menu entry turns into
        // unblock once the menu is built.
        assertFalse(shown(again.findViewById(R.id.viewContactButtons)));
        Menu menu = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu();
        waitFor("the unblock entry", () -> menu.findItem(R.id.menu_block) != null
                && menu.findItem(R.id.menu_block).getTitle().toString().equals(again.getString(R.string.MENU_UNBLOCK)));
        shadowOf(again).clickMenuItem(R.id.menu_block);
        // Unblocking empties the set and shows the contact buttons again.
        waitFor("the unblock", () -> service.blocks.isEmpty() && shown(again.findViewById(R.id.viewContactButtons)));
    }

    @Test
    public void reportIsKeptAndThanked() {
        DetailViewController rachel = openProfile("1", "3", "rachel");
        shadowOf(rachel).clickMenuItem(R.id.menu_report);
        EditValuesTableViewController reasons = follow(rachel, EditValuesTableViewController.class);
        ListView list = reasons.findViewById(R.id.custom_list);
        // The report screen lists four reasons; the first is chosen and saving it opens a text
        // screen for a comment.
        waitFor("the reasons", () -> list.getAdapter() != null && list.getCount() == 4);
        tapRow(list, 0);
        shadowOf(reasons).clickMenuItem(R.id.btnSave);
        EditTextFieldViewController comment = follow(reasons, EditTextFieldViewController.class);
        ((EditText) comment.findViewById(R.id.textEdit)).setText("The pictures are not hers");
        shadowOf(comment).clickMenuItem(R.id.btnSave);
        assertEquals(comment.getString(R.string.MSG_TY_REPORT), lastDialogText());
        // A report is kept as the viewer's id, the viewed user's id, the reason and the comment.
        assertEquals("[1, 3, Fake profile, The pictures are not hers]", java.util.Arrays.toString(service.reports.get(0)));
    }
}
