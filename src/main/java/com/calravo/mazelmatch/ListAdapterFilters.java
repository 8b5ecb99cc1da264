/*
 * Feeds a sticky-header list of search filters, where each row shows a filter label and its chosen
 * value and rows are grouped under headers. The constructor takes a layout object whose
 * "layout_headings" entry holds the sections and whose "layout_labels" entry holds the rows, both
 * keyed by position strings ("0", "1" and so on). It also maps section grouping ids to their
 * indices. updateDataRowCache writes an edited value straight into the stored row, so getItem,
 * getView and getAdvancedFiltersSetCount all read the updated data afterwards.
 */
package com.calravo.mazelmatch;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.util.HashMap;

import org.json.JSONObject;

public class ListAdapterFilters extends BaseAdapter implements StickyListHeadersAdapter
{
        private Context mContext;        
        private LayoutInflater inflater;
        private JSONObject layoutSections;
        private JSONObject layoutHeadings;        
       
        class ViewHolder {
                TextView text;
        }

        class HeaderViewHolder {
                TextView text;
        }
        
        private HashMap<Integer, Integer> hmapSections;
        
        /**
         * Counts rows outside grouping 8 whose filter_value is non-empty and does not contain
         * "null"; a JSON-null value reads back as the text "null" and is not counted. Any failure
         * ends the loop, and the count so far is returned.
         */
        public int getAdvancedFiltersSetCount() {
        	int nCount = 0;
        	String filter_value = ""; 
        	JSONObject row;
        	
        	try {
        		int filter_desc_grouping_id = 0;
        		for (int i = 0; i< layoutHeadings.length() ; i++) {          			
        			row = layoutHeadings.getJSONObject(String.valueOf(i));
        			filter_desc_grouping_id = row.getInt("filter_desc_grouping_id");
        			
        			if (filter_desc_grouping_id != 8) {
		            	filter_value = row.getString("filter_value");
		        
		            	if (filter_value != null) {
		            		if ( (filter_value.length() > 0) && (filter_value.indexOf("null") < 0)) {
		            			nCount++;
		            		}
		            	}
        			}
            	}
    		}
    		catch (Throwable e) {}           
    		
    		return nCount;
    	}
        
        
        /**
         * A missing "layout_headings" or "layout_labels" key ends the block silently, leaving the
         * later fields unset.
         */
        ListAdapterFilters(boolean bForce, Context context, JSONObject layoutFilters){
                mContext = context;
                inflater = LayoutInflater.from(context);        		
        		
        		if ( (layoutSections == null) || (bForce == true) ) {
			        try {
			        	layoutSections = layoutFilters.getJSONObject("layout_headings");
			        	layoutHeadings = layoutFilters.getJSONObject("layout_labels");
			        	
			        	//Build a hash of section IDs, so we can look up the section 
			        	//for each header adapter item
			        	hmapSections = new HashMap<Integer, Integer>();
						
				    	// Sections that cannot be read all map through the -1 key, and the last
				    	// such index wins.
				    	for (int i = 0; i< layoutSections.length(); i++){
				    		hmapSections.put(getSectionId(i), i);
						}
			        }
			        catch (Exception ex) {}
        		}
        }        
        
        /**
         * Overwrites the row's filter_value in place; an empty string is stored as the tap-to-edit
         * prompt text rather than as empty. Returns false if the row cannot be read.
         */
        public boolean  updateDataRowCache(int position, String filter_col_name, String filter_value) {
        	boolean bRes = false;
        	try {
        		JSONObject row =layoutHeadings.getJSONObject(String.valueOf(position));
        		
        		row.put("filter_value", "".equals(filter_value) ? mContext.getString(R.string.TAP_TO_EDIT_TITLE) : filter_value);        			
        		bRes = true;
        	}
        	catch (Exception ex) { 
        		ex.printStackTrace();
        	}
        	return bRes;
        }
        
        @Override
        public int getCount() {
                //Return total amount of items
        		return layoutHeadings.length();
        }
        
        public JSONObject  getDataRow(int position) {
        	JSONObject row = null;
        	try {
        		row = layoutHeadings.getJSONObject(String.valueOf(position));                             
		    }
		    catch (Exception ex){
		    	ex.getMessage();
		    }
		    finally {
		    	return row;
		    }       
        }
 
        /**
         * Builds the label, ": " and a newline, then the value; for example, "Age" with value "30"
         * gives "Age: \n30".
         */
        public Object getItem(int position) {
        	StringBuilder sb = null;
        	String filter_value = "";	
        	String filter_desc_name = "?";
        	String patternconcat = ": \n";
        	StringBuilder sbFinal = null;
        	
            try{
            	JSONObject row =layoutHeadings.getJSONObject(String.valueOf(position));
		    	//filter description is stored in filter_desc_name, the filter's value is in filter_value
		    	filter_desc_name = row.getString("filter_desc_name");
		    	// isNull is true both for a missing key and for a JSON null, and either case shows
		    	// the any-value resource text.
		    	if (row.isNull("filter_value")) {
		    		filter_value = mContext.getString(R.string.FILTER_VAL_ANY);
		    	}
		    	else {
		    		filter_value = (row.getString("filter_value"));
		    	}
		    	
		    	sb = new StringBuilder(filter_desc_name);
				sb.append(patternconcat);
				sb.append(filter_value);
		    	String.valueOf(sb.toString());                             
		    }
		    catch (Exception ex){
		    	ex.getMessage();
		    }
		    finally {
		    	if (sb != null) {
		    		sbFinal = sb;
		    	}
		    	return sbFinal.toString();
		    } 
            
        }
 
        /**
         * Header text comes from the row's filter_grouping_name, or is null if the row or key is
         * missing.
         */
        public String getHeaderItem(int position) {
        	String  headerItem = null;
        	try {
        		headerItem = (layoutHeadings.getJSONObject(String.valueOf(position))).getString("filter_grouping_name");
        		                           
		    }
		    catch (Exception ex){
		    	ex.getMessage();
		    }
		    finally {
		    	return headerItem;
		    }            
        }
        
        
        /**
         * Reads filter_grouping_id of the section stored under the given index, or returns -1 on
         * failure.
         */
        public  int getSectionId( int posSection) {
        	int  headerId= -1;
        	try {
	        	headerId = 
	                	(layoutSections.getJSONObject(String.valueOf(posSection))).getInt("filter_grouping_id");
	        	                          
		    }
		    catch (Exception ex){
		    	ex.getMessage();
		    }
		    finally {
		    	return headerId;
		    }           
        }



        @Override
        public long getItemId(int position) {
                //return the id of item
                return position;
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                //Return the list item view
                ViewHolder viewHolder;
                // Inflates only when no view is recycled, keeping the holder in the tag for later
                // binds.
                if (convertView == null) {
                        viewHolder = new ViewHolder();
                        convertView = inflater.inflate(R.layout.filter_list_item_layout, parent, false);
                        viewHolder.text = convertView.findViewById(R.id.text);
                        convertView.setTag(viewHolder);
                } else {
                        viewHolder = (ViewHolder) convertView.getTag();
                }
                String text = (String) getItem((int)position);
                SpannableStringBuilder str = new SpannableStringBuilder(text);
                // Bolds up to the first colon, so for "Age: \n30" the span is 0 to 3 and the space
                // after the colon stays plain.
                str.setSpan(new StyleSpan(Typeface.BOLD), 0, text.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.text.setText(str); 
                return convertView;
        }
        
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
                HeaderViewHolder holder;
                // Header views are recycled the same way, with their own holder type.
                if (convertView == null) {
                        holder = new HeaderViewHolder();
                        convertView = inflater.inflate(R.layout.filter_header_layout, parent, false);
                        holder.text = convertView.findViewById(R.id.text);
                        convertView.setTag(holder);
                } else {
                        holder = (HeaderViewHolder) convertView.getTag();
                }
                //set header text to the group name
                String headerText = getHeaderItem((int)position);
                holder.text.setText(headerText);
 
                return convertView;
        }
 
        /**
         * Rows sharing a filter_desc_grouping_id share a header id, so consecutive rows of one
         * group appear under a single sticky header; -1 is returned when the row cannot be read.
         */
        @Override
        public long getHeaderId(int position) {
        	long headerId = -1;
        	try {
        		JSONObject jObj = layoutHeadings.getJSONObject(String.valueOf(position));
        		headerId = jObj.getInt("filter_desc_grouping_id");
        		Integer sectionPos = hmapSections.get(headerId);
    		    
		    }
		    catch (Exception ex){
		    	ex.getMessage();
		    }
		    finally {
		    	return headerId;
		    }         		
 
        }
        
    
}
