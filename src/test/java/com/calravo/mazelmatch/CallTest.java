/*
 * Exercises calls started from a conversation's toolbar: refusals shown as dialogs, the camera
 * permission request, an unanswered call that times out, and a call that reaches a signed-in
 * callee through a broadcast carrying the push's fields. The call screens' labels, toggles and
 * counter are read directly. The service's recorded notifications, pushes, tokens and remaining
 * call seconds confirm each step. Permissions are granted on the application shadow, so they hold
 * for every screen of the test.
 */
package com.calravo.mazelmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * Audio and video calls from a conversation, on the call screen's stand-in, and a call that reaches the callee by push.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest extends AppTestBase {

    /**
     * Waits until the toolbar menu holds the button, since the item may not be in the menu yet
     * when the conversation opens, then clicks it through the activity shadow.
     */
    private static void callFrom(BubbleMessageViewController chat, int button) {
        Menu menu = ((Toolbar) chat.findViewById(R.id.my_toolbar)).getMenu();
        waitFor("the call buttons", () -> menu.findItem(button) != null);
        shadowOf(chat).clickMenuItem(button);
    }

    /**
     * Grants the camera and microphone to the whole application, so later permission checks on any
     * screen pass.
     */
    private static void allowCalls() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * leah's conversation (id 4) is refused with one message for an audio call and another for a
     * video call, both before any call screen opens.
     */
    @Test
    public void callMetaRefusesOrAsksForMessagesFirst() {
        allowCalls();
        BubbleMessageViewController leah = ConversationTest.openConversation("1", "4", "leah");
        callFrom(leah, R.id.telButton);
        assertEquals(leah.getString(R.string.MSG_MIN_EXC_TEL), lastDialogText());
        // Dismissed so the next lastDialogText waits for the video refusal instead of returning
        // this dialog again.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        callFrom(leah, R.id.vidButton);
        assertEquals(leah.getString(R.string.MSG_MIN_EXC_VID), lastDialogText());

        // With the block keyed 1:2, the service refuses the video call to sarah and the screen
        // shows the service's own reason.
        service.blocks.add("1:2");
        BubbleMessageViewController sarah = ConversationTest.openConversation("1", "2", "sarah");
        callFrom(sarah, R.id.vidButton);
        assertEquals("You can't write to sarah.", lastDialogText());
    }

    /**
     * Sends one message first, which brings the service to three messages, then clicks the button
     * and waits for either a permission request or a started call screen.
     */
    private VCViewController callSarah(int button) {
        BubbleMessageViewController chat = ConversationTest.openConversation("1", "2", "sarah");
        ConversationTest.send(chat, "Can I call you?");
        waitFor("the message sent", () -> service.messages.size() == 3);
        callFrom(chat, button);
        waitFor("the camera permission asked for", () -> shadowOf(chat).getLastRequestedPermission() != null
                || shadowOf(chat).peekNextStartedActivityForResult() != null);
        // Only a video call asks for the camera; the test grants it and replays the grant through
        // onRequestPermissionsResult, after which the call screen starts.
        if (shadowOf(chat).getLastRequestedPermission() != null) {
            assertEquals("only a video call asks for the camera", R.id.vidButton, button);
            assertEquals(Manifest.permission.CAMERA, shadowOf(chat).getLastRequestedPermission().requestedPermissions[0]);
            allowCalls();
            chat.onRequestPermissionsResult(CameraRecorderController.CAMERA_PERMISSION_REQUEST_CODE,
                    new String[]{Manifest.permission.CAMERA}, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        }
        VCViewController call = follow(chat, VCViewController.class);
        waitFor("the callee notified", () -> service.callNotifications.size() == 1);
        return call;
    }

    /**
     * The notification reads 1|2|1|10, which is david's id, sarah's id, c_type 1 for this video
     * call and tr 10.
     */
    @Test
    public void unansweredVideoCallTimesOutAndHangUpCloses() {
        VCViewController call = callSarah(R.id.vidButton); // the permissions are asked for first
        Map<String, String> notification = service.callNotifications.get(0);
        assertEquals("1|2|1|10", notification.get("c1_id") + "|" + notification.get("c2_id") + "|" + notification.get("c_type") + "|" + notification.get("tr"));
        assertEquals("Video calling sarah, please wait...", ((TextView) call.findViewById(R.id.lblWaiting)).getText().toString());
        // The video button shows a toast and swaps its drawable to cam_off; two taps on the audio
        // button turn the microphone off and then on again.
        call.findViewById(R.id.videoButton).performClick();
        assertEquals("Camera off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.cam_off, shadowOf(((ImageView) call.findViewById(R.id.videoButton)).getDrawable()).getCreatedFromResId());
        call.findViewById(R.id.audioButton).performClick();
        assertEquals("Microphone off", ShadowToast.getTextOfLatestToast());
        call.findViewById(R.id.audioButton).performClick();
        assertEquals("Microphone on", ShadowToast.getTextOfLatestToast());

        // Moving the main looper's clock CALL_TIME_OUT seconds plus one fires the timeout timer
        // without a real wait, and the no-answer dialog appears.
        settle((call.CALL_TIME_OUT + 1) * 1000L);
        assertEquals(call.getString(R.string.TITLE_NO_ANSWER), lastDialogTitle());
        call.findViewById(R.id.hangupButton).performClick();
        assertTrue(call.isFinishing());
    }

    /**
     * Waits through lastDialogText for a showing dialog that is not a progress dialog, then reads
     * the title of the latest alert dialog.
     */
    private static String lastDialogTitle() {
        lastDialogText();
        return shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** Signs in on this device and waits until the service has the member's push token; returns it. */
    private String signInForPushes(String name, String password) {
        signIn(name, password, SchmoozerController.class);
        waitFor(name + "'s push token", () -> service.user(name).prt != null);
        return service.user(name).prt;
    }

    /**
     * After sarah's token is cleared, her second sign-in on this device does not send it again,
     * while david's sign-in sends the same device token and sarah's stays null.
     */
    @Test
    public void pushTokenIsSentOnceForEachUserOfTheDevice() {
        String token = signInForPushes("sarah", "sarah123");
        service.user("sarah").prt = null;
        signIn("sarah", "sarah123", SchmoozerController.class);
        assertEquals(token, signInForPushes("david", "david123"));
        assertEquals(null, service.user("sarah").prt);
    }

    @Test
    public void answeredCallConnectsAndUsesUpCallTime() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO); // no camera for a call
        String token = signInForPushes("sarah", "sarah123");
        VCViewController caller = callSarah(R.id.telButton);
        // An audio call's screen hides the video button for the caller.
        assertFalse(shown(caller.findViewById(R.id.videoButton)));
        // The first push carries sarah's token together with the caller's name.
        Map<String, String> push = service.pushes.get(0);
        assertEquals(token + "|david", push.get("prt") + "|" + push.get("username"));
        // the push host hands the push to sarah's device, as its push delivery would
        Intent delivery = new Intent("com.calravo.mazelmatch.CALL_PUSH").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Every field of the push becomes a string extra of the broadcast, and the app answers it
        // by starting a call screen for the callee.
        push.forEach(delivery::putExtra);
        RuntimeEnvironment.getApplication().sendBroadcast(delivery);
        // The screen is started from the application, so it is read from the application shadow
        // rather than from an activity's.
        waitFor("the call screen started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VCViewController.class.getName(), started.getComponent().getClassName());
        VCViewController callee = open(VCViewController.class, started);
        assertEquals("david wants to talk with you", ((TextView) callee.findViewById(R.id.lblWaiting)).getText().toString());
        assertTrue(shown(callee.findViewById(R.id.acceptButton)));

        // Accepting on the callee hides its accept button and shows its controls; on the caller it
        // hides the waiting label and starts the counter at 10:00, which matches david's 600
        // seconds of call time.
        callee.findViewById(R.id.acceptButton).performClick();
        assertFalse(shown(callee.findViewById(R.id.acceptButton)));
        assertTrue(shown(callee.findViewById(R.id.audioButton)));
        assertEquals("10:00", ((TextView) caller.findViewById(R.id.lblCounter)).getText().toString());
        assertFalse(shown(caller.findViewById(R.id.lblWaiting)));

        Thread.sleep(1100); // the call lasts a second of the service's clock
        caller.findViewById(R.id.hangupButton).performClick();
        // Hanging up on the caller finishes both screens once the call is logged, and the call's
        // length comes off david's 600 seconds.
        waitFor("the call logged", caller::isFinishing);
        assertTrue(callee.isFinishing());
        assertTrue(service.user("david").callSecondsLeft < 600);
    }
}
