/*
 * Shows the user agreement fetched from the web service and, unless opened in review mode, lets
 * the user agree or decline. onCreate runs viewDidLoad, which reads the reviewMode extra through
 * setDetailItem, binds the views and toolbar, then starts an EULADispatcher. The dispatcher
 * downloads the text in doInBackground and fills txtEULA in onPostExecute, so the text view must
 * be bound before the dispatcher starts. Agreeing opens registration and closes this screen;
 * declining closes the app through WebUtils.
 */
package com.calravo.mazelmatch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ELUAViewController extends AppCompatActivity {

    private TextView txtEULA;
    private Button btnAgree;
    private Button btnDecline;
    /**
     * True only when the extras carry reviewMode "1"; then both buttons are hidden and the
     * agreement can only be read.
     */
    private boolean reviewMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewDidLoad();
    }
    /**
     * The Up arrow finishes this screen, and the item is still passed on to super.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
    @SuppressWarnings("ConstantConditions")
    protected void setDetailItem() {
        try  {
            getIntent();
            android.os.Bundle extras = getIntent().getExtras();

            if (extras != null) {
                // A missing reviewMode extra makes getString return null, so toString throws; the
                // catch leaves reviewMode false and the buttons shown.
                reviewMode = extras.getString("reviewMode").toString().equals("1");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    private void viewDidLoad() {
        setContentView(R.layout.eula_main);
        // Must run before the reviewMode check below, which decides whether the buttons get
        // listeners or are hidden.
        setDetailItem();
        setTitle("User Agreement");

        txtEULA=findViewById(R.id.txtEULA);
        txtEULA.setMovementMethod(new ScrollingMovementMethod());
        btnAgree = findViewById(R.id.btnAgree);
        btnDecline = findViewById(R.id.btnDecline);

        if (reviewMode) {
            btnAgree.setVisibility(View.GONE);
            btnDecline.setVisibility(View.GONE);
        } else {
            btnAgree.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    doClickedRegister();
                }
            });

            btnDecline.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    doExit();
                }
            });
        }

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar theActionBar = getSupportActionBar();
        theActionBar.setDisplayHomeAsUpEnabled(true);

        // Started last, after txtEULA is bound, because onPostExecute writes the downloaded text
        // into it.
        new EULADispatcher(this).execute();
    }

    private void doClickedRegister() {

        // The registration screen gets its flags as the strings "0"; finish removes this agreement
        // screen so Back does not return to it.
        Intent theAct = new Intent(this, RegisterViewController.class);
        theAct.putExtra("title", "LBL_REG");
        theAct.putExtra("isSettingsMode", "0" );
        theAct.putExtra("isPasswordResetMode", "0" );
        startActivity(theAct);
        finish();


    }

    private void doExit() {
        WebUtils.closeApp(getBaseContext(), this);

    }       // doExit

    private class EULADispatcher extends JSONDispatcher {

        EULADispatcher(Context theContext){
            super(theContext,theContext.getString(R.string.MSG_LOADING), false);
        }

        protected String getURL() {
            return "https://service.example/wscalls.php?call=" + "GetEULA";
        }

        protected String doInBackground(String... args ) {

            String theReturnData;

            String theURL =  getURL();


            HttpURLConnection urlConnection  = null;

            try {
                URL url = new URL(theURL);
                urlConnection = (HttpURLConnection) url.openConnection();

                int statusCode  = urlConnection.getResponseCode();

                // A non-200 status yields null, a null stream yields an empty string, and a body
                // is read line by line with a newline appended to every line, the last one
                // included.
                if (statusCode ==  HttpURLConnection.HTTP_OK) {
                    InputStream inputStream  =   urlConnection.getInputStream();

                    if (inputStream!=null) {

                        BufferedReader reader =  new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                        StringBuilder sb      =  new StringBuilder();
                        String theLine;

                        while ((theLine = reader.readLine()) != null) {
                            sb.append(theLine + "\n");
                        }

                        inputStream.close();
                        theReturnData = sb.toString();

                    } else {

                        theReturnData       =   "";
                    }

                } else {

                    theReturnData = null;
                }

            } catch( Exception e) {
                Log.w("doInBackground", "Error downloading images." );
                // Any failure while connecting or reading also yields null; the finally block
                // disconnects and closes the loading dialog on every path.
                theReturnData       =   null;

            } finally {

                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

                safeCloseDialog();
            }

            return theReturnData;
        }

        protected void onPostExecute(String jsonData) {

            if (!mSupressMessages) safeCloseDialog();

            try {

                // A null result (non-200 status or failure) makes replace throw, so the catch
                // shows the service error; otherwise every "<product>" placeholder becomes the app
                // name.
                txtEULA.setText(jsonData.replace("<product>", "Mazel Match"));


            } catch (Exception e) {
                e.printStackTrace();
                WebUtils.showMessage(getString(R.string.OOPS_TITLE), getString(R.string.ERR_SERVICE), theContext);
            }
        }

    }   //  EULADispatcher


}
