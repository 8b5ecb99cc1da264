/*
 * Runs the app's start under Robolectric: it opens the sign-in screen, signs the seeded user in
 * through the base class, waits for the home screen's cards and their picture, then checks the
 * toolbar title and the text of the front card, saving a PNG of each screen on the way. texts
 * turns a view tree into its visible text and is also called by the place search test. screenshot
 * lets the main looper run briefly and then draws the window's decor view into a bitmap.
 */
package com.calravo.mazelmatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calravo.PlaceHolderView.SwipePlaceHolderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;

/**
 * The app's start: the sign-in screen, a seeded user signs in and reaches the home screen with cards of other users.
 * Saves a screenshot of each screen (mvn test -Dtest=StartTest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class StartTest extends AppTestBase {

    @Test
    public void signInShowsHomeWithCards() throws Exception {
        LoginViewController login = open(LoginViewController.class, null);
        screenshot(login, "1-sign-in.png");

        SchmoozerController home = signIn("david", "david123", SchmoozerController.class);
        SwipePlaceHolderView cards = home.findViewById(R.id.swipeView);
        waitFor("the cards", () -> cards.getChildCount() > 0);
        // The card's first child is its content column, and that column's first child is the
        // picture, as the card stack lays a card out; the casts fail if that nesting changes.
        android.widget.ImageView picture = (android.widget.ImageView) ((ViewGroup) ((ViewGroup) cards.getChildAt(cards.getChildCount() - 1)).getChildAt(0)).getChildAt(0);
        // Glide sets the picture later, not during card creation, so the screenshot waits until a
        // drawable is there.
        waitFor("the card's picture", () -> picture.getDrawable() != null);
        screenshot(home, "2-home.png");

        assertEquals(home.getString(R.string.TITLE_1), ((androidx.appcompat.widget.Toolbar) home.findViewById(R.id.toolbar)).getTitle());
        // the front card is the last child: the first candidate the service returns, the nearest woman
        String front = texts(cards.getChildAt(cards.getChildCount() - 1));
        // The card has one text line of details, so those details must be "rachel, 31\nNew
        // York\nDivorced" and texts adds the final newline; hidden overlays add nothing.
        assertEquals("rachel, 31\nNew York\nDivorced\n", front);
    }

    /**
     * Walks depth first: a TextView, buttons included, gives its text plus a newline; a ViewGroup
     * gives its children's results joined in child order; any other view gives "". The visibility
     * of the view passed in is not checked, only that of its descendants.
     */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // INVISIBLE and GONE children are both skipped, together with everything below
                // them.
                if (((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE) {
                    sb.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return sb.toString();
    }

    static void screenshot(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lets the screen lay itself out
        View root = activity.getWindow().getDecorView();
        // The decor view must already have a size, which the idle above gives it; createBitmap
        // throws on a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The system property screenshot.dir chooses the folder. If mkdirs cannot create it, the
        // FileOutputStream below throws FileNotFoundException.
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so compress ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
