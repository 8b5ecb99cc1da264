/*
 * An Android screen that fetches a list of choices for a profile property from a web service and
 * lets the user pick one or several of them. The user's choice is sent back as an update call.
 * setDetailItem reads the launching intent's extras, then viewDidLoad builds the layout and calls
 * initContent, which starts a background load. When the load finishes, the list adapter is built.
 * The save button runs doClickedSave, which checks the selection and then either opens a
 * text-entry screen or starts the save task. In init mode the title, property id and multi-select
 * extras are pipe-separated lists, and nCurrentPropertyProcessed steps through them, reloading
 * after each successful save until every entry is done.
 */
package com.calravo.mazelmatch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;

public class EditValuesTableViewController extends MazelMatchNavigator {
		private String title;	
		private String[] arrTitles = null;
		private String viewedUserId;
		private String targetProperty;
		private String[] arrPropertyIDs = null;
		private String[] arrPropertyMulti = null;
		private String multiSelect;

		/**
		 * Index into the pipe-split title, id and multi-select arrays in init mode; it advances
		 * only after a successful save.
		 */
		private int nCurrentPropertyProcessed = 0;
		private boolean initMode;
		private boolean applyingFilters;
	    private String returnValue, returnIds;
	    private boolean specialMode;
	    private String wsCall;
	    private ProgressBar progressBar = null;
	    /**
	     * Progress added per saved property in init mode; set once in initContent from the number
	     * of titles.
	     */
	    private int nProgressInc = 0;
	    /**
	     * Values already chosen before this screen opened; they are passed to the adapter once the
	     * list loads.
	     */
	    private String selectedPicklistValues;
	    private ListAdapterEditValues adapterValues;
	    
	    private int selectedRowIndex;
	    private TextView labelSelectionLegend = null;
	    
	    private String[] propertySelections;
	    private int lastSelectProperty;
	    private Menu formMenu;
		
	    @Override
		protected void setDetailItem() 
		{
			super.setDetailItem();
			
			try
			{								
				Intent mIntent = getIntent();
				Bundle mBundle = mIntent.getExtras();
				title = mBundle.getString("title");
				currentUserId = mBundle.getString("currentUserId");
				viewedUserId = mBundle.getString("viewedUserId");
				targetProperty = mBundle.getString("targetProperty");
				selectedPicklistValues = mBundle.getString("selectedPicklistValues");
				// Puts ", " on both sides of the list so that every entry, including the first and
				// last, is framed the same way; for example "3, 7" becomes ", 3, 7, ".
				selectedPicklistValues = ", " + selectedPicklistValues + ", ";
				
				// A missing extra makes getString return null, and toString then throws; the outer
				// catch swallows it, so any fields after that point keep their defaults.
				applyingFilters = mBundle.getString("applyingFilters").toString().equals("1");
				specialMode = mBundle.getString("specialMode").toString().equals("2");
				multiSelect = mBundle.getString("multiSelect").toString();
				// initMode is optional: if the extra is absent, the exception is ignored and
				// initMode stays false.
				try {
					initMode = mBundle.getString("initMode").toString().equals("1");
				} catch(Exception error1) {            
				}
				if (specialMode)
					wsCall = mBundle.getString("wsCall");
			}
			catch(Exception error)
			{
				error.printStackTrace();
			}
		}	  
	    
		/**
		 * Looks up the bar only on the first call, making it visible with a maximum of 100; later
		 * calls only set its progress.
		 */
		private void setProgressBar(int inc)
		{
			try
			{
				if (progressBar == null)
				{
					progressBar = findViewById(R.id.progressbar);
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setMax(100);
				}
				progressBar.setProgress(inc);
			}
			catch(Exception error)
			{
				error.printStackTrace();
			}
		}
		
		/**
		 * Does nothing until setProgressBar has run, which happens only in init mode.
		 */
		private void incProgressBar()
		{
			if (progressBar != null)
				progressBar.setProgress(progressBar.getProgress() + nProgressInc);
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			viewDidLoad();
		}	    
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.editsliderview_menu, menu);
	        formMenu = menu;
	        // The save item is relabelled Continue in special mode or Next in init mode; otherwise
	        // it keeps the label from the menu resource.
	        if (specialMode)
				menu.findItem(R.id.btnSave).setTitle(getString(R.string.LBL_CONTINUE));
			else if (initMode)
				menu.findItem(R.id.btnSave).setTitle(getString(R.string.LBL_NEXT));
	        return true;
		}
		
		public void toggleVisibleSaveButton(boolean visible)
		{
			// formMenu is assigned in onCreateOptionsMenu, so these toggles need the menu to have
			// been created already.
			MenuItem menuItem = formMenu.findItem(R.id.btnSave);
			if (menuItem != null)
				menuItem.setVisible(visible);
		}
		
		public void toggleEnableSaveButton(boolean enabled)
		{
			MenuItem menuItem = formMenu.findItem(R.id.btnSave);
			if (menuItem != null)
				menuItem.setEnabled(enabled);
		}

		@Override
	    public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
	        if (id == R.id.btnSave) {
            	doClickedSave("btnSave");
	        }
	        else if (id == android.R.id.home) {
            	// Going home returns RESULT_OK with no data, so the caller receives no changed
            	// property.
            	setResult(RESULT_OK, null);
    			finish();
	        }
	        return super.onOptionsItemSelected(item);
	    }
		
		@Override
		public boolean onSupportNavigateUp(){
			finish();
			return true;
		}		
		
		/**
		 * Outside init mode this returns the whole title. In init mode it splits the title on "|"
		 * once, caches the parts, and returns the part at the current index, or "" once the index
		 * is past the end. For example, "A|B|C" at index 1 gives "B".
		 */
		private String getPropertyTitle()
		{
			String propTitle = "";
			
			try
			{
				if (initMode == false)
					propTitle = title;
				else {
					if (arrTitles == null)
						arrTitles = title.split("\\|");
					if (arrTitles != null && nCurrentPropertyProcessed < arrTitles.length)
						propTitle = arrTitles[nCurrentPropertyProcessed];
				}
			}
			catch(Exception error)
			{
				propTitle = "";
				error.printStackTrace();
			}
			
			return propTitle;
		}

		/**
		 * Works like getPropertyTitle but over targetProperty, so the id and the title at the same
		 * index describe the same property.
		 */
		private String getNextPropertID()
		{
			String targetProp = "";
			
			try
			{
				if (initMode == false)
					targetProp = targetProperty;
				else {
					if (arrPropertyIDs == null)
						arrPropertyIDs = targetProperty.split("\\|");
					if (arrPropertyIDs != null && nCurrentPropertyProcessed < arrPropertyIDs.length)
						targetProp = arrPropertyIDs[nCurrentPropertyProcessed];
				}
			}
			catch(Exception error)
			{
				targetProp = "";
				error.printStackTrace();
			}
			
			return targetProp;			
		}	
		
		/**
		 * Outside init mode, only "1" means multi-select. In init mode each pipe-separated entry
		 * is read on its own: "S" means single and anything else means multi. For example, "S|M"
		 * gives false at index 0 and true at index 1. Any exception yields false.
		 */
		private boolean getNextPropertyMultiSelect()
		{
			boolean multi = false;

			try
			{
				if (initMode == false)
					multi = multiSelect.equals("1");
				else {
					if (arrPropertyMulti == null)
						arrPropertyMulti = multiSelect.split("\\|");
					if (arrPropertyMulti != null && nCurrentPropertyProcessed < arrPropertyMulti.length)
						multi = !arrPropertyMulti[nCurrentPropertyProcessed].equals("S");
				}
			}
			catch(Exception error)
			{
				error.printStackTrace();
			}
			
			return multi;	
		}
		
		@Override
		protected void viewDidLoad()
		{
			setDetailItem();
			setContentView(R.layout.edit_values_main);
			labelSelectionLegend = findViewById(R.id.selectiontypelabel);
			Toolbar toolBarMain = findViewById(R.id.my_toolbar);
			setSupportActionBar(toolBarMain);
			// In init mode there is no up button; progress is shown on the bar instead.
			if (initMode == false)
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			else
				setProgressBar(Math.round(33.33f));
			initContent();
		}
		
		private void initContent()
		{
			setTitle(getPropertyTitle());
			if (nProgressInc == 0 && arrTitles != null)
				nProgressInc = Math.round(1f / arrTitles.length * 33.33f);
			if (labelSelectionLegend != null)
				labelSelectionLegend.setText(getString(getNextPropertyMultiSelect() ? R.string.SEL_MULT_OPTION: R.string.SEL_ONE_OPTION));
			// Each call starts a fresh load for the property at the current index, which is how
			// init mode moves to the next property.
			new EditValuesTableViewControllerReloadDispatcher(this).execute();
		}
		
		private void showAlert(String title, String message)
		{
			
			try
			{
				AlertDialog alert = new AlertDialog.Builder(this).create();
				alert.setTitle(title);
				alert.setMessage(message);
			    alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.BTN_OK), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	try
			        	{
			        		dialog.dismiss();
			        	}
			        	catch (Exception error)
			    		{
			        		  
			    		}
			            return;
			        }
			    });
			    alert.show();
			}
			catch(Exception error)
			{
				error.printStackTrace();
			}
		}
		
		private void doClickedSave(String btn)
		{
			try
			{
				String callURL = null;
				// adapterValues is created in the reload task's onPostExecute, so it reflects the
				// list currently on screen.
				ArrayList<ListAdapterEditValues.KeyValuePair> selectedIds = adapterValues.getSelectedExternalIds();
				boolean multiSelect = getNextPropertyMultiSelect();
				// The selection is checked only in special mode or when not applying filters.
				// Single choice needs exactly one item and multi choice needs at least one, so a
				// filter save outside special mode may send an empty selection.
				if ((specialMode || applyingFilters == false) && 
						((multiSelect == false && (selectedIds == null || selectedIds.size() != 1)) ||
						(multiSelect == true && (selectedIds == null || selectedIds.size() == 0))))
				{
					String msg = getString(R.string.MSG_PLS_SELECT_ITEM);
					showAlert(getString(R.string.MSG_BOX_INFO), msg);
					return;
				}
				else if (btn.equals("btnSave") && specialMode)
				{
					Intent intent;
                    intent = new Intent(EditValuesTableViewController.this, EditTextFieldViewController.class);
                    intent.putExtra("currentUserId", currentUserId);
                    intent.putExtra("viewedUserId", viewedUserId);
                    intent.putExtra("paramTextValue", "");
                    intent.putExtra("wsCall", this.wsCall);
                    intent.putExtra("returnValuePropertyName", getNextPropertID());
                    intent.putExtra("recordId", selectedIds.get(0).key);
                    intent.putExtra("title", getString(R.string.LBL_ADD_COMMENTS));
                    intent.putExtra("textMaxLength", 500);
                    intent.putExtra("specialMode", "1");
					startActivityForResult(intent, 1);
					return;
				}
				else {
					returnValue = "";
					returnIds = "";				
					// Joins values and keys with ", " in the order they were selected; for
					// example, keys 4 and 9 give "4, 9". The key list is then quoted as "'4, 9'"
					// and encoded. Filters use the UpdateUserFilter call and properties use
					// UpdateUserProperty.
					if (applyingFilters == true || multiSelect == true)
					{
						if (selectedIds != null)
						{
							for (int i = 0; i < selectedIds.size(); i++)
							{
								String keyValue = selectedIds.get(i).key;
								String thisValue = selectedIds.get(i).value;
								if (!returnValue.equals(""))
									thisValue = returnValue + ", " + thisValue;
								returnValue = thisValue;
								if (!returnIds.equals(""))
									keyValue = returnIds + ", " + keyValue;
								returnIds = keyValue;
							}
						}
						returnIds = "'" + returnIds + "'";
						returnIds = WebUtils.encodeText(returnIds, returnIds.length());
						callURL = "https://profile-service.example/wscalls.php?call=UpdateUser" + ((applyingFilters ? "Filter" : "Property")) + "&column_name=" + getNextPropertID() + "&new_value=" + returnIds + "&user_id=" + currentUserId;
					}
					else {
						// A single choice sends the first pair's key as it is, without quotes or
						// encoding.
						returnValue = selectedIds.get(0).value;
						returnIds = selectedIds.get(0).key;
						callURL = "https://profile-service.example/wscalls.php?call=UpdateUserProperty&column_name=" + getNextPropertID() + "&new_value=" + returnIds + "&user_id=" + currentUserId;	
					}
				}
				if (callURL != null)
				{
					// The save button stays disabled while the request runs; the save task turns
					// it back on after a failure or before loading the next property.
					toggleEnableSaveButton(false);
					new EditValuesTableViewControllerSaveDispatcher(this, callURL).execute();
				}
			}
			catch(Exception error)
			{
				error.printStackTrace();
			}
		}
		
	    /**
	     * Downloads the picklist for the current property as a JSONArray on a background thread
	     * and then fills the list view.
	     */
	    private class EditValuesTableViewControllerReloadDispatcher extends AsyncTask<String, String, JSONArray>
	    {
	        public JSONArray propertyValues;
	        private Context myContext;
			private ProgressDialog pDialog;

			@Override
			protected void onPreExecute() { // Showing progress dialog before loading the URL
				super.onPreExecute();
				// The loading dialog is shown only outside init mode; init mode uses the progress
				// bar instead.
				if (initMode == false)
				{
					pDialog = new ProgressDialog(myContext, R.style.GenericAlertDialogStyle);
					pDialog.setMessage(myContext.getString(R.string.MSG_LOADING));
					pDialog.setIndeterminate(false);
					pDialog.setCancelable(true);
					pDialog.show();
				}
			}	        
	        
	    	EditValuesTableViewControllerReloadDispatcher(Context context)
	    	{
	    		this.myContext = context;
	    	}
	    	
	    	protected String getURL()
	    	{
	    		// Reads the property id when the request is made, so the index must already point
	    		// to the property being loaded.
	    		String callURL = "https://profile-service.example/wscalls.php?call=GetPicklistValues&column_id=" + getNextPropertID() + "&viewed_id=" + viewedUserId;
	    		return callURL;
	    	}
	    	
	        @Override
	        protected JSONArray doInBackground(String... urls) 
	        {
	            InputStream inputStream=null;
	            JSONArray result = null;
	            HttpURLConnection connection=null;
	            	            
	            try 
	            {
	                URL url = new URL(getURL());
	                connection = (HttpURLConnection) url.openConnection();
	                // Any status other than 200 returns null, which onPostExecute reports as a
	                // service error.
	                int responseCode = connection.getResponseCode();
	                if (responseCode != HttpURLConnection.HTTP_OK)
	                    return null;

	                inputStream = connection.getInputStream();
	                if (inputStream != null) 
	                {
		                try {
		                	// Lines are joined without newlines; the text is then parsed as a
		                	// single JSON array.
		                	BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"),8);
		                    StringBuilder sb=new StringBuilder();
		                    String line=null;
		                    while ((line = reader.readLine()) != null) 
		                    {
		                        sb.append(line);
		                    }
		                    inputStream.close();
		                    String json = sb.toString();
		                    try {
		                        // A parse failure is only logged, and result stays null.
		                        result = new JSONArray(json);
		                    }
		                    catch(Exception e)
		                    {
		                        Log.e("JSON Parser", "Error parsing data "+e.toString());
		                    }
		                }
		                catch(Exception e){
		                   Log.e("Buffer Error", "Error converting result "+e.toString());
		                }
                	}
	            } 
	            catch (Exception e) 
	            {
	                Log.w("doInBackground", "Error downloading images.");
	            }
	            finally {
	                if (connection!=null)
	                    connection.disconnect();
	            }
	    
	            return result;
	        }
	    
	        @Override
	        protected void onPostExecute(JSONArray result)
	        {
	        	if (pDialog != null && pDialog.isShowing())
				{
					try
					{
						pDialog.dismiss();
		         	}
					catch(Exception error)
					{
						
					}
				}
	        	
	            this.propertyValues = result;
	            // After the error message the list is still rebuilt, using a null array.
	            if (result == null) {
	            	WebUtils.showMessage(getString(R.string.OOPS_TITLE), getString(R.string.ERR_SERVICE), EditValuesTableViewController.this);
	            }
				try
				{
					ListView listView = findViewById(R.id.custom_list);
					boolean multi = getNextPropertyMultiSelect();
					// The choice mode follows the current property's multi-select setting, and the
					// adapter receives the same mode.
					listView.setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
					adapterValues = new ListAdapterEditValues(getBaseContext(), propertyValues, selectedPicklistValues, listView.getChoiceMode(), applyingFilters);
					listView.setAdapter(adapterValues);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
					    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Each tap hands the checked state to the adapter, which keeps the
							// selection that doClickedSave reads.
							adapterValues.setChecked(position, view);
							
					    }
					});
				}
				catch(Exception error)
				{
					error.printStackTrace();
				}				  
	        }
	    }
	    
		/**
		 * Sends the update URL built by doClickedSave. The constructor's message names the current
		 * property, and in init mode mSupressMessages is set.
		 */
		private class EditValuesTableViewControllerSaveDispatcher extends JSONDispatcher
	    {
			String theURL;
			
			EditValuesTableViewControllerSaveDispatcher(Context context, String theURL)
	    	{
				super(context, context.getString(R.string.MSG_UPDATING) + " " + getPropertyTitle() + ", " + context.getString(R.string.MSG_PLS_WAIT), false);
	    		this.theURL = theURL;
	    		if (initMode)
	    			mSupressMessages = true;
	    	}
			
	    	@Override
	    	protected String getURL()
	    	{
		    	return theURL;
	    	}
	    	
	        @Override
	        protected void onPostExecute(String result)
	        {
	    		safeCloseDialog();	    		
	    		
	    		try
	    		{
	    			// A null reply is turned into the service error text, so it takes the failure
	    			// branch below.
	    			if (result == null) result = getString(R.string.ERR_SERVICE);
	    			// "0" is treated as success; any other reply is shown to the user as an error
	    			// message.
	    			if (result.equals("0"))
	    			{
	    				if (initMode == false)
	    				{
		    				Intent intent = new Intent();
		    				// Returns the property id and the joined display values so the caller
		    				// can show the new value.
		    				intent.putExtra("ReturnPropertyName", getNextPropertID());
		    				intent.putExtra("ReturnPropertyValue", returnValue);
			    			setResult(RESULT_OK, intent);
			    			finish();
	    				}
	    				else {
	    					toggleEnableSaveButton(true);
	    					// Moves to the next property. If any remain, the progress bar advances
	    					// and the list reloads; after the last one, the screen finishes and
	    					// reports DetailsInit = "1".
	    					nCurrentPropertyProcessed++;
	    					if (nCurrentPropertyProcessed < arrTitles.length) 
	    					{
	    						incProgressBar();
	    						initContent();
	    					}
	    					else { 
	    						Intent intent = new Intent();
			    				intent.putExtra("ReturnPropertyName", "DetailsInit");
			    				intent.putExtra("ReturnPropertyValue", "1");
				    			setResult(RESULT_OK, intent);
				    			finish();
	    					}
	    				}
	    			}
	    			else {
	    				// Turns the save button back on so the user can try again after reading
	    				// the server's reply.
	    				toggleEnableSaveButton(true);
	    				WebUtils.showMessage(getString(R.string.OOPS_TITLE), result, theContext);
	    			}
	    		}
	    		catch(Exception error)
	    		{
	    			error.printStackTrace();
	    		}
	        }
	    }
}
