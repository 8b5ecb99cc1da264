package com.calravo.mazelmatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AutoCompleteTextView;
import android.widget.Switch;

import com.calravo.PlaceHolderView.SwipePlaceHolderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The search place: the user's own place, a custom place chosen among the cities the service knows, and the cards
 * that come from around it.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchPlaceTest extends AppTestBase {

    /** Turns the custom place on, types five letters one by one, picks the first suggested city and saves. */
    static void chooseCustomPlace(LocationPickerViewController picker, String fiveLetters) {
        AutoCompleteTextView place = picker.findViewById(R.id.autoTextView);
        // The user's own place must have arrived before the switch is turned on and the text
        // replaced.
        waitFor("the user's own place", () -> place.getText().toString().equals("New York, NY, USA"));
        ((Switch) picker.findViewById(R.id.on_off_switch)).setChecked(true);
        place.setText("");
        // Appending one letter at a time fires the text listeners once per letter, as typing does.
        for (char letter : fiveLetters.toCharArray()) {
            place.append(String.valueOf(letter));
        }
        waitFor("the suggested cities", () -> place.isPopupShowing() && place.getAdapter().getCount() > 0);
        place.setListSelection(0);
        // Completes with the first suggested city, as a tap on it would.
        place.performCompletion();
        shadowOf(picker).clickMenuItem(R.id.btnSave);
        waitFor("the place saved", picker::isFinishing);
    }

    @Test
    public void customPlaceBringsTheCardsAroundIt() {
        SchmoozerController home = signIn("david", "david123", SchmoozerController.class);
        home.findViewById(R.id.locationBtn).performClick();
        LocationPickerViewController picker = follow(home, LocationPickerViewController.class);
        chooseCustomPlace(picker, "Bosto");
        // The service keeps the short name, while the screen returns the full place.
        assertEquals("Boston", service.user("david").otherCity.name);
        assertEquals("Boston, MA, USA", shadowOf(picker).getResultIntent().getStringExtra("ReturnPropertyValue"));

        // Hands the picker's result to home, which then fetches cards around the new place.
        returnResult(home, picker);
        SwipePlaceHolderView cards = home.findViewById(R.id.swipeView);
        // The front card is the last child.
        waitFor("leah, of Boston, in front", () -> cards.getChildCount() > 0
                && StartTest.texts(cards.getChildAt(cards.getChildCount() - 1)).startsWith("leah,"));
    }
}
