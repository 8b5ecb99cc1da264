package com.calravo.mazelmatch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Support settings list adapter.
 */
public class ListAdapterSupportSettings extends ListAdapter {
	
	/** The inflater. */
	private LayoutInflater inflater;
	
	/** The currently loaded settings array. */
	private JSONArray settingsList;
	
	
	/**
	 * Instantiates a new list adapter support settings.
	 *
	 * @param ctx the ctx
	 * @param settingsList the settings rows
	 */
	ListAdapterSupportSettings(Context ctx,JSONArray settingsList)
	{
		// Keeps its own reference as well, since count, rows and titles here all read from
		// settingsList.
		super(ctx,settingsList);
		inflater = LayoutInflater.from(ctx);
		this.settingsList = settingsList;
	}
	//end constructor
	
	

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return	 settingsList.length();
	}
	//end getCount
	
	/**
	 * Function to extract and draw text elements
	 *
	 * @param i the i
	 * @return the row title
	 */
	@Override
	public Object getItem(int i) {
		JSONObject row = null;
		String outStr = null;
		try {
			row = settingsList.getJSONObject(i);
			// Null when the row lacks settings_name, which leaves the row text empty.
			outStr = row.getString("settings_name");
			return (outStr);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return (null);
	}
	//end getItem
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int i) {
		// Ids are positions, so they don't stay tied to a setting if the array changes.
		return i;
	}
	//end getItemId
	
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder holder;
	    if (convertView == null) {
	        holder = new ViewHolder();

            // Rows reuse spinner_item, and the holder spares a findViewById on each bind.
            convertView = inflater.inflate(R.layout.spinner_item,parent,false);
	        holder.text = convertView.findViewById(R.id.text);
	        convertView.setTag(holder);
	    } else {
	        holder = (ViewHolder) convertView.getTag();
	    }

	    String outStr =  (String)getItem(position);

	    holder.text.setText(outStr);

	    return convertView;
	}
	//end getView
	
	/**
	 * The Class ViewHolder.
	 */
	class ViewHolder {
		
		/** The text. */
		TextView text;
	}
}
//end class
