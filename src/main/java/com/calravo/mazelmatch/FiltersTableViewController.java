/*
 * Shows the user's search filters in a sticky-header list loaded by a web call, and opens a
 * slider, picklist or location editor for a tapped row, always with request code 1. The edited
 * value comes back through onActivityResult, which rewrites the visible row, updates the adapter's
 * cached row and moves a running count of advanced filters that is capped at MAX_ADV_FILTERS. A
 * clear-all web call, or leaving after any change, finishes the activity with a "doRefresh" result
 * so the caller reloads. The parentRefresh flag is the shared state that decides whether back and
 * home send that result.
 */
package com.calravo.mazelmatch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.json.JSONObject;

public class FiltersTableViewController extends MazelMatchNavigator {
    private StickyListHeadersListView expandableStickyList;
    private ListAdapterFilters filtersAdapter;
    /**
     * Grouping id of basic filters; a row from any other group counts toward the advanced limit
     * when it is about to be newly set.
     */
    public static final int nBASICSGroupingID = 8;
    /**
     * Adapter position of the last tapped row; while it is still -1, onActivityResult does not try
     * to redraw a row.
     */
    private int lastSelectedRow = -1;
    private String ReturnPropertyName, ReturnPropertyValue, ReturnPropertyIds;
    private Menu formMenu;
    /**
     * parentRefresh becomes true after an editor returns OK or clear-all succeeds, and from then
     * on back and home finish with a refresh result for the caller.
     */
    private boolean refreshingRow, refreshingTable, parentRefresh;

    private final int MAX_ADV_FILTERS = 2;
    /**
     * Seeded from the adapter on each reload, then moved up or down by updateView as rows change
     * between set and unset.
     */
    private int nCurrentAdvFilters = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the layout and starts the first load, so it runs once for each creation of the
        // activity.
        viewDidLoad();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filters_menu, menu);
        formMenu = menu; // stores the current menu for later use
        return true;
    }

    @Override
    public void onBackPressed() {
        // After a change, back finishes with the refresh result instead of the default handling.
        if (parentRefresh)
            signalReturnParent();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        try {
            int iItemId = menuItem.getItemId();
            if (iItemId == R.id.btnClearAll) {
                doClearAll();
            } else if (iItemId == android.R.id.home) {
                // The refresh result is sent only when needed; the call still reaches the
                // superclass handler below.
                if (parentRefresh)
                    signalReturnParent();
            }

            return super.onOptionsItemSelected(menuItem);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    void reloadPanel() {
        // The load is asynchronous, so the list, the adapter and the row click handler exist only
        // after its onPostExecute has run.
        new FiltersTableViewControllerReloadDispatcher(this).execute();
    }

    protected void viewDidLoad() {
        super.setDetailItem();

        setContentView(R.layout.filters_layout);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        //IMPORTANT - show back UP arrow
        Toolbar t = findViewById(R.id.my_toolbar);
        setSupportActionBar(t);
        // The up arrow is what makes android.R.id.home reach onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        reloadPanel();
    }

    private void doClearAll() {
        // Clearing happens on the server; on success the dispatcher finishes this screen rather
        // than reloading the list.
        new FiltersTableViewControllerClearAllDispatcher(this).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All three editors started here use request code 1, so an OK result from any of them
        // lands in this branch.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String cPropertyName, cPropertyValue;

                try {
                    cPropertyName = data.getExtras().getString("ReturnPropertyName");
                    cPropertyValue = data.getExtras().getString("ReturnPropertyValue");

                    ReturnPropertyName = cPropertyName;
                    ReturnPropertyValue = cPropertyValue;

                    parentRefresh = true; // will force refresh on return
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The row is redrawn only when both values are present and a row was tapped
                // earlier.
                if (ReturnPropertyName != null && ReturnPropertyValue != null) {
                    if (lastSelectedRow != -1)
                        updateView(lastSelectedRow, ReturnPropertyName, ReturnPropertyValue);
                }
            }
        }
    }

    /**
     * Finds the row through the list's first child, indexed by position minus the first visible
     * position; for example, position 12 with 9 first visible gives child 3. A row that is off
     * screen returns early and skips the cache and counter updates too.
     */
    private void updateView(int nIndexPath, String cPropertyName, String cPropertyValue) {
        View row = expandableStickyList.getChildAt(0);
        ViewGroup viewGroup = (ViewGroup) row;
        row = viewGroup.getChildAt(nIndexPath - expandableStickyList.getFirstVisiblePosition());

        if (row == null) // row isnt visible
            return;

        TextView textView = row.findViewById(R.id.text);
        String cVal = textView.getText().toString();
        String cDisplayValue = cPropertyValue;
        if (cPropertyValue.equals("")) //any
            cDisplayValue = getString(R.string.FILTER_VAL_ANY);

        // Row text has the form "Title: \nValue", so spl[0] holds the title and spl[1] the old
        // value; "Age: \n18-30" gives "Age" and " \n18-30".
        String[] spl = cVal.split(":");
        String cNewVal = spl[0] + ": \n" + cDisplayValue;
        Spannable spannable = new SpannableStringBuilder(cNewVal);
        // Bold runs from the start up to the first colon, which covers the title only.
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, cNewVal.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable); //update UI

        // The cache receives the display text, so an empty value is stored as the localized Any
        // string.
        filtersAdapter.updateDataRowCache(nIndexPath, cPropertyName, cDisplayValue);

        //update advanced filters counter
        String cRowCurrentFilterValue = spl[1] == null ? "" : spl[1].trim(); //current filter value
        // An old value equal to the Any text counts as unset; any other old value counts as an
        // advanced filter already set.
        boolean bRowWasAdvanced = !cRowCurrentFilterValue.equals(getString(R.string.FILTER_VAL_ANY));
        try {
            if (!bRowWasAdvanced)
                cRowCurrentFilterValue = "";

            // Going from set to empty decrements the counter, and going from empty or "null" to
            // non-empty increments it; set to set or empty to empty leaves it alone. For example,
            // old "Any" and new "Paris" moves 1 to 2.
            if (cRowCurrentFilterValue.trim().length() > 0 && cRowCurrentFilterValue.indexOf("null") < 0 &&
                    (cPropertyValue == null || cPropertyValue.trim().length() == 0)) //now will be basic
                --nCurrentAdvFilters;
            else if ((cRowCurrentFilterValue.trim().length() == 0 || cRowCurrentFilterValue.indexOf("null") >= 0) &&
                    cPropertyValue != null && cPropertyValue.trim().length() > 0) //now will be advanced
                ++nCurrentAdvFilters;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Remembers the tapped position first so the result can find the row, then picks an editor by
     * column_type; a missing JSON key lands in the catch and nothing opens.
     */
    private void didSelectRowAtIndexPath(JSONObject oDataRow, int nIndexPath) {
        String cFilterColumnName, cColumnType, cFilterValue, cPropertyTitle;
        Intent newActivity;

        lastSelectedRow = nIndexPath;

        try {
            cFilterColumnName = oDataRow.getString("filter_col_name");
            cColumnType = oDataRow.getString("column_type");
            cFilterValue = oDataRow.getString("filter_value");
            cPropertyTitle = oDataRow.getString("filter_desc_name");

            // Tapping an unset non-basic filter would add one more advanced filter, so it is
            // refused once the count reaches the cap; an advanced filter that is already set can
            // still be edited. With 2 set, tapping an empty one only shows the message.
            if (oDataRow.getInt("filter_desc_grouping_id") != nBASICSGroupingID &&
                    (cFilterValue == null || cFilterValue.trim().length() == 0 || cFilterValue.indexOf("null") >= 0)) { //advanced
                if (nCurrentAdvFilters >= MAX_ADV_FILTERS) {
                    WebUtils.showMessage(getString(R.string.MSG_HOLD_ON),
                            getString(R.string.MAX_FILTERS_MSG1) + " " + MAX_ADV_FILTERS + " " + getString(R.string.MAX_FILTERS_MSG2),
                            this);
                    return;
                }
            }

            if (cColumnType.equals("MinMaxSlider")) { //edit slider
                String cFilterParameters = oDataRow.getString("filter_parameters"), nIntFilterValue;

                nIntFilterValue = cFilterValue;
                newActivity = new Intent(this, EditSliderViewController.class);
                newActivity.putExtra("currentUserId", currentUserId);
                newActivity.putExtra("title", cPropertyTitle);
                newActivity.putExtra("targetProperty", cFilterColumnName);
                // The slider's starting value must parse as an int; a non-numeric filter_value
                // throws, the catch below handles it, and no editor opens.
                newActivity.putExtra("startingValue", Integer.parseInt(nIntFilterValue));
                newActivity.putExtra("cellFilterParameters", cFilterParameters);
                startActivityForResult(newActivity, 1);
            } else if (cColumnType.equals("showLocation"))
                showLocation(oDataRow);
            else {//edit picklist
                // "Single" maps to "0"; any other type is sent as multi-select "1".
                String cCellFilterType = oDataRow.getString("filter_column_type").equals("Single") ? "0" : "1";
                newActivity = new Intent(this, EditValuesTableViewController.class);
                newActivity.putExtra("title", cPropertyTitle);
                newActivity.putExtra("currentUserId", currentUserId);
                // Filters belong to the current user, so the viewed and current user ids are the
                // same.
                newActivity.putExtra("viewedUserId", currentUserId);
                newActivity.putExtra("targetProperty", cFilterColumnName);
                newActivity.putExtra("selectedPicklistValues", cFilterValue);
                newActivity.putExtra("multiSelect", cCellFilterType);
                newActivity.putExtra("specialMode", "0");
                newActivity.putExtra("applyingFilters", "1");

                startActivityForResult(newActivity, 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The picker's result returns through request code 1 and lastSelectedRow, just like the other
     * editors.
     */
    private void showLocation(JSONObject oDataRow) {
        try {
            Intent newActivity = new Intent(this, LocationPickerViewController.class);

            String cPropertyName = oDataRow.getString("filter_desc_name");
            String cColumnName = oDataRow.getString("filter_col_name");

            newActivity.putExtra("currentUserId", currentUserId);
            newActivity.putExtra("targetProperty", cColumnName);
            newActivity.putExtra("formTitle", cPropertyName);
            newActivity.putExtra("returnBothLocations", "0");
            startActivityForResult(newActivity, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Always finishes with RESULT_OK and the fixed pair doRefresh/1; the back and home paths check
     * parentRefresh before calling it, and the clear-all path sets the flag just before calling
     * it.
     */
    private void signalReturnParent() {
        ///////////////////////////////////////////////////////////
        //force parent refresh (with home and back buttons)
        Intent intent = new Intent();
        intent.putExtra("ReturnPropertyName", "doRefresh");
        intent.putExtra("ReturnPropertyValue", "1");
        setResult(RESULT_OK, intent);
        finish();
        ///////////////////////////////////////////////////////////
    }

    private class FiltersTableViewControllerReloadDispatcher extends ListDispatcher {
        FiltersTableViewControllerReloadDispatcher(Context context) {
            super(context);
        }

        protected String getURL() {
            return "https://datingapp.example/wscalls.php?call=GetUserFiltersLayout&user_id=" + currentUserId;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // The dialog is closed before binding, so it goes away even if building the list
            // fails.
            safeCloseDialog();

            try {
                expandableStickyList = findViewById(R.id.list);
                filtersAdapter = new ListAdapterFilters(true, getBaseContext(), jsonObject);
                expandableStickyList.setAdapter(filtersAdapter);
                // The advanced count is reset from the freshly loaded data on every reload.
                nCurrentAdvFilters = filtersAdapter.getAdvancedFiltersSetCount();

                expandableStickyList.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> a, View v, int i, long l) {
                                // The clicked position is used both to fetch the row and as
                                // lastSelectedRow for the later redraw.
                                didSelectRowAtIndexPath(filtersAdapter.getDataRow(i), i);
                            }
                        });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Clear all filters request
    ///////////////////////////////////////////////////////////////////////////////
    private class FiltersTableViewControllerClearAllDispatcher extends JSONDispatcher {
        FiltersTableViewControllerClearAllDispatcher(Context context) {
            // The dialog message is shown while the request runs.
            super(context, context.getString(R.string.MSG_CLR_ALL_FLTRS), false);
        }

        protected String getURL() {
            return "https://datingapp.example/wscalls.php?call=ClearAllUserFilters&user_id=" + currentUserId;
        }

        @Override
        protected void onPostExecute(String cResult) {
            safeCloseDialog();

            try {
                // Only the reply "0" counts as success; any other reply leaves the screen open
                // with no message.
                if (cResult.equals("0")) { //ok
                    parentRefresh = true; //will force refresh on caller

                    ///////////////////////////////////////////////////////////
                    //force parent refresh (with home and back buttons)
                    signalReturnParent();
                    ///////////////////////////////////////////////////////////
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
