/*
 * Drives the home screen's bottom bar and tabs for a signed-in user and compares what the screen
 * shows with an expected string. assertTab clears the list and the empty-list label, switches mode
 * and tab, then polls shownUsers. shownUsers turns the screen into one string: the label's text
 * when the label is visible, otherwise the list's items joined by commas. likeFrontCards presses
 * the accept button once per card, and the tests depend on the users, likes and views the service
 * is seeded with.
 */
package com.calravo.mazelmatch;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.calravo.PlaceHolderView.SwipePlaceHolderView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The home screen's other tabs and modes list the users the service computes for them.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest extends AppTestBase {

    /** Switches to a tab of a mode (bottom bar item, tab index) and waits until it lists the names, or shows the message. */
    private static void assertTab(SchmoozerController home, int mode, int index, String expected) {
        ((BottomNavigationView) home.findViewById(R.id.botttomnav)).setSelectedItemId(mode);
        // what the last tab showed is cleared, so that only the new reply can fill the screen
        ((ListView) home.findViewById(R.id.custom_list)).setAdapter(null);
        // Hiding the label matters because shownUsers reports the label first whenever it is
        // visible, so a label left over from the previous tab would hide the new list.
        home.findViewById(R.id.viewNoUsersFound).setVisibility(android.view.View.GONE);
        ((TabLayout) home.findViewById(R.id.panelButtons)).getTabAt(index).select();
        waitFor("the tab to show " + expected, () -> expected.equals(shownUsers(home)));
    }

    /**
     * Example: a hidden label and rows "sarah" and "rachel" give "sarah,rachel"; a hidden list or
     * a list with no adapter gives "".
     */
    private static String shownUsers(SchmoozerController home) {
        ListView list = home.findViewById(R.id.custom_list);
        TextView none = home.findViewById(R.id.lblNoUsersFound);
        if (shown(none)) {
            return none.getText().toString();
        }
        StringBuilder names = new StringBuilder();
        // Visibility and the adapter are checked on every pass, so the null adapter set by
        // assertTab ends the loop instead of throwing.
        for (int i = 0; shown(list) && list.getAdapter() != null && i < list.getCount(); i++) {
            names.append(i > 0 ? "," : "").append(list.getAdapter().getItem(i));
        }
        return names.toString();
    }

    private static void likeFrontCards(SchmoozerController home, int count) {
        SwipePlaceHolderView cards = home.findViewById(R.id.swipeView);
        for (int i = 0; i < count; i++) {
            // Each press waits for a card to be in place first, so no click lands while the next
            // card is still loading.
            waitFor("a card", () -> cards.getChildCount() > 0);
            home.findViewById(R.id.acceptBtn).performClick();
        }
    }

    @Test
    public void likesShowInILikeLikesMeAndMatches() {
        SchmoozerController david = signIn("david", "david123", SchmoozerController.class);
        likeFrontCards(david, 2); // rachel, then sarah, who already likes david
        // Three likes means the one from sarah plus the two david just made.
        waitFor("the likes", () -> service.likes.size() == 3);
        // Tab 0 lists both people david liked, the later one first; tabs 1 and 2 list only sarah,
        // whose like goes both ways.
        assertTab(david, R.id.nav_do_matches, 0, "sarah,rachel");
        assertTab(david, R.id.nav_do_matches, 1, "sarah");
        assertTab(david, R.id.nav_do_matches, 2, "sarah");
        assertTab(david, R.id.nav_do_search, 1, "sarah");

        SchmoozerController rachel = signIn("rachel", "rachel123", SchmoozerController.class);
        assertTab(rachel, R.id.nav_do_matches, 2, "david");
        ListView list = rachel.findViewById(R.id.custom_list);
        // The first row opens that member's profile; "1" is the id the other tests pass as
        // currentUserId when david is signed in.
        tapRow(list, 0);
        DetailViewController profile = follow(rachel, DetailViewController.class);
        assertEquals("1", profile.viewedUserId);
    }

    @Test
    public void openedProfileShowsInViewedMe() {
        SchmoozerController leah = signIn("leah", "leah123", SchmoozerController.class);
        assertTab(leah, R.id.nav_do_views, 1, leah.getString(R.string.MSG_NU8));

        SchmoozerController david = signIn("david", "david123", SchmoozerController.class);
        assertTab(david, R.id.nav_do_views, 1, "rachel"); // the seeded view
        // Opening the detail screen for viewer 1 and viewed user 4 counts as a view, which tab 0
        // then lists as leah.
        open(DetailViewController.class, new android.content.Intent(david, DetailViewController.class)
                .putExtra("currentUserId", "1").putExtra("viewedUserId", "4"));
        assertTab(david, R.id.nav_do_views, 0, "leah");
        // Signing leah in again shows the same view from her side, on tab 1.
        assertTab(signIn("leah", "leah123", SchmoozerController.class), R.id.nav_do_views, 1, "david");
    }

    @Test
    public void emptyTabsShowTheirMessage() {
        SchmoozerController noah = signIn("noah", "noah123", SchmoozerController.class);
        // Each empty mode and tab pair has its own message resource, so the label text shows which
        // tab is being displayed.
        assertTab(noah, R.id.nav_do_search, 2, noah.getString(R.string.MSG_NU3));
        assertTab(noah, R.id.nav_do_matches, 0, noah.getString(R.string.MSG_NU4));
        assertTab(noah, R.id.nav_do_views, 2, noah.getString(R.string.MSG_NU9));
    }
}
