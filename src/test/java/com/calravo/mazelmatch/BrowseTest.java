/*
 * Signs in as david and drives the home screen's card stack through its buttons, touch swipes, tab
 * switches and a profile opened by tapping a card, then checks what the service recorded. Each
 * test starts from the service's fresh seed, and the tests rely on its candidate order of rachel,
 * sarah, miriam and leah. The front card is the last child of the swipe view. Most steps wait for
 * that card to change because the app's calls run on background threads.
 */
package com.calravo.mazelmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calravo.PlaceHolderView.SwipePlaceHolderView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The home screen's cards: like, pass, swipe, undo, bookmark, message, gift, share, and a profile opened from a card.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppTestBase {

    /**
     * Set by signInAsDavid, which every test calls first.
     */
    private SchmoozerController home;
    private SwipePlaceHolderView cards;

    /**
     * Waits for at least one card, then lets 100 ms pass on the main looper so the stack is laid
     * out before a test reads or touches the front card.
     */
    private void signInAsDavid() {
        home = signIn("david", "david123", SchmoozerController.class);
        cards = home.findViewById(R.id.swipeView);
        waitFor("the cards", () -> cards.getChildCount() > 0);
        settle(100);
    }

    /**
     * Reads the texts of the stack's last child, the card on top; waitForFront relies on this text
     * beginning with the member's name and a comma.
     */
    private String front() {
        return StartTest.texts(cards.getChildAt(cards.getChildCount() - 1));
    }

    /**
     * Matching the name plus a comma keeps a name from matching a longer one that starts with it,
     * and the child-count check avoids reading an empty stack while cards reload.
     */
    private void waitForFront(String name) {
        waitFor(name + " in front", () -> cards.getChildCount() > 0 && front().startsWith(name + ","));
    }

    /**
     * Builds a single-pointer event at height 10 with down time and event time 0; callers send
     * down, move and up in that order so the card sees one gesture.
     */
    private static void touch(View view, int action, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    /**
     * Likes are keyed by the two member ids, david being 1 and rachel 3 (as the message button's
     * receiverId shows); a value of 1 is a like, 0 a pass, and an undo removes the key.
     */
    @Test
    public void likePassUndoAndSwipeAreKeptByTheService() {
        signInAsDavid();
        waitForFront("rachel");
        home.findViewById(R.id.acceptBtn).performClick();
        waitFor("the like", () -> "1".equals(service.likes.get("1:3")));
        waitForFront("sarah");

        home.findViewById(R.id.rejectBtn).performClick();
        waitFor("the pass", () -> "0".equals(service.likes.get("1:2")));
        waitForFront("miriam");

        home.findViewById(R.id.undoBtn).performClick();
        waitFor("the pass undone", () -> !service.likes.containsKey("1:2"));
        waitForFront("sarah");
        waitFor("the undo's reply", () -> !home.findViewById(R.id.undoBtn).isEnabled()); // the reply comes after the service's change

        // A move from x 10 to x 300 before release is a rightward swipe, and it lands on sarah,
        // who is back in front after the undo, so the like is stored under 1:2.
        View card = cards.getChildAt(cards.getChildCount() - 1);
        touch(card, MotionEvent.ACTION_DOWN, 10);
        touch(card, MotionEvent.ACTION_MOVE, 300);
        touch(card, MotionEvent.ACTION_UP, 300);
        waitFor("the swipe's like", () -> "1".equals(service.likes.get("1:2")));
        waitForFront("miriam");
    }

    /**
     * The seed already holds one likes entry, so a size of 2 after a single tap shows that the
     * stack reloaded by the tabs sent exactly one like.
     */
    @Test
    public void cardsReloadedByTheTabsSendOneLikeASwipe() {
        signInAsDavid();
        TabLayout tabs = home.findViewById(R.id.panelButtons);
        tabs.getTabAt(1).select();
        waitFor("the matches", () -> !shown(cards));
        tabs.getTabAt(0).select();
        waitForFront("rachel");
        home.findViewById(R.id.acceptBtn).performClick();
        waitFor("the like", () -> "1".equals(service.likes.get("1:3")));
        waitForFront("sarah");
        // Gives any second call 300 ms to arrive before the entries are counted.
        settle(300);
        assertEquals(2, service.likes.size());
    }

    @Test
    public void noCandidatesLeftShowsItsMessage() {
        signInAsDavid();
        // Passing all four seeded candidates empties the stack; with the seeded entry, the service
        // then holds five likes entries.
        for (String name : new String[]{"rachel", "sarah", "miriam", "leah"}) {
            waitForFront(name);
            home.findViewById(R.id.rejectBtn).performClick();
        }
        TextView none = home.findViewById(R.id.lblNoUsersFound);
        waitFor("the message", () -> shown(none));
        assertEquals(home.getString(R.string.MSG_NU1), none.getText().toString());
        waitFor("the passes", () -> service.likes.size() == 5);
    }

    /**
     * The first click bookmarks the front card, rachel, under 1:3 and marks the card BOOKMARKED;
     * the second click removes both.
     */
    @Test
    public void bookmarkToggles() {
        signInAsDavid();
        home.findViewById(R.id.bookmarkBtn).performClick();
        waitFor("the bookmark", () -> service.favourites.contains("1:3") && front().contains("BOOKMARKED"));
        home.findViewById(R.id.bookmarkBtn).performClick();
        waitFor("the bookmark removed", () -> !service.favourites.contains("1:3") && !front().contains("BOOKMARKED"));
    }

    @Test
    public void messageGiftAndShareButtons() {
        signInAsDavid();
        home.findViewById(R.id.messageBtn).performClick();
        BubbleMessageViewController chat = follow(home, BubbleMessageViewController.class);
        assertEquals("3", chat.getIntent().getStringExtra("receiverId"));
        assertEquals("rachel", chat.getTitle().toString());

        home.findViewById(R.id.giftBtn).performClick();
        assertEquals(home.getString(R.string.MSG_GIFT_PROMPT), lastDialogText());

        home.findViewById(R.id.imgFB).performClick();
        // getNextStartedActivity takes each intent off the queue, so each tap is checked against
        // the intent it started.
        Intent facebook = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertTrue(facebook.getDataString().startsWith("https://www.facebook.com/sharer/sharer.php?u="));
        home.findViewById(R.id.imgTW).performClick();
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().startsWith("https://twitter.com/intent/tweet?text="));
        home.findViewById(R.id.imgShare).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.calravo.mazelmatch"));
    }

    /**
     * Down and up at the same x with no move count as a tap, and the tap opens rachel's profile
     * for a result.
     */
    @Test
    public void aLikeMadeOnTheCardsProfileComesBackToTheCards() {
        signInAsDavid();
        View card = cards.getChildAt(cards.getChildCount() - 1);
        touch(card, MotionEvent.ACTION_DOWN, 10);
        touch(card, MotionEvent.ACTION_UP, 10);
        DetailViewController profile = follow(home, DetailViewController.class);
        waitFor("rachel's profile", () -> "rachel".equals(profile.getTitle().toString()));
        profile.findViewById(R.id.btnLike).performClick();
        // The profile finishes at once and only hands back SUBSCRIBE_LIKEPASS set to 1; the like
        // reaches the service after returnResult delivers this to the home screen.
        assertTrue(profile.isFinishing());
        assertEquals("1", shadowOf(profile).getResultIntent().getStringExtra(DetailViewController.SUBSCRIBE_LIKEPASS));

        returnResult(home, profile);
        settle(300);
        waitFor("the like", () -> "1".equals(service.likes.get("1:3")));
        waitForFront("sarah");
        // Only rachel's card was liked; sarah, now in front, has no entry.
        assertNull(service.likes.get("1:2"));
    }
}
