package com.calravo.mazelmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every screen opens with the extras its callers give it, and shows what the service holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestBase {

    private static Intent intent(Class<?> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    @Test
    public void everyScreenOpens() {
        ELUAViewController eula = open(ELUAViewController.class, intent(ELUAViewController.class));
        TextView eulaText = eula.findViewById(R.id.txtEULA);
        waitFor("the agreement", () -> eulaText.getText().toString().startsWith("Mazel Match User Agreement"));

        RegisterViewController register = open(RegisterViewController.class,
                intent(RegisterViewController.class, "title", "LBL_REG", "isSettingsMode", "0", "isPasswordResetMode", "0"));
        assertEquals("New account", register.getTitle().toString());

        DetailViewController detail = open(DetailViewController.class, intent(DetailViewController.class, "currentUserId", "1", "viewedUserId", "2"));
        waitFor("the profile", () -> "sarah".equals(detail.getTitle().toString()));

        FiltersTableViewController filters = open(FiltersTableViewController.class, intent(FiltersTableViewController.class, "currentUserId", "1"));
        waitFor("the filters", () -> ((se.emilsjolander.stickylistheaders.StickyListHeadersListView) filters.findViewById(R.id.list)).getCount() == 8);

        EditValuesTableViewController values = open(EditValuesTableViewController.class, intent(EditValuesTableViewController.class,
                "title", "Marital status", "currentUserId", "1", "viewedUserId", "1", "targetProperty", "marital_status",
                "selectedPicklistValues", "Never married", "multiSelect", "0", "specialMode", "0", "applyingFilters", "0"));
        waitFor("the choices", () -> ((ListView) values.findViewById(R.id.custom_list)).getCount() == 4);

        Intent text = intent(EditTextFieldViewController.class, "currentUserId", "1", "viewedUserId", "1", "paramTextValue", "Hello",
                "wsCall", "UpdateSettingValue", "returnValuePropertyName", "User_Feedback", "recordId", "", "title", "Feedback");
        text.putExtra("textMaxLength", 500);
        EditTextFieldViewController textField = open(EditTextFieldViewController.class, text);
        assertEquals("Hello", ((TextView) textField.findViewById(R.id.textEdit)).getText().toString());

        Intent slider = intent(EditSliderViewController.class, "currentUserId", "1", "title", "Maximum age", "targetProperty", "max_age",
                "cellFilterParameters", "min=18;max=99;inc=1;default=99");
        slider.putExtra("startingValue", 40);
        EditSliderViewController sliderView = open(EditSliderViewController.class, slider);
        assertEquals("40", ((TextView) sliderView.findViewById(R.id.lblValue)).getText().toString());

        LocationPickerViewController place = open(LocationPickerViewController.class,
                intent(LocationPickerViewController.class, "currentUserId", "1", "targetProperty", "doRefresh", "returnBothLocations", "0"));
        TextView placeText = place.findViewById(R.id.autoTextView);
        waitFor("the user's place (over https)", () -> placeText.getText().toString().equals("New York, NY, USA"));

        CameraRecorderController playback = open(CameraRecorderController.class,
                intent(CameraRecorderController.class, "formContextLabel", "Say hello", "formTitle", "", "url", "m1.mp4"));
        assertTrue(shown(playback.findViewById(R.id.video_view)));

        BubbleMessageViewController chat = open(BubbleMessageViewController.class, intent(BubbleMessageViewController.class,
                "senderId", "1", "receiverId", "2", "ConversationWith", "sarah", "currentUserId", "1"));
        waitFor("the send button", () -> chat.findViewById(R.id.slyce_messaging_image_view_send).isEnabled());

        VCViewController call = open(VCViewController.class, intent(VCViewController.class, "currentUserId", "2", "viewedUserId", "1",
                "outgoing", "0", "UUID", "0123456789abcdef", "callType", "1", "c1i", "a.jpg", "c2i", "b.jpg", "username", "david", "timeleft", "10"));
        assertTrue(shown(call.findViewById(R.id.acceptButton)));

        SupportSettingsTableViewController support = open(SupportSettingsTableViewController.class,
                intent(SupportSettingsTableViewController.class, "currentUserId", "1"));
        waitFor("the settings", () -> ((ListView) support.findViewById(R.id.custom_list)).getCount() == 7);
    }
}
