/*
 * Backs a list where the user picks one or several values for a field from valuesList, a JSON
 * array of objects with "Id" and "Value". The constructor marks the rows whose Value appears in
 * the itemsSelected text. As rows are tapped, setChecked updates the shared checkedPositions flags
 * and nCheckedCount, plus lastChecked and lastViewChecked in single mode, and getView shows a
 * check mark from the same flags. getSelectedExternalIds finally turns the flags into Id and Value
 * pairs. listMode takes the ListView choice-mode constants, and any mode other than single is
 * treated as multiple selection.
 */
package com.calravo.mazelmatch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListAdapterEditValues extends ListAdapter {
	protected   JSONArray valuesList;
	protected   LayoutInflater layoutInflater;
	protected String itemsSelected;
	/**
	 * One flag per entry of valuesList at the same index; the array length is fixed at
	 * construction.
	 */
	protected boolean[] checkedPositions;	
	//Used in single selection mode
	protected int lastChecked = -1;
	/**
	 * The row view whose check mark is showing in single mode, kept so setChecked can hide that
	 * mark when another row is picked.
	 */
	protected View lastViewChecked = null;
	
	protected int listMode;

    
    ListAdapterEditValues(Context context,
    						JSONArray valuesList,
    						String itemsSelected,
    						int nMode,
    						boolean bAllowBlankSingleSelect) {
    	super(context, valuesList);	
    	
    	listMode = nMode;
    	// Field initializers run before the constructor body, so the later declaration's "= false"
    	// does not undo this assignment.
    	this.bAllowBlankSingleSelect = bAllowBlankSingleSelect;
    	layoutInflater = LayoutInflater.from(context);    		
    	this.itemsSelected = itemsSelected;
    	this.valuesList =  valuesList;
    	
    	checkedPositions = new boolean[valuesList.length()];
    	
    	for (int i = 0; i< checkedPositions.length; i++) {    		
			try {
				// A value matches only when wrapped in ", " on both sides, so itemsSelected must
				// carry the delimiter at its start and end; for example, ", Red, Blue, " matches
				// Blue, while "Red, Blue" matches neither value.
				if (this.itemsSelected.indexOf(", " + this.valuesList.getJSONObject(i).getString("Value") + ", ") >= 0) {
	    			checkedPositions[i] = true;
	    			nCheckedCount++;	    			
	    			// Single mode keeps only the first match and stops the scan there.
	    			if (listMode == ListView.CHOICE_MODE_SINGLE) {
	    				lastChecked = i;
	    				break;
	    			}
	    		}
			} catch (Exception e) {
				e.printStackTrace();
			}    		
    	}	
    }
    
    /**
     * key holds a row's Id and value holds its Value.
     */
    public static class KeyValuePair {
    	String key;
    	String value;
    	
   }
    
    private void addtoList(ArrayList<KeyValuePair> selectedExtIds, int position) {
    	JSONObject oCheckedRow;
    	
    	try {
	    	oCheckedRow = valuesList.getJSONObject(position);
	    	
	    	KeyValuePair kvp = new KeyValuePair();
	    	kvp.key = oCheckedRow.getString("Id");
	    	kvp.value = oCheckedRow.getString("Value");   	
	    	selectedExtIds.add(kvp);	    	    	
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Returns null rather than an empty list when nothing is selected. Multiple mode lists the
     * checked rows in index order; single mode returns at most the row at lastChecked.
     */
    public ArrayList<KeyValuePair> getSelectedExternalIds() {
    	ArrayList<KeyValuePair> selectedExtIds = null;
    	
    	if (listMode != ListView.CHOICE_MODE_SINGLE) {
		    for (int i = 0; i< checkedPositions.length; i++) {
		    	if (checkedPositions[i]) {
		    		if (selectedExtIds == null) {
		    			selectedExtIds = new ArrayList<KeyValuePair>();
		    		}
		    		try {
		    			addtoList(selectedExtIds, i);
		    		}
		    		catch (Exception e) {
		    			e.printStackTrace();
		    		}
		    	}
		    }	
    	}
    	else {    		
	    	if (lastChecked != -1) {
	    		try {   				
	    			selectedExtIds = new ArrayList<KeyValuePair>();

	    			addtoList(selectedExtIds, lastChecked);
	    		}
	    		catch (Exception e) {
	    			e.printStackTrace();
	    		}
    		}
    	}
    	
    	return selectedExtIds;
    }
    
    /**
     * Number of true entries in checkedPositions; counted in the constructor and kept current by
     * setChecked in multiple mode.
     */
    private int nCheckedCount;
    
    /**
     * In single mode, lets a second tap on the selected row clear it; in multiple mode, clears
     * every row once all rows are checked.
     */
    private boolean bAllowBlankSingleSelect = false;
    
    /**
     * Toggles the row at position together with its check mark; v must be that row's current view,
     * since the mark is changed directly on it.
     */
    public void setChecked(int position, View v) {
		if (listMode == ListView.CHOICE_MODE_SINGLE) {
			if (position == lastChecked) {
				if (!bAllowBlankSingleSelect) {
					return;
				}
				else {
					if (lastViewChecked != null) {
						lastViewChecked.findViewById(R.id.checkedItem).setVisibility(View.GONE);
					}
					if (lastChecked != -1) {
						checkedPositions[lastChecked] = false;
					}
					lastChecked = -1;
					lastViewChecked = null;
				}
			}
			else {
				//Only one  selected
				if (lastViewChecked != null) {
					lastViewChecked.findViewById(R.id.checkedItem).setVisibility(View.GONE);
				}
				v.findViewById(R.id.checkedItem).setVisibility(View.VISIBLE);			
			
				// Moves the single true flag from the old position to the new one, after the old
				// mark was hidden and the new one shown.
				if (lastChecked != -1) {
					checkedPositions[lastChecked] = false;
				}
				checkedPositions[position] = true;
				lastChecked = position;
				lastViewChecked = v;
			}
		}
		else {
			if (checkedPositions[position]) {
				v.findViewById(R.id.checkedItem).setVisibility(View.GONE);
				checkedPositions[position] = false;
				nCheckedCount--;
			}
			else {
				v.findViewById(R.id.checkedItem).setVisibility(View.VISIBLE);
				checkedPositions[position] = true; 
				nCheckedCount++; 
			}
			
			// Once every row is checked (for example, tapping the third of three), all flags and
			// the marks on visible children are cleared and the count resets to zero.
			if ( (nCheckedCount == checkedPositions.length) && (bAllowBlankSingleSelect) ) {
				ListView vg = (ListView) v.getParent();
				for (int i = 0; i< checkedPositions.length; i++) {
					checkedPositions[i] = false;

					if (vg != null) {
						View view = vg.getChildAt(i);

						if (view != null) {
							view.findViewById(R.id.checkedItem).setVisibility(View.GONE);
						}
					}
				}
				lastChecked = -1;
				lastViewChecked = null;
				nCheckedCount = 0;
			}
		}
	}
      	
    @Override
    public int getCount() {
    	return valuesList.length();
	}
     
	/**
	 * Returns the row's Value, or null when the row or the key is missing.
	 */
	@Override
	public Object getItem(int position) {
		String filter_value = null;
		JSONObject row = null;
        try{
            try{

            	row = valuesList.getJSONObject(position);               	            	
            	filter_value =  row.getString("Value");           	
		    }
		    catch (Exception ex){
		    	ex.getMessage();
		    }
		    finally {
		    	return filter_value;
		    } 
		} catch (Throwable e) {
		}
		
	
		return filter_value;
	}
	
	/**
	 * Same lookup as getItem, but for the row's Id.
	 */
	public String getItemExternalID(int position) {
		String id = null;
		JSONObject row = null;
        try{
            try{

            	row = valuesList.getJSONObject(position);               	            	
            	id =  row.getString("Id");           	
		    }
		    catch (Exception ex){
		    	ex.getMessage();
		    }
		    finally {
		    	return id;
		    } 
		} catch (Throwable e) {
		}
		return id;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}
	
	
	static class ViewHolder {
		  String cellID;
		  TextView firstLine;
		  ImageView checked;
	}
	
	@Override
	public View getView(int position, View cv, ViewGroup parent) {		
		ViewHolder viewHolder;
		
		if (cv == null) {
			cv = layoutInflater.inflate(R.layout.edit_values_list_item, null);			
		  
			viewHolder = new ViewHolder();
			viewHolder.firstLine = cv.findViewById(R.id.firstLine);				
			viewHolder.checked = cv.findViewById(R.id.checkedItem);				
			cv.setTag(viewHolder);
		}
		else  {
			viewHolder = (ViewHolder) cv.getTag();
		}
		 String value =  getItem(position).toString();
		  
		 viewHolder.firstLine.setText(value);
		 viewHolder.cellID = getItemExternalID(position);
		 
		 //Set Checked State
		if (checkedPositions[position]) {
			viewHolder.checked.setVisibility(View.VISIBLE);
			// Binding a checked row in single mode records this view, so setChecked hides the mark
			// on the view that is actually showing it.
			if (listMode == ListView.CHOICE_MODE_SINGLE) {
				lastChecked = position;
				lastViewChecked = cv;
			}
		}
		else {
			// A recycled view may still show a mark from another row, so the unchecked case must
			// hide it explicitly.
			viewHolder.checked.setVisibility(View.GONE);
		}
		  
	    return cv;
    }	
}
