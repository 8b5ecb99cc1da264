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

/**
 * Calls the web service and hands its reply on as text.
 */

//Sibling of ListDispatcher, for calls whose reply is a plain text ("0" when done).
public class JSONDispatcher extends AsyncTask<String, String, String> {

	/** A ref to context. */
	protected Context theContext;

	/** The progress dialog. */
	protected ProgressDialog pDialogBox;

	/** Supress loading messages when necessary. */
	protected boolean mSupressMessages;

	/** The message shown while the call runs. */
	protected String progressMessage;

	/**
	 * Instantiates a new JSON dispatcher.
	 *
	 * @param context the context
	 * @param progressMessage the message shown while the call runs
	 * @param supressMessages true to show no progress dialog
	 */
	JSONDispatcher(Context context, String progressMessage, boolean supressMessages) {
		super();
		theContext = context;
		this.progressMessage = progressMessage;
		mSupressMessages = supressMessages;
	}

	public void setProgressMessage(String progressMessage) {
		this.progressMessage = progressMessage;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(!mSupressMessages) {
			// Showing progress dialog
			pDialogBox = new ProgressDialog(theContext,R.style.GenericAlertDialogStyle);
			pDialogBox.setMessage(progressMessage);
			pDialogBox.setIndeterminate(false);
			pDialogBox.setCancelable(true);
			pDialogBox.show();
		}
	}

	protected void safeCloseDialog() {
		if(null!=pDialogBox &&pDialogBox.isShowing())
		{
			try{
				pDialogBox.dismiss();
				pDialogBox=null;
			}catch(Exception e){
		        // nothing
		    }
		}
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(TParams[])
	 */
	@Override
	protected String doInBackground(String... args) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection)new URL(getURL()).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			is.close();
			return sb.toString();
		} catch (Exception e) {
			Log.w("doInBackground", "Error calling the service: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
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
