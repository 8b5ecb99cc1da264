package com.calravo.mazelmatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calravo.mazelmatch.service.MazelMatchService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Starts the service stand-in (fresh from its seed) and drives the app's screens as a user would.
 */
public abstract class AppTestBase {

    protected MazelMatchService service;

    @Before
    public void startService() throws Exception {
        // Each test starts a new service from its seed, so changes made in one test do not reach
        // the next.
        service = MazelMatchService.start();
        // FileProvider keeps the folders of the first test's app; each test has its own
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Every call of the app goes to the service over https. */
    @After
    public void noCallWentOverPlainHttp() {
        // plainCalls is a list, so "[]" means no call was made over plain http.
        assertEquals("[]", service.plainCalls.toString());
    }

    /** Runs the main looper until the condition holds: the app's calls run on background threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The test gives up after 15 seconds. The condition is checked after each idle, so a slow
        // but finished call is still seen before the timeout.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // idle runs the tasks posted to the main thread, including the replies handed back
            // from the background threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                // The short sleep gives the background threads time to run between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen the activity started last, opened; started for a result, it knows its caller. */
    protected static <T extends Activity> T follow(Activity from, Class<T> screen) {
        // A screen may be started only after a background reply, so this waits before taking it.
        waitFor(screen.getSimpleName() + " started", () -> shadowOf(from).peekNextStartedActivityForResult() != null);
        // Taking the intent removes it from the queue, so the next follow on the same activity
        // sees the screen started after this one.
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, next.intent);
        // A negative request code means a plain start. Only a start for a result gets a calling
        // activity, which lets the new screen's setResult reach its caller.
        if (next.requestCode >= 0) {
            shadowOf(controller.get()).setCallingActivity(from.getComponentName());
        }
        // setup comes after setCallingActivity, so onCreate already sees the caller.
        return controller.setup().get();
    }

    /** A member's profile, opened as a row of the home screen's lists opens it, once loaded. */
    protected static DetailViewController openProfile(String currentUserId, String viewedUserId, String username) {
        DetailViewController profile = open(DetailViewController.class, new Intent(RuntimeEnvironment.getApplication(), DetailViewController.class)
                .putExtra("currentUserId", currentUserId).putExtra("viewedUserId", viewedUserId).putExtra("username", username)
                .putExtra("Subscription", "2").putExtra("currentUserImage", ""));
        // The title changes to the user's name once the profile has loaded.
        waitFor(username + "'s profile", () -> username.equals(profile.getTitle().toString()));
        return profile;
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    protected static void returnResult(Activity caller, Activity finished) {
        // The result is delivered to the caller's onActivityResult, with the request code matched
        // from the finished screen's intent.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Signs in through the sign-in screen and follows to the screen it opens. */
    protected static <T extends Activity> T signIn(String name, String password, Class<T> home) {
        LoginViewController login = Robolectric.buildActivity(LoginViewController.class).setup().get();
        ((TextView) login.findViewById(R.id.txtUsername)).setText(name);
        ((TextView) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        waitFor("the sign-in reply", login::isFinishing);
        return follow(login, home);
    }

    /** The text of the last dialog shown, once one is showing that is not a call's progress. */
    protected static String lastDialogText() {
        waitFor("a message", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message view has this id in both AlertDialog classes.
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** Lets time pass on the main looper (timers, layout passes). */
    protected static void settle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Taps the button (DialogInterface.BUTTON_…) of the dialog shown last. */
    protected static void tapDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The app shows both the appcompat and the framework AlertDialog. The two classes are not
        // related, so each has to be cast on its own.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        // Idling runs what the click posted, such as the dialog's dismissal and the screen's
        // reaction.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of a list, as the user would. */
    protected static void tapRow(ListView list, int position) {
        // A new row view is built for the click, and the position is passed again as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The text a row of a sticky-headers list shows, once laid out; its label, up to the colon, is bold. */
    protected static String rowText(StickyListHeadersListView list, int row) {
        // getChildAt only counts rows that are laid out. Row 5 with row 3 first on screen is child
        // 2.
        CharSequence text = ((TextView) list.getWrappedList().getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.text)).getText();
        if (text instanceof Spanned && text.toString().indexOf(':') > 0) {
            StyleSpan[] bold = ((Spanned) text).getSpans(0, text.length(), StyleSpan.class);
            // The first bold span must run from 0 to the colon. "Age: 30" must give "0-3".
            assertEquals("0-" + text.toString().indexOf(':'), ((Spanned) text).getSpanStart(bold[0]) + "-" + ((Spanned) text).getSpanEnd(bold[0]));
        }
        return text.toString();
    }

    /** Taps a row that opens the choices screen, picks the choices, saves, and hands the result back. */
    protected static void chooseValues(Activity caller, StickyListHeadersListView list, int row, int... choices) {
        tapRow(list.getWrappedList(), row);
        EditValuesTableViewController values = follow(caller, EditValuesTableViewController.class);
        ListView options = values.findViewById(R.id.custom_list);
        waitFor("the choices", () -> options.getAdapter() != null && options.getCount() > 0);
        // The choices are tapped in the order given, so on a multi-choice list a repeated index
        // turns its choice off again.
        for (int choice : choices) {
            tapRow(options, choice);
        }
        shadowOf(values).clickMenuItem(R.id.btnSave);
        waitFor("the choice saved", values::isFinishing);
        returnResult(caller, values);
    }

    /**
     * The search is depth first and returns the first match in that order, or null when there is
     * none.
     */
    protected static <V extends View> V first(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static boolean shown(View view) {
        // isShown is false when the view or any of its parents is hidden, or when the view is not
        // attached.
        return view != null && view.isShown();
    }
}
