/*
 * Opens david's own profile from the drawer and edits it through its tabs. Detail rows open
 * pickers or a settings screen, and insight rows open a bottom sheet whose options depend on
 * whether the answer is text, a video or missing. Each change is checked twice: in the row's text
 * and in the user the service stores. Child screens finish themselves and returnResult passes
 * their result back before the row is read again. giveCamera, recordAndSave and field are
 * package-level so that other tests can fake a camera and read the recorder's private fields.
 */
package com.calravo.mazelmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;

/**
 * The user's own profile: details, a place, a login setting, and text and video insights.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp") // every row on the screen
public class OwnProfileTest extends AppTestBase {

    /**
     * Row positions in the details list. Rows are addressed only by position, so reordering that
     * list breaks these tests.
     */
    private static final int LIVES_IN = 0, MARITAL_STATUS = 1, LANGUAGES = 3, EMAIL = 5;
    /**
     * Row positions in the insights list.
     */
    private static final int LAUGH = 0, LOOKING_FOR = 2;

    /**
     * Set by openOwnProfile; every test must call it before showTab or insightSheet.
     */
    private DetailViewController own;

    private void openOwnProfile() {
        SchmoozerController home = signIn("david", "david123", SchmoozerController.class);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        own = follow(home, DetailViewController.class);
        // The title turns into the user's name once the profile has loaded.
        waitFor("the own profile", () -> "david".equals(own.getTitle().toString()));
    }

    private StickyListHeadersListView showTab(int tab, int listId) {
        ((TabLayout) own.findViewById(R.id.panelButtons)).getTabAt(tab).select();
        StickyListHeadersListView list = own.findViewById(listId);
        // settle(20) runs on every poll so layout can happen; the list counts as ready once its
        // inner list has at least four children.
        waitFor("the rows laid out", () -> {
            settle(20);
            return list.getWrappedList().getChildCount() >= 4;
        });
        return list;
    }

    @Test
    public void detailPlaceAndSettingRowsChange() {
        openOwnProfile();
        StickyListHeadersListView details = showTab(1, R.id.tableView);
        chooseValues(own, details, MARITAL_STATUS, 2);
        assertEquals("Marital status:\nWidowed", rowText(details, MARITAL_STATUS));
        chooseValues(own, details, LANGUAGES, 3);
        assertEquals("Languages:\nEnglish, Hebrew, Spanish", rowText(details, LANGUAGES));
        // The service's details map keeps the untouched keys next to the two changed ones, and the
        // languages are joined with ", ".
        assertEquals("{marital_status=Widowed, has_children=No, languages=English, Hebrew, Spanish, drinks=Socially}",
                service.user("david").details.toString());

        tapRow(details.getWrappedList(), EMAIL);
        // The e-mail row reuses the registration screen to edit a single setting.
        RegisterViewController setting = follow(own, RegisterViewController.class);
        EditText email = setting.findViewById(R.id.txtEmail);
        waitFor("the e-mail", () -> email.getText().toString().equals("david@mail.example"));
        // In this use the username and password fields are hidden, leaving only the e-mail.
        assertFalse(shown(setting.findViewById(R.id.txtUsername)));
        assertFalse(shown(setting.findViewById(R.id.txtPassword)));
        email.setText("david@new.example");
        shadowOf(setting).clickMenuItem(R.id.btnSave);
        // Saving finishes the settings screen; only after returnResult does the row show the new
        // address.
        waitFor("the setting saved", setting::isFinishing);
        returnResult(own, setting);
        assertEquals("E-mail address:\ndavid@new.example", rowText(details, EMAIL));
        assertEquals("david@new.example", service.user("david").email);

        tapRow(details.getWrappedList(), LIVES_IN);
        LocationPickerViewController place = follow(own, LocationPickerViewController.class);
        // The place is chosen with the place-search test's helper, using a partial name.
        SearchPlaceTest.chooseCustomPlace(place, "Toron");
        returnResult(own, place);
        // The row keeps the home place and adds the search place after "\n\r".
        assertEquals("Lives in:\nNew York, NY, USA\n\rSearching in: Toronto, ON, Canada", rowText(details, LIVES_IN));
    }

    @Test
    public void aSingleChoiceKnowsItsValueBeforeItsRowIsShown() throws Exception {
        // Builds the adapter directly, with no screen: given two choices and the stored text ",
        // Divorced, ", it already resolves the selection to id "2" before any row view exists.
        JSONArray choices = new JSONArray().put(new JSONObject().put("Id", "1").put("Value", "Never married"))
                .put(new JSONObject().put("Id", "2").put("Value", "Divorced"));
        ListAdapterEditValues values = new ListAdapterEditValues(RuntimeEnvironment.getApplication(), choices, ", Divorced, ", ListView.CHOICE_MODE_SINGLE, false);
        assertEquals("2", values.getSelectedExternalIds().get(0).key);
    }

    /**
     * Taps a row, lets the bottom sheet attach, and finds it by its tag.
     */
    private View insightSheet(StickyListHeadersListView insights, int row) {
        tapRow(insights.getWrappedList(), row);
        settle(10);
        DVCBottomSheetInsightEditFragment sheet = (DVCBottomSheetInsightEditFragment)
                own.getSupportFragmentManager().findFragmentByTag("DVCBottomSheetInsightEditFragment");
        return sheet.getView();
    }

    /**
     * Lists the visible options with "|" after each: two visible options, "Edit the answer" and
     * "Replace with a video", give "Edit the answer|Replace with a video|"; hidden ones add
     * nothing.
     */
    private static String options(View sheet) {
        StringBuilder shownOptions = new StringBuilder();
        for (int id : new int[]{R.id.txt_option1, R.id.txt_option2, R.id.txt_option3, R.id.txt_option4}) {
            TextView option = sheet.findViewById(id);
            shownOptions.append(option.getVisibility() == View.VISIBLE ? option.getText() + "|" : "");
        }
        return shownOptions.toString();
    }

    @Test
    public void textInsightIsSaved() {
        openOwnProfile();
        StickyListHeadersListView insights = showTab(2, R.id.tableViewInsights);
        // This row has a text answer, so the sheet offers to edit or replace it.
        assertEquals("Edit the answer|Replace with a video|", options(insightSheet(insights, LAUGH)));

        View sheet = insightSheet(insights, LOOKING_FOR);
        // This row has no answer yet, so the sheet offers both kinds of answer.
        assertEquals("Answer with text|Answer with a video|", options(sheet));
        sheet.findViewById(R.id.txt_option1).performClick();
        EditTextFieldViewController answer = follow(own, EditTextFieldViewController.class);
        ((EditText) answer.findViewById(R.id.textEdit)).setText("Someone who loves to travel");
        shadowOf(answer).clickMenuItem(R.id.btnSave);
        waitFor("the answer saved", answer::isFinishing);
        returnResult(own, answer);
        assertEquals("Someone who loves to travel", rowText(insights, LOOKING_FOR));
        // The service stores the answer of the row at position 2 under key 3.
        assertEquals("Someone who loves to travel", service.user("david").answers.get(3));
    }

    /** The device has a front and a back camera and a low-quality recording profile; the app may use them. */
    static void giveCamera() {
        // Registers camera 0 facing front and camera 1 facing back.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(1, back);
        // The recording profile is registered for camera id 1, the back camera.
        ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_LOW,
                ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_LOW, 2, 2, 192000, 15, 176, 144, 3, 12200, 8000, 1));
        // The camera feature and the permissions are granted in advance, so the app finds a camera
        // and asks for no permission.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Records with the camera screen and saves; the recorder's shadow writes no file, so the test writes its bytes. */
    static void recordAndSave(CameraRecorderController recorder) throws Exception {
        // Recording starts only once the recorder's private mCamera is set.
        waitFor("the camera", () -> field(recorder, "mCamera") != null);
        recorder.findViewById(R.id.btnRec).performClick();
        recorder.findViewById(R.id.btnStop).performClick();
        // The bytes go to the path in LAST_MEDIA_FILE, so the upload has content that the test can
        // compare later.
        Files.write(new File((String) field(recorder, "LAST_MEDIA_FILE")).toPath(), "recorded video".getBytes());
        shadowOf(recorder).clickMenuItem(R.id.btnSave);
        waitFor("the video uploaded", recorder::isFinishing);
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses; a missing field
     * or a failed access becomes an AssertionError carrying the cause.
     */
    private static Object field(Object object, String name) {
        try {
            java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void videoInsightIsRecordedAndRemoved() throws Exception {
        giveCamera();
        openOwnProfile();
        StickyListHeadersListView insights = showTab(2, R.id.tableViewInsights);
        insightSheet(insights, LOOKING_FOR).findViewById(R.id.txt_option2).performClick();
        CameraRecorderController recorder = follow(own, CameraRecorderController.class);
        // The recorder's label shows the question of the insight being answered.
        assertEquals("What are you looking for?", ((TextView) recorder.findViewById(R.id.lblLabel)).getText().toString());
        waitFor("the camera", () -> field(recorder, "mCamera") != null);
        // the camera shows its preview on the surface that is displayed
        assertSame(((CameraPreview) field(recorder, "preview")).getSurfaceView().getHolder(), shadowOf((Camera) field(recorder, "mCamera")).getPreviewDisplay());
        recordAndSave(recorder);
        returnResult(own, recorder);
        // The video is stored under media key 3, and the bytes stored at its URL are the ones
        // recordAndSave wrote.
        String url = service.user("david").media.get(3).url;
        assertEquals("recorded video", new String(service.files.get(url)));
        // getChildAt counts visible children, so it equals the row position only while the list is
        // at its top.
        View row = insights.getWrappedList().getChildAt(LOOKING_FOR);
        assertTrue(shown(row.findViewById(R.id.vidBox)));

        View sheet = insightSheet(insights, LOOKING_FOR);
        // With a video in place the sheet changes, and option 2 now removes the video.
        assertEquals("Answer with a video|Remove the video|Replace with text|", options(sheet));
        sheet.findViewById(R.id.txt_option2).performClick();
        waitFor("the video removed", () -> !service.user("david").media.containsKey(3));
        waitFor("the row without the video", () -> !shown(row.findViewById(R.id.vidBox)));
        // Removing the video leaves no text answer under key 3 either.
        assertNull(service.user("david").answers.get(3));
    }
}
