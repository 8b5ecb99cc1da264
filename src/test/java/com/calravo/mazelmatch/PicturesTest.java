/*
 * Opens the signed-in user's own profile and changes its pictures through bottom sheets, the
 * system picker, a camera intent and a confirmation dialog. It checks both the service's image
 * list and the slider's dots, which grow and shrink with the pictures. Results of started
 * activities are fed back with receiveResult, and writePicture creates real JPEG files so the app
 * has bytes to upload. Native graphics make Bitmap.compress produce real image data, which width
 * decodes again with ImageIO. The helpers are package-level so other tests can reuse them.
 */
package com.calravo.mazelmatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.calravo.mazelmatch.service.MazelMatchService;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

/**
 * The pictures of the user's own profile: added from the picker or as a selfie, turned, deleted, at most seven.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesTest extends AppTestBase {

    static DetailViewController openOwnProfile(String name, String password) {
        SchmoozerController home = signIn(name, password, SchmoozerController.class);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        DetailViewController own = follow(home, DetailViewController.class);
        // The title turns into the user's name once the profile has loaded.
        waitFor("the own profile", () -> name.equals(own.getTitle().toString()));
        return own;
    }

    static void tapSheetOption(DetailViewController own, String tag, int option) {
        // settle gives the sheet time to attach; if no fragment has the tag, findFragmentByTag
        // returns null and the next line throws.
        settle(10);
        Fragment sheet = own.getSupportFragmentManager().findFragmentByTag(tag);
        sheet.getView().findViewById(option).performClick();
    }

    /** A picture file as a gallery or a camera would leave it. */
    static void writePicture(File file) throws Exception {
        // A 120 by 160 picture in one solid colour, saved as a JPEG at quality 90.
        Bitmap picture = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Adds a picture through the media sheet and the picker. */
    static void addPictureFromPicker(DetailViewController own) throws Exception {
        // The dots view can be missing, in which case the count starts at 0.
        int before = own.findViewById(R.id.SliderDots) == null ? 0 : ((LinearLayout) own.findViewById(R.id.SliderDots)).getChildCount();
        own.findViewById(R.id.btnAddImage).performClick();
        tapSheetOption(own, "DVCBottomSheetMediaFragment", R.id.txt_option1);
        ShadowActivity.IntentForResult picker = shadowOf(own).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        // The name includes the count, so each call writes a new file: with three dots,
        // gallery3.jpg.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery" + before + ".jpg");
        writePicture(file);
        // The picker's result carries the file's URI as its data, the way a gallery returns a
        // choice.
        shadowOf(own).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor("the picture uploaded", () -> ((LinearLayout) own.findViewById(R.id.SliderDots)).getChildCount() == before + 1);
    }

    @Test
    public void pictureFromThePickerAndASelfieAreUploaded() throws Exception {
        OwnProfileTest.giveCamera();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers an activity for ACTION_IMAGE_CAPTURE so the app finds something to handle the
        // selfie intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        DetailViewController own = openOwnProfile("david", "david123");

        addPictureFromPicker(own);
        // David starts with three pictures, so one more makes four.
        assertEquals(4, service.user("david").images.size());

        own.findViewById(R.id.btnAddImage).performClick();
        tapSheetOption(own, "DVCBottomSheetMediaFragment", R.id.txt_option2);
        ShadowActivity.IntentForResult selfie = shadowOf(own).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, selfie.intent.getAction());
        // The app creates a file starting with ProfilePhoto_ before it starts the camera; the test
        // fills that file the way a camera would.
        File[] taken = own.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles((dir, name) -> name.startsWith("ProfilePhoto_"));
        writePicture(taken[0]);
        // The result carries no data, because the app reads the file it created.
        shadowOf(own).receiveResult(selfie.intent, Activity.RESULT_OK, null);
        waitFor("the selfie uploaded", () -> service.user("david").images.size() == 5);
        assertEquals(5, ((LinearLayout) own.findViewById(R.id.SliderDots)).getChildCount());
    }

    @Test
    public void picturesTurnAndAreDeletedAfterConfirmation() throws Exception {
        DetailViewController own = openOwnProfile("david", "david123");
        MazelMatchService.Image first = service.user("david").images.get(0);
        own.findViewById(R.id.btnRotate).performClick();
        tapSheetOption(own, "DVCBottomSheetRotateFragment", R.id.txt_rotate_right);
        // The width is read from the stored file rather than from the screen, so this waits for
        // the turned picture to be uploaded.
        waitFor("the picture turned", () -> width(first) == 400);

        own.findViewById(R.id.btnDeleteImage).performClick();
        assertEquals(own.getString(R.string.DEL_IMG_MSG), lastDialogText());
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming deletes the picture, so three become two.
        waitFor("the picture deleted", () -> service.user("david").images.size() == 2);
        waitFor("its dot removed", () -> ((LinearLayout) own.findViewById(R.id.SliderDots)).getChildCount() == 2);
    }

    private int width(MazelMatchService.Image image) {
        try {
            // Decodes the bytes the service holds for the URL; if ImageIO cannot read them it
            // returns null, and the NullPointerException on getWidth becomes an AssertionError
            // like any other failure.
            return ImageIO.read(new ByteArrayInputStream(service.files.get(image.url))).getWidth();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theEighthPictureIsRefused() {
        // Four entries with ids 900 to 903, all pointing at the first picture's URL, take david
        // from three pictures to seven.
        for (int i = 0; i < 4; i++) {
            MazelMatchService.Image image = new MazelMatchService.Image();
            image.id = 900 + i;
            image.url = service.user("david").images.get(0).url;
            service.user("david").images.add(image);
        }
        DetailViewController own = openOwnProfile("david", "david123");
        own.findViewById(R.id.btnAddImage).performClick();
        tapSheetOption(own, "DVCBottomSheetMediaFragment", R.id.txt_option1);
        // At seven pictures, choosing the picker option shows the limit message instead.
        assertEquals("The most photos you can have is 7", lastDialogText());
    }
}
