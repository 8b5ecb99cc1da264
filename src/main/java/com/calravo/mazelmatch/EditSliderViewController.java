/*
 * Edits one numeric user filter setting with a slider and saves it to the web service.
 * setDetailItem reads the title, target property, starting value and a parameter string giving
 * min, max, increment and default; viewDidLoad runs it before binding views, then initContent maps
 * that range onto the SeekBar. Tapping Save runs a dispatcher that sends the label's current value
 * to UpdateUserFilter. On a "0" reply the property name and value go back to the caller as the
 * activity result.
 */
package com.calravo.mazelmatch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

public class EditSliderViewController extends MazelMatchNavigator {

    private TextView lblValue;
    private SeekBar  sliderValue;

    private String targetProperty;
    private String title;

    /**
     * Slider bounds in user units; the SeekBar itself works in offsets from minValue, running from
     * 0 to maxValue - minValue.
     */
    private int startingValue;
    private int minValue;
    private int maxValue;
    private int incValue;
    @SuppressWarnings("FieldCanBeLocal")
    private int defaultValue;
    private Menu formMenu;

    private void initContent() {

        // The SeekBar range starts at 0, so values are shifted by minValue: with min 18, max 99
        // and start 30 the bar gets max 81 and progress 12.
        sliderValue.setMax(maxValue - minValue);
        sliderValue.incrementProgressBy(incValue);
        sliderValue.setProgress(startingValue - minValue);
        lblValue.setText(String.valueOf(startingValue));

        sliderValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser) {

                try {

                    // Progress is floored to a multiple of incValue before minValue is added: with
                    // min 20, inc 5 and progress 13, 13 / 5 * 5 = 10, so the label shows 30. An
                    // incValue of 0 throws here, and the catch leaves the label unchanged.
                    lblValue.setText(String.valueOf(minValue + progress / incValue * incValue));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // no-op
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // no-op
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    protected void setDetailItem() {

        super.setDetailItem();

        try {

            getIntent();
            android.os.Bundle extras = getIntent().getExtras();

            currentUserId = extras.getString("currentUserId");

            title = extras.getString("title");
            targetProperty = extras.getString("targetProperty");
            startingValue = extras.getInt("startingValue");

            // format: key=min;key=max;key=inc;key=default
            String theParmList =  extras.getString("cellFilterParameters");


            // Pairs are read by position and only the part after "=" is used, so the keys are
            // ignored; a missing or malformed string throws and leaves any value not yet parsed at
            // 0.
            String[] theParamPairs = theParmList.split(";");
            minValue = Integer.parseInt(theParamPairs[0].split("=")[1]);
            maxValue = Integer.parseInt(theParamPairs[1].split("=")[1]);
            incValue = Integer.parseInt(theParamPairs[2].split("=")[1]);
            defaultValue = Integer.parseInt(theParamPairs[3].split("=")[1]);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewDidLoad();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.editsliderview_menu, menu);

        formMenu = menu;

        return true;
    }

    /**
     * Only valid after onCreateOptionsMenu has stored formMenu.
     */
    public void toggleSaveButton(boolean theSetting) {

        MenuItem item  =  formMenu.findItem(R.id.btnSave);

        if (item != null) {
            item.setVisible(theSetting);
        }

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.btnSave) {

            // The activity finishes only after the dispatcher gets a "0" reply, not when Save is
            // tapped.
            new EditSliderViewControllerDispatcher(this).execute();
        }

        return super.onOptionsItemSelected(item);
    }
    protected void viewDidLoad() {

        // Runs before setContentView so that title and the range are known when the toolbar and
        // slider are set up.
        setDetailItem();
        setContentView(R.layout.edit_sliderview_main);
        lblValue = findViewById(R.id.lblValue);
        sliderValue = findViewById(R.id.sliderValue);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        setTitle(title);

        myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        // This call will result in showing the back button (<) on the ActionBar.

        final ActionBar theActionBar = getSupportActionBar();
        theActionBar.setDisplayHomeAsUpEnabled(true);

        initContent();

    }       // viewDidLoad

    private class EditSliderViewControllerDispatcher extends JSONDispatcher {

    EditSliderViewControllerDispatcher(Context theContext){

        super(theContext,theContext.getString(R.string.MSG_UPDATING) + " " + title + ", " + getString(R.string.MSG_PLS_WAIT), false);
    }

    protected String getURL() {

        // The value sent is the label text at the time the URL is built, which is already floored
        // to the increment.
        return "https://service.example/wscalls.php?call=" + "UpdateUserFilter" +
                "&column_name=" + targetProperty  +  "&new_value=" + lblValue.getText().toString() + "&user_id=" +currentUserId;
    }

    protected void onPostExecute(String jsonData) {

        safeCloseDialog();

        try {

            // A null reply is replaced by the service error text so that it is shown as a message;
            // only the exact reply "0" counts as success.
            if (jsonData == null) jsonData = getString(R.string.ERR_SERVICE);
            if (jsonData.equals("0")) {

                String theValue     =   lblValue.getText().toString();
                Intent intent   =   new Intent();

                intent.putExtra("ReturnPropertyName", targetProperty);
                intent.putExtra("ReturnPropertyValue",theValue);
                setResult(RESULT_OK ,intent);
                finish();
            } else {
                WebUtils.showMessage(getString(R.string.OOPS_TITLE), jsonData, theContext);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }       // onPostExecute

    }   // EditSliderViewControllerDispatcher
}
