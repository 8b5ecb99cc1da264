package com.calravo.mazelmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;
import android.widget.TextView;

import com.calravo.PlaceHolderView.SwipePlaceHolderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.TreeMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The search filters, from the home screen's criteria menu: sliders, choices, the place, the limit of advanced
 * filters, Clear all, and the cards that honour them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp") // every filter row on the screen
public class FiltersTest extends AppTestBase {

    /**
     * These are row positions in the filter list. MAX_ROW is the last row that must be laid out
     * before it can be tapped.
     */
    private static final int MAX_AGE = 1, PLACE = 3, MARITAL_STATUS = 4, HAS_CHILDREN = 5, LANGUAGES = 6, MAX_ROW = LANGUAGES;

    private SchmoozerController home;
    private FiltersTableViewController filters;
    private StickyListHeadersListView list;

    private void openFilters(String name, String password) {
        home = signIn(name, password, SchmoozerController.class);
        shadowOf(home).clickMenuItem(R.id.showCriteria);
        filters = follow(home, FiltersTableViewController.class);
        list = filters.findViewById(R.id.list);
        // The list has 8 rows, headers included, once loaded.
        waitFor("the filters", () -> list.getCount() == 8);
        // Settles in steps until the row views exist, because tapRow taps a laid-out child.
        waitFor("the rows laid out", () -> {
            settle(20);
            return list.getWrappedList().getChildCount() > MAX_ROW;
        });
    }

    @Test
    public void slidersAndChoicesChangeTheFilterTheRowAndTheCards() {
        openFilters("david", "david123");
        assertEquals("Basics", ((TextView) list.getAdapter().getHeaderView(0, null, list).findViewById(R.id.text)).getText().toString());
        assertEquals("More", ((TextView) list.getAdapter().getHeaderView(MARITAL_STATUS, null, list).findViewById(R.id.text)).getText().toString());
        tapRow(list.getWrappedList(), MAX_AGE);
        EditSliderViewController slider = follow(filters, EditSliderViewController.class);
        ((SeekBar) slider.findViewById(R.id.sliderValue)).setProgress(32 - 18);
        shadowOf(slider).clickMenuItem(R.id.btnSave);
        waitFor("the slider saved", slider::isFinishing);
        returnResult(filters, slider);
        assertEquals("Maximum age: \n32", rowText(list, MAX_AGE));

        // Choice index 1 is Divorced; indexes 0 and 2 below are English and French.
        chooseValues(filters, list, MARITAL_STATUS, 1);
        assertEquals("Marital status: \nDivorced", rowText(list, MARITAL_STATUS));
        chooseValues(filters, list, LANGUAGES, 0, 2);
        assertEquals("Languages: \nEnglish, French", rowText(list, LANGUAGES));
        // A TreeMap sorts the keys, so the string does not depend on the service map's order.
        assertEquals("{languages=English, French, marital_status=Divorced, max_age=32}", new TreeMap<>(service.user("david").filters).toString());

        // Two advanced filters are already set, so a third is refused.
        tapRow(list.getWrappedList(), HAS_CHILDREN);
        assertEquals("You can set at most 2 advanced filters. Clear one of them first.", lastDialogText());

        filters.onBackPressed();
        returnResult(home, filters);
        SwipePlaceHolderView cards = home.findViewById(R.id.swipeView);
        // Of the seeded users, only rachel, 31, meets the filters.
        waitFor("the cards within the filters", () -> cards.getChildCount() == 1
                && StartTest.texts(cards.getChildAt(0)).startsWith("rachel, 31"));
    }

    @Test
    public void placeFilterShowsTheChosenCity() {
        openFilters("david", "david123");
        tapRow(list.getWrappedList(), PLACE);
        LocationPickerViewController picker = follow(filters, LocationPickerViewController.class);
        SearchPlaceTest.chooseCustomPlace(picker, "Toron");
        returnResult(filters, picker);
        assertEquals("Search place: \nToronto, ON, Canada", rowText(list, PLACE));
    }

    @Test
    public void clearAllEmptiesTheFilters() {
        // The filter is seeded before sign-in so the screen opens with it.
        service.user("noah").filters.put("marital_status", "Divorced");
        openFilters("noah", "noah123");
        assertEquals("Marital status: \nDivorced", rowText(list, MARITAL_STATUS));
        shadowOf(filters).clickMenuItem(R.id.btnClearAll);
        waitFor("the filters cleared", filters::isFinishing);
        assertTrue(service.user("noah").filters.isEmpty());
        assertEquals("doRefresh", shadowOf(filters).getResultIntent().getStringExtra("ReturnPropertyName"));
    }
}
