package com.calravo.mazelmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The set-up of an incomplete profile: pictures, the missing details one after the other, the insights, then home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h900dp")
public class SetUpTest extends AppTestBase {

    /**
     * Shared with answerWithText and next, which act on this screen.
     */
    private DetailViewController setUp;

    private void answerWithText(StickyListHeadersListView insights, int row, String text) {
        tapRow(insights.getWrappedList(), row);
        PicturesTest.tapSheetOption(setUp, "DVCBottomSheetInsightEditFragment", R.id.txt_option1);
        EditTextFieldViewController answer = follow(setUp, EditTextFieldViewController.class);
        ((EditText) answer.findViewById(R.id.textEdit)).setText(text);
        shadowOf(answer).clickMenuItem(R.id.btnSave);
        waitFor("the answer saved", answer::isFinishing);
        returnResult(setUp, answer);
    }

    private void next() {
        shadowOf(setUp).clickMenuItem(R.id.btnSetup);
    }

    @Test
    public void setUpWalksThroughWhatIsMissingThenGoesHome() throws Exception {
        OwnProfileTest.giveCamera();
        setUp = signIn("miriam", "miriam123", DetailViewController.class);
        ProgressBar progress = setUp.findViewById(R.id.progressbar);
        waitFor("the set-up message", () -> shown(progress));
        assertEquals(30, progress.getProgress()); // a third of the pictures part, four of seven details

        next();
        // Going on is refused while there are fewer than three pictures.
        assertEquals("Please add at least 3 and up to 7 photos before going on.", lastDialogText());
        PicturesTest.addPictureFromPicker(setUp);
        PicturesTest.addPictureFromPicker(setUp);
        // With two more pictures miriam reaches the minimum of three.
        assertEquals(52, progress.getProgress());

        next();
        EditValuesTableViewController details = follow(setUp, EditValuesTableViewController.class);
        ListView options = details.findViewById(R.id.custom_list);
        // Only the missing details are asked, in this order. Marital status is already set, so it
        // never appears.
        String[] steps = {"Has children", "Languages", "How often I drink"};
        for (String step : steps) {
            // One screen shows every step, so each step is told apart by its title.
            waitFor(step, () -> step.equals(details.getTitle().toString()) && options.getAdapter() != null && options.getCount() > 0);
            // Row 1 is each step's second option.
            tapRow(options, 1);
            shadowOf(details).clickMenuItem(R.id.btnSave);
        }
        waitFor("the details saved", details::isFinishing);
        // The saved details include the one set beforehand.
        assertEquals("{marital_status=Never married, has_children=Yes - at home, languages=Hebrew, drinks=Socially}",
                service.user("miriam").details.toString());
        returnResult(setUp, details);
        assertTrue(lastDialogText().startsWith("Please answer 3 more insights. At least one of them must be a video."));

        StickyListHeadersListView insights = setUp.findViewById(R.id.tableViewInsights);
        waitFor("the insights laid out", () -> {
            // Lets layout run on every try; tapRow needs the four rows laid out.
            settle(20);
            return insights.getWrappedList().getChildCount() == 4;
        });
        answerWithText(insights, 0, "Comedy nights");
        answerWithText(insights, 1, "Family and good food");
        // The third answer is a video, since at least one of the three must be.
        tapRow(insights.getWrappedList(), 3);
        PicturesTest.tapSheetOption(setUp, "DVCBottomSheetInsightEditFragment", R.id.txt_option2);
        CameraRecorderController recorder = follow(setUp, CameraRecorderController.class);
        OwnProfileTest.recordAndSave(recorder);
        returnResult(setUp, recorder);
        // Three answered insights, one a video, complete the set-up.
        assertEquals(100, progress.getProgress());
        waitFor("the finish button", () -> ((Toolbar) setUp.findViewById(R.id.toolbar)).getMenu().findItem(R.id.btnSetup) != null
                && ((Toolbar) setUp.findViewById(R.id.toolbar)).getMenu().findItem(R.id.btnSetup).getTitle().toString().equals("Finish"));

        next();
        SchmoozerController home = follow(setUp, SchmoozerController.class);
        // Home is opened for miriam, and the set-up screen closes.
        assertEquals(String.valueOf(service.user("miriam").id), home.currentUserId);
        assertTrue(setUp.isFinishing());
    }
}
