/*
 * Opens a conversation the way the messages list does and checks what it shows and sends against
 * the service's message store. Only the send button is looked up by id; the message list and the
 * text field are found by their position around it. A conversation counts as loaded once its send
 * button is enabled. Deleting asks for confirmation and finishes the screen with a refresh flag
 * for its caller.
 */
package com.calravo.mazelmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A conversation: its messages, sending, the service's refusal, the other member's picture, and deleting it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest extends AppTestBase {

    /** The conversation as the messages list opens it, once loaded. */
    static BubbleMessageViewController openConversation(String currentUserId, String otherId, String otherName) {
        // senderId is the other member and receiverId the current one, the way a received
        // conversation is opened.
        BubbleMessageViewController chat = open(BubbleMessageViewController.class, new Intent(org.robolectric.RuntimeEnvironment.getApplication(), BubbleMessageViewController.class)
                .putExtra("senderId", otherId).putExtra("receiverId", currentUserId).putExtra("ConversationWith", otherName)
                .putExtra("currentUserId", currentUserId).putExtra("currentUserImage", "")
                .putExtra("Subscription", BubbleMessageViewController.SUBSCRIBE_SEND_DELETE));
        waitFor("the conversation", () -> chat.findViewById(R.id.slyce_messaging_image_view_send).isEnabled());
        return chat;
    }

    /**
     * The list is the first child of the send button's grandparent, so a change to the message
     * view's layout breaks this lookup.
     */
    static ListView messages(BubbleMessageViewController chat) {
        View send = chat.findViewById(R.id.slyce_messaging_image_view_send);
        return (ListView) ((ViewGroup) send.getParent().getParent()).getChildAt(0);
    }

    /**
     * The text field is the second child of the send button's parent.
     */
    static void send(BubbleMessageViewController chat, String text) {
        View send = chat.findViewById(R.id.slyce_messaging_image_view_send);
        ((EditText) ((ViewGroup) send.getParent()).getChildAt(1)).setText(text);
        send.performClick();
    }

    /**
     * A row's second child holds the message text with its timestamp on a new line; its first
     * child is the other member's picture, which opens their profile.
     */
    private static String message(ListView list, int position) {
        LinearLayout row = (LinearLayout) list.getAdapter().getView(position, null, list);
        return ((TextView) row.getChildAt(1)).getText().toString();
    }

    @Test
    public void messagesAreShownSentAndDeleted() {
        BubbleMessageViewController chat = openConversation("1", "2", "sarah");
        ListView list = messages(chat);
        waitFor("sarah's message", () -> list.getCount() == 1);
        assertEquals("Hi David! I liked your answer about Shabbat.\n2026-12-01 18:30:00", message(list, 0));

        // Sending empty text stores nothing: the seeded two messages become three only through the
        // next send.
        send(chat, "");
        send(chat, "Shalom Sarah! שלום");
        waitFor("the message sent", () -> service.messages.size() == 3 && chat.refreshParent);
        assertEquals("Shalom Sarah! שלום", service.messages.get(2).text);
        assertEquals(2, list.getCount());
        assertTrue(message(list, 1).startsWith("Shalom Sarah! שלום\n"));
        // A new conversation screen loads from the service and shows the sent message with its
        // Hebrew text intact.
        ListView again = messages(openConversation("1", "2", "sarah"));
        waitFor("the conversation again", () -> again.getCount() == 2);
        assertTrue(message(again, 1).startsWith("Shalom Sarah! שלום\n"));

        ((LinearLayout) list.getAdapter().getView(0, null, list)).getChildAt(0).performClick();
        DetailViewController sarah = follow(chat, DetailViewController.class);
        assertEquals("2", sarah.viewedUserId);
        assertEquals("1", sarah.getIntent().getStringExtra("calledfromMessage"));

        // Of the three stored messages, the seeded one from 1 to 3 belongs to another
        // conversation; the other two, sarah's and the one just sent, must be marked deleted for
        // member 1.
        shadowOf(chat).clickMenuItem(R.id.btnDeleteConv);
        assertEquals(chat.getString(R.string.DEL_CONV_MSG), lastDialogText());
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the conversation deleted", chat::isFinishing);
        assertEquals("1", shadowOf(chat).getResultIntent().getStringExtra("doRefresh"));
        for (int i = 0; i < 3; i++) {
            assertTrue(service.messages.get(i).senderId == 1 && service.messages.get(i).receiverId == 3
                    || service.messages.get(i).deletedFor.contains(1));
        }
    }

    /**
     * A block keyed 2:1 makes the service refuse the message; its reason is shown, the store keeps
     * its two messages and the list keeps its one.
     */
    @Test
    public void refusedByTheServiceShowsItsReasonAndSendsNothing() {
        service.blocks.add("2:1");
        BubbleMessageViewController chat = openConversation("1", "2", "sarah");
        send(chat, "Are you there?");
        assertEquals("You can't write to sarah.", lastDialogText());
        assertEquals(2, service.messages.size());
        assertEquals(1, messages(chat).getCount());
    }
}
