/*
 * Shows a support and settings list loaded from a web service, and routes each tapped row by its
 * column_type and settings_name. On create, viewDidLoad sets the layout, reads currentUserId from
 * the launching intent, sets up navigation and starts an AsyncTask that downloads a JSON array.
 * That task's onPostExecute binds the array to the list and installs the click handler. Delete and
 * disable rows open a confirmation dialog, and the typed text must match a string resource before
 * a second task calls the matching web service with currentUserId. A "0" reply shows a result
 * message whose OK button closes the app.
 */
package com.calravo.mazelmatch;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

/**
 * currentUserId, pDialog, setupNaviationButtons and updateHomePageStats are not declared here, so
 * they come from MazelMatchNavigator.
 */
public class SupportSettingsTableViewController extends MazelMatchNavigator {	

	private Menu formMenu;
	/**
	 * Operation tags (1 delete, 3 disable) travel from the confirmation dialog through
	 * preProcessDisDel to the dispatcher's URL and the final message; getURL treats any tag other
	 * than 3 as delete.
	 */
	private final int ALERT_DEL_ACT_CONFIRM=1;
	private final int ALERT_DIS_ACT_CONFIRM=3;

	/**
	 * If the intent has no extras, getExtras() returns null and the exception is caught and
	 * printed, so currentUserId keeps whatever value it had.
	 */
	protected void setDetailItem() {        
        super.setDetailItem();
        
        try{
        	getIntent();
			currentUserId=getIntent().getExtras().getString("currentUserId");
        }catch(Exception ex){
        	ex.printStackTrace();
        } 
	}
	       
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All setup runs in viewDidLoad once the platform's onCreate has run.
		viewDidLoad();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No menu item is handled here; every selection is passed on to the superclass.
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}
	
	protected void viewDidLoad() {	    	
        // The layout must be set before the load task's onPostExecute looks up R.id.custom_list
        // with findViewById.
        setContentView(R.layout.supportviewcontroller_layout);   
        this.setTitle(getString(R.string.nav_support));
        setDetailItem();
        setupNaviationButtons();
        initContent();  
        updateHomePageStats();
	}
	
	
	
	private void initContent()
	{
		// A new task object is needed on each call, because an AsyncTask instance can be executed
		// only once.
		SupportSettingsViewControllerReloadDispatcher task = new SupportSettingsViewControllerReloadDispatcher(this);
		task.execute();  
	}
	
	/**
	 * Downloads the settings rows off the UI thread; propertyValues keeps the result so the click
	 * listener can read a row's fields by its list position.
	 */
	private class SupportSettingsViewControllerReloadDispatcher extends AsyncTask<String, String, JSONArray> {
	    private ProgressDialog pDialog;
	    private Context myContext;
	    public JSONArray propertyValues;
	    
	    @Override
		protected void onPreExecute() {
			super.onPreExecute();		
			// myContext is assigned in the constructor before execute(), so the dialog always has
			// a context here.
			pDialog = new ProgressDialog(myContext,R.style.GenericAlertDialogStyle);
			pDialog.setMessage(getString(R.string.MSG_LOADING));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();						
		}
	    
	    SupportSettingsViewControllerReloadDispatcher(Context ctx) {
	    	myContext=ctx;	    	
	    }
	    
	    protected String getURL() {
			// A fixed settings query that sends no user id.
			return "https://webservice.example/wscalls.php?call=" + "GetAppSettingsValues";
		}
	    
		@Override		
	    protected JSONArray doInBackground(String... params) {
			String url=getURL();
			HttpURLConnection urlConnection = null;
			JSONArray mPropertyValues=null;
		    try {
		    URL paramURL;
		    InputStream in;
				//Create URL
		    	paramURL = new URL(url);
				//Create connection
				urlConnection	=(HttpURLConnection)paramURL.openConnection();

				if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
				      //Success
					in = urlConnection.getInputStream();
				}else{
				      return null;
				}					    	
		    	
			    if(in != null){
			    	try{
			    		// Lines are joined without their line breaks, which JSON accepts because
			    		// breaks between tokens are only whitespace.
			    		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8);
			    		StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null)
						{
							sb.append(line);
						}
						in.close();		
						
						String json = sb.toString();
						try {
							mPropertyValues=new JSONArray(json);
						} catch (Exception e) {			
							Log.e("JSON Parser", "Error parsing data " + e.toString());
						}										
					}
					catch(Exception e){
				        Log.e("Buffer Error", "Error converting result " + e.toString());
				    }										
				}
				} catch(Exception e) {
					Log.w("doInBackground","Error downloading images.");
				} finally {
					// Runs on every path, including the early return of null for a non-200 status,
					// so the connection is always released.
					if (urlConnection != null){
						urlConnection.disconnect();							      
					}	
				}			
			return mPropertyValues;
	    }
		
			@Override
			protected void onPostExecute(JSONArray result) {		
				// Dismiss errors are swallowed, so a failure to close the progress dialog does not
				// stop the list from loading.
				if (pDialog!= null && pDialog.isShowing()) {
						  try {     						  
							  pDialog.dismiss();
						  } catch(Exception ex) {						  							  							  
						  }                                     
					    }
			// Set before the null check, so a failed load leaves propertyValues null.
			propertyValues=result;	
			if (result == null) {
				WebUtils.showMessage(getString(R.string.OOPS_TITLE), getString(R.string.ERR_SERVICE), myContext);
				return;
			}
			
			
			//============ LOAD FROM JSON ===================
			
			 try {
				 
				
				 
				    final ListView listView = findViewById(R.id.custom_list);
				    // The adapter gets the same array that the click handler indexes by position,
				    // so the list rows line up one-to-one with the array entries.
				    ListAdapterSupportSettings adapter = new ListAdapterSupportSettings(getBaseContext(),result);
				    listView.setAdapter(adapter);
				    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				    	
				      
				      @Override
				      public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				    	try {
				    		// getString throws if a key is missing; the catch below prints it and
				    		// the tap does nothing.
				    		String controlName = propertyValues.getJSONObject(position).getString("settings_name").toString();	
				    		String type = propertyValues.getJSONObject(position).getString("column_type").toString();
				    		String controlValue = propertyValues.getJSONObject(position).getString("settings_value").toString();
				    		
				    		if (type.equals("Information")) {				    			
				    			if (controlName.equals("Version")) {
				    				// The version comes from the installed package, not from the
				    				// server's settings_value.
				    				PackageInfo pInfo = myContext.getPackageManager().getPackageInfo(getPackageName(), 0);
				    		     
				    				WebUtils.showMessage(getString(R.string.Version),pInfo.versionName,myContext);
					    				
				    			} else {	    								
				    				// The server text can hold a "<product>" placeholder, which is
				    				// replaced by the fixed product name.
				    				WebUtils.showMessage(controlName,controlValue.replace("<product>", "Mazel Match"),myContext);		
				    			}
				    		} else {
				        		if (controlName.equals("EULA")) {
					        		Intent myIntent;
									myIntent = new Intent(myContext, ELUAViewController.class);
									myIntent.putExtra("reviewMode", "1");  
									// Request code 1 marks the EULA screen; the feedback editor
									// below uses 2.
									startActivityForResult(myIntent, 1); 
								} else {
									if (type.equals("showAccount")) {
										Intent myIntent;
										myIntent = new Intent(myContext, RegisterViewController.class);
										myIntent.putExtra("title","My Login Info");
										myIntent.putExtra("isSettingsMode","1"); //not in app registration mode
										myIntent.putExtra("isPasswordResetMode","0"); //not in password reset mode
										myIntent.putExtra("currentUserId",currentUserId);
										startActivity(myIntent);	
									} else {
										if (type.equals("deleteAccount")) {											
											// The message is PART1, a space, the app name, a
											// space, then PART2.
											StringBuilder sb = new StringBuilder(getString(R.string.LBL_DEL_PART1) + " ");
											sb.append(getString(R.string.app_name));
											sb.append(" " + getString(R.string.LBL_DEL_PART2));
											
											// Both the delete and the disable dialogs use the
											// LBL_DIS_OK and LBL_DIS_NO button labels.
											showDialogAccountDeleteDelete(ALERT_DEL_ACT_CONFIRM,getString(R.string.LBL_DEL_TITLE),sb.toString(),getString(R.string.LBL_DIS_OK),getString(R.string.LBL_DIS_NO));
										} else {
											if (type.equals("disableAccount")) {
												StringBuilder sb = new StringBuilder(getString(R.string.LBL_DIS_PART1) + " ");
												sb.append(getString(R.string.app_name));
												sb.append(" " + getString(R.string.LBL_DIS_PART2));												
												showDialogAccountDeleteDelete(ALERT_DIS_ACT_CONFIRM,getString(R.string.LBL_DIS_TITLE),sb.toString(),getString(R.string.LBL_DIS_OK),getString(R.string.LBL_DIS_NO));
											} else {	    								
												Intent myIntent;
												// Feedback is sent through UpdateSettingValue under
												// User_Feedback, limited to 500 characters; the
												// current user is passed as both the current and the
												// viewed user.
												myIntent = new Intent(myContext, EditTextFieldViewController.class);
												myIntent.putExtra("currentUserId",currentUserId);
												myIntent.putExtra("viewedUserId",currentUserId);
												myIntent.putExtra("paramTextValue","");
												myIntent.putExtra("wsCall","UpdateSettingValue");
												myIntent.putExtra("returnValuePropertyName","User_Feedback");
												myIntent.putExtra("recordId","");
												myIntent.putExtra("title",getString(R.string.MSG_FEEDBACK));
												myIntent.putExtra("textMaxLength",500);
												startActivityForResult(myIntent, 2);
											}
										}
						    		}
				        		}
				    		}				    		
						  } catch (Exception e) {							  
							  e.printStackTrace();
						  }
				        }
				      });
				} catch (Exception e) {
					e.printStackTrace();
				}

			//=================================================
		}
	}
	
	private void doDisableAccount()
	{
		// The tag decides both the web call and the success message.
		SupportSettingsViewControllerDelDisAccountDispatcher task = new SupportSettingsViewControllerDelDisAccountDispatcher(this,ALERT_DIS_ACT_CONFIRM);
		task.execute(); 
	}
	
	private void doDeleteAccount()
	{
		SupportSettingsViewControllerDelDisAccountDispatcher task = new SupportSettingsViewControllerDelDisAccountDispatcher(this,ALERT_DEL_ACT_CONFIRM);
		task.execute(); 
	}
	
	/**
	 * myVal arrives trimmed and must exactly match, case-sensitively, the resource string for the
	 * operation; otherwise an info message is shown and nothing is sent. Any other tag does
	 * nothing.
	 */
	private void preProcessDisDel(int nTagType, String myVal)
	{
		if (nTagType==ALERT_DIS_ACT_CONFIRM) {			
			
			if (myVal.equals(getString(R.string.USER_ENTER_DIS))) {
				doDisableAccount();
			} else {
				WebUtils.showMessage(getString(R.string.MSG_BOX_INFO),getString(R.string.DIS_NOT_ENTERED),this);	
			}
		} else {
			if (nTagType==ALERT_DEL_ACT_CONFIRM) {			
				
				if (myVal.equals(getString(R.string.USER_ENTER_DEL))) {
					doDeleteAccount();
				} else {
					WebUtils.showMessage(getString(R.string.MSG_BOX_INFO),getString(R.string.DEL_NOT_ENTERED),this);	
				}
			}
		}
	}
	
	/**
	 * nTagType is final so the OK listener can capture it and pass it on to preProcessDisDel along
	 * with the typed text.
	 */
	private void showDialogAccountDeleteDelete(final int nTagType,CharSequence title,CharSequence message, CharSequence btnOK, CharSequence btnCancel) {		

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);            
	    alertDialogBuilder.setTitle(title);
	    alertDialogBuilder.setMessage(message); 
	    final EditText input = new EditText(this);
	    // The password variation masks the typed confirmation text.
	    input.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    alertDialogBuilder.setView(input);
	    alertDialogBuilder
	    .setPositiveButton(btnOK,new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog,int id) {
	    		// if this button is clicked, check the entered confirmation text
	    		preProcessDisDel(nTagType,input.getText().toString().trim());
	    	}
	    })
	    .setNegativeButton(btnCancel,new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog,int id) {
	    		// if this button is clicked, just close
	    		// the dialog box and do nothing
	    		dialog.cancel();
	    	}
	    });
	    // create alert dialog
	    AlertDialog alertDialog = alertDialogBuilder.create();
	    // show it
	    alertDialog.show();		
	}
	
	/**
	 * Calls the disable or delete endpoint; its progress dialog is stored in the activity's
	 * pDialog field rather than in the dispatcher.
	 */
	private class SupportSettingsViewControllerDelDisAccountDispatcher extends JSONDispatcher {
		public JSONArray propertyValues;
		private int nType;
	    
	    @Override
		protected void onPreExecute() {
			// This override does not call super.onPreExecute().
			SupportSettingsTableViewController.this.pDialog = new ProgressDialog(theContext,R.style.GenericAlertDialogStyle);
			SupportSettingsTableViewController.this.pDialog.setMessage(getString(R.string.MSG_LOADING));
			SupportSettingsTableViewController.this.pDialog.setIndeterminate(false);
			SupportSettingsTableViewController.this.pDialog.setCancelable(true);					
			SupportSettingsTableViewController.this.pDialog.show();		
		}
	    
	    SupportSettingsViewControllerDelDisAccountDispatcher(Context theContext,int nType) {
			super(theContext, "Please wait", false);
				
			// theContext is an inherited field, and it is also set here so that onPreExecute and
			// onPostExecute can use it.
			this.theContext = theContext;
			this.nType = nType;
	    }
	    
	    @Override
		protected String getURL() {
			// For example, nType 3 with user 42 gives call=DisableUserAccount&user_id=42; nType 1
			// gives DeleteUserAccount. currentUserId is read at the moment the URL is built.
			return "https://webservice.example/wscalls.php?call=" + (nType==ALERT_DIS_ACT_CONFIRM ?  "DisableUserAccount" : "DeleteUserAccount")+ "&user_id=" + currentUserId;
		}
		    	    	    
	    @Override
		protected void onPostExecute(String s) {
	    	safeCloseDialog();
			try { 
				if (s.equals("0")) {
					callbackDisDelAccount(nType);					 
				} else {
					WebUtils.showMessage(getString(R.string.MSG_BOX_INFO),"Error code SST001",theContext);
				}
			} catch (Exception e) {		    	
		    		e.printStackTrace();
		    } 
	    }
	}
	
	private void callbackDisDelAccount(int nType)
	{
		// The message is LBL_YOUR_MSG1, the app name, ACC_WAS_MSG1, then the disabled or deleted
		// wording chosen by nType.
		StringBuilder sb = new StringBuilder(getString(R.string.LBL_YOUR_MSG1) + " ");
		sb.append(getString(R.string.app_name));
		sb.append(" " + getString(R.string.ACC_WAS_MSG1) + " ");
		sb.append(getString(nType==ALERT_DIS_ACT_CONFIRM ? R.string.ACC_DIS_MSG1 : R.string.ACC_DEL_MSG1));
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);            
	    alertDialogBuilder.setTitle(getString(R.string.MSG_BOX_INFO));
	    alertDialogBuilder.setMessage(sb.toString());    
	    alertDialogBuilder
	    .setPositiveButton(getString(R.string.BTN_OK),new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog,int id) {
	    		// if this button is clicked, close app
	    		closeAppAfterDisDelAccount();
	    	}
	    });	    
	    // create alert dialog
	    AlertDialog alertDialog = alertDialogBuilder.create();
	    // show it
	    alertDialog.show();
	}
	
	private void closeAppAfterDisDelAccount()
	{
		// Closing is handed to WebUtils with both the base context and this activity.
		WebUtils.closeApp(getBaseContext(), this);
	}
}
