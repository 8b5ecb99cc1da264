package com.calravo.mazelmatch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * The app's start: signs the user in, or leads to the agreement for a new account.
 */
public class LoginViewController extends AppCompatActivity {

    private static final String SHARE_URL = "https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID;

    private EditText txtUsername;
    private EditText txtPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewDidLoad();
    }

    private void viewDidLoad() {
        setContentView(R.layout.login_main);
        setTitle(getString(R.string.app_name));

        txtUsername = findViewById(R.id.txtUsername);
        txtPassword = findViewById(R.id.txtPassword);

        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doClickedLogin();
            }
        });
        findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(LoginViewController.this, ELUAViewController.class));
            }
        });
    }

    private void doClickedLogin() {
        WebUtils.hidekeyboard(this);
        new LoginDispatcher(this).execute();
    }

    /**
     * The first screen of a signed-in user: the home screen, or his own profile while it is incomplete.
     */
    static Intent homeIntent(Context context, String userId, boolean profileIncomplete) {
        Intent theIntent;
        if (profileIncomplete) {
            theIntent = new Intent(context, DetailViewController.class);
            theIntent.putExtra("viewedUserId", userId);
            theIntent.putExtra("profileIncomplete", "1");
        } else {
            theIntent = new Intent(context, SchmoozerController.class);
            theIntent.putExtra("formMode", SchmoozerController.ULTV_CALL_SEARCH);
        }
        theIntent.putExtra("currentUserId", userId);
        return theIntent;
    }

    public static void showHome(Activity activity, String userId, boolean profileIncomplete) {
        activity.startActivity(homeIntent(activity, userId, profileIncomplete));
        activity.finish();
    }

    public static void doClickedfacebook(Context context) {
        openShareLink(context, "https://www.facebook.com/sharer/sharer.php?u=" + WebUtils.encodeText(SHARE_URL, SHARE_URL.length()));
    }

    public static void doClickedtwitter(Context context) {
        String theText = context.getString(R.string.MSG_SHARE) + " " + SHARE_URL;
        openShareLink(context, "https://twitter.com/intent/tweet?text=" + WebUtils.encodeText(theText, theText.length()));
    }

    public static void doShare(Context context) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.MSG_SHARE) + " " + SHARE_URL);
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.app_name)));
    }

    private static void openShareLink(Context context, String link) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    private class LoginDispatcher extends ListDispatcher {

        LoginDispatcher(Context context) {
            super(context);
        }

        @Override
        protected String getURL() {
            String name = txtUsername.getText().toString().trim();
            String password = txtPassword.getText().toString();
            return "https://app-server.example/wscalls.php?call=Login&username=" + WebUtils.encodeText(name, name.length())
                    + "&password=" + WebUtils.encodeText(password, password.length());
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            safeCloseDialog();
            try {
                if (json.getInt("error_code") != 0) {
                    WebUtils.showMessage(getString(R.string.OOPS_TITLE), json.getString("error_message"), theContext);
                    return;
                }
                boolean profileIncomplete = json.getString("profile_complete").equals("0");
                Intent home = homeIntent(theContext, json.getString("user_id"), profileIncomplete);
                if (profileIncomplete && json.getString("was_restored").equals("1")) {
                    home.putExtra("userWasRestoredIncomplete", "1");
                }
                startActivity(home);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                WebUtils.showMessage(getString(R.string.OOPS_TITLE), getString(R.string.ERR_SERVICE), theContext);
            }
        }
    }
}
