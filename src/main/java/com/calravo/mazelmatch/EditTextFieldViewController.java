/*
 * Edits one text value for a record and sends it to a web service call chosen by the caller.
 * setDetailItem reads the required extras (user ids, initial text, call name, record id, result
 * property name, title, maximum length), then the optional specialMode and src. viewDidLoad runs
 * it first, binds the views, caps input length and installs a watcher that undoes edits whose
 * encoded form is too long. Save starts a dispatcher that builds the request from these fields. On
 * a "0" reply it either returns the new text as the activity result or, in special mode, shows an
 * info message and opens the detail screen.
 */
package com.calravo.mazelmatch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

public class EditTextFieldViewController extends MazelMatchNavigator {


    private TextView lblTitle;
    private EditText textEdit ;

    private String title;

    private String paramTextValue; // initial field text
    private String wsCall;
    private String recordId;    // record id
    private String returnValuePropertyName;
    private String SourceCaller;

    /**
     * The limit is applied both by the input filter and, after encoding, by the text watcher; it
     * comes from the textMaxLength extra.
     */
    private int textMaxLength;

    /**
     * Text before the latest edit, captured in beforeTextChanged so that afterTextChanged can
     * restore it.
     */
    private String oldTextString;

    private Menu formMenu;

    static final int MAX_TEXT_LENGTH =  500;       // maximum msg length

    private String viewedUserId; // view user id for view or edit self
    /**
     * True only when the specialMode extra is "1"; it changes what a successful save does.
     */
    private boolean specialMode      =       false;


    private void initContent() {

        lblTitle.setText(title);
        textEdit.setText(paramTextValue);

    }

    @SuppressWarnings("ConstantConditions")
    protected void setDetailItem() {

        super.setDetailItem();

        android.os.Bundle extras;

        try  {

            getIntent();
            extras = getIntent().getExtras();

            // Every extra in this block is required: a missing one throws on toString, so later
            // fields in the block stay unset and the early return skips the optional extras,
            // leaving specialMode false and SourceCaller null.
            currentUserId                   =   extras.get("currentUserId").toString();
            viewedUserId                    =   extras.get("viewedUserId").toString();
            paramTextValue                  =   extras.get("paramTextValue").toString();
            wsCall                          =   extras.get("wsCall").toString();
            returnValuePropertyName         =   extras.get("returnValuePropertyName").toString();
            recordId                        =   extras.get("recordId").toString();
            title                           =   extras.get("title").toString();
            textMaxLength                   =   Integer.parseInt(extras.get("textMaxLength").toString());

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // optional extras may be missing; calling toString() on a missing value throws, which is ignored

        try {

            specialMode = extras.get("specialMode").toString().equals("1");

        } catch (Exception e) {

            // no specialMode in the extras... just consume exception...

        }

        try {

            SourceCaller    = extras.get("src").toString();

        } catch (Exception e) {

            // no src in the extras... just consume exception...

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

          new EditTextFieldViewDispatcher(this).execute();
        }

        if (id == android.R.id.home) {

            // Up returns RESULT_OK with no data, so the caller gets no ReturnPropertyName; the
            // item is still passed on to super.
            setResult(RESULT_OK ,null);
            finish();

        }

        return super.onOptionsItemSelected(item);
    }
    protected void viewDidLoad() {

        // Must run before the filters below, which use textMaxLength from the extras.
        setDetailItem();
        setContentView(R.layout.edit_textview_main);
        lblTitle = findViewById(R.id.lblTitle);
        textEdit = findViewById(R.id.textEdit);

        setTitle(getString(R.string.LBL_EDITING));

        textEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(textMaxLength)});

        textEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean b) {
                textViewDidBeginEditing();
            }

        });

        textEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }

        });

        // Sets the same LengthFilter again; setFilters replaces the whole filter list, so only one
        // filter remains.
        setMessageTextViewLength(textEdit, textMaxLength);

        textEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(
                    CharSequence charSequence,
                    int start,
                    int count,
                    int after) {

                oldTextString = charSequence.toString();

            }

            public void afterTextChanged(Editable editable) {

                // the encoded text must stay within the maximum length
                final String newText = editable.toString();

                // Encoding can lengthen text, so a string within the filter's limit may still be
                // too long once encoded. With a limit of 10, an edit that encodes to 12 characters
                // is undone by restoring the previous text, which fits, so the restore causes no
                // further revert.
                if (!(oldTextString.equals(newText))) {

                    String theEncodedText    =   WebUtils.encodeText(newText, newText.length());

                    if (theEncodedText.length() > textMaxLength) {

                        String theOldValue = oldTextString;
                        textEdit.setText(theOldValue);
                    }
                }
            }

            public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count) {
            }
        });
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        // This call will result in showing the back button (<) on the ActionBar.

        final ActionBar theActionBar = getSupportActionBar();
        theActionBar.setDisplayHomeAsUpEnabled(true);

        initContent();

    }       // viewDidLoad

    private void setMessageTextViewLength (EditText editText,int length) {
        
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    // hides the keyboard when the view is tapped
   public void didTapView(View view) {

       WebUtils.hidekeyboard(this);

   }

    private void textViewDidBeginEditing () {
    }


    private class EditTextFieldViewDispatcher extends JSONDispatcher {

    EditTextFieldViewDispatcher(Context theContextIn){

        super(theContextIn, theContextIn.getString(R.string.MSG_UPDATING) + " " + title + ", " + theContextIn.getString(R.string.MSG_PLS_WAIT), false);

        // Keeps the passed context in theContext, which onPostExecute uses for messages and for
        // the detail screen intent.
        theContext = theContextIn;

    }

    protected String getURL() {

        // The edited text is read when the URL is built and passed through WebUtils.encodeText
        // with textMaxLength as the limit argument; the other values are appended as they were
        // read from the extras.
        return "https://service.example/wscalls.php?call=" + wsCall +
                "&user_id=" +  currentUserId  + "&record_id=" + recordId  + "&viewed_id=" + viewedUserId
                + "&src=" + SourceCaller + "&record_value=" + WebUtils.encodeText(textEdit.getText().toString(), textMaxLength);

    }

    protected void onPostExecute(String jsonData) {

        safeCloseDialog();

        try {

            // A null reply becomes the service error text; only "0" counts as success, and any
            // other reply is shown to the user as it stands.
            if (jsonData == null) jsonData = getString(R.string.ERR_SERVICE);
            if (jsonData.equals("0")) {

                 Intent theIntent   =  new Intent();
                 theIntent.putExtra("ReturnPropertyName", returnValuePropertyName);
                 theIntent.putExtra("ReturnPropertyValue",textEdit.getText().toString());

                 // In special mode the result intent built above is not used. DetailViewController
                 // is started with FLAG_ACTIVITY_CLEAR_TOP, which clears the activities above an
                 // existing instance in the task, this one included, without an explicit finish.
                 if (specialMode) {

                     WebUtils.showMessage(theContext.getString(R.string.MSG_BOX_INFO), theContext.getString(R.string.MSG_TY_REPORT), theContext);

                     Intent act = new Intent(theContext, DetailViewController.class);
                     act.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                     startActivity(act);



                } else {

                    // Otherwise the caller receives the property name and the edited text as
                    // typed, before encoding.
                    setResult(RESULT_OK ,theIntent);
                    finish();

                }
            } else {
                WebUtils.showMessage(getString(R.string.OOPS_TITLE), jsonData, theContext);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }       // onPostExecute

    }   // EditTextFieldViewDispatcher
}
