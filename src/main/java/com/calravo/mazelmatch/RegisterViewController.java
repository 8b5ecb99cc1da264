package com.calravo.mazelmatch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * A new account after the agreement, or, in settings mode, the user's login details (all of them, or the one
 * named by targetProperty).
 */
public class RegisterViewController extends MazelMatchNavigator {

    private boolean isSettingsMode;
    private String targetProperty;
    private String title;
    private ViewGroup formFields;

    @Override
    protected void setDetailItem() {
        super.setDetailItem();
        Bundle extras = getIntent().getExtras();
        title = extras.getString("title");
        isSettingsMode = "1".equals(extras.getString("isSettingsMode"));
        targetProperty = extras.getString("targetProperty");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewDidLoad();
    }

    @Override
    protected void viewDidLoad() {
        setDetailItem();
        setContentView(R.layout.register_main);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        int titleId = getResources().getIdentifier(title, "string", getPackageName());
        setTitle(titleId != 0 ? getString(titleId) : title);

        formFields = (ViewGroup) findViewById(R.id.txtUsername).getParent();
        for (int i = 0; i < formFields.getChildCount(); i++) {
            View field = formFields.getChildAt(i);
            if (field.getTag() != null) {
                field.setVisibility(isFieldShown(field.getTag().toString()) ? View.VISIBLE : View.GONE);
            }
        }

        if (isSettingsMode) {
            findViewById(R.id.txtUsername).setEnabled("username".equals(targetProperty));
            new LoginInfoDispatcher(this).execute();
        } else {
            ArrayList<String> genders = new ArrayList<String>(Arrays.asList(UserProfile.GENDER_MAN, UserProfile.GENDER_WOMAN));
            initChoice((MZSpinner) findViewById(R.id.spnGender), genders, R.id.txtGender);
            initChoice((MZSpinner) findViewById(R.id.spnSeeks), genders, R.id.txtSeeks);
        }
    }

    private boolean isFieldShown(String name) {
        if (!isSettingsMode) {
            return true;
        }
        if (targetProperty != null) {
            return name.equals(targetProperty);
        }
        return !name.equals("gender") && !name.equals("seeks");
    }

    private void initChoice(MZSpinner spinner, ArrayList<String> values, int target) {
        spinner.init(this, values, target);
        spinner.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, R.id.text, values));
    }

    private String getFieldText(String name) {
        return ((EditText) formFields.findViewWithTag(name)).getText().toString().trim();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.editsliderview_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.btnSave) {
            WebUtils.hidekeyboard(this);
            if (isSettingsMode) {
                new UpdateLoginInfoDispatcher(this).execute();
            } else {
                new RegisterDispatcher(this).execute();
            }
        } else if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private String getFieldParameters(String... names) {
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            View field = formFields.findViewWithTag(name);
            if (field.getVisibility() == View.VISIBLE && field.isEnabled()) {
                String value = getFieldText(name);
                sb.append("&").append(name).append("=").append(WebUtils.encodeText(value, value.length()));
            }
        }
        return sb.toString();
    }

    private class RegisterDispatcher extends ListDispatcher {

        RegisterDispatcher(Context context) {
            super(context);
        }

        @Override
        protected String getURL() {
            return "https://app-server.example/wscalls.php?call=RegisterUser" + getFieldParameters("username", "email", "password")
                    + "&gender=" + ((EditText) findViewById(R.id.txtGender)).getText()
                    + "&seeks=" + ((EditText) findViewById(R.id.txtSeeks)).getText();
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            safeCloseDialog();
            try {
                if (json.getInt("error_code") == 0) {
                    LoginViewController.showHome(RegisterViewController.this, json.getString("user_id"), true);
                } else {
                    WebUtils.showMessage(getString(R.string.OOPS_TITLE), json.getString("error_message"), theContext);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class LoginInfoDispatcher extends ListDispatcher {

        LoginInfoDispatcher(Context context) {
            super(context);
        }

        @Override
        protected String getURL() {
            return "https://app-server.example/wscalls.php?call=GetUserLoginInfo&user_id=" + currentUserId;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            safeCloseDialog();
            try {
                ((EditText) findViewById(R.id.txtUsername)).setText(json.getString("username"));
                ((EditText) findViewById(R.id.txtEmail)).setText(json.getString("email"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class UpdateLoginInfoDispatcher extends JSONDispatcher {

        UpdateLoginInfoDispatcher(Context context) {
            super(context, context.getString(R.string.MSG_UPDATING) + " " + getTitle() + ", " + context.getString(R.string.MSG_PLS_WAIT), false);
        }

        @Override
        protected String getURL() {
            return "https://app-server.example/wscalls.php?call=UpdateUserLoginInfo&user_id=" + currentUserId
                    + getFieldParameters("username", "email", "password");
        }

        @Override
        protected void onPostExecute(String result) {
            safeCloseDialog();
            try {
                if (result.equals("0")) {
                    Intent intent = new Intent();
                    String property = targetProperty != null ? targetProperty : "email";
                    intent.putExtra("ReturnPropertyName", property);
                    intent.putExtra("ReturnPropertyValue", property.equals("password") ? "" : getFieldText(property));
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    WebUtils.showMessage(getString(R.string.OOPS_TITLE), result, theContext);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
