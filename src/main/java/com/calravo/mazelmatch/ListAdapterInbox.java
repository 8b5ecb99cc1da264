package com.calravo.mazelmatch;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inbox rows come from matchesArray. isReceivedMode chooses between the sender and receiver
 * fields, and isEditMode shows the row checkboxes.
 */
public class ListAdapterInbox extends ListAdapter {
        
    /**
     * Both flags are unboxed when used, so they must not be null.
     */
    Boolean isReceivedMode;
    Boolean isEditMode;
    Context  mContext;

    
    ListAdapterInbox(Boolean isEditMode,
    					Boolean isReceivedMode,		
    					Context context,
    					JSONArray data) {
    	
    	super(context, data);
    	
    	this.isReceivedMode = isReceivedMode;
    	this.isEditMode = isEditMode;
    	mContext = context;
    }
      	
    /**
     * Builds "<mode label>: <formatted date>\r\n<message>". Returns "" when date_sent or message
     * is missing, because sb is created only after both are read.
     */
    @Override
    protected String getMatchDetailLine(int position) {
    	
    		StringBuilder sb = null;
            try{
	    		WebUtils webUtils = new WebUtils();
	    		String patternconcat = ": ";
	    		JSONObject jObj = matchesArray.getJSONObject(position);
	    		String dateLiked = webUtils.formatDate(jObj.getString("date_sent"));
    		    String message = jObj.getString("message");
    		    
    	    	sb = new StringBuilder((isReceivedMode ? mContext.getString(R.string.INBOX_MODE_RECEIVED): mContext.getString(R.string.INBOX_MODE_SENT)));
    			sb.append(patternconcat);
    			sb.append(dateLiked);
    			sb.append("\r\n");
    			sb.append(message);
                  	
                String.valueOf(sb.toString());                             
		    }
		    catch (Exception ex){
		    	ex.getMessage();
		    }
		    finally {	
		    	return (sb != null) ? sb.toString() : "";
		    }
    }

    
    /**
     * Returns the other party's id: the sender in received mode and the receiver in sent mode.
     * Returns "" on any failure.
     */
    @Override
    protected String getMatchDetailID(int position) {
    	
            try{
            	
            	WebUtils Webutils = new WebUtils();
            	JSONObject jMatch = matchesArray.getJSONObject(position);      
            	String  sbDetailId = (jMatch.getString((isReceivedMode ? "sender_id" :
            		        	                    	  "receiver_id"
            												  ))); 
            	return (sbDetailId != null) ? sbDetailId.toString() : "";
		    }
		    catch (Exception ex){
		    	ex.getMessage();
		    }
		    return "";
    }

    
    @Override
    public int getCount() {
    	if (matchesArray == null) {
    		return 0;
    	}
    	return matchesArray.length();
	}
    
    /**
     * Returns true only when the flag actually changed, so a caller can skip work for rows already
     * read. It also returns false when the row or was_read is missing.
     */
    public boolean markAsRead(int position) {
    	try {
        	JSONObject row = matchesArray.getJSONObject(position);  
        	
        	// getString also turns a numeric 1 into "1", so either form counts as read.
        	if (!row.getString("was_read").equals("1")) {
        		row.put("was_read", "1");
        		return true;
        	}
    	}
    	catch (Exception ex) {    		
    	}
    	
    	return false;
    }

    @Override
	public View getView(int position, View cv, ViewGroup parent) {		
		ViewHolder viewHolder;
		
		if (cv == null) {
		    cv = layoutInflater.inflate(R.layout.inbox_list_item, null);
		  
		    viewHolder = new ViewHolder();
		    viewHolder.firstLine = cv.findViewById(R.id.firstLine);
		    viewHolder.secondLine = cv.findViewById(R.id.secondLine);
		    viewHolder.imageView = cv.findViewById(R.id.thumbImage);
		    viewHolder.checkboxItem= cv.findViewById(R.id.checkboxItem);
		    cv.setTag(viewHolder);
		}
		else  {
		  viewHolder = (ViewHolder) cv.getTag();
		}
		    
		    // Unread received rows are tinted. The colour is set on every bind so that recycled
		    // views drop an earlier tint.
		    if (isReceivedMode) {				
					try {
						WebUtils Webutils = new WebUtils();
						JSONObject jMatch = matchesArray.getJSONObject(position);
						String was_read = jMatch.getString("was_read");

						cv.setBackgroundColor(was_read.equals("1") ? Color.TRANSPARENT : Color.rgb(204, 204, 255));
					} catch (Exception ex) {
						ex.getMessage();
					}
		    }
		
		
		  String first =  getMatchLabelLine(position);
		  viewHolder.firstLine.setText(first);
		  String second = getMatchDetailLine(position);
		  viewHolder.secondLine.setText(second);
		  
		 // The layout may lack a thumbnail, so the image loads only when one was found.
		 if (viewHolder.imageView != null) {
		 	String url = getImageURL(position);
		 	Glide.with(mContext)
				.load(url)
				.into(viewHolder.imageView);
		 }
		  // Set on every bind, because a recycled row may come from an earlier mode.
		  viewHolder.checkboxItem.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
		  viewHolder.cellID = getMatchDetailID(position);
		  
	    return cv;
    }	
}
