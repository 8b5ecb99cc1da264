package com.calravo.mazelmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calravo.PlaceHolderView.SwipePlaceHolderView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sign-in, a new account, the agreement, and support and settings, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    /**
     * These are positions in the support list. openSupport waits for seven rows, so these indices
     * have to follow the list's order.
     */
    private static final int VERSION = 0, ABOUT = 1, EULA = 2, LOGIN_INFO = 3, FEEDBACK = 4, DISABLE = 5, DELETE = 6;

    private LoginViewController tryToSignIn(String name, String password) {
        // Nothing here waits for the reply. Callers wait on the message through lastDialogText.
        LoginViewController login = Robolectric.buildActivity(LoginViewController.class).setup().get();
        ((TextView) login.findViewById(R.id.txtUsername)).setText(name);
        ((TextView) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    private SupportSettingsTableViewController openSupport(SchmoozerController home) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_support, 0);
        SupportSettingsTableViewController support = follow(home, SupportSettingsTableViewController.class);
        // The rows arrive after a call to the service. Tapping a row before all seven are there
        // would hit an empty or short list.
        waitFor("the settings", () -> ((ListView) support.findViewById(R.id.custom_list)).getCount() == 7);
        return support;
    }

    @Test
    public void wrongPasswordShowsTheServicesMessageAndStays() {
        LoginViewController login = tryToSignIn("david", "wrong");
        assertEquals("The name or the password is wrong.", lastDialogText());
        assertFalse(login.isFinishing());
        // A wrong password leaves the sign-in screen open and starts no other screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void incompleteProfileLandsOnItsSetUp() {
        DetailViewController setUp = signIn("miriam", "miriam123", DetailViewController.class);
        // The set-up message only comes after the profile has loaded, so the test waits for it
        // before reading the text.
        waitFor("the set-up message", () -> ShadowDialog.getLatestDialog() != null);
        assertTrue(lastDialogText().startsWith("Hi miriam! please add at least 3 and up to 7 photos of yourself"));
        assertTrue(shown(setUp.findViewById(R.id.progressbar)));
        Menu menu = ((Toolbar) setUp.findViewById(R.id.toolbar)).getMenu();
        waitFor("the set-up button", () -> menu.findItem(R.id.btnSetup) != null);
    }

    @Test
    public void disabledUserSigningInAgainIsRestored() {
        // The flag is set directly on the service. The sign-in alone has to clear it.
        service.user("miriam").disabled = true;
        signIn("miriam", "miriam123", DetailViewController.class);
        assertFalse(service.user("miriam").disabled);
        assertTrue(lastDialogText().contains("Welcome back! Your Mazel Match account has been restored."));
    }

    @Test
    public void newAccountAfterTheAgreement() {
        LoginViewController login = Robolectric.buildActivity(LoginViewController.class).setup().get();
        login.findViewById(R.id.btnRegister).performClick();
        ELUAViewController eula = follow(login, ELUAViewController.class);
        TextView text = eula.findViewById(R.id.txtEULA);
        waitFor("the agreement", () -> text.getText().toString().startsWith("Mazel Match User Agreement"));
        // The agreement text holds a placeholder that has to be replaced before it is shown.
        assertFalse(text.getText().toString().contains("<product>"));
        eula.findViewById(R.id.btnAgree).performClick();
        RegisterViewController register = follow(eula, RegisterViewController.class);
        assertEquals("New account", register.getTitle().toString());

        ((EditText) register.findViewById(R.id.txtUsername)).setText("sarah");
        ((EditText) register.findViewById(R.id.txtEmail)).setText("dana@mail.example");
        ((EditText) register.findViewById(R.id.txtPassword)).setText("dana123");
        ((MZSpinner) register.findViewById(R.id.spnGender)).setSelection(1);
        ((MZSpinner) register.findViewById(R.id.spnSeeks)).setSelection(0);
        assertEquals("Woman", ((EditText) register.findViewById(R.id.txtGender)).getText().toString());
        assertEquals("Man", ((EditText) register.findViewById(R.id.txtSeeks)).getText().toString());
        int members = service.users.size();
        shadowOf(register).clickMenuItem(R.id.btnSave);
        // The first save uses a name already taken. The unchanged member count shows that the
        // failed save created no user.
        assertEquals("The name sarah is already taken.", lastDialogText());
        assertEquals(members, service.users.size());

        ((EditText) register.findViewById(R.id.txtUsername)).setText("dana");
        shadowOf(register).clickMenuItem(R.id.btnSave);
        waitFor("the new account", register::isFinishing);
        DetailViewController setUp = follow(register, DetailViewController.class);
        assertEquals("Woman", service.user("dana").gender);
        // The new user goes straight to the profile set-up, opened on the new id and marked
        // incomplete with "1".
        assertEquals(String.valueOf(service.user("dana").id), setUp.viewedUserId);
        assertEquals("1", setUp.getIntent().getStringExtra("profileIncomplete"));
    }

    @Test
    public void decliningTheAgreementClosesTheApp() {
        LoginViewController login = Robolectric.buildActivity(LoginViewController.class).setup().get();
        login.findViewById(R.id.btnRegister).performClick();
        ELUAViewController eula = follow(login, ELUAViewController.class);
        eula.findViewById(R.id.btnDecline).performClick();
        assertTrue(eula.isFinishing());
    }

    @Test
    public void supportRowsShowVersionInformationAndAgreement() {
        SupportSettingsTableViewController support = openSupport(signIn("david", "david123", SchmoozerController.class));
        ListView rows = support.findViewById(R.id.custom_list);
        tapRow(rows, VERSION);
        assertEquals("1.65", lastDialogText());
        tapRow(rows, ABOUT);
        assertEquals("Mazel Match helps Jewish singles meet.", lastDialogText());
        tapRow(rows, EULA);
        ELUAViewController review = follow(support, ELUAViewController.class);
        // Opened from support, the agreement is for reading only, so neither Agree nor Decline is
        // shown.
        assertFalse(shown(review.findViewById(R.id.btnAgree)));
        assertFalse(shown(review.findViewById(R.id.btnDecline)));
    }

    @Test
    public void loginDetailsChangeAndTheNewPasswordSignsIn() {
        SupportSettingsTableViewController support = openSupport(signIn("david", "david123", SchmoozerController.class));
        tapRow(support.findViewById(R.id.custom_list), LOGIN_INFO);
        RegisterViewController details = follow(support, RegisterViewController.class);
        assertEquals("My Login Info", details.getTitle().toString());
        EditText email = details.findViewById(R.id.txtEmail);
        waitFor("the login details", () -> email.getText().toString().equals("david@mail.example"));
        // Editing the login details reuses the registration screen with the gender field hidden.
        assertFalse(shown(details.findViewById(R.id.txtGender)));
        email.setText("dave@mail.example");
        ((EditText) details.findViewById(R.id.txtPassword)).setText("shalom42");
        shadowOf(details).clickMenuItem(R.id.btnSave);
        waitFor("the save", details::isFinishing);
        assertEquals("dave@mail.example", service.user("david").email);

        // After the change the old password must be refused.
        tryToSignIn("david", "david123");
        assertEquals("The name or the password is wrong.", lastDialogText());
        signIn("david", "shalom42", SchmoozerController.class);
    }

    @Test
    public void feedbackIsKeptByTheService() {
        SupportSettingsTableViewController support = openSupport(signIn("david", "david123", SchmoozerController.class));
        tapRow(support.findViewById(R.id.custom_list), FEEDBACK);
        EditTextFieldViewController feedback = follow(support, EditTextFieldViewController.class);
        ((EditText) feedback.findViewById(R.id.textEdit)).setText("More people in Boston, please");
        shadowOf(feedback).clickMenuItem(R.id.btnSave);
        waitFor("the feedback", feedback::isFinishing);
        // The service keeps feedback as a list, so this checks for exactly one entry.
        assertEquals("[More people in Boston, please]", service.feedback.toString());
    }

    private void confirmWith(SupportSettingsTableViewController support, int row, String word) {
        tapRow(support.findViewById(R.id.custom_list), row);
        // The confirmation dialog's input is found as the first EditText in its view tree.
        first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(word);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void disablingNeedsTheWordThenHidesTheUser() {
        SupportSettingsTableViewController support = openSupport(signIn("david", "david123", SchmoozerController.class));
        // The lower-case word is refused, so the confirmation only accepts the word in capitals.
        confirmWith(support, DISABLE, "disable");
        assertEquals(support.getString(R.string.DIS_NOT_ENTERED), lastDialogText());
        assertFalse(service.user("david").disabled);

        confirmWith(support, DISABLE, "DISABLE");
        waitFor("the account disabled", () -> service.user("david").disabled);
        assertTrue(lastDialogText().startsWith("Your Mazel Match account was disabled."));
        // OK on the result message finishes the support screen.
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(support.isFinishing());

        SchmoozerController sarahsHome = signIn("sarah", "sarah123", SchmoozerController.class);
        SwipePlaceHolderView cards = sarahsHome.findViewById(R.id.swipeView);
        waitFor("sarah's cards", () -> cards.getChildCount() > 0);
        // A disabled user no longer appears among other users' cards.
        assertFalse(StartTest.texts(cards).contains("david"));
    }

    @Test
    public void deletingNeedsTheWordThenTheUserCanNoLongerSignIn() {
        SupportSettingsTableViewController support = openSupport(signIn("david", "david123", SchmoozerController.class));
        // The disable word does not count as confirmation for a delete.
        confirmWith(support, DELETE, "DISABLE");
        assertEquals(support.getString(R.string.DEL_NOT_ENTERED), lastDialogText());
        assertNotNull(service.user("david"));

        confirmWith(support, DELETE, "DELETE");
        // Deleting removes the user from the service, so the lookup returns null.
        waitFor("the account deleted", () -> service.user("david") == null);
        assertTrue(lastDialogText().startsWith("Your Mazel Match account was deleted."));
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(support.isFinishing());
        tryToSignIn("david", "david123");
        assertEquals("The name or the password is wrong.", lastDialogText());
    }
}
