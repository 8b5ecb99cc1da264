/*
 * Signs seeded users in and reaches other screens through the drawer, the bottom bar and the
 * messages list, checking titles, counts, row colours and what the service records. Drawer entries
 * are triggered with performIdentifierAction, and follow picks up the activity each one starts.
 * When a child screen finishes, returnResult hands its result back to the parent before the parent
 * is checked again. The messages test makes a full round trip: a received message is opened and
 * marked read, a reply is sent, and the sent tab then lists it.
 */
package com.calravo.mazelmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.calravo.PlaceHolderView.SwipePlaceHolderView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The drawer, its figures, the messages list and the home screen's bottom bar, reached from the start.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppTestBase {

    @Test
    public void drawerShowsTheFiguresAndOpensEachEntry() {
        SchmoozerController home = signIn("david", "david123", SchmoozerController.class);
        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        // The figures in the home entry's title arrive after sign-in, so the title is polled
        // rather than read once.
        waitFor("the figures", () -> drawer.findItem(R.id.nav_home).getTitle().toString().equals("Home (1 Likes me, 1 Viewed me)"));
        assertEquals("Messages (1 unread)", drawer.findItem(R.id.nav_messages).getTitle().toString());
        // The user stored under 1, david's id, supplies the main image URL: the first of his
        // images.
        assertEquals(service.users.get(1).images.get(0).url, home.userMainImage);
        waitFor("the user's picture on his own entry", () -> drawer.findItem(R.id.nav_profile).getIcon() != null);

        // Reaching his own profile from the drawer keeps the drawer indicator, unlike a profile
        // opened from a card further down.
        drawer.performIdentifierAction(R.id.nav_profile, 0);
        DetailViewController profile = follow(home, DetailViewController.class);
        assertEquals("1", profile.viewedUserId);
        assertTrue(profile.mToggle.isDrawerIndicatorEnabled());
        drawer.performIdentifierAction(R.id.nav_support, 0);
        SupportSettingsTableViewController support = follow(home, SupportSettingsTableViewController.class);
        assertEquals(support.getString(R.string.nav_support), support.getTitle().toString());
        drawer.performIdentifierAction(R.id.nav_home, 0);
        // The home entry reopens the home screen in its search mode.
        assertEquals(SchmoozerController.ULTV_CALL_SEARCH, follow(home, SchmoozerController.class).formMode);

        // a profile opened from a card has a back arrow instead of the drawer
        SwipePlaceHolderView cards = home.findViewById(R.id.swipeView);
        waitFor("the cards", () -> cards.getChildCount() > 0);
        // The front card is the last child, since a ViewGroup draws later children on top; a down
        // and an up event at the same point make a tap.
        View front = cards.getChildAt(cards.getChildCount() - 1);
        front.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        front.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        DetailViewController card = follow(home, DetailViewController.class);
        assertFalse(card.mToggle.isDrawerIndicatorEnabled());
        // The drawer is locked closed as well, so it cannot be swiped open behind the back arrow.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, card.mDrawerLayout.getDrawerLockMode(android.view.Gravity.START));
    }

    @Test
    public void bottomBarSwitchesTheHomeScreensMode() {
        SchmoozerController home = signIn("david", "david123", SchmoozerController.class);
        ((BottomNavigationView) home.findViewById(R.id.botttomnav)).setSelectedItemId(R.id.nav_do_views);
        // Switching mode replaces the toolbar title and the tab labels.
        assertEquals("Glances", ((Toolbar) home.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("I viewed", ((TabLayout) home.findViewById(R.id.panelButtons)).getTabAt(0).getText().toString());
        TextView none = home.findViewById(R.id.lblNoUsersFound);
        // David has viewed no one at this point, so tab 0 shows the label with its message instead
        // of a list.
        waitFor("the list of users david viewed", () -> shown(none) && none.getText().toString().equals(home.getString(R.string.MSG_NU7)));
    }

    @Test
    public void messagesListOpensTheConversationAndReloadsAfterIt() {
        SchmoozerController home = signIn("david", "david123", SchmoozerController.class);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_messages, 0);
        InboxViewController inbox = follow(home, InboxViewController.class);
        ListView list = inbox.findViewById(R.id.custom_list);
        // David has exactly one received message, from sarah.
        waitFor("the received messages", () -> list.getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("sarah", ((TextView) row.findViewById(R.id.firstLine)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.secondLine)).getText().toString().endsWith("Hi David! I liked your answer about Shabbat."));

        // An unread row has a light blue background. Getting the row again with itself as
        // convertView after the click shows the new state without a reload.
        assertEquals(Color.rgb(204, 204, 255), ((ColorDrawable) row.getBackground()).getColor());
        list.performItemClick(row, 0, 0);
        // the row, shown again as read, loses the unread highlight
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) list.getAdapter().getView(0, row, list).getBackground()).getColor());
        BubbleMessageViewController chat = follow(inbox, BubbleMessageViewController.class);
        // The conversation opens allowing both sending and deleting, and senderId "2" is sarah's
        // id.
        assertEquals(BubbleMessageViewController.SUBSCRIBE_SEND_DELETE, chat.getIntent().getIntExtra("Subscription", 0));
        assertEquals("2", chat.getIntent().getStringExtra("senderId"));
        View send = chat.findViewById(R.id.slyce_messaging_image_view_send);
        // Sending is only tried once the send button is enabled and the service has marked the
        // opened message as read.
        waitFor("the conversation", () -> send.isEnabled() && service.messages.get(0).wasRead);
        ((EditText) ((ViewGroup) send.getParent()).getChildAt(1)).setText("Shalom Sarah");
        send.performClick();
        // Three messages means the two seeded ones plus the reply; refreshParent, once set, makes
        // leaving the chat ask its parent to reload.
        waitFor("the message sent", () -> service.messages.size() == 3 && chat.refreshParent);
        shadowOf(chat).clickMenuItem(android.R.id.home);
        assertEquals("1", shadowOf(chat).getResultIntent().getStringExtra("doRefresh"));

        // The result carrying doRefresh goes back to the inbox; the sent tab then lists two
        // messages, the reply first.
        returnResult(inbox, chat);
        ((TabLayout) inbox.findViewById(R.id.panelButtons)).getTabAt(1).select();
        waitFor("the sent messages", () -> list.getCount() == 2);
        assertTrue(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.secondLine)).getText().toString().endsWith("Shalom Sarah"));
    }

    @Test
    public void emptyMessagesListSaysSo() {
        SchmoozerController home = signIn("leah", "leah123", SchmoozerController.class);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_messages, 0);
        InboxViewController inbox = follow(home, InboxViewController.class);
        // Leah has no messages, so the inbox shows its empty label instead of rows.
        waitFor("the empty list's message", () -> shown(inbox.findViewById(R.id.lblNoMessages)));
    }
}
