package com.calravo.mazelmatch;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server json response listener.
 */

//Parent to download the list and the list items.
public class ListDispatcher extends AsyncTask<String, String, JSONObject> {
	//UI controls

	/** A ref to context. */
	protected Context theContext;

	/** Array of matches. */
	public JSONArray matchesArray;

	/** The p dialog. */
	protected ProgressDialog pDialog;

	/** Supress loading messages when necessary. */
	protected boolean mSupressMessages;
	
	/**
	 * Instantiates a new list dispatcher.
	 *
	 * @param context the context
	 */
	ListDispatcher(Context context) {
		super();
		theContext = context;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Subclasses set mSupressMessages before execute to run without a dialog.
		if(!mSupressMessages) {
			// Showing progress dialog
			pDialog = new ProgressDialog(theContext,R.style.GenericAlertDialogStyle);
			pDialog.setMessage(theContext.getString(R.string.MSG_LOADING));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}
	}
	
	protected void safeCloseDialog() {
		// Only a showing dialog is dismissed. A failing dismiss is ignored and leaves pDialog set.
		if(null!=pDialog &&pDialog.isShowing())
		{
			try{
				pDialog.dismiss();
				pDialog=null;
			}catch(Exception e){
		        // nothing
		    }			
		}
	}	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(TParams[])
	 */
	@Override
	protected JSONObject doInBackground(String... args) {
		// The default getURL returns an empty string, which fails URL parsing, so the task yields
		// null.
		String theURL = getURL(); 
		
		HttpURLConnection conn = null;
		InputStream is = null;
		JSONObject jo = null;
		try {

		       conn = (HttpURLConnection)new URL(theURL).openConnection();
		        int responseCode = conn.getResponseCode();
		        // Any status other than 200 returns null without reading the body.
		        if (responseCode != HttpURLConnection.HTTP_OK) {
		           return null; 
		        }
		        is = conn.getInputStream();
		        if (is != null) {
					BufferedReader reader = null;
	
					try {
						reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
						StringBuilder sb = new StringBuilder();
						String line = null;
						// Lines are joined without their line breaks, which doesn't change the
						// parsed JSON.
						while ((line = reader.readLine()) != null) { // Read
																		// line
																		// by
																		// line
							sb.append(line);
						}
	
						is.close(); // Close the stream once read completes
						String resText = sb.toString(); // Convert result to
															// String
						
						try{
							// The body is parsed both ways. An object becomes the return value,
							// and an array goes to matchesArray. Whichever form doesn't match is
							// ignored.
							jo = new JSONObject(resText); 
						} catch (Exception ex) {
							// the response may be an array instead
						}
						
						try{
							matchesArray = new JSONArray(resText);
						} catch (JSONException ex) {
						}
	
					} catch (Exception ex) {
						Log.e("Buffer Error", "Error converting result " + ex.toString());
					}
		        }
		    } catch (Exception e) {
				Log.w("doInBackground", "Error downloading images.");
		        jo = null;
		    } finally {
		        if (conn != null) {
		            conn.disconnect();
		        }
		    }
		// Null for an array response, a non-200 status or any failure. Callers of array endpoints
		// read matchesArray instead.
		return jo;
	}
	// end doInBackground

	/**
	 * Url.
	 *
	 * @return the string
	 */
	protected String getURL() {
		//override me
		return("");
	}
	//end URL
}
//end class
